/*
 * Downloads packages one at a time through a FIFO queue and unpacks each zip into its consumer's
 * package path. Queueing into an empty queue posts downloadOperation to a Handler, which opens the
 * head's file and starts a bfgURLConnection. Its callbacks append data, and on finish close the
 * stream, unzip, remove the head and post the next run. An error leaves the head in place so the
 * next run retries it, each attempt counted in the package's retryCount. After unzipping,
 * cleanupCache deletes cache files the consumer no longer lists, or re-queues a full download when
 * listed files are absent.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Vector;

public class bfgPackageManager implements bfgURLConnectionListener
{
	//================================================================
    // Definitions
    //================================================================    
	private static final String TAG = "bfgPackageManager";
    /**
     * On the third attempt the url asks for the full package; a fourth attempt drops it.
     */
    private static final int MAX_RETRY_COUNT = 3;
    
    //================================================================
    // Variables
    //================================================================ 
    private static bfgPackageManager z_sharedInstance = null;
    
    /**
     * The head is the package being downloaded; the callbacks act on index 0.
     */
    private Vector<bfgPackage> packages;
    private Handler mHandler;
    private Runnable mDownloadInvoker;
    
    //================================================================
    // Constructor / Destructor
    //================================================================
    
    public bfgPackageManager()
    {
        packages = new Vector<bfgPackage>();
        
        // The no-argument Handler binds to the looper of the thread that constructs the manager,
        // so downloads are started on that thread.
        mHandler = new Handler();
        mDownloadInvoker = new Runnable() {
        	public void run() {
        		downloadOperation();
        	}
        };
    }
    
    //================================================================
    // Private methods
    //================================================================  
    
    private void unzipFile(bfgPackage pkg)
    {
        // A failed open or extraction re-queues the package; only full success deletes the zip,
        // cleans the cache and notifies the consumer. A null package path neither succeeds nor
        // re-queues.
        bfgZip zipFile = new bfgZip();
        boolean success = false;
        
        if(zipFile.zipOpenFile(pkg.getfilename()))
        {
            String packagePath = pkg.getconsumer().getPackagePath();
            if(packagePath != null)
            {
                success = zipFile.unzipFileTo(packagePath, true);
                if(!success)
                {
                    // The head is still queued when this runs, so this add does not start a
                    // download itself; connectionDidFinishLoading removes the head afterwards and
                    // posts the next run.
                    this.addPackage(pkg);
                }
            }
            zipFile.zipCloseFile();            
        }
        else
        {
            this.addPackage(pkg);
        }          
        
        if(success)
        {                       
            bfgUtils.deleteFile(pkg.getfilename());                
            this.cleanupCache(pkg);
            pkg.getconsumer().updated();                                  
        } 
    }
    
    private void addPackage(bfgPackage pkg)
    {
        packages.add(pkg);

        // Only the empty-to-one transition starts the loop; while a download runs, its finish or
        // error callback posts the next run.
        if(packages.size() == 1)
        {
            this.downloadNextPackage();
        }
    }

    /**
     * Returns false after re-queuing a full download if any active file is missing under both its
     * name and its changeExtension "webp" name; otherwise deletes every cache file not named by
     * activeFiles and returns true. E.g. active {"a.png"} with cache {"a.png","b.png"} deletes
     * b.png; active {"c.png"} with neither form present re-queues and deletes nothing.
     */
    private boolean cleanupCache(bfgPackage pkg)
    {        
        Vector<String> activeFiles = pkg.getconsumer().getActiveFiles();
        if(activeFiles == null)
        {
            return true;
        }
        
        File cacheFolder = new File(pkg.getconsumer().getPackagePath());                    
        
        File[] cacheFiles = cacheFolder.listFiles();
        
        HashSet<String> toBeDeleted = new HashSet<String>();        
        HashSet<String> activeFileNames = new HashSet<String>();
        
        for(int i = 0; i < cacheFiles.length; i++)
        {
            toBeDeleted.add(cacheFiles[i].getName());
        }
        
        for(int i = 0; i < activeFiles.size(); i++)
        {
            activeFileNames.add(activeFiles.get(i));
        }
        
        String[] existingFileNames = activeFileNames.toArray(new String[activeFileNames.size()]);                
        for(int i = 0; i < existingFileNames.length; i++)
        {
            String fileName = existingFileNames[i];
            String webpFileName = bfgUtils.changeExtension(fileName, "webp");
            if(!toBeDeleted.contains(fileName) && !toBeDeleted.contains(webpFileName))
            {  
                this.setPackageFull(pkg);                
                this.addPackage(pkg);                
                return false;
            }
            toBeDeleted.remove(fileName);
            toBeDeleted.remove(webpFileName);
        }
        
        
        String[] deleteFileNames = toBeDeleted.toArray(new String[toBeDeleted.size()]);                
        
        for(int i = 0; i < deleteFileNames.length; i++)
        {
            String fileNameToDelete = deleteFileNames[i];
            bfgUtils.deleteFile(pkg.getconsumer().getPackagePath() + "/" + fileNameToDelete);            
        }
        
        return true;
    }
    
    private void downloadNextPackage()
    {        
        // Posting rather than calling lets the current callback return before the next attempt
        // begins.
        mHandler.post(mDownloadInvoker);
    }    
    
    private void downloadOperation()
    {
        if(packages.size() > 0)
        {
            bfgPackage pkg = packages.get(0);  
            // Attempts count from 1: runs 1 and 2 use the url as given, run 3 adds
            // &full_package=true, run 4 removes the package and moves straight on to the next one.
            pkg.setretryCount(pkg.getretryCount() + 1);            
            if(pkg.getretryCount() > MAX_RETRY_COUNT)
            {
                packages.remove(0);
                this.downloadOperation();
                return;
            }
            else if(pkg.getretryCount() == MAX_RETRY_COUNT)
            {                
                this.setPackageFull(pkg);                  
            } 
            
            // Ensures the zip's directory exists; if it cannot be created, the whole queue is
            // discarded.
            File fileDir = new File(bfgUtils.stringByDeletingLastPathComponent(pkg.getfilename()));
            boolean success = fileDir.exists();
            if(!fileDir.exists())
            {
                success = fileDir.mkdirs();
            }
            
            if(!success)
            {
                packages.clear();
                return;
            }
            
            // A stream still set is reused; otherwise the zip file is opened afresh, which
            // truncates any earlier partial file.
            if(pkg.getoutputStream() == null)
            {
                try
                {
                    pkg.setoutputStream(new FileOutputStream(pkg.getfilename()));
                }
                catch(Exception e){}
            }
            
            if(pkg.getoutputStream() != null)
            {
                (new bfgURLConnection(pkg.geturl(), this)).start();
            }
            else
            {
                // A file that cannot be opened counts as a failed attempt, so the queue goes on.
                this.downloadNextPackage();
            }
        }        
    }
    
    private void setPackageFull(bfgPackage pkg)
    {
        // Appended once; later calls see the marker and leave the url unchanged.
        if(pkg.geturl().indexOf("&full_package=true") == -1)
        {
            pkg.seturl(pkg.geturl() + "&full_package=true");                
        }         
    }
    
    //================================================================
    // Public methods
    //================================================================  

    public void addPackage(String url, bfgPackageConsumer consumer)
    {
        // Public entry point; the download starts at once only if the queue was empty.
        this.addPackage(new bfgPackage(url, consumer));
    }
    
    //================================================================
    // Accesors
    //================================================================    
    
    public static bfgPackageManager sharedInstance()
    {
    	// Created lazily on first call, which also fixes the Handler's thread.
    	if(z_sharedInstance == null)
    	{
    		z_sharedInstance = new bfgPackageManager();
    	}
    	
    	return z_sharedInstance;
    }
    
    /**
     * Returns the live queue, not a copy.
     */
    public Vector<bfgPackage> getpackages() { return packages; }
    
    //================================================================
    // Call backs
    //================================================================
	@Override
	public void connection(bfgURLConnectionInterface connection, int statusCode) 
	{
		// Only logged; a bad status does not stop the body from being written and unzipped.
		if(statusCode != 200)
		{
			Log.d(TAG, "connection didReceiveResponse bad status Code = " + statusCode);
		}
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, byte[] data) 
	{
	    if(packages != null && packages.size() > 0)
	    {
			try 
			{
				bfgPackage pkg = packages.get(0);
				if (pkg.getoutputStream() != null)
				{
				    // Each chunk is appended to the head package's file and flushed; a write
				    // failure is swallowed.
				    pkg.getoutputStream().write(data);
				    pkg.getoutputStream().flush();
				}
			}
			catch (Exception e) 
			{
			}
		}
	}

	@Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection) 
	{
	    if(packages != null && packages.size() > 0)
	    {
    	    bfgPackage pkg = packages.get(0);    	    
    	    if(pkg.getoutputStream() != null)
    	    {
    	        try
    	        {
        	        // Closed before unzipFile so that the zip on disk is complete when it is read.
        	        pkg.getoutputStream().close();        	        
    	            pkg.setoutputStream(null);    
    	        }
    	        catch(Exception e){}
    	    }
    	    this.unzipFile(pkg);
    	    // unzipFile may have appended a re-queued entry for this package; removing index 0
    	    // afterwards drops only the finished one.
    	    packages.remove(0);
	    }	    
	    // Posted even when the queue is empty; downloadOperation then does nothing.
	    this.downloadNextPackage();
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, String error) 
	{
		// The failed package stays at the head, so the next attempt retries it and counts against
		// MAX_RETRY_COUNT. Its partial file is closed, so the retry writes a fresh one.
		if(packages.size() > 0 && packages.get(0).getoutputStream() != null)
		{
			try
			{
				packages.get(0).getoutputStream().close();
			}
			catch(Exception e){}
			packages.get(0).setoutputStream(null);
		}
		this.downloadNextPackage();
	}
}
