/*
 * Uploads uncaught-exception reports over FTP before the process ends. Initialize records the
 * files directory and version name, then installs this object as the default handler and keeps the
 * previous one. On a crash, uncaughtException formats the throwable and its direct cause,
 * ReplaceLine strips digits inside parentheses, and GetGameLog appends the optional game log.
 * SendLogToFTP then runs on the main thread: it writes a local file, uploads it from an AsyncTask,
 * and blocks until the task ends. After that it chains to the saved handler and kills the process;
 * DebugTest drives the same path with fixed stack text.
 */
package com.pribero.debug;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.zip.CRC32;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * Handler that was default before Initialize; the crash is passed on to it after the upload.
	 */
	private Thread.UncaughtExceptionHandler m_DefaultUEH = null;
	
	/**
	 * Set only by uncaughtException; DebugTest leaves them null, so forwarding is skipped but the
	 * process is still killed.
	 */
	private Thread 	  m_pThread 	 = null;
	private Throwable m_pThrowable 	 = null;
	
	private String m_szCrashInfo 	 = "";
	private String m_szFilePath 	 = "";
	private String m_szVersionName   = "";
	private String m_szLogFilePath   = "";
	/**
	 * Null until GetGameLog has run; SendLogToFTP reads its length, so it must be assigned before
	 * the upload.
	 */
	private String m_szGameLog 	 	 = null;
	private String m_szUserID 	 	 = "";
	
	/**
	 * Returns the file at m_szLogFilePath under a Game Log header, or an empty string when no path
	 * was set or reading throws.
	 */
	private final String GetGameLog()
	{
		try{
			if(m_szLogFilePath.length() > 0)
			{
				File pFile = new File(m_szLogFilePath);
		        long nSize = pFile.length();
				
				byte[] btBuffer = new byte[(int)nSize+8];
				Arrays.fill(btBuffer, (byte)0);
				
				InputStream pInputStream = new FileInputStream(pFile);
				pInputStream.read(btBuffer);
				pInputStream.close();

				return "\r\n<Game Log>\r\n"+new String(btBuffer);
			}
		}
		catch(Exception ex) 
		{	
			Log.e("Unity", "FATAL ERROR : "+ex.getMessage());
		}
		
		return "";
	}
	
	private boolean IsUIThread()
	{
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	
	// Strips digits (line numbers) inside the first parentheses of each line
	private void ReplaceLine()
	{
		try{
			String[] arrCrashinfo = m_szCrashInfo.split("\r\n");
			
			// Example from DebugTest: "(Test:1111) abcd" becomes "(Test:) abcd" and "012(45678)"
			// becomes "012()"; only the span from the first '(' to the first ')' changes, and
			// lines lacking either are kept.
			for(int i=0;i<arrCrashinfo.length;i++)
			{
				int nFirst = arrCrashinfo[i].indexOf("(");
				int nLast  = arrCrashinfo[i].indexOf(")");
				if(nFirst < 0 || nLast < 0) continue;

				String szHead = "";
				if(nFirst > 0)
				{
					szHead = arrCrashinfo[i].substring(0, nFirst);
				}
				
				// If a ')' comes before the first '(', substring throws and the catch leaves
				// m_szCrashInfo unchanged, since it is only rebuilt after the loop.
				String szLine =	arrCrashinfo[i].substring(nFirst, nLast+1);
						szLine =  szLine.replaceAll("[0-9]", "");
					
				arrCrashinfo[i] = szHead + szLine + arrCrashinfo[i].substring(nLast+1);
			}
			
			// Every line, the last included, gets \r\n appended.
			m_szCrashInfo = "";
			for(int i=0;i<arrCrashinfo.length;i++)
			{
				m_szCrashInfo = m_szCrashInfo + arrCrashinfo[i];
				m_szCrashInfo = m_szCrashInfo + "\r\n";
			}
		}
		catch(Exception ex)
		{
			Log.e("Unity", "FATAL ERROR : "+ex.getMessage());
		}
	}
	
	private void SendLogToFTP()
	{
		final Semaphore pMutex = new Semaphore(0);
		
		// AsyncTask.execute is meant for the UI thread, so callers post SendLogToFTP to the main
		// looper when they are elsewhere.
		new AsyncTask<Void, Void, Void>(){
				
			@Override
			protected Void doInBackground(Void...params) {
		       
		        try{
		        	CRC32 pCRC32 = new CRC32();
		        	// The CRC32 of the digit-stripped report names the file, so reports differing
		        	// only in those digits get the same name.
		        	pCRC32.update(m_szCrashInfo.getBytes());
			   		
		        	String szTitle;
		        	if(m_szUserID.length() > 0)
		        	{
		        		// Example: CRC 12345 with user "abc" gives "12345_abc.txt"; with no user
		        		// ID a random int is used, e.g. "12345_R-42.txt", as nextInt may be
		        		// negative.
		        		szTitle = String.format("%d_%s.txt", pCRC32.getValue(), m_szUserID);
		        	}
		        	else
		        	{
		        		Random pRandom = new Random();
		        		szTitle = String.format("%d_R%d.txt", pCRC32.getValue(), pRandom.nextInt());
		        	}
		        	
		        	File pFile = new File(String.format("%s/%s",m_szFilePath, szTitle));
		        	FileOutputStream pFileOutputStream = 
		        		new FileOutputStream(pFile);
		        	
		        	pFileOutputStream.write(m_szCrashInfo.getBytes());

			        if(m_szGameLog.length() > 0)
			        {
			        	pFileOutputStream.write(m_szGameLog.getBytes());
			        }
			        
			        pFileOutputStream.close();
			   
			   		InputStream pInputStream = new FileInputStream(pFile);	
			   
			   		FTPClient pFTP = new FTPClient();
			   		try {
			   			// "host:port" of the report server; the setting points runs at another one
			   			String[] szFTP = System.getProperty("pribero.crashreport.ftp", "203.0.113.10:21").split(":");
			   			pFTP.connect(szFTP[0], Integer.parseInt(szFTP[1]));
			   		
			   			// On a failed login nothing is uploaded, but logout and the cleanup below
			   			// still run.
			   			if(pFTP.login("FTP_USER", "FTP_PASSWORD"))
			   			{
			   				pFTP.enterLocalPassiveMode();
			   				pFTP.setFileType(FTP.BINARY_FILE_TYPE, FTP.BINARY_FILE_TYPE);
			   				pFTP.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);

			   				// The makeDirectory result is ignored, so an existing version
			   				// directory is reused; the file is stored under its local name.
			   				pFTP.makeDirectory("report/"+m_szVersionName);
			   				pFTP.changeWorkingDirectory("report/"+m_szVersionName);
			   				pFTP.storeFile(pFile.getName(), pInputStream);
			   			}
			   		
			   			pFTP.logout();
			   		} finally {
			   			if(pFTP.isConnected())
			   			{
			   				pFTP.disconnect();
			   			}
			   			pInputStream.close();
			   			pFile.delete();
			   		}
		        }
		        catch(Exception ex) 
		        { 
		        	Log.e("Unity", "FATAL ERROR : "+ex.getMessage());
		        }

		        // Released after the catch, so the waiting caller resumes whether the upload
		        // worked or threw an Exception.
		        pMutex.release();
		        return null;
		    }
		}.execute(null,null,null);
		
		try {
			pMutex.acquire();
		} catch (InterruptedException e) { }
	
		// Only a crash recorded by uncaughtException is forwarded; either way the process is then
		// ended.
		if(m_pThread != null && 
		   m_pThrowable != null && 
		   m_DefaultUEH != null) 
	    {
	        m_DefaultUEH.uncaughtException(m_pThread, m_pThrowable);
	    } 
		
	    android.os.Process.killProcess(android.os.Process.myPid());
	    System.exit(1);
	}
	
	public void DebugTest()
	{
		m_szCrashInfo = "<Crash Info>\r\n(Test:1111) abcd\r\n012(45678)\r\nandroid.app.ActivityThread.performLaunchActivity(ActivityThread.java:2413)\r\nandroid.app.ActivityThread.handleLaunchActivity(ActivityThread.java:2471)\r\nandroid.app.ActivityThread.access$900(ActivityThread.java:175)\r\nandroid.app.ActivityThread$H.handleMessage(ActivityThread.java:1308)\r\nandroid.os.Handler.dispatchMessage(Handler.java:102)";
		
		ReplaceLine();
		m_szGameLog = GetGameLog();
		
		if(IsUIThread())
		{
			SendLogToFTP();
		}
		else
		{
			Handler pHandler = new Handler(Looper.getMainLooper());
			pHandler.post(new Runnable(){
				@Override
				public void run(){
					SendLogToFTP();	
				}});	
		}
	}
	
	/**
	 * Needs UnityPlayer.currentActivity; the version name stays empty if getPackageInfo returns
	 * null and becomes "Unknown" if it throws.
	 */
	public void Initialize()
	{
		m_szFilePath = 
			UnityPlayer.currentActivity.getApplicationContext().getFilesDir().getAbsolutePath();
		
		try {
			PackageInfo pInfo = 
					UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			
			if (pInfo != null) {
				m_szVersionName = pInfo.versionName;
			}
		} 
		catch (Exception ex) 
		{
			m_szVersionName = "Unknown";
		}
		
        m_DefaultUEH = 
        	Thread.getDefaultUncaughtExceptionHandler();
        
        Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	public void SetLogFilePath(String szLogFilePath)
	{
		m_szLogFilePath = szLogFilePath;
	}
	
	public void SetUserID(String userID)
	{
		m_szUserID = userID;
	}
	
	@Override
    public void uncaughtException(Thread t, Throwable e) {
        
		StackTraceElement[] arr = e.getStackTrace();
		
		try{
			m_pThread = t;
			m_pThrowable = e;

			// Frames are indented by three spaces; only the direct cause is added, not the causes
			// beyond it.
			m_szCrashInfo = "<Crash Info>\r\n"+e.toString()+"\r\n";
			for(int i=0;i<arr.length;i++)
			{
				m_szCrashInfo = m_szCrashInfo+"   "+arr[i].toString()+"\r\n";
			}

			Throwable cause = e.getCause();
			if(cause != null)
			{
				m_szCrashInfo = m_szCrashInfo + " Caused by : ";
				m_szCrashInfo = m_szCrashInfo+"   "+cause.toString()+"\r\n";
				
				StackTraceElement[] elements = cause.getStackTrace();
				if(elements != null && elements.length > 0)
				{
					for(int i=0;i<elements.length;i++)
					{
						m_szCrashInfo = m_szCrashInfo+"   "+elements[i].toString()+"\r\n";
					}
				}
			}
			
			ReplaceLine();
			m_szGameLog = GetGameLog();

		}
		catch(Exception ex) 
		{	
			// A formatting error is only logged; the upload below still runs with whatever was
			// built.
			Log.e("Unity", "FATAL ERROR : "+ex.getMessage());
		}
		
		// From a background thread the upload is posted to the main looper and this method
		// returns; the posted task later ends the process.
		if(IsUIThread())
		{
			SendLogToFTP();
		}
		else
		{
			Handler pHandler = new Handler(Looper.getMainLooper());
			pHandler.post(new Runnable(){
				@Override
				public void run(){
					SendLogToFTP();	
				}});	
		}
    }
}
