/*
 * Holds the state of one queued package download for bfgPackageManager: the source url, the
 * consumer that receives it, the local zip path, the output stream while downloading, and the
 * attempt count.
 */
package com.telvator.bfglib;

import java.io.OutputStream;

public class bfgPackage
{    
    private bfgPackageConsumer consumer;
    private String filename;    
    private OutputStream outputStream;
    /**
     * Incremented by bfgPackageManager on every attempt, including the one that drops the package.
     */
    private int retryCount;
    private String url;
    
    public bfgPackage(String in_url, bfgPackageConsumer in_consumer)
    {   
    	retryCount = 0;        
        url = in_url;        
        consumer = in_consumer;        
        // The zip is written as package.zip inside the consumer's package path, so in_consumer
        // must be non-null here.
        filename = consumer.getPackagePath() + "/" + "package.zip";                    
    }
    
    public bfgPackageConsumer getconsumer()
    { 
    	return this.consumer; 
	}
    
    public void setconsumer(bfgPackageConsumer consumer)
    { 
    	this.consumer = consumer; 
    }
	
	public String getfilename()
	{ 
		return this.filename; 
	}
	
	public void setfilename(String filename)
	{ 
		this.filename = filename; 
	}
	
	public OutputStream getoutputStream()
	{ 
		return this.outputStream; 
	}
	
	public void setoutputStream(OutputStream outputStream)
	{ 
		this.outputStream = outputStream; 
	}
	
	public int getretryCount()
	{ 
		return this.retryCount; 
	}
	
	public void setretryCount(int retryCount)
	{ 
		this.retryCount = retryCount; 
	}
	
	public String geturl()
	{ 
		return this.url; 
	}
	
	public void seturl(String url)
	{ 
		this.url = url; 
	}
   
}
