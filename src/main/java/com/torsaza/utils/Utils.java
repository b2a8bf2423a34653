/*
 * Static helpers used across the app: drawing a drawable into a bitmap, converting dip to pixels
 * by screen density, encoding URLs as Base64 strings, saving and loading bookmarks and reading
 * history, calling View and AbsListView methods by reflection, and reading and writing typed
 * values in one private SharedPreferences file. Every database method creates its own
 * CustomDatabaseHelper, opens it, runs its statement only if isOpen() reports true, and closes it,
 * so callers hold no connection between calls. Bookmarks and history both come from a History
 * object, which parseDbRecords turns into a row for the named table.
 */
package com.torsaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;

import com.torsaza.comic.model.History;
import com.torsaza.manager.CustomDatabaseHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Utils {
	public static boolean quitCreateCache = false;
	
	/**
	 * Draws the drawable at its intrinsic size into a new bitmap. It uses ARGB_8888 unless the
	 * drawable reports itself opaque, in which case RGB_565, which has no alpha, is enough.
	 * setBounds is needed because draw paints only inside the bounds. A drawable with no intrinsic
	 * size reports -1, and createBitmap rejects that with IllegalArgumentException.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE 
				? Config.ARGB_8888 : Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Converts dip to pixels for the screen density and adds 0.5 before truncating, which rounds
	 * to the nearest pixel: 3 dip at density 1.5 gives 4.5 + 0.5 = 5 px.
	 */
	public static int dip(Context act, float dip)
	{
		float d = act.getResources().getDisplayMetrics().density;
		return (int)(dip*d + 0.5f);
	}
	
	public static String Base64EncodeURL(String data)
	{
		data = data.replace("http://", "").replace("https://", "");
		String b64 = new String(Base64.encode(data.getBytes())).replace("/", "_");
		if(b64.length()>245)
			b64 = b64.substring(b64.length()-245);
		
		return b64;
	}
	
	/**
	 * Reverses Base64EncodeURL by turning '_' back into '/' before decoding. Any exception, such
	 * as one from malformed input, yields an empty string instead of propagating.
	 */
	public static String Base64DecodeURL(String data)
	{
		try
		{
			data = data.replace("_", "/");
			data = new String(Base64.decode(data.toCharArray()));
			return data;
		}
		catch(Exception e)
		{
		}
		return "";
	}

	/**
	 * Same calculation as dip: 10 dip at density 2.0 gives 20.5, which truncates to 20 px.
	 */
	public static int dip2px(Context context, float dipValue){
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	
	/**
	 * Saves a bookmark keyed by folderPath and readIndex: it updates matching rows first and
	 * inserts only when no row changed, so one folder can hold bookmarks at several indexes.
	 * Returns false when the database did not open or when neither step gave a positive result.
	 */
	public static boolean saveBookmark(History hs, Context context)
	{
		CustomDatabaseHelper dbhelper = new CustomDatabaseHelper(context);
		boolean ret = false;
		long result = 0;
		 dbhelper.open();
		 
		 if(dbhelper.isOpen())
		 {
			 result = dbhelper.update(hs.parseDbRecords("t_bookmark"), "folderPath=? and readIndex=?", 
					 new String[]{hs.folderPath, String.valueOf(hs.readIndex)});
			 if(result==0)
				 result = dbhelper.insert(hs.parseDbRecords("t_bookmark"));
		 }
		 dbhelper.close();
		 ret = result>0;
		 return ret;
	}
	
	/**
	 * Deletes the bookmark for the History's folder and readIndex. folderPath goes through
	 * escapeSqlParam before it is quoted into the SQL, while readIndex is an int. Nothing is
	 * returned, so a database that fails to open goes unreported.
	 */
	public static void deleteBookmark(History hs, Context context)
	{
		CustomDatabaseHelper dbhelper = new CustomDatabaseHelper(context);

		 dbhelper.open();
		 if(dbhelper.isOpen())
		 {
			 dbhelper.execSQL("delete from t_bookmark where folderPath='"+dbhelper.escapeSqlParam(hs.folderPath)+"' and readIndex="+hs.readIndex);
		 }
		 dbhelper.close();
	}
	
	/**
	 * Removes every history row for the folder, whatever its readIndex.
	 */
	public static void deleteHistory(History hs, Context context)
	{
		CustomDatabaseHelper dbhelper = new CustomDatabaseHelper(context);

		 dbhelper.open();
		 if(dbhelper.isOpen())
		 {
			 dbhelper.execSQL("delete from t_history where folderPath='"+dbhelper.escapeSqlParam(hs.folderPath)+"'");
		 }
		 dbhelper.close();
	}
	
	/**
	 * Looks up the history row for hs.folderPath. When one exists, it fills hs from the first
	 * row's rawXML column through loadFromXML, skipping null or empty XML. Returns true whenever a
	 * row exists, even if its XML was empty and hs is unchanged. The cursor is closed before the
	 * helper.
	 */
	public static boolean loadHistory(History hs, Context context)
	{
		CustomDatabaseHelper dbhelper = new CustomDatabaseHelper(context);
		long count =0;

		 dbhelper.open();
		 if(dbhelper.isOpen())
		 {
			 String sql = "select * from t_history where folderPath='"+dbhelper.escapeSqlParam(hs.folderPath)+"'";
			 Cursor c = dbhelper.rawQuery(sql);
			 if(c!=null && c.getCount()>0)
			 {
				 count = c.getCount();
				 c.moveToFirst();
				 int rawXMLIndex = c.getColumnIndex("rawXML");
				 String rawXml = c.getString(rawXMLIndex);
				 
				 if(!StringUtils.isNUllOrEmpty(rawXml))
					 hs.loadFromXML(rawXml);
			 }
			 if(c!=null)
				 c.close();
		 }
		 dbhelper.close();
		return count>0;
	}
	
	/**
	 * Saves history keyed by folderPath alone, unlike saveBookmark, so each folder keeps one
	 * history row that later saves overwrite. The return value follows the same rule as
	 * saveBookmark.
	 */
	public static boolean saveHistory(History hs, Context context)
	{
		CustomDatabaseHelper dbhelper = new CustomDatabaseHelper(context);
		boolean ret = false;
		long result = 0;
		 dbhelper.open();
		 
		 if(dbhelper.isOpen())
		 {
			 result = dbhelper.update(hs.parseDbRecords("t_history"), "folderPath=?", new String[]{hs.folderPath});
			 if(result==0)
				 result = dbhelper.insert(hs.parseDbRecords("t_history"));
		 }
		 dbhelper.close();
		 ret = result>0;
		 return ret;
	}
	
	/**
	 * Looked up on the first setViewLayerType call and reused afterwards.
	 */
	static Method setLayerTypeMethod = null;
	/**
	 * @param v
	 * @param type: {0: View.LAYER_TYPE_NONE, 1: View.LAYER_TYPE_SOFTWARE, 2: View.LAYER_TYPE_HARDWARE}
	 */
	public static void setViewLayerType(View v, int type)
	{
		// Calls View.setLayerType by reflection with a null Paint, so this class still loads where
		// that method is absent. Any failure, including a missing method, is printed and the call
		// does nothing.
		try
		{
			if(setLayerTypeMethod==null)
				setLayerTypeMethod = View.class.getMethod("setLayerType", int.class, Paint.class);
			setLayerTypeMethod.invoke(v, type, null);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls smoothScrollBy(dy, duration) by reflection, looking the method up on the list's
	 * runtime class on every call. Only the listed exceptions are caught, so a null listView still
	 * throws NullPointerException.
	 */
	public static void listviewSmoothScroll(AbsListView listView, int dy, int duration)
	{
		try {
			Method scrollmethod = listView.getClass().getMethod("smoothScrollBy", int.class, int.class);
			scrollmethod.invoke(listView, dy, duration);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every settings method uses the same private preferences file, and the overload is chosen by
	 * the type of the default. Reading a key that was stored under another type throws
	 * ClassCastException from SharedPreferences.
	 */
	public static int readSetting(Context context, String key, int defValue)
	{
		SharedPreferences pref = context.getSharedPreferences("kingreadercomic_setting", Context.MODE_PRIVATE);
		return pref.getInt(key, defValue);
	}
	
	/**
	 * commit() writes synchronously and returns whether the write succeeded; the long and String
	 * variants behave the same way.
	 */
	public static boolean writeSetting(Context context, String key, int value)
	{
		SharedPreferences pref = context.getSharedPreferences("kingreadercomic_setting", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putInt(key, value);
		return editor.commit();
	}
	
	public static long readSetting(Context context, String key, long defValue)
	{
		SharedPreferences pref = context.getSharedPreferences("kingreadercomic_setting", Context.MODE_PRIVATE);
		return pref.getLong(key, defValue);
	}
	
	public static boolean writeSetting(Context context, String key, long value)
	{
		SharedPreferences pref = context.getSharedPreferences("kingreadercomic_setting", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putLong(key, value);
		return editor.commit();
	}
	
	public static String readSetting(Context context, String key, String defValue)
	{
		SharedPreferences pref = context.getSharedPreferences("kingreadercomic_setting", Context.MODE_PRIVATE);
		return pref.getString(key, defValue);
	}
	
	public static boolean writeSetting(Context context, String key, String value)
	{
		SharedPreferences pref = context.getSharedPreferences("kingreadercomic_setting", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(key, value);
		return editor.commit();
	}
	
	public static boolean removeSetting(Context context, String key)
	{
		SharedPreferences pref = context.getSharedPreferences("kingreadercomic_setting", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.remove(key);
		return editor.commit();
	}
}
