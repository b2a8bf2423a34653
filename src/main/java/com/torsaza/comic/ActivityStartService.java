/*
 * Runs when the app is launched to view something. It takes a path from the launching intent,
 * reading a custom comic/view URI first and a file URI second. It then builds the list of image
 * pages, either from the archive's entries or from the image files in the folder. It picks the
 * starting page, saves a History record and opens the reader. The activity always closes itself
 * afterwards.
 */
package com.torsaza.comic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torsaza.algrithms.ArchiveElement;
import com.torsaza.algrithms.DecompressAccessor;
import com.torsaza.algrithms.Location;
import com.torsaza.comic.model.FileInfoList;
import com.torsaza.comic.model.History;
import com.torsaza.utils.Log;
import com.torsaza.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityStartService extends BaseActivity {
    public boolean isReaderOpened = false;


    /**
     * Returns the decoded data string of a VIEW intent, or null when the intent is not VIEW or has
     * no data.
     */
    private String checkFromFileManager() {
        String openBookPath = null;
        Intent intent = getIntent();
        Log.e("Intent....", intent.toString());
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            openBookPath = intent.getDataString();
            if (openBookPath != null) {
                openBookPath = Uri.decode(openBookPath);
                if (openBookPath.startsWith("file:/")) {
                    openBookPath = openBookPath.substring(7);
                }
            }
        }
        return openBookPath;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Errors are caught as well as exceptions, so a failure in the analytics setup does
            // not stop the launch.
            MobclickAgent.setDefaultReportPolicy(this, 0);
            MobclickAgent.openActivityDurationTrack(false);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        // paths[0] is the file or archive path and paths[1] an entry name inside it. Both are ""
        // when the URI did not match.
        String[] paths = checkFromTorsaZa();
        String path = paths[0];

        if (paths[0] == null || paths[0].length() == 0) {
            path = checkFromFileManager();
        }

        Log.e("PATH:", ":" + path);

        if (path != null && path.length() > 0) {
            File file = new File(path);
            // For a path from a file manager, paths[1] is "", so no entry inside an archive is
            // selected.
            Location loc = new Location(path, paths[1], "");
            final List<Location> locs = new ArrayList<Location>();

            if (loc.isCompressFile()) {
                DecompressAccessor.closeService();
                ArchiveElement[] eles = DecompressAccessor.getInstance(loc).openList();

                int index = 0;
                if (eles != null) {
                    for (ArchiveElement ele : eles) {
                        // index counts every entry, including non-images, so each page keeps its
                        // position in the archive listing.
                        Location locnew = new Location(path, ele.filename, "", index++);
                        if (locnew.isImageFile()) {
                            locs.add(locnew);
                        }
                    }
                }
            } else {
                // A picture opens its whole containing folder; a directory is used as it is.
                File folder = file.isDirectory() ? file : file.getParentFile();
                FileFilter mFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        boolean res = false;
                        // Only regular files whose lower-cased path has a supported image
                        // extension are kept.
                        if (!file.isDirectory()) {
                            String filename = file.getAbsolutePath().toLowerCase();
                            if (FileInfoList.isSupportImageExt(filename)) {
                                res = true;
                            }
                        }
                        return res;
                    }
                };

                File[] files = folder.listFiles(mFilter);

                if (files != null) {
                    for (File f : files) {
                        Location locnew = new Location(f.getAbsolutePath(), "", "");
                        if (locnew.isImageFile()) {
                            locs.add(locnew);
                        }
                    }
                }
            }

            if (locs != null && locs.size() > 0) {// 打开阅读器查看页面
                // Pages are sorted before indexOf, so the start index refers to the sorted order.
                // indexOf gives -1 when loc is not among the pages.
                Collections.sort(locs);

                int readIndex = locs.indexOf(loc);

                // For archives the saved reading position, when found, replaces the index of the
                // requested entry.
                if (loc.isCompressFile()) {
                    History hs = new History();
                    hs.folderPath = loc.path;

                    if (Utils.loadHistory(hs, mContext)) {
                        readIndex = hs.readIndex;
                    }
                }

                // Any out-of-range index falls back to the first page, e.g. -1 from indexOf
                // becomes 0.
                if (readIndex < 0 || readIndex >= locs.size()) {
                    readIndex = 0;// 没有记录的，直接打开首页
                }

                openReader(file, locs, loc, readIndex);
            } else {
                DecompressAccessor.closeService();
                showToast("未找到支持的图片文件.");
            }
        }
        // Runs in every case, whether or not the reader was opened.
        close();
    }

    /**
     * Loads the stored History under the folder or archive key, so fields not set below keep their
     * saved values. It then overwrites the position, title and cover fields, saves the record and
     * passes it to the reader with request code 2.
     */
    private void openReader(File file, final List<Location> locs, Location loc, int readIndex) {
        Log.e("READ_INDEX", "r:" + readIndex);
        History hs = new History();
        // The folder read: the one given, or the picture's own. The stored history is found by it.
        File folder = file.isDirectory() ? file : file.getParentFile();
        hs.folderPath = loc.isCompressFile() ? loc.path : folder.getAbsolutePath();
        Utils.loadHistory(hs, mContext);

        hs.picName = file.getName();
        hs.title = loc.isCompressFile() ? loc.getFileName() : folder.getName();

        hs.readIndex = readIndex;
        // folderPath ends as the archive path for archives and the folder path otherwise, the same
        // key used for the load above.
        hs.folderPath = folder.getAbsolutePath();
        hs.img = DecompressAccessor.getOuterPath(locs.get(0));

        if (loc.isCompressFile()) {
            hs.folderPath = loc.path;
        }
        // The first sorted page supplies the final picName, coverName and cover image.
        hs.picName = locs.get(0).getFileName();
        hs.totalNums = locs.size();
        hs.coverName = locs.get(0).getFileName();
        // onCreate has already clamped readIndex to 0..size-1, so this is the page to open.
        hs.loc = locs.get(readIndex);
        Utils.saveHistory(hs, mContext);

        openActivityResult(new String[]{"HISTORY_KEY"}, new Serializable[]{hs}, 2);
    }

    /**
     * Matches a URI whose host is comic, whose port is 2020 and whose path is /view. For example,
     * ...://comic:2020/view?id=/sdcard/a.zip&p=001.jpg gives {"/sdcard/a.zip", "001.jpg"}. Any
     * other intent leaves {"", ""}.
     */
    private String[] checkFromTorsaZa() {
        String[] path = new String[]{"", ""};
        try {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                // A missing URI, host or path throws here. The catch below then returns the
                // defaults.
                if (uri.getHost().equalsIgnoreCase("comic")
                        && uri.getPath().equalsIgnoreCase("/view")
                        && uri.getPort() == 2020) {
                    path[0] = Uri.decode(uri.getQueryParameter("id"));

                    String p = Uri.decode(uri.getQueryParameter("p"));
                    if (p != null && p.length() > 0) {
                        path[1] = p;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return path;
    }
}
