/*
 * Static file and picture helpers: recursive delete, stream copy, folder listing and cache paths
 * hashed from source paths. Pictures are decoded with bounds-only passes first so that sampling
 * can be chosen before any pixels are loaded. createCacheImage ties these together by deriving the
 * cache path and then writing a scaled thumbnail there.
 */
package com.torsaza.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.torsaza.Global;
import com.torsaza.comic.model.FileInfo;
import com.torsaza.comic.model.FileInfoList;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;

public class FileUtils {
	/**
	 * Where thumbnails and copies of web images are kept; WebImageView.clearWebImageCache
	 * empties it.
	 */
	public static final String CACHE_IMAGE_DIR = Global.STREAM_TEMP_DIR + "/.Cache";

	/**
	 * True only when external storage is mounted.
	 */
	public static boolean isSdCardOK() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when the folder already exists as a directory or could be made; false for null.
	 */
	public static boolean createFolders(File folder) {
		return folder != null && (folder.isDirectory() || folder.mkdirs());
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static boolean deleteFile(File file) {
		// Returns only whether the given file itself was deleted; children are deleted first
		// because a folder must be empty before it can be removed.
		if (file == null || !file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	/**
	 * The context is not used.
	 */
	public static boolean fileIsExist(String path, Context context) {
		return !StringUtils.isNUllOrEmpty(path) && new File(path).exists();
	}

	public static byte[] readBytes(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * Writes the stream to destPath, replacing the file unless append is set, and closes the stream
	 * unless keepOpen is set. Returns whether the file was written.
	 */
	public static boolean copyFile(InputStream in, String destPath, boolean append, boolean keepOpen) {
		// Copied in 8 KB chunks; true only after the whole stream is written.
		OutputStream out = null;
		try {
			File dest = new File(destPath);
			createFolders(dest.getParentFile());
			out = new FileOutputStream(dest, append);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The output is always closed, and the input too unless keepOpen, whether or not the
			// copy worked.
			try {
				if (out != null) {
					out.close();
				}
				if (!keepOpen) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * What the filter keeps of the folder, or null where the folder can't be listed.
	 */
	public static FileInfoList openFolder(FileFilter filter, File folder) {
		// Null when the path is not a directory or cannot be read.
		File[] files = folder.listFiles(filter);
		if (files == null) {
			return null;
		}
		FileInfoList result = new FileInfoList();
		for (File f : files) {
			result.add(new FileInfo(f));
		}
		return result;
	}

	/**
	 * The cache folder on the card, or the app's own one when there is no card.
	 */
	public static File getDataDir(Context context, String name) {
		// A null context also selects the card folder.
		File dir = isSdCardOK() || context == null ? new File(CACHE_IMAGE_DIR)
				: context.getDir(".Cache", Context.MODE_PRIVATE);
		return name == null ? dir : new File(dir, name);
	}

	/**
	 * One cache file per source, named by the MD5 of its path or URL; the context does not change
	 * it.
	 */
	public static String getCacheImagePathWithoutExt(String url, Context context) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// %032x restores the leading zeros BigInteger drops, so names are always 32 hex
			// digits.
			String hash = String.format("%032x", new BigInteger(1, md.digest(url.getBytes("UTF-8"))));
			return CACHE_IMAGE_DIR + "/" + hash;
		} catch (Exception e) {
			// Used only if MD5 or UTF-8 is unavailable.
			return CACHE_IMAGE_DIR + "/" + Integer.toHexString(url.hashCode());
		}
	}

	public static String getCacheImagePath(String path, Context context) {
		return getCacheImagePathWithoutExt(path, context) + ".jpg";
	}

	/**
	 * Writes the thumbnail of the picture at path, scaled to width, to its cache path and returns
	 * it; an existing thumbnail is kept. Null on failure.
	 */
	public static File createCacheImage(String path, Context context, int width) {
		File out = new File(getCacheImagePath(path, context));
		// An empty file counts as missing, so a failed earlier write is redone.
		if (out.exists() && out.length() > 0) {
			return out;
		}
		return saveThumbBitmap(path, out, width, context, true) ? out : null;
	}

	public static InputStream getInputStream(String url, Context context) {
		try {
			String lower = url.toLowerCase();
			// The prefix test uses lower case only; the path keeps its case.
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				return new URL(url).openStream();
			}
			if (lower.startsWith("file://")) {
				url = url.substring(7);
			}
			return new FileInputStream(url);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Decodes the picture at src scaled to width (its own width when width is not positive) and
	 * writes it to outFile as JPEG, or PNG when jpeg is false.
	 */
	public static boolean saveThumbBitmap(String src, File outFile, int width, Context context, boolean jpeg) {
		Bitmap bmp = null;
		FileOutputStream out = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A bounds-only pass reads the size without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(src, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return false;
			}
			int target = width > 0 ? width : opts.outWidth;
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			// The sample doubles while the decoded width stays at or above target: 2000 wide for
			// 300 gives sample 4, decoding 500 wide, then scaled to 300.
			while (opts.outWidth / (opts.inSampleSize * 2) >= target) {
				opts.inSampleSize *= 2;
			}
			bmp = BitmapFactory.decodeFile(src, opts);
			if (bmp == null) {
				return false;
			}
			// A source narrower than target is scaled up here, since the loop above then keeps
			// sample 1.
			if (bmp.getWidth() != target) {
				// Height keeps the aspect ratio, never below 1 pixel.
				int height = Math.max(1, bmp.getHeight() * target / bmp.getWidth());
				Bitmap scaled = Bitmap.createScaledBitmap(bmp, target, height, true);
				bmp.recycle();
				bmp = scaled;
			}
			createFolders(outFile.getParentFile());
			out = new FileOutputStream(outFile);
			return bmp.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 85, out);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return false;
		} finally {
			// The bitmap is only written to the file, so it is always recycled.
			if (bmp != null) {
				bmp.recycle();
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes the picture, halving it until no side passes the texture size and it holds no more
	 * than four screens of pixels.
	 */
	public static Bitmap getAutoScaledBitmap(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		// Four screens of pixels, e.g. 4 x 1080 x 1920 = 8,294,400.
		long maxPixels = 4L * dm.widthPixels * dm.heightPixels;
		int maxSide = 2048;
		int sample = 1;
		// A 4000x3000 picture on that screen stops at sample 2: 2000x1500 passes both the 2048
		// side limit and the pixel limit.
		while (opts.outWidth / sample > maxSide || opts.outHeight / sample > maxSide
				|| (long) (opts.outWidth / sample) * (opts.outHeight / sample) > maxPixels) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * {width, height, height / width} of the picture, null when it can't be read.
	 */
	public static double[] getBitmapSize(String path, Context context) {
		if (StringUtils.isNUllOrEmpty(path)) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		// An 800x1200 picture gives {800, 1200, 1.5}.
		return new double[] { opts.outWidth, opts.outHeight, (double) opts.outHeight / opts.outWidth };
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		// ARGB_8888 keeps the corners transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the picture's pixels only where the rounded rectangle was drawn; the source
		// bitmap is left as it is.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
