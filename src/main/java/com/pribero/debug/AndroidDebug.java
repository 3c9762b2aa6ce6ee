/*
 * Forwards crash-reporting calls to one CrashReporter that Initialize creates; setup exceptions
 * are swallowed, and SetLogFilePath and DebugTest need Initialize to have run first.
 */
package com.pribero.debug;

public class AndroidDebug {

	private CrashReporter m_CrashReporter = null;
	
	public void DebugTest()
	{
		m_CrashReporter.DebugTest();
	}
	
	public void Initialize()
	{
		try{
			m_CrashReporter = new CrashReporter();
			m_CrashReporter.Initialize();
		}
		catch(Exception ex) { }
	}
	
	public void SetLogFilePath(String szLogFilePath)
	{
		m_CrashReporter.SetLogFilePath(szLogFilePath);
	}
	
	public void SetUserID(String userID)
	{
		if(m_CrashReporter != null)
			m_CrashReporter.SetUserID(userID);
	}
}
