package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A zip from the app's assets, held in memory by entry name.
 */
public class ZipLoaderVM
{
	private Hashtable<String, byte[]> mEntries = null;

	/**
	 * False when there is no such asset or it is not a zip.
	 */
	public boolean initFromZipFile(String path)
	{
		try
		{
			InputStream in = bfgManager.getBaseContext().getAssets().open(path);
			ZipInputStream zip = new ZipInputStream(in);
			Hashtable<String, byte[]> entries = new Hashtable<String, byte[]>();
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			{
				if (!entry.isDirectory())
					entries.put(entry.getName(), bfgUtils.dataFromInputStream(zip));
			}
			zip.close();
			mEntries = entries;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The entry's bytes; null when it is missing or nothing is loaded.
	 */
	public byte[] fileAsData(String name)
	{
		return (mEntries != null && name != null) ? mEntries.get(name) : null;
	}

	/**
	 * The entry as UTF-8 text; null when it is missing or nothing is loaded.
	 */
	public String fileAsText(String name)
	{
		byte[] data = fileAsData(name);
		try
		{
			return (data != null) ? new String(data, "UTF-8") : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
