/*
 * Uploads files on a 20-thread pool, tracking each request by id until it succeeds or runs out of
 * retries. enqueue validates the request, resets its retry count and submits an UploadTask. The
 * task posts the file through WSFileManager and parses the returned URL; the upload counts as good
 * only if the remote Content-Length equals the local file length. A failure resubmits the same
 * request until its retry count reaches getMaxRetries, then reports STATUS_FAILED with the
 * exception message.
 */
package com.ixlavio.global.util;

import com.ixlavio.global.network.WSFileManager;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadManager
{
	ExecutorService executor = Executors.newFixedThreadPool(20);
	private Map<String, UploadRequest> tasks = Collections.synchronizedMap(new HashMap<String, UploadRequest>());
	private static volatile UploadManager instance;
	
	private UploadManager()
	{
		reset();
	}
	
	private void reset()
	{
		executor = Executors.newFixedThreadPool(20);
		tasks = Collections.synchronizedMap(new HashMap<String, UploadRequest>());
	}
	
	public static UploadManager getInstance()
	{
		if(instance == null)
		{
			synchronized(UploadManager.class) 
			{
				if(instance == null)
					instance = new UploadManager();
			}
		}
		return instance;
	}
	
	/**
	 * Throws a plain Exception when the request, its listener, its file or its file name is null;
	 * a second request with the same id replaces the first in the map.
	 */
	public void enqueue(UploadRequest task) throws Exception
	{
		if(task == null || task.getListener() == null || task.getFile() == null || task.getFileName() == null)
			throw new Exception("Invalid argument");
		
		synchronized (tasks) 
		{
			task.setRetryCount(UploadRequest.INITIAL_RETRY_COUNT);
			tasks.put(task.getId(), task);
		}
		
		submit(task);
	}
	
	/**
	 * Skips validation and the retry reset, which is how retries reuse a request. The returned
	 * Future is discarded, and upload catches its own failures.
	 */
	public void submit(UploadRequest task)
	{
		executor.submit(new UploadTask(task));
	}
	
	// Checks whether the remote file (tried over http and https when no scheme is given) has the local file's size
	private boolean verifyRemoteFile(File file, String imageUrlStr) throws Exception
	{		
		 boolean verified = false;
		 ArrayList<String> urls = new ArrayList<String>();
		 
		 if(!imageUrlStr.startsWith("http"))
		 {
			 urls.add("http://" + imageUrlStr);
			 urls.add("https://" + imageUrlStr);
		 }
		 else
			 urls.add(imageUrlStr);
		 
		 for(int i = 0; i < urls.size() && !verified; i++)
		 {
			 try
			 {
			 URL imageUrl = new URL(urls.get(i));
			 
			 URLConnection ucon = imageUrl.openConnection();
	
			 // getContentLength returns -1 when the length is unknown, which never matches a file
			 // length, so the file counts as unverified.
			 long imageSize = ucon.getContentLength();
			 
			 verified = (file != null && file.exists() && file.length() == imageSize);
			 
			 ucon.getInputStream().close();
			 }
			 catch(Exception e)
			 {
				 verified = false;
				 if(i == urls.size() - 1)
					 throw e;
			 }
		 }
		 
		 return verified;
	}
		
	class UploadTask implements Callable
	{
		private UploadRequest task;
		
		@Override
		public Object call() throws Exception 
		{
			return upload();
		}
		
		public UploadTask(UploadRequest task)
		{
			this.task = task;
		}
		
		public String upload() throws Exception
		{
			String result;
			
			try 
			{
				// Counted before the attempt: with an initial count of 0 and a maximum of 3,
				// attempts run at counts 1, 2 and 3, and the third failure reports STATUS_FAILED.
				task.setRetryCount(task.getRetryCount() + 1);
				String url = task.getBaseUrl() + task.getEndpoint();
				UiUtils.logLn("PM : Snap uploding");
				UiUtils.logLn("PM : Snap File Size = " + task.getFile().length());
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("file", task.getFile());
				params.put("filename", task.getFileName());
				
				WSFileManager wsFileManager = new WSFileManager();
				String imageJSON = wsFileManager.uploadFileSync(url, params);
				UploadResponse fileResponse = new UploadResponse();
				fileResponse.parse(imageJSON);
				
				UiUtils.logLn("PM : Snap uploded");
				
				// Both a size mismatch and an exception from verification land in the catch below
				// and count as a failed attempt.
				if(verifyRemoteFile(task.getFile(), fileResponse.getUrl()))					
					result = "SUCCESS";
				else
					throw new Exception("Invalid file");
				
				// The listener is called on the pool thread, not on the UI thread.
				task.getListener().onStatusChanged(task.getId(), UploadRequest.STATUS_SUCCESS, fileResponse.getUrl());
				
				synchronized (tasks) 
				{
					tasks.remove(task.getId());
				}	
			} 
			catch (Exception e) 
			{
				// Retries are resubmitted from the worker thread, and the request stays in the map
				// until it finally succeeds or fails.
				if(task.getRetryCount() < task.getMaxRetries())
					UploadManager.this.submit(task);
				else
				{
					synchronized (tasks) 
					{
						tasks.remove(task.getId());
					}
					task.getListener().onStatusChanged(task.getId(), UploadRequest.STATUS_FAILED, e.getMessage());
				}
				result = "FAIL";
			}
			
			return result;
		}
	}
}
