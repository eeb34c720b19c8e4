// Small working replacement of the app's server: the in-memory state and rules behind every /api/ call and ASMX method (for tests and the start command).
package com.taltatec.server;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

/** State of the replacement server; every reply is computed from it and the request (api.md §3, §4). */
class Store {
	/** Reach of a ride request and of "people nearby", and how close route start/end points must be (km). */
	static final double NEAR_KM = 10, MATCH_KM = 5;

	/** A record: wire key -> text. */
	static final class M extends LinkedHashMap<String, String> {
		String g(String k) { String v = get(k); return v == null ? "" : v; }
		boolean is(String k, String v) { return g(k).equals(v); }
	}

	private int next = 1000;
	private final Map<String, M> users = new LinkedHashMap<>(), xinxi = new LinkedHashMap<>(), rows = new LinkedHashMap<>(),
			lines = new LinkedHashMap<>(), reqs = new LinkedHashMap<>(), addr = new HashMap<>(), rel = new HashMap<>();
	private final Map<String, String> phones = new HashMap<>(), codes = new HashMap<>(), tokens = new HashMap<>();
	private final Map<String, byte[]> imgs = new HashMap<>();
	private final List<M> wallet = new ArrayList<>();
	/** Route-match pushes: "driverLineId:passengerLineId" -> "reported" (by 3.31, once) or "handled" (3.32). */
	private final Map<String, String> pushed = new HashMap<>();
	private final Random rnd = new Random();
	private Map<String, String> p;

	synchronized String lastCode(String mobile) { return codes.get(mobile); }

	synchronized byte[] img(String name) { return imgs.get(name); }

