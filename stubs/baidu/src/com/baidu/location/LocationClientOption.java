package com.baidu.location;

/**
 * Stand-in for the location SDK's LocationClientOption: how LocationClient locates. Only
 * openGps (whether the gps provider may be asked), isNeedAddress (whether city and address are
 * filled in) and scanSpan (a repeat interval in ms, 1000 or more; less means one fix per start)
 * change what the stand-in does; the rest are kept.
 */
public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	LocationMode locationMode = LocationMode.Hight_Accuracy;
	boolean openGps;
	boolean isNeedAddress;
	String addrType;
	String prodName;
	int scanSpan;
	String coorType;

	public void setLocationMode(LocationMode mode) {
		locationMode = mode;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}
}
