/*
 * Base for server models with parsing and attribute-map hooks that do nothing by default: both
 * factories return null, and each map method returns a fresh empty HashMap.
 */
package com.yixia.model;

import com.google.gson.JsonObject;
import com.yixia.base.BaseObject;

import java.util.HashMap;
import java.util.Map;

public class BaseModel extends BaseObject {

	private static final long serialVersionUID = -9005736142406545313L;

	public static BaseModel initWithDataDic(JsonObject dic) {

		return null;
	}

	public static BaseModel initWithResultSet(Map<String, String> map) {
		
		return null;
	}

	public Map<String, String> attributeMapDictionary() {
		return new HashMap<String, String>();
	}

	public Map<String, String> attributeMapDictionaryForDatabase() {
		return new HashMap<String, String>();
	}
}
