package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a downloaded package zip into a folder.
 */
public class bfgZip
{
	private ZipFile mZipFile;

	/**
	 * False when the file is not a readable zip.
	 */
	public boolean zipOpenFile(String path)
	{
		try
		{
			mZipFile = new ZipFile(path);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Writes every entry under the folder, making folders as needed; existing files are replaced
	 * only when overwrite is set. False on any failure.
	 */
	public boolean unzipFileTo(String folder, boolean overwrite)
	{
		try
		{
			for (Enumeration<? extends ZipEntry> entries = mZipFile.entries(); entries.hasMoreElements(); )
			{
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
					continue;
				}
				if (target.exists() && !overwrite)
					continue;
				target.getParentFile().mkdirs();
				InputStream in = mZipFile.getInputStream(entry);
				FileOutputStream out = new FileOutputStream(target);
				out.write(bfgUtils.dataFromInputStream(in));
				out.close();
				in.close();
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public void zipCloseFile()
	{
		try
		{
			mZipFile.close();
		}
		catch (Exception e) {}
		mZipFile = null;
	}
}
