/*
 * Builds the settings screen and wires each of its rows to an action. The volume-key toggle is
 * stored as a 0/1 integer setting. Other rows clear the cache, reset reading options, open the
 * guide or the about page, start an update check, or open an app store page for this app.
 * resetConfig walks saved history rows to remove each folder's reader settings before removing the
 * global ones. openMarket tries each store package in the list in turn, then any app that handles
 * market links, then the web page.
 */
package com.torsaza.comic;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.torsaza.comic.model.History;
import com.torsaza.comic.views.SettingItemView;
import com.torsaza.manager.AbstractDatabaseHelper;
import com.torsaza.manager.CustomDatabaseHelper;
import com.torsaza.manager.OnlineUpdateService;
import com.torsaza.utils.StringUtils;
import com.torsaza.utils.Utils;

public class ActivitySetting extends BaseActivity {

    /**
     * The app's own package name is appended, giving the web page used as the last fallback in
     * openMarket.
     */
    private final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";// 应用市场地址

    /**
     * Pipe-delimited store package names, tried in order. Splitting on the pipe leaves an empty
     * first entry, which openMarket skips.
     */
    private final String MARKET_PACKAGE_NAME = "|com.mappn.gfan|com.yingyonghui.market|com.hiapk.marketpho|cn.goapk.market|com.coolapk.market|com.android.vending|";// 各版本应用市场的标识

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initViews();
    }

    void initViews() {
        SettingItemView siv = (SettingItemView) findViewById(R.id.setting_item_fliphotkey);
        // Defaults to 0 when never written, so the toggle starts off; only the value 1 counts as
        // on.
        int checked = Utils.readSetting(mContext, "SETTING_USE_VOLUMN_HOTKEY", 0);
        siv.setChecked(checked == 1);
        siv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                // Writes 1 or 0, matching the read above, so the switch shows the saved state next
                // time.
                Utils.writeSetting(mContext, "SETTING_USE_VOLUMN_HOTKEY", checked ? 1 : 0);
            }

        });
        // 缓存清理
        LinearLayout ly = (LinearLayout) findViewById(R.id.setting_item_cacheclear);
        ly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearCache();

                showToast("缓存清理完成.");
            }
        });

        LinearLayout ly1 = (LinearLayout) findViewById(R.id.setting_item_reset);
        ly1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetConfig();

                showToast("阅读选项复位完成.");
            }
        });

        LinearLayout ly2 = (LinearLayout) findViewById(R.id.setting_item_guide);
        ly2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same activity serves the guide and the about page; only the showAboutusOnly
                // extra differs (false here, true for the about row).
                openActivityWhatnew(false);
            }
        });

        LinearLayout ly3 = (LinearLayout) findViewById(R.id.setting_item_update);
        ly3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OnlineUpdateService.startService(mContext, false, true);
            }
        });

        LinearLayout ly4 = (LinearLayout) findViewById(R.id.setting_item_assess);
        ly4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openMarket(MARKET_PACKAGE_NAME);
            }
        });

        LinearLayout ly5 = (LinearLayout) findViewById(R.id.setting_item_aboutus);
        ly5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openActivityWhatnew(true);
            }
        });
    }

    /**
     * Starts WhatNewActivity with request code 0, passing the flag as the showAboutusOnly extra.
     */
    private void openActivityWhatnew(boolean showAboutus) {
        Intent i = new Intent(mContext, WhatNewActivity.class);
        i.putExtra("showAboutusOnly", showAboutus);
        startActivityForResult(i, 0);
    }

    /**
     * Reader options are kept per folder under a prefix plus the folder path, so this reads
     * history rows to find those folders. It then removes the global reader keys.
     */
    protected void resetConfig() {
        CustomDatabaseHelper dbhelper = new CustomDatabaseHelper(this);
        dbhelper.open();
        // The listener is registered before getRecords, so each returned row reaches onRowGet.
        dbhelper.setOnRecordsGet(new AbstractDatabaseHelper.OnRecordsListener() {

            @Override
            public void onRowGet(String sql, Cursor cursor, int rowindex, int pageno, int pagesize) {
                int xmlindex = cursor.getColumnIndex("rawXML");
                String xml = cursor.getString(xmlindex);
                // Rows with no rawXML give no folder path to build keys from, so they are skipped.
                if (!StringUtils.isNUllOrEmpty(xml)) {
                    History hs = new History();
                    hs.loadFromXML(xml);

                    // The mode, cut and cut-padding keys are each prefix plus hs.folderPath, the
                    // same keys the reader builds for that folder.
                    Utils.removeSetting(mContext, ActivityReader.MODE_SETTING_PREFIX + hs.folderPath);
                    Utils.removeSetting(mContext, ActivityReader.CUT_SETTING_PREFIX + hs.folderPath);
                    Utils.removeSetting(mContext, ActivityReader.CUT_PADDINGS_SETTING_PREFIX + hs.folderPath);

                }
            }

            @Override
            public void onEnd(String sql, int pageno, int pagesize) {

            }
        });
        // Newest first, requested as page 1 with page size 15, so only the folders of the rows in
        // that page have their settings removed.
        dbhelper.getRecords("select * from t_history order by addtime desc", 1, 15);
        dbhelper.close();

        // The global reading keys are cleared whether or not any history row matched.
        Utils.removeSetting(mContext, "SETTING_STARTPOS_KEY_NAME");
        Utils.removeSetting(mContext, "SETTING_MODE_KEY_NAME");
        Utils.removeSetting(mContext, "SETTING_SCREEN_ORIENTATION_KEY_NAME");
        Utils.removeSetting(mContext, "SETTING_BRIGHTNESS_KEY_NAME");
    }

    /**
     * Hands the URL to whatever app handles a VIEW intent for it, normally a browser.
     */
    private void open(String downloadUrl) {
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
        startActivity(it);
    }

    /**
     * Each usable package name is tried with an intent pinned to that package. If no app with that
     * package exists, startActivity throws, the error is caught, and the loop moves to the next
     * name.
     */
    private void openMarket(String pkn) {
        boolean op = false;
        if (pkn != null && pkn.length() > 0) {
            String[] pkns = pkn.split("\\|");

            if (pkns != null && pkns.length > 0) {
                for (int i = 0; i < pkns.length; i++) {
                    // Skips empty entries, such as the one before the leading pipe.
                    if (pkns[i] != null && pkns[i].length() > 1) {
                        try {
                            Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            intent.setPackage(pkns[i]);
                            startActivity(intent);
                            op = true;
                            // Stops at the first store that launches, so later names are never
                            // tried.
                            break;
                        } catch (Exception e) {
                        } catch (Error e) {
                        }
                    }
                }
            }
        }

        // No listed store opened, so the same market link is sent without a package and any app
        // that handles it can open it.
        if (!op) {
            try {
                Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } catch (Exception | Error e) {// 外部程序可能不存在
                // If no app handles the market link either, the store's web page opens instead.
                open(GOOGLE_PLAY_URL + this.getPackageName());
            }
        }
    }
}
