/*
 * Lets page JavaScript call Java static methods through the prompt dialog. The constructor builds,
 * once, a script defining window.<name> with one function per callable method name;
 * onProgressChanged runs it in the page, each function turns its call into a JSON prompt message,
 * and onJsPrompt decodes that, has call pick a method by name and argument count, and returns its
 * result as prompt's value. Prompts whose text is not such a message fall through to the default
 * handling.
 */
package com.taltatec.safe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebChromeClient that gives the page's JavaScript an object named injectedName. Its methods
 * are the public static methods of injectedCls whose first parameter is the WebView; the page's
 * arguments follow as String.
 *
 * Each page gets a small script defining window.<injectedName>; a call becomes
 * prompt('{"obj":name,"method":m,"args":[...]}'), which arrives in onJsPrompt on the UI thread.
 * The method's result (or "" for void, or an error text) is the value prompt returns.
 */
public class InjectedChromeClient extends WebChromeClient {
	private String mInjectedName;
	private Class mInjectedCls;
	private String mJsShim;

	public InjectedChromeClient(String injectedName, Class injectedCls) {
		mInjectedName = injectedName;
		mInjectedCls = injectedCls;
		mJsShim = buildShim();
	}

	private String buildShim() {
		Set<String> mNames = new LinkedHashSet<String>();
		// getMethods lists public methods including inherited ones; the set keeps one entry per
		// name, so overloads share one JS function and are told apart at call time by argument
		// count.
		for (Method m : mInjectedCls.getMethods()) {
			if (isCallable(m)) {
				mNames.add(m.getName());
			}
		}
		StringBuilder js = new StringBuilder();
		// The guard makes repeated injections into the same page do nothing.
		js.append("(function(){if(window.").append(mInjectedName).append(")return;");
		js.append("var c=function(m,a){return prompt(JSON.stringify({obj:'")
				.append(mInjectedName)
				.append("',method:m,args:Array.prototype.slice.call(a)}));};var o={};");
		for (String name : mNames) {
			js.append("o.").append(name).append("=function(){return c('").append(name)
					.append("',arguments);};");
		}
		js.append("window.").append(mInjectedName).append("=o;})()");
		return js.toString();
	}

	private static boolean isCallable(Method m) {
		Class<?>[] mTypes = m.getParameterTypes();
		// Only static methods whose first parameter is WebView or a subclass of it qualify.
		return Modifier.isStatic(m.getModifiers()) && mTypes.length > 0
				&& WebView.class.isAssignableFrom(mTypes[0]);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// 页面开始解析后注入; 脚本自身避免重复定义
		if (newProgress >= 25) {
			view.evaluateJavascript(mJsShim, null);
		}
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
			JsPromptResult result) {
		JSONObject mCall;
		try {
			mCall = new JSONObject(message);
			if (!mInjectedName.equals(mCall.optString("obj"))) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		} catch (Exception e) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		// confirm hands the text back as prompt's return value; returning true stops the default
		// dialog.
		result.confirm(call(view, mCall.optString("method"), mCall.optJSONArray("args")));
		return true;
	}

	/** 调用Java方法, 返回结果文本或错误信息 */
	private String call(WebView view, String name, JSONArray args) {
		int mCount = args == null ? 0 : args.length();
		Object[] mValues = new Object[mCount + 1];
		mValues[0] = view;
		for (int i = 0; i < mCount; i++) {
			// Only strings and null pass; a number or boolean argument, as in f(1), returns
			// "error: f argument 1 is not a string" without calling anything.
			Object mArg = args.opt(i);
			if (mArg == null || mArg == JSONObject.NULL) {
				mValues[i + 1] = null;
			} else if (mArg instanceof String) {
				mValues[i + 1] = mArg;
			} else {
				return "error: " + name + " argument " + (i + 1) + " is not a string";
			}
		}
		for (Method m : mInjectedCls.getMethods()) {
			if (!m.getName().equals(name) || !isCallable(m)) {
				continue;
			}
			Class<?>[] mTypes = m.getParameterTypes();
			if (mTypes.length != mCount + 1) {
				continue;
			}
			boolean mMatch = true;
			for (int i = 1; i < mTypes.length; i++) {
				if (mTypes[i] != String.class) {
					mMatch = false;
				}
			}
			if (!mMatch) {
				continue;
			}
			try {
				// The first method in getMethods order with the right name, parameter count and
				// all-String parameters is invoked; a void or null result becomes "".
				Object mResult = m.invoke(null, mValues);
				return mResult == null ? "" : mResult.toString();
			} catch (InvocationTargetException e) {
				return "error: " + name + " failed: " + e.getCause();
			} catch (Exception e) {
				return "error: " + name + " failed: " + e;
			}
		}
		return "error: no method " + name + " with " + mCount + " string arguments";
	}
}
