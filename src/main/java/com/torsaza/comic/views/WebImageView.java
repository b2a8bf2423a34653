/*
 * Image view that shows a picture fetched from a URL and cached on disk. setImageUrl maps the URL
 * to a cache file and queues a task, tagged with the URL, on the shared ThreadPool. The task
 * reuses a non-empty cache file or fills it with copyUrl, decodes it through loadCacheImage, and
 * posts the bitmap back to the view's thread. There the bitmap is set only if mUrl still equals
 * that URL. Subclasses can change the decoding density or the copy, or write the file themselves
 * through dealInputStream.
 */
package com.torsaza.comic.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torsaza.Global;
import com.torsaza.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 网络图片控件
 */
public class WebImageView extends ImageView {

    /**
     * Bound to the looper of the thread that constructs the view; pool tasks post through it to
     * reach that thread.
     */
    protected Handler handler = new Handler();
    protected Context mContext = null;
    private String imgPath = "";
    /**
     * When above 0, it is set on every loaded bitmap; 0 keeps the bitmap's own density.
     */
    protected int imgDensity = 0;
    protected String mSdPath = null;
    /**
     * URL most recently asked for; a finished load whose URL differs is not shown.
     */
    public String mUrl = "";

    public WebImageView(Context context) {
        super(context);
        init(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Makes sure the data directory exists, creating missing parents too.
     */
    public void init(Context context) {
        mContext = context;
        File dir = FileUtils.getDataDir(context, null);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * 清除缓存里的网络图片
     */
    public static void clearWebImageCache(Context context) {
        // Static, since it works on cache directories, not on one view: the private .Cache
        // directory always, and the SD card one only when the card is usable.
        File dataDir = context.getDir(".Cache", Context.MODE_PRIVATE);
        FileUtils.deleteFile(dataDir);
        if (FileUtils.isSdCardOK()) {
            File sdCacheDir = new File(Global.STREAM_TEMP_DIR + "/" + ".Cache");
            FileUtils.deleteFile(sdCacheDir);
        }
    }

    public File getCacheImage(Context ctx, String url, String sdPath) {
        // The path is derived from the URL by FileUtils, so equal URLs share one cache file.
        String desturl = FileUtils.getCacheImagePathWithoutExt(url, ctx);
        return new File(desturl);
    }

    @Override
    public void setImageURI(Uri uri) {
        int res = -1;
        // The first drawable-state value, or -1 when there is none, is passed on as def_res.
        int[] ids = getDrawableState();
        if (null != ids && ids.length > 0) {
            res = ids[0];
        }
        setImageUrl(uri.toString(), res);
    }

    public void setImageUrl(String url, int def_res) {
        if (null != url) {
            // Any Exception or Error while mapping or queueing is swallowed, leaving the view as
            // it was.
            try {
                mUrl = url;
                File cacheFile = getCacheImage(getContext(), url, mSdPath);
                setImageUrl(url, cacheFile, def_res);
            } catch (Exception e) {
            } catch (Error e) {
            }
        }
    }

    public void setImageUrl(final String url, final File cacheFile, final int def_res) {
        if (null != cacheFile) {
            mUrl = url;
            imgPath = cacheFile.getAbsolutePath();
            // Tagging with the URL makes the pool drop this task while a task for the same URL is
            // queued or running.
            ThreadPool.getInstance().addTask(new ThreadPool.TagRunnable(url, new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean ok = false;
                        if (cacheFile.exists()) {
                            // A zero-length file counts as missing and is fetched again.
                            ok = (cacheFile.length() != 0);
                        }
                        if (!ok) {
                            // Runs on a pool thread, so the fetch does not block the view's
                            // thread.
                            ok = copyUrl(url, cacheFile);
                        }
                        if (ok) {
                            final Bitmap bmp = loadCacheImage(cacheFile.getAbsolutePath());
                            if (bmp != null && !bmp.isRecycled()) {
                                // Views may only be changed on their own thread, so the bitmap is
                                // posted through the handler. A view given another URL meanwhile
                                // keeps its own image.
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (url.equals(mUrl))
                                            WebImageView.this.setImageBitmap(bmp);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }));
        }
    }

    /**
     * Decoding goes through DiskImgSoftRefMap by cache path; a null result means nothing is
     * posted.
     */
    protected Bitmap loadCacheImage(String cacheFile) {
        Bitmap bmp = DiskImgSoftRefMap.get(cacheFile, true);
        if (null != bmp && imgDensity > 0) {
            bmp.setDensity(imgDensity);
        }
        return bmp;
    }

    protected boolean copyUrl(String srcUrl, File outFile) {
        return copyUrlToOutFile(srcUrl, outFile);
    }

    protected boolean copyUrlToOutFile(String srcUrl, File outFile) {
        boolean result = true;
        InputStream fis = null;
        FileOutputStream fos = null;
        try {
            // 如果是缩略图之类的，可以自己处理互存
            if (dealInputStream(srcUrl, fis, outFile)) {
            } else {
                fis = FileUtils.getInputStream(srcUrl, mContext);
                if (fis != null) {
                    fos = new FileOutputStream(outFile);
                    int readed = -1;
                    // Copies in 5 KB chunks until read stops returning bytes, as at end of stream.
                    byte[] buff = new byte[5 * 1024];
                    while ((readed = fis.read(buff)) > 0) {
                        fos.write(buff, 0, readed);
                    }
                } else {
                    // No stream for the URL counts as failure, and the file is deleted below.
                    result = false;
                }
            }
        } catch (FileNotFoundException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        } finally {
            // Closing is tried for both streams; a close failure is only printed and does not
            // change result.
            try {
                if (fis != null)
                    fis.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A copy cut short would pass for a cached image, so it is removed.
        if (!result)
            outFile.delete();
        return result;
    }

    /**
     * Default hook: false makes copyUrlToOutFile stream the URL into the file itself.
     */
    protected boolean dealInputStream(String srcUrl, InputStream in, File outFile) {
        return false;
    }
}
