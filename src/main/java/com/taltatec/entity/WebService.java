package com.taltatec.entity;

/**
 * One method of an ASMX web service: the SOAP namespace, the service URL and the method name
 * that Helper.ConnectWebService calls.
 */
public class WebService {
	private String mNameSpace;
	private String mUrl;
	private String mMethodName;

	public WebService(String nameSpace, String url, String methodName) {
		this.mNameSpace = nameSpace;
		this.mUrl = url;
		this.mMethodName = methodName;
	}

	public String getNameSpace() {
		return mNameSpace;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getMethodName() {
		return mMethodName;
	}
}