	/** Answers api call m with query q, or null for an unknown call. */
	synchronized String call(String m, Map<String, String> q) {
		p = q;
		M pm = new M(), u = users.get(a("userId")), r = rows.get(a("id")), x = xinxi.get(a("xinxi_id")), c;
		pm.putAll(q);
		List<Object> l = new ArrayList<>();
		boolean ok;
		switch (m) {
		case "sms": {
			String mob = a("mobile"), code = String.format("%04d", rnd.nextInt(10000));
			if (mob.isEmpty()) return res("fasong_jg", false, null);
			codes.put(mob, code);
			System.out.println("SMS to " + mob + ": " + code);
			return res("fasong_jg", true, null);
		}
		case "login": {
			String mob = a("mobile");
			if (mob.isEmpty() || !a("code").equals(codes.get(mob))) return js(o("yzmyz", "0", "dljg", "0"));
			u = users.get(phones.get(mob));
			if (u == null) {
				u = mk("id", nid(), "shouji_hm", mob, "yonghu_lx", "0", "xingbie", "0");
				users.put(u.g("id"), u);
				phones.put(mob, u.g("id"));
			}
			if (!a("yonghu_lx").equals("0")) u.put("yonghu_lx", "1");
			return js(o("yzmyz", "1", "dljg", "1", "items",
					pick("id shouji_hm zhenshi_xm nicheng yonghu_lx touxiang xingbie cheliang_pp chepai_hao", u)));
		}
		case "get_yonghu_zl":
			return res("ziliao_jg", u != null, pick("nicheng geren_sm yonghu_lx xingbie touxiang", u));
		case "get_gerenxinximod":
			if (u != null) {
				set(u, "zhenshi_xm nicheng");
				u.put("xingbie", a("xingbie").equals("1") ? "1" : "0");
			}
			return res("xiugai_jg", u != null, null);
		case "get_gerenxinxi_cheliang":
			ok = u != null && !a("cheliang_pp").isEmpty() && !a("chepai_hao").isEmpty();
			if (ok) {
				set(u, "cheliang_pp chepai_hao");
				u.put("yonghu_lx", "1");
			}
			return res("xiugai_jg", ok, null);
		case "get_weizhixinxi":
			ok = u != null && !Double.isNaN(d(a("jd")) + d(a("wd")));
			if (ok) {
				u.put("jingdu", a("jd"));
				u.put("weidu", a("wd"));
				set(u, "wz city");
			}
			return res("weizhi_jg", ok, null);
		case "get_fujinren_lt":
			for (M w : users.values())
				if (w != u && km(pm, "", w, "") <= NEAR_KM) l.add(pick("id nicheng geren_sm xingbie yonghu_lx touxiang", w));
			return res("fujinren_jg", !l.isEmpty(), l);

		// passenger ride flow
		case "get_0_pc_yuyue_fb": case "get_1_pc_yuyue_fb": case "get_3_pc_yuyue_fb": {
			M f = users.get(a("fbr_id"));
			double km = km(pm, "qd_", pm, "zd_");
			if (f == null || Double.isNaN(km)) return js(o("qudan_jg", "0", "fujisjs", "0"));
			String id = nid();
			pm.putAll(mk("id", id, "leixing", m.substring(4, 5), "zt", "1", "chosen", ""));
			if (Double.isNaN(d(a("juli")))) pm.put("juli", String.valueOf(Math.round(km * 1000)));
			xinxi.put(id, pm);
			for (M s : users.values())
				if (s != f && !s.is("yonghu_lx", "0") && km(s, "", pm, "qd_") <= NEAR_KM) {
					M w = mk("id", nid(), "xinxi_id", id, "fbr_id", f.g("id"), "siji_id", s.g("id"), "siji_shouji_hm", s.g("shouji_hm"),
							"baojia", "", "is_xuanzhe", "0", "is_shangche", "0", "zt", "1", "q", "0");
					rows.put(w.g("id"), w);
					l.add(w);
				}
			return js(o("qudan_jg", "1", "fujisjs", String.valueOf(l.size()), "items", o("id", id)));
		}
		case "get_yixiangsiji":
			ok = x != null && x.is("fbr_id", a("fbr_id"));
			if (ok) for (M w : rowsOf(x))
				if (!w.is("baojia", "") && !w.is("zt", "0")) l.add(pick("id xinxi_id fbr_id siji_id siji_shouji_hm baojia chepai_hao "
						+ "cheliang_pp zhenshi_xm touxiang jingdu weidu", w, users.get(w.g("siji_id"))));
			return res("qudan_jg", ok, l);
		case "get_quxiaodingdan":
			c = x == null ? null : rows.get(x.g("chosen"));
			ok = x != null && x.is("fbr_id", a("fbr_id")) && (c == null || !c.is("paid", "1"));
			if (ok) {
				x.put("zt", "0");
				for (M w : rowsOf(x)) w.put("zt", "0");
			}
			return res("quxiao_jg", ok, null);
		case "get_xuanzesiji": {
			x = r == null ? null : xinxi.get(r.g("xinxi_id"));
			ok = x != null && (a("xinxi_id").isEmpty() || r.is("xinxi_id", a("xinxi_id"))) && !r.is("zt", "0") && !r.is("baojia", "")
					&& (x.is("chosen", "") || x.is("chosen", r.g("id")));
			if (!ok) return res("xuanze_jg", false, null);
			if (x.is("chosen", "")) {
				x.put("chosen", r.g("id"));
				r.put("is_xuanzhe", "1");
				r.put("day", today());
				for (M w : rowsOf(x)) if (w != r) w.put("zt", "0");
			}
			M s = users.get(r.g("siji_id"));
			Map<String, Object> it = pick("zhenshi_xm cheliang_pp chepai_hao baojia siji_shouji_hm touxiang jingdu weidu", r, s);
			if (Double.isNaN(d(s.g("jingdu")) + d(s.g("weidu")))) it.putAll(o("jingdu", x.g("qd_jingdu"), "weidu", x.g("qd_weidu")));
			return res("xuanze_jg", true, it);
		}
		case "get_shangche":
			ok = r != null && r.is("is_xuanzhe", "1") && !r.is("zt", "0");
			if (ok) r.put("is_shangche", "1");
			return res("shangche_jg", ok, null);
		case "get_xianjinzhifu": case "get_pingjia": case "get_quxiaodingdan_sj":
			c = x != null && x.is("fbr_id", a("fbr_id")) ? rows.get(x.g("chosen")) : null;
			ok = c != null && !c.is("zt", "0");
			if (m.equals("get_pingjia")) {
				ok &= !Double.isNaN(d(a("pingjia")));
				if (ok) c.put("pingjia", a("pingjia"));
				return res("pingjia_jg", ok, null);
			}
			if (m.equals("get_quxiaodingdan_sj")) {
				ok = ok && !c.is("paid", "1");
				if (ok) {
					c.putAll(mk("zt", "0", "reason", a("reason")));
					x.put("zt", "0");
				}
				return res("quxiao_jg", ok, null);
			}
			if (ok && !c.is("paid", "1")) {
				String t = new SimpleDateFormat("yyyy-MM-dd H:mm").format(new Date());
				c.putAll(mk("paid", "1", "payday", today()));
				wallet.add(mk("id", nid(), "czr_id", c.g("fbr_id"), "chongzhi_je", c.g("baojia"), "chongzhi_sj", t, "chongzhi_sm", "现金支付"));
				wallet.add(mk("id", nid(), "czr_id", c.g("siji_id"), "chongzhi_je", c.g("baojia"), "chongzhi_sj", t, "chongzhi_sm", "现金收款"));
			}
			return res("zhifu_jg", ok, null);

		// driver ride flow
		case "get_qudingdan":
			for (M w : rows.values()) {
				M v = xinxi.get(w.g("xinxi_id"));
				if (w.is("siji_id", a("siji_id")) && w.is("baojia", "") && !w.is("zt", "0") && v.is("chosen", "")
						&& (a("leixing").equals("all") || a("leixing").isEmpty() || v.is("leixing", a("leixing"))))
					l.add(pick("id xinxi_id fbr_id siji_id qidian zhongdian leixing yuyue_shijian baojia fbr_shouji_hm "
							+ "qd_jingdu qd_weidu zd_jingdu zd_weidu juli", w, v));
			}
			return res("sijiqudan_jg", !l.isEmpty(), l);
		case "get_baojia":
			x = r == null ? null : xinxi.get(r.g("xinxi_id"));
			ok = x != null && !r.is("zt", "0") && x.is("chosen", "") && d(a("price")) > 0;
			if (ok) r.putAll(mk("baojia", BigDecimal.valueOf(d(a("price"))).stripTrailingZeros().toPlainString(), "q", nid()));
			return res("baojia_jg", ok, null);
		case "get_qudingdan_xz":
			c = null;
			for (M w : rows.values())
				if (w.is("siji_id", a("siji_id")) && Integer.parseInt(w.g("q")) > (c == null ? 0 : Integer.parseInt(c.g("q")))) c = w;
			return res("sijiqudan_jg", c != null, o("is_xuanzhe", c == null ? "0" : c.g("is_xuanzhe")));
		case "get_qudingdan_zt":
			return res("siji_baojia_ddzt_jg", r != null, o("zt", r == null ? "0" : r.g("zt")));
		case "get_shangche_sj":
			return res("shangche_jg", r != null, o("is_shangche", r == null ? "0" : r.g("is_shangche")));
		case "get_jinrijiedan": {
			int n = 0;
			double sum = 0;
			for (M w : rows.values())
				if (w.is("siji_id", a("siji_id")) && w.is("is_xuanzhe", "1") && !w.is("zt", "0")) {
					if (w.is("day", today())) n++;
					if (w.is("payday", today())) sum += d(w.g("baojia"));
				}
			return js(o("items", o("jiedanshu", String.valueOf(n), "jiedanjine", BigDecimal.valueOf(sum).stripTrailingZeros().toPlainString())));
		}
		case "get_qudingdan_cx":
			for (M w : rows.values())
				if (w.is("siji_id", a("siji_id"))) l.add(pick("id xinxi_id fbr_id siji_id baojia qidian zhongdian qd_jingdu qd_weidu "
						+ "zd_jingdu zd_weidu leixing", w, xinxi.get(w.g("xinxi_id"))));
			return res("sijiqudan_jg", !l.isEmpty(), l);

		// history and wallet
		case "get_pc_yhzx_dd": case "get_siji_yhzx_dd": {
			String k = m.startsWith("get_pc") ? "fbr_id" : "siji_id";
			for (M w : rows.values()) {
				M v = xinxi.get(w.g("xinxi_id"));
				if (w.is(k, a(k)) && w.is("is_xuanzhe", "1") && v.is("leixing", a("leixing")))
					l.add(pick("id xinxi_id fbr_id siji_id siji_shouji_hm baojia qidian zhongdian leixing zt", w, v));
			}
			return res("yhzx_jg", !l.isEmpty(), l);
		}
		case "get_dingdan_xiangqing_ck": case "get_dingdan_xiangqing_sj": {
			boolean ck = m.endsWith("ck");
			return res(ck ? "dingdan_xq_ck_jg" : "dingdan_xq_sj_jg", r != null, r == null ? null
					: pick(ck ? "siji_shouji_hm cheliang_pp chepai_hao zhenshi_xm qidian zhongdian touxiang baojia zt"
							: "shouji_hm zhenshi_xm qidian zhongdian touxiang baojia zt",
							r, xinxi.get(r.g("xinxi_id")), users.get(r.g(ck ? "siji_id" : "fbr_id"))));
		}
		case "get_pc_yhzx_czjl":
			for (M w : wallet) if (w.is("czr_id", a("userId"))) l.add(pick("id czr_id chongzhi_je chongzhi_sj chongzhi_sm", w));
			return res("czjl_jg", !l.isEmpty(), l);

		// saved addresses and routes
		case "get_changyong_dz_lb":
			return res("cydzb_jg", u != null, u == null ? null : pick("jia jia_jingdu jia_weidu gongsi gongsi_jingdu gongsi_weidu "
					+ "xuexiao xuexiao_jingdu xuexiao_weidu laojia laojia_jingdu laojia_weidu", addr.get(u.g("id"))));
		case "get_changyong_dz": {
			String s = a("slot");
			ok = u != null && Arrays.asList("jia", "gongsi", "xuexiao", "laojia").contains(s) && !Double.isNaN(d(a("jingdu")) + d(a("weidu")));
			if (ok) addr.computeIfAbsent(u.g("id"), k -> new M()).putAll(mk(s, a("address"), s + "_jingdu", a("jingdu"), s + "_weidu", a("weidu")));
			return res("cydz_jg", ok, null);
		}
		case "get_chuxing_lx_add": case "get_chuxing_lx_mod": {
			boolean add = m.endsWith("add");
			M old = lines.get(a("lineId"));
			ok = u != null && (a("leixing").equals("0") || a("leixing").equals("1")) && !Double.isNaN(km(pm, "qd_", pm, "zd_"))
					&& (add || old != null && old.is("userid", u.g("id")));
			if (ok) {
				pm.remove("lineId");
				pm.remove("userId");
				pm.putAll(mk("userid", u.g("id"), "id", add ? nid() : old.g("id"), "fabu_sj", today()));
				lines.put(pm.g("id"), pm);
			}
			return res(add ? "lx_jg" : "xiugai_jg", ok, null);
		}
		case "get_chuxing_lb":
			for (M w : lines.values())
				if (w.is("userid", a("userId")) && w.is("leixing", a("leixing"))) l.add(pick("id qidian zhongdian pinchejia sj1 sj2 xuqiu_zws "
						+ "userid fabu_sj leixing qd_jingdu qd_weidu zd_jingdu zd_weidu tujing1_jingdu tujing1_weidu tujing2_jingdu "
						+ "tujing2_weidu tujing1 tujing2", w));
			return res("xllb_jg", !l.isEmpty(), l);
		case "get_chuxing_lx_del": {
			M w = lines.get(a("lineId"));
			ok = w != null && w.is("userid", a("userId"));
			if (ok) lines.remove(w.g("id"));
			return res("sanchu_jg", ok, null);
		}
		case "get_tuijian_siji": case "get_tuijian_chengke": {
			String lx = m.endsWith("siji") ? "1" : "0";
			for (M w : lines.values())
				if (w.is("leixing", lx) && !w.is("userid", a("userId")) && match(pm, w)) l.add(pick("qidian zhongdian sj1 sj2 userid "
						+ "shouji_hm pinchejia xuqiu_zws cheliang_pp zhenshi_xm", w, users.get(w.g("userid"))));
			return res("fujinren_jg", !l.isEmpty(), l);
		}
		case "get_tuijian_chengke_jk":
			for (M[] pr : matches(a("siji_id")))
				if (pr[0].is("userid", a("siji_id")) && pushed.putIfAbsent(pr[0].g("id") + ":" + pr[1].g("id"), "reported") == null)
					return res("gdlx_jk_jg", true, pick("shouji_hm zhenshi_xm qidian zhongdian touxiang xuqiu_zws sj1 sj2", pr[1],
							users.get(pr[1].g("userid"))));
			return res("gdlx_jk_jg", false, null);
		case "get_tuijian_siji_zt":
			ok = false;
			for (M[] pr : matches(a("userId"))) ok |= pushed.replace(pr[0].g("id") + ":" + pr[1].g("id"), "reported", "handled");
			return res("zt_jg", ok, null);

		// friends
		case "get_haoyou_tj": case "get_haoyou_tj_gdlx": {
			M t = users.get(a(m.endsWith("tj") ? "targetId" : "otherId"));
			ok = u != null && t != null && u != t;
			if (ok && m.endsWith("tj")) {
				String id = nid();
				reqs.put(id, mk("id", id, "haoyou_id", u.g("id"), "to", t.g("id"), "linshi_xiaoxi", a("message")));
			} else if (ok) {
				link(u.g("id"), t.g("id"), null);
				link(t.g("id"), u.g("id"), null);
			}
			return res("liuyan_jg", ok, null);
		}
		case "get_xiaoxi_lb":
			for (M w : reqs.values())
				if (w.is("to", a("userId"))) l.add(pick("id haoyou_id linshi_xiaoxi touxiang nicheng xingbie", w, users.get(w.g("haoyou_id"))));
			return res("xiaoxilb_jg", !l.isEmpty(), l);
		case "get_haoyou_tj_qr": case "get_haoyou_tj_hl": {
			M w = reqs.remove(a("requestId"));
			if (w != null && m.endsWith("qr")) {
				link(w.g("haoyou_id"), w.g("to"), "1");
				link(w.g("to"), w.g("haoyou_id"), "1");
			}
			return res(m.endsWith("qr") ? "tianjiaqr_jg" : "tianjiahl_jg", w != null, null);
		}
		case "get_haoyou_lb":
			for (Map.Entry<String, String> e : rel.getOrDefault(a("userId"), new M()).entrySet()) {
				Map<String, Object> it = o("benren_id", a("userId"), "haoyou_id", e.getKey(), "is_haoyou", e.getValue());
				it.putAll(pick("touxiang geren_sm nicheng xingbie", users.get(e.getKey())));
				l.add(it);
			}
			return res("haoyoulb_jg", !l.isEmpty(), l);
		default:
			return null;
		}
	}

