/*
 * The table loads lazily on first access. Every getter and setter goes through settings(), so the
 * first call needs bfgManager's base context. The typed getters convert loosely and fall back to
 * the caller's default. set changes memory only; write() saves the whole table. loadDefaultFile
 * fills gaps from a raw resource.
 */
package com.telvator.bfglib;

import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * One table of JSON values (tables are Hashtable, lists Vector), read back on first use from a
 * file in the app's files folder and saved there by write().
 */
public class bfgSettings
{
	private static final String TAG = "bfgSettings";
	private static final String SETTINGS_FILE = "bfg_settings.json";

	private static Hashtable<String, Object> z_settings = null;

	private static File settingsFile()
	{
		return new File(bfgManager.getBaseContext().getFilesDir(), SETTINGS_FILE);
	}

	private static synchronized Hashtable<String, Object> settings()
	{
		// A missing file, bad JSON or a top-level value that is not an object leaves an empty
		// table. The file is not read again in this process.
		if (z_settings == null)
		{
			z_settings = new Hashtable<String, Object>();
			byte[] data = bfgUtils.dataWithContentsOfExternalFile(settingsFile().getPath());
			Object saved = (data != null) ? readFromJSON(new String(data, java.nio.charset.StandardCharsets.UTF_8), null) : null;
			if (saved instanceof Hashtable)
				z_settings.putAll((Hashtable<String, Object>)saved);
		}
		return z_settings;
	}

	public static Object get(String key)
	{
		return settings().get(key);
	}

	public static Object get(String key, Object defaultValue)
	{
		Object value = settings().get(key);
		return (value != null) ? value : defaultValue;
	}

	public static String getString(String key, String defaultValue)
	{
		Object value = settings().get(key);
		return (value != null) ? value.toString() : defaultValue;
	}

	public static boolean getBoolean(String key, boolean defaultValue)
	{
		Object value = settings().get(key);
		// Text counts only as "true" in any case; "yes" or "1" give false, not the default.
		if (value instanceof Boolean)
			return (Boolean)value;
		if (value instanceof String)
			return Boolean.parseBoolean((String)value);
		return defaultValue;
	}

	public static int getInteger(String key, int defaultValue)
	{
		Object value = settings().get(key);
		// Numbers are truncated, so 3.9 gives 3, and the text "12" gives 12. A missing key makes
		// value null; toString then throws, which is caught and returns the default.
		if (value instanceof Number)
			return ((Number)value).intValue();
		try
		{
			return Integer.parseInt(value.toString());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static double getDouble(String key, double defaultValue)
	{
		Object value = settings().get(key);
		// Same path as getInteger: "2.5" gives 2.5, while a missing key or non-numeric text gives
		// the default.
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		try
		{
			return Double.parseDouble(value.toString());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static Vector<String> getStringVector(String key, Vector<String> defaultValue)
	{
		Object value = settings().get(key);
		return (value instanceof Vector) ? (Vector<String>)value : defaultValue;
	}

	public static void set(String key, Object value)
	{
		// Kept in memory only until write(). Hashtable accepts no null value, so clearing a key
		// this way throws.
		settings().put(key, value);
	}

	public static synchronized void write()
	{
		try
		{
			// Replaces the whole file. A failure is only logged; the in-memory values stay as they
			// are.
			FileOutputStream out = new FileOutputStream(settingsFile());
			out.write(writeToJSON(settings()).getBytes("UTF-8"));
			out.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "settings not written: " + e);
		}
	}

	/**
	 * Adds the raw JSON resource's values for the keys that are not set yet.
	 */
	public static void loadDefaultFile(String rawName)
	{
		Hashtable<String, Object> defaults = bfgUtils.getJSONObjectFromRes(rawName);
		if (defaults == null)
			return;
		Hashtable<String, Object> current = settings();
		for (String key : defaults.keySet())
		{
			// Saved values win: a key already loaded from the file is never replaced by its
			// default.
			if (!current.containsKey(key))
				current.put(key, defaults.get(key));
		}
	}

	/**
	 * JSON text to Hashtable, Vector, String, Number or Boolean; the default when the text is null
	 * or not JSON. JSON nulls are left out.
	 */
	public static Object readFromJSON(String json, Object defaultValue)
	{
		if (json == null)
			return defaultValue;
		try
		{
			// Only the first JSON value in the text is read. A top-level null becomes null here
			// and so returns the default.
			Object value = fromJSON(new JSONTokener(json).nextValue());
			return (value != null) ? value : defaultValue;
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	private static Object fromJSON(Object value) throws Exception
	{
		if (value instanceof JSONObject)
		{
			JSONObject object = (JSONObject)value;
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				Object item = fromJSON(object.get(key));
				if (item != null)
					table.put(key, item);
			}
			return table;
		}
		if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray)value;
			Vector<Object> list = new Vector<Object>();
			for (int i = 0; i < array.length(); i++)
			{
				Object item = fromJSON(array.get(i));
				if (item != null)
					list.add(item);
			}
			return list;
		}
		// JSON nulls become null, which the object and array branches above drop.
		return (value == JSONObject.NULL) ? null : value;
	}

	public static String writeToJSON(Hashtable table)
	{
		// JSONObject turns the nested Hashtables and Vectors back into JSON objects and arrays.
		return new JSONObject(table).toString();
	}
}
