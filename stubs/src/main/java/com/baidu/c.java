/*
 * Stand-in for a class of the ad SDK (stubs/, not part of the app): only the members that
 * com.umeng.ad.AdView and com.baidu.a call; it fetches and shows no ads.
 */
package com.baidu;

public enum c {
	BROWSE, DOWNLOAD, PHONE
}
