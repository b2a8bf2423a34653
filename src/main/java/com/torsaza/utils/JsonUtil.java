/*
 * Reads one key from a JSON object with Gson.
 */
package com.torsaza.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtil {
	/**
	 * The value of key in the JSON object: a primitive's text, an array or object as its JSON;
	 * null when the key or the JSON is missing.
	 */
	public static String getJsonStr(String json, String key) {
		// Text that is not a JSON object makes parsing or getAsJsonObject throw, and that ends as
		// null.
		try {
			JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
			JsonElement value = obj.get(key);
			if (value == null || value.isJsonNull()) {
				return null;
			}
			// {"a":1} gives "1" for key a, and {"a":[1]} gives "[1]".
			return value.isJsonPrimitive() ? value.getAsString() : value.toString();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