	/** ASMX methods (api.md §4); returns the method's result text. */
	synchronized String soap(String m, Map<String, String> f) {
		M u = users.get(f.get(m.equals("GetToken") ? "userId" : "mUserId"));
		if (m.equals("GetToken"))
			return u == null ? "" : js(o("token", tokens.computeIfAbsent(u.g("id"), k -> UUID.randomUUID().toString().replace("-", ""))));
		String n = f.getOrDefault("mImgFileName", "");
		byte[] b;
		try {
			b = Base64.getMimeDecoder().decode(f.getOrDefault("mImgFile", ""));
		} catch (IllegalArgumentException e) {
			b = new byte[0];
		}
		boolean ok = u != null && n.matches("[\\w-]+(\\.\\w+)?") && b.length > 0;
		if (ok) {
			imgs.put(n, b);
			u.put("touxiang", n);
		}
		return js(o("shangchuan_jg", ok ? "1" : "0", "imageName", ok ? n : ""));
	}

	private String a(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }

	private String nid() { return String.valueOf(++next); }

	private void set(M t, String keys) { for (String k : keys.split(" ")) t.put(k, a(k)); }

	private List<M> rowsOf(M x) {
		List<M> l = new ArrayList<>();
		for (M w : rows.values()) if (w.is("xinxi_id", x.g("id"))) l.add(w);
		return l;
	}

