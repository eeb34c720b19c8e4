package com.taltatec.safe;

/**
 * Base class of the classes whose public static methods the page's JavaScript may call through
 * InjectedChromeClient. Each such method takes the WebView first, then the page's arguments as
 * String.
 */
public class HostJsScope {
}
