/*
 * Base class for clients that receive downloaded packages: it locates the package directory, reads
 * JSON and images from it, and falls back to bundled defaults. The bundled ad zip is opened on the
 * first construction and shared by all instances through a static field. bfgPackageManager calls
 * getPackagePath, getActiveFiles and updated around each download.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class bfgPackageConsumer
{
	private static final String TAG = "bfgPackageConsumer";
	public static final String BFG_DEFAULT_AD_PACKAGE = "bfgads_bundlepackage.zip";
	public static final String kIconsHiddenFolder = ".icons";
	
	/**
	 * Loaded by the first constructor; methods that read it need at least one instance to exist
	 * first.
	 */
	protected static ZipLoaderVM defaultPackage_zipFile = null;

	public bfgPackageConsumer()
	{
		if (defaultPackage_zipFile == null)
		{
			String zipPath = bfgUtils.fullPathFromBundle(BFG_DEFAULT_AD_PACKAGE);
			defaultPackage_zipFile = new ZipLoaderVM();
			defaultPackage_zipFile.initFromZipFile(zipPath);
		}
	}

	private Hashtable loadFileAsTextFromDefaultPackage(String filename)
	{
		String json = defaultPackage_zipFile.fileAsText(filename);
		return (Hashtable)bfgSettings.readFromJSON(json, null);
	}

	public String getPackagePath()
	{
		return bfgUtils.getExternalCachePath();
	}

	/**
	 * Returns null when the file is missing or unreadable, or when its JSON does not yield a
	 * Hashtable (the failed cast is caught).
	 */
	private Hashtable<String, Object> loadJSON(String filename)
	{
		Hashtable<String, Object> retVal = null;
		
	    File jsonFile = new File(this.getPackagePath(), filename);
	    
	    // The stream is closed on every path, a failed read included.
	    try (FileInputStream jsonInputStream = new FileInputStream (jsonFile))
	    {
	    	String json = new String(bfgUtils.dataFromInputStream(jsonInputStream), "UTF-8");
		    retVal = (Hashtable)bfgSettings.readFromJSON(json, null);
	    }
	    catch (FileNotFoundException e) 
	    {
	    	return retVal;
	    }
	    catch(UnsupportedEncodingException enc)
		{
		}
	    catch (Exception e) {}
	    
	    return retVal;
	} 
	
	public Hashtable<String, Object> loadJSONUseDefaultOnException(String filename)
	{
		Hashtable<String, Object> retVal = loadJSON(filename);
		if (retVal == null)
		{
		    // E.g. "ads.json" with app store "Google" gives the resource name "ads_google".
		    String default_ = filename.replace(".json", "") + "_" + bfgPurchase.sharedInstance().getAppstoreName().toLowerCase();
		    retVal = (Hashtable<String, Object>)bfgUtils.getJSONObjectFromRes(default_);
		}
		return retVal;
	}

	public Bitmap loadImage(String filename)
	{
		return bfgUtils.loadImageFromZipFile(defaultPackage_zipFile, filename, 1.0f, getPackagePath());
	}

    /**
     * Keeps the downloaded file only when key maps to a non-empty Vector; a missing file, a
     * missing key, another type or an empty list all switch to the same file from the bundled zip.
     */
    public Hashtable<String, Object> loadJSONUseDefaultIfKeyNonexistentOrEmpty(String fileName, String key)
    {
    	Hashtable<String, Object> retVal = null;
    	boolean keyContainsEntry = false;
    	boolean entryIsVector = false;
    	boolean JSONIsEmpty = false;
    	retVal = loadJSON(fileName);
    	if (retVal != null)
    	{
    		Set<String> allKeys = retVal.keySet();
    		keyContainsEntry = allKeys.contains(key);
    		Object obj = retVal.get(key);
    		if (obj instanceof Vector)
    		{
    			entryIsVector = true;
    			JSONIsEmpty = ((Vector) obj).isEmpty();
    		}
    	}
        if (!keyContainsEntry || !entryIsVector || JSONIsEmpty)
        {
            retVal = loadFileAsTextFromDefaultPackage(fileName);
        }    
        return retVal;
    }
    
    public Vector<String> getActiveFiles()
    {
    	// Returning null tells bfgPackageManager.cleanupCache to delete nothing.
    	return null;        
    }
    
    /**
     * Called after a package has been unzipped and the cache cleaned; empty here.
     */
    public void updated()
    {
    }
    
}
