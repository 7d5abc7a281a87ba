/*
 * Sends the device and app parameter string to the connect endpoint once, on the thread started by
 * the QuMiConnectCore constructor; the reply is only checked for null and logged.
 */
package com.ixvarex;

final class ConnectRunnable implements Runnable {
	final QuMiConnectCore core;
	
	ConnectRunnable(QuMiConnectCore qumiconnect) 
	{

		core = qumiconnect;

	}

	public final void run() {
		DebugLog.debug("QuMiConnect", "starting connect call...");
		String url = "http://apt.adserver.example/api/sdk/connect?";
		String paramString = QuMiConnectCore.getRequestParams();
		String connectResult = HttpReporter.sendRequest(url, paramString);

		if (connectResult != null)
		{
			DebugLog.debug("QuMiConnect", "Successfully connected to qumi.");
		}
	}
}