	private void link(String a, String b, String v) {
		M t = rel.computeIfAbsent(a, k -> new M());
		if (v != null) t.put(b, v); else t.putIfAbsent(b, "0");
	}

	/** Driver route / passenger route pairs whose starts and ends are close, where uid owns one side. */
	private List<M[]> matches(String uid) {
		List<M[]> l = new ArrayList<>();
		for (M dl : lines.values()) for (M pl : lines.values())
			if (dl.is("leixing", "1") && pl.is("leixing", "0") && !dl.is("userid", pl.g("userid"))
					&& (dl.is("userid", uid) || pl.is("userid", uid)) && match(dl, pl)) l.add(new M[] {dl, pl});
		return l;
	}

	private static boolean match(M a, M b) { return km(a, "qd_", b, "qd_") <= MATCH_KM && km(a, "zd_", b, "zd_") <= MATCH_KM; }

	private static String today() { return new SimpleDateFormat("yyyy-MM-dd").format(new Date()); }

	static double d(String s) {
		try {
			double v = Double.parseDouble(s);
			return Double.isInfinite(v) ? Double.NaN : v;
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	/** Straight-line (haversine) km between the points <pa>jingdu/<pa>weidu of a and <pb>... of b; NaN if unknown. */
	static double km(M a, String pa, M b, String pb) {
		double f1 = Math.toRadians(d(a.g(pa + "weidu"))), f2 = Math.toRadians(d(b.g(pb + "weidu"))),
				dl = Math.toRadians(d(b.g(pb + "jingdu")) - d(a.g(pa + "jingdu")));
		double h = Math.pow(Math.sin((f2 - f1) / 2), 2) + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(dl / 2), 2);
		return 12742 * Math.asin(Math.sqrt(Math.min(1, h)));
	}

	private static M mk(String... kv) {
		M t = new M();
		for (int i = 0; i < kv.length; i += 2) t.put(kv[i], kv[i + 1]);
		return t;
	}

	static Map<String, Object> o(Object... kv) {
		Map<String, Object> t = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) t.put((String) kv[i], kv[i + 1]);
		return t;
	}

	/** The keys, each from the first record holding it, else "". */
	private static Map<String, Object> pick(String keys, M... src) {
		Map<String, Object> t = new LinkedHashMap<>();
		for (String k : keys.split(" ")) {
			t.put(k, "");
			for (M s : src) if (s != null && s.containsKey(k)) { t.put(k, s.get(k)); break; }
		}
		return t;
	}

	private static String res(String flag, boolean ok, Object items) {
		Map<String, Object> t = o(flag, ok ? "1" : "0");
		if (items != null) t.put("items", items);
		return js(t);
	}

	/** Tiny JSON writer: maps, collections, everything else as a string. */
	static String js(Object v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) b.append(b.length() == 0 ? "{" : ",").append(js(e.getKey())).append(':').append(js(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (v instanceof Collection) {
			for (Object e : (Collection<?>) v) b.append(b.length() == 0 ? "[" : ",").append(js(e));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		b.append('"');
		for (char ch : String.valueOf(v == null ? "" : v).toCharArray())
			if (ch == '"' || ch == '\\') b.append('\\').append(ch);
			else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
			else b.append(ch);
		return b.append('"').toString();
	}
}
