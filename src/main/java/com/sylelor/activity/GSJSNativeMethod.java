package com.sylelor.activity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class GSJSNativeMethod {
	private static boolean isRunJS = false;
	static public void postNotificationMessage(String message) {
		// JSONObject.quote turns the message into a quoted, escaped JS string literal, so quotes
		// or newlines in it cannot break the evaluated script.
		String js = "GS.dispatchCustomEvent(" + JSONObject.quote(message) + ");";
		Cocos2dxJavascriptJavaBridge.evalString(js);
	}
	
	static public void postNotificationMessageWithValue(String message, String value) {
		String js = "GS.dispatchCustomEvent(" + JSONObject.quote(message) + "," + JSONObject.quote(value) + ");";
		Cocos2dxJavascriptJavaBridge.evalString(js);
	}
	
	/**
	 * Returns false only on its first call in the process. Every later call hands funcName to the
	 * game's JS and returns true.
	 */
	static public boolean postSylelorSDK(String funcName){
		if(!isRunJS)
		{
			isRunJS=true;
			return false;
		}
		postNotificationMessage(funcName);
		 
		return true;
	}
	static public void postSylelorSDKWithValue(String funcName,String value){
		postNotificationMessageWithValue(funcName, value);

	}


}
