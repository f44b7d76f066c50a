/*
 * Static helpers over the base context held by bfgManager: device identity and description, typed
 * reads from loosely typed tables, date windows, resource lookup by name, stream and file reads,
 * path text edits and image loading. standardizePostPayload combines bfgUDID, getResolution, the
 * language and the app's id and version into one JSON object. getJSONObjectFromRes and the
 * pasteboard pair go through the JSON reader and writer of bfgSettings, and the pasteboard pair
 * keeps its tables in a folder on shared external storage. Only getDateFormatterCurrentZone and
 * getScreenResolutionType are instance methods, reached through sharedInstance.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.telvator.bfglib.ZipLoaderVM;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgWebp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Device, resource, file and date helpers shared by the library.
 */
public class bfgUtils
{
	private static final String TAG = "bfgUtils";
	public static final String NO_UDID = "0000000000000000000000000000000000000000";
	private static final String PASTEBOARD_FOLDER = ".bfgpasteboard";

	private static bfgUtils z_sharedInstance = null;

	public static synchronized bfgUtils sharedInstance()
	{
		if (z_sharedInstance == null)
			z_sharedInstance = new bfgUtils();
		return z_sharedInstance;
	}

	/**
	 * Made once, as the SHA-1 hex of ANDROID_ID (forty zeros without one), and kept in settings.
	 */
	public static String bfgUDID()
	{
		String udid = (String)bfgSettings.get("BFGUDID");
		if (udid == null)
		{
			udid = NO_UDID;
			String androidId = Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null && androidId.length() > 0)
			{
				try
				{
					StringBuilder hex = new StringBuilder();
					// Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1
					// gives 40 characters.
					for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("UTF-8")))
						hex.append(String.format("%02x", b));
					udid = hex.toString();
				}
				catch (Exception e) {}
			}
			// Stored even when it is NO_UDID, so a device without an id never has it recomputed.
			bfgSettings.set("BFGUDID", udid);
		}
		return udid;
	}

	public static String getAppIdentifier()
	{
		return bfgManager.getBaseContext().getPackageName();
	}

	public static String getAppVersion()
	{
		// A missing package or any other failure gives "", as does a null versionName.
		try
		{
			Context context = bfgManager.getBaseContext();
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return (version != null) ? version : "";
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public static String userPreferredLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	public static String getResolution()
	{
		DisplayMetrics metrics = bfgManager.getBaseContext().getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	/**
	 * A number, boolean or numeric text gives its value; anything else the default.
	 */
	public static int readIntFromDictionary(Hashtable dictionary, String key, int defaultValue)
	{
		Object value = dictionary.get(key);
		// Text goes through parseDouble and is truncated, so "2.9" gives 2. A missing key gives
		// null, whose toString throws inside the try, so the default comes back.
		if (value instanceof Number)
			return ((Number)value).intValue();
		if (value instanceof Boolean)
			return ((Boolean)value) ? 1 : 0;
		try
		{
			return (int)Double.parseDouble(value.toString());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static boolean readBooleanFromDictionary(Hashtable dictionary, String key, boolean defaultValue)
	{
		Object value = dictionary.get(key);
		if (value instanceof Boolean)
			return (Boolean)value;
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		// Only "true" and "false", in any letter case, are read as words. Other text must be a
		// number, where non-zero is true, so "yes" gives the default and "0.0" gives false.
		if (value instanceof String && (((String)value).equalsIgnoreCase("true") || ((String)value).equalsIgnoreCase("false")))
			return Boolean.parseBoolean((String)value);
		try
		{
			return Double.parseDouble(value.toString()) != 0;
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Whether now lies within the bounds; a null or unparseable bound is no bound.
	 */
	public static boolean isDateEnabled(String startDate, String endDate)
	{
		Date now = new Date();
		DateFormat df = sharedInstance().getDateFormatterCurrentZone();
		try
		{
			// Each bound has its own try, so a broken start still lets the end bound decide.
			if (startDate != null && df.parse(startDate).after(now))
				return false;
		}
		catch (Exception e) {}
		try
		{
			if (endDate != null && df.parse(endDate).before(now))
				return false;
		}
		catch (Exception e) {}
		return true;
	}

	public DateFormat getDateFormatterCurrentZone()
	{
		// A new formatter on each call, so callers on different threads never share
		// SimpleDateFormat's mutable state; with no zone set, it reads times in the device's
		// default zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	/**
	 * 0 to 3 for small, normal, large and extra-large screens.
	 */
	public int getScreenResolutionType()
	{
		int size = bfgManager.getBaseContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size field runs from 1 (small) to 4 (extra-large), so subtracting 1 and clamping
		// gives 0 to 3; an undefined size, 0, becomes 0 like small.
		return Math.min(3, Math.max(0, size - 1));
	}

	public static int getResourceId(Context context, String type, String name)
	{
		// getIdentifier returns 0 when no resource of that type and name exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getStringFromRes(String name)
	{
		Context context = bfgManager.getBaseContext();
		// Id 0 makes getString throw Resources.NotFoundException.
		return context.getString(getResourceId(context, "string", name));
	}

	public static int getColorFromRes(String name)
	{
		Context context = bfgManager.getBaseContext();
		return context.getResources().getColor(getResourceId(context, "color", name));
	}

	/**
	 * A raw JSON resource by name; null when there is none.
	 */
	public static Hashtable<String, Object> getJSONObjectFromRes(String name)
	{
		Context context = bfgManager.getBaseContext();
		int id = getResourceId(context, "raw", name);
		if (id == 0)
			return null;
		try
		{
			InputStream in = context.getResources().openRawResource(id);
			String json = new String(dataFromInputStream(in), "UTF-8");
			in.close();
			Object value = bfgSettings.readFromJSON(json, null);
			// Valid JSON that is not an object, such as a list, also gives null.
			return (value instanceof Hashtable) ? (Hashtable<String, Object>)value : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String getExternalCachePath()
	{
		File dir = bfgManager.getBaseContext().getExternalCacheDir();
		// Null when shared external storage is unavailable.
		return (dir != null) ? dir.getPath() : null;
	}

	public static byte[] dataFromInputStream(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads to the end of the stream in 8 KB chunks; the stream is left open for the caller to
		// close.
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * Null when the file cannot be read.
	 */
	public static byte[] dataWithContentsOfExternalFile(String path)
	{
		try
		{
			FileInputStream in = new FileInputStream(path);
			byte[] data = dataFromInputStream(in);
			in.close();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean deleteFile(String path)
	{
		return new File(path).delete();
	}

	public static String stringByDeletingLastPathComponent(String path)
	{
		int slash = path.lastIndexOf('/');
		// "a/b/c" gives "a/b", "/a" gives "/" and "a" gives "".
		return (slash > 0) ? path.substring(0, slash) : (slash == 0 ? "/" : "");
	}

	/**
	 * "a.png" with "webp" gives "a.webp"; a name without an extension gets one.
	 */
	public static String changeExtension(String name, String extension)
	{
		int dot = name.lastIndexOf('.');
		// A dot before the last slash belongs to a folder, so "v1.2/a" becomes "v1.2/a.webp".
		return ((dot > name.lastIndexOf('/')) ? name.substring(0, dot) : name) + "." + extension;
	}

	/**
	 * JSON text of the standard device fields and the table's entries; the UDID only when asked.
	 */
	public static String standardizePostPayload(boolean withUDID, Hashtable<String, Object> table)
	{
		Hashtable<String, Object> payload = new Hashtable<String, Object>();
		payload.put("platform", "android");
		payload.put("os_version", Build.VERSION.RELEASE);
		payload.put("device_model", Build.MANUFACTURER + "|" + Build.MODEL);
		payload.put("resolution", getResolution());
		payload.put("language", userPreferredLanguage());
		if (withUDID)
			payload.put("bfgudid", bfgUDID());
		payload.put("app_id", getAppIdentifier());
		payload.put("app_version", getAppVersion());
		if (table != null)
			payload.putAll(table);
		return bfgSettings.writeToJSON(payload);
	}

	/**
	 * The path of a bundled asset, as AssetManager opens it.
	 */
	public static String fullPathFromBundle(String name)
	{
		return name;
	}

	/**
	 * The file in the folder, else its .webp twin there, else the zip's entry; null when none.
	 */
	public static Bitmap loadImageFromZipFile(ZipLoaderVM zip, String name, float scale, String folder)
	{
		Bitmap bitmap = null;
		if (folder != null)
		{
			File file = new File(folder, name);
			// A file that exists but does not decode skips the .webp attempt and falls through to
			// the zip.
			if (file.exists())
				bitmap = BitmapFactory.decodeFile(file.getPath());
			else
				bitmap = bfgWebp.decodeWebPFromFile(new File(folder, changeExtension(name, "webp")).getPath());
		}
		if (bitmap == null && zip != null)
		{
			byte[] data = zip.fileAsData(name);
			if (data != null)
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		if (bitmap != null && scale != 1.0f)
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		return bitmap;
	}

	private static File pasteboardFile(String name)
	{
		return new File(new File(Environment.getExternalStorageDirectory(), PASTEBOARD_FOLDER), name);
	}

	/**
	 * The stored table, kept on shared storage so every app with this library reads the same
	 * record; an empty table when there is none.
	 */
	public static Hashtable<String, Object> getPasteboardItem(String name)
	{
		byte[] data = dataWithContentsOfExternalFile(pasteboardFile(name).getPath());
		Object value = null;
		try
		{
			if (data != null)
				value = bfgSettings.readFromJSON(new String(data, "UTF-8"), null);
		}
		catch (Exception e) {}
		// An unreadable file, broken JSON or a value that is not an object all give an empty table
		// rather than null.
		return (value instanceof Hashtable) ? (Hashtable<String, Object>)value : new Hashtable<String, Object>();
	}

	public static void setPasteboardItem(String name, Hashtable<String, Object> table)
	{
		File file = pasteboardFile(name);
		// FileOutputStream does not create folders, so the folder is made first; write errors are
		// dropped without notice.
		file.getParentFile().mkdirs();
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			out.write(bfgSettings.writeToJSON(table).getBytes("UTF-8"));
			out.close();
		}
		catch (Exception e) {}
	}
}
