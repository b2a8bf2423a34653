/*
 * Checks a remote XML file for a newer app version and offers the user a download. startService
 * starts a background thread that fetches and parses the XML, then posts to a Handler made on the
 * calling thread: what 0 shows an up-to-date toast, what 1 a confirm dialog whose positive button
 * opens the download URL or a market app. The static downloadThread keeps one check running at a
 * time, and RMSetting.lastUpdateTime, saved after a successful fetch, limits automatic checks to
 * one a day.
 */
package com.torsaza.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.torsaza.comic.R;
import com.torsaza.comic.views.AlertDialog;

import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class OnlineUpdateService {
	/**
	 * Values read from the update XML; downloadType 0 means browser download, anything else tries
	 * market apps first.
	 */
	static class OnlineUpdateInfo {
		public int verCode;
		public String verName;
		public String downloadUrl;
		public String fileSize;
		public String whatNew;
		public String pkn;// 指定下载的android市场包名
		/**
		 * 下载方式；0为直接下载,默认下载为0
		 */
		public int downloadType = 0;

		private OnlineUpdateInfo() {
		}

		/** An update is only offered from the app's own download host. */
		public boolean isValid() {
			// Example: verCode 3 with a Download URL on DOWNLOAD_HOST passes; a missing VerCode
			// leaves verCode 0 and fails, as does any other host.
			return verCode > 1 && (downloadUrl != null && downloadUrl.length() > 0)
					&& DOWNLOAD_HOST.equals(Uri.parse(downloadUrl).getHost());
		}
	}

	private static final String DOWNLOAD_HOST = "apk.example";
	private static Thread downloadThread = null;

	public static void startService(Context ctx) {
		startService(ctx, true, false);
	}

	public static void startService(final Context ctx, final boolean checkTime, final boolean showMessage) {
		RMSetting.loadSetting(ctx);
		// A non-null downloadThread means a check is in progress, so repeat calls return at once.
		if (ctx == null || downloadThread != null)
			return;
		// 每天最多检查一次
		if (RMSetting.lastUpdateTime > 0 && checkTime) {
			long now = System.currentTimeMillis();
			// 86400000 ms is 24 hours: a call 10 hours after the last successful fetch returns
			// here unless checkTime is false.
			if (now - RMSetting.lastUpdateTime < 86400000)
				return;
		}
		// A Handler built without a Looper binds to the calling thread, so startService must run
		// on a thread with a Looper; showing the dialog also requires ctx to be an Activity.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Toast.makeText(ctx, "当前已是最新版本.",  Toast.LENGTH_SHORT).show();
				} else {
					final OnlineUpdateInfo verInfo = (OnlineUpdateInfo) msg.obj;
					AlertDialog.showConfirmDlg((Activity) ctx,
							String.format(ctx.getResources().getString(R.string.tips_online_update),verInfo.verName) , verInfo.whatNew,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									if (verInfo != null && verInfo.downloadUrl != null) {
										if (verInfo.downloadType == 0)
											download(verInfo);
										else
											downloadMarket(verInfo);
									}
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
								}
							});
				}
			}

			/**
			 * 直接下载
			 * @param verInfo
			 */
			final void download(OnlineUpdateInfo verInfo) {
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(verInfo.downloadUrl));
				ctx.startActivity(it);
			}

			/**
			 * 通过android市场下载，均失败时改为直接下载
			 * @param verInfo
			 */
			final void downloadMarket(OnlineUpdateInfo verInfo) {
				if (verInfo.pkn == null || verInfo.pkn.length() <= 0) {
					download(verInfo);
				} else {
					// pkn lists market app packages separated by |; each in turn is asked to open
					// this app's details page, the first whose startActivity does not throw ends
					// the search, and if all fail the URL is opened directly.
					String pkns[] = verInfo.pkn.split("\\|");
					if (pkns == null || pkns.length <= 0) {
						download(verInfo);
					} else {
						for (int i = 0; i < pkns.length; i++) {
							if (pkns[i] == null || pkns[i].length() == 0)
								continue;
							try {
								Uri uri = Uri.parse("market://details?id="
										+ ctx.getPackageName());
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(uri);
								intent.setPackage(pkns[i]);
								ctx.startActivity(intent);
								return;
							} catch (Error err) {
							} catch (Exception e) {
							}
						}
						download(verInfo);
					}
				}
			}
		};
		downloadThread = new Thread() {
			public void run() {
				String addr = "http://www.comicapp.example/comic/update.xml";
				OnlineUpdateInfo ver = getVersionInfo(ctx, addr);
				// One retry on failure; if both fetches fail no message is sent even when
				// showMessage is true, and lastUpdateTime stays unchanged so the next start checks
				// again.
				if (ver == null)
					ver = getVersionInfo(ctx, addr);
				if (ver != null) {
					try {
						RMSetting.lastUpdateTime = System.currentTimeMillis();
						RMSetting.saveSetting(ctx);
					} catch (Error e1) {
					} catch (Exception e2) {
					}
					PackageInfo pi = null;
					try {
						pi = ctx.getPackageManager().getPackageInfo(
								ctx.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// The dialog is offered only for a valid entry newer than the installed
					// versionCode; otherwise the toast appears only when showMessage asks for it.
					if (pi != null && ver.isValid() && ver.verCode > pi.versionCode) {// 升级
						handler.sendMessage(handler.obtainMessage(1, ver));
					} else if (showMessage) {
						handler.sendMessage(handler.obtainMessage(0));
					}
				}
				// Cleared on every path so a later startService can run again.
				downloadThread = null;
			}

			private final OnlineUpdateInfo getVersionInfo(Context ctx, String updateAddr) {
				OnlineUpdateInfo info = null;
				try {
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					// Coalescing merges CDATA and text into one node, so getNodeValue's
					// first-child read returns the whole value.
					docBuilderFactory.setCoalescing(true);
					docBuilderFactory.setExpandEntityReferences(false);
					DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
					URL url = new URL(updateAddr);
					URLConnection urlConn = url.openConnection();
					InputSource is = new InputSource(urlConn.getInputStream());
					Document doc = docBuilder.parse(is);
					is.getByteStream().close();
					info = new OnlineUpdateInfo();
					Element root = doc.getDocumentElement();
					// 版本代码
					String v = getNodeValue(root, "VerCode");
					if (v != null)
						info.verCode = Integer.parseInt(v);
					// 版本名称
					info.verName = getNodeValue(root, "VerName");
					// 待下载地址
					info.downloadUrl = getNodeValue(root, "Download");
					// 更新内容
					info.whatNew = getNodeValue(root, "WhatNew");
					// 文件大小
					info.fileSize = getNodeValue(root, "Size");
					info.pkn = getNodeValue(root, "pkn");
					v = getNodeValue(root, "DownloadType");
					if (v != null)
						info.downloadType = Integer.parseInt(v);
				} catch (Error err) {
					info = null;
				} catch (Exception e) {
					info = null;
				}
				return info;
			}

			private final String getNodeValue(Element root, String nodeName) {
				// Searches all descendants and uses the first match; returns null for a missing or
				// empty element.
				NodeList nodes = root.getElementsByTagName(nodeName);
				if (nodes != null && nodes.getLength() > 0) {
					Node node = nodes.item(0);
					if (node != null && node.getChildNodes().getLength() > 0)
						return node.getFirstChild().getNodeValue();
				}
				return null;
			}
		};
		downloadThread.start();
	}

}
