/*
 * Logging entry points with empty bodies, so every call here writes nothing, although its
 * arguments are still evaluated.
 */
package com.torsaza.algrithms.impl;

import com.torsaza.algrithms.Location;

public class DebugLog {
	public static void e(String key, String msg){
	}
	public static void i(String key, String msg){
	}
	public static void e(String key, String msg,Location loc){
	}
	public static void w(String key, String msg,Location loc){
	}
	public static void i(String key, String msg,Location loc){
	}
	public static void e(String key,Location loc){
	}
	public static void i(String key,Location loc){
	}
}
