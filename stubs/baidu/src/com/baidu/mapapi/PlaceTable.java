package com.baidu.mapapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

/**
 * Part of the map SDK stand-ins, with no SDK counterpart: the place table that the geocoding,
 * suggestion and location stand-ins answer from, read from places.tsv next to this class (name,
 * city, address, latitude, longitude; lines starting with # are comments).
 */
public class PlaceTable {
	/** A point farther than this from every place has no address. */
	public static final double NEAR_METRES = 20000;

	private static List<Place> places;

	public static class Place {
		public final String name;
		public final String city;
		public final String address;
		public final LatLng location;

		Place(String name, String city, String address, LatLng location) {
			this.name = name;
			this.city = city;
			this.address = address;
			this.location = location;
		}
	}

	public static synchronized List<Place> all() {
		if (places == null) {
			List<Place> list = new ArrayList<Place>();
			InputStream in = PlaceTable.class.getResourceAsStream("places.tsv");
			if (in == null) {
				throw new IllegalStateException("com/baidu/mapapi/places.tsv is not on the class path");
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] f = line.split("\t");
					if (line.trim().length() == 0 || line.startsWith("#") || f.length < 5) {
						continue;
					}
					list.add(new Place(f[0].trim(), f[1].trim(), f[2].trim(), new LatLng(
							Double.parseDouble(f[3].trim()), Double.parseDouble(f[4].trim()))));
				}
				reader.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			places = Collections.unmodifiableList(list);
		}
		return places;
	}

	/** Places in the city ("深圳" and "深圳市" alike); every place when no city is given. */
	public static List<Place> inCity(String city) {
		List<Place> list = new ArrayList<Place>();
		String c = bareCity(city);
		for (Place p : all()) {
			if (c.length() == 0 || bareCity(p.city).equals(c)) {
				list.add(p);
			}
		}
		return list;
	}

	/**
	 * The place an address names in a city: an exact name or address (a leading city name
	 * ignored), else the longest place name the text contains, else the first place whose name or
	 * address contains the text. Null when none.
	 */
	public static Place find(String city, String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		String t = text.trim();
		List<Place> list = inCity(city);
		for (Place p : list) {
			String[] prefixes = { "", p.city, bareCity(p.city) };
			for (String prefix : prefixes) {
				if (t.equals(prefix + p.name) || t.equals(prefix + p.address)) {
					return p;
				}
			}
		}
		Place best = null;
		for (Place p : list) {
			if (t.contains(p.name) && (best == null || p.name.length() > best.name.length())) {
				best = p;
			}
		}
		if (best != null) {
			return best;
		}
		for (Place p : list) {
			if (p.name.contains(t) || p.address.contains(t)) {
				return p;
			}
		}
		return null;
	}

	/** The place nearest the point, or null when none is within NEAR_METRES. */
	public static Place nearest(LatLng point) {
		Place best = null;
		double bestDistance = NEAR_METRES;
		for (Place p : all()) {
			double d = DistanceUtil.getDistance(point, p.location);
			if (d <= bestDistance) {
				best = p;
				bestDistance = d;
			}
		}
		return best;
	}

	/** Places in the city whose name contains the keyword. */
	public static List<Place> suggest(String city, String keyword) {
		List<Place> list = new ArrayList<Place>();
		if (keyword == null || keyword.trim().length() == 0) {
			return list;
		}
		for (Place p : inCity(city)) {
			if (p.name.contains(keyword.trim())) {
				list.add(p);
			}
		}
		return list;
	}

	private static String bareCity(String city) {
		if (city == null) {
			return "";
		}
		String c = city.trim();
		return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
	}
}
