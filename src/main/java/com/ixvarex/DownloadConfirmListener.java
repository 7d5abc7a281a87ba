/*
 * Runs when the download dialog's confirm button is pressed: it shows a spinner progress dialog
 * and starts an ApkDownloadThread. The app name, ad id and track id are kept here for that thread.
 * The thread later cancels progressDialog.
 */
package com.ixvarex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Message;

final class DownloadConfirmListener implements DialogInterface.OnClickListener
{


	final AdClickListener clickListener;
	private final String downloadUrl;
	final String appName;
	final String adId;
	final String trackId;
	/**
	 * Assigned in onClick before the thread is created, so the thread sees a non-null dialog.
	 */
	ProgressDialog progressDialog;
	
	DownloadConfirmListener(AdClickListener clickListener, String adClickURL, String appName,String advertiseId,String trackId)
	{
		this.clickListener = clickListener;
		this.downloadUrl = adClickURL;
		this.appName = appName;
		this.adId =advertiseId;
		this.trackId=trackId;
		
	}
	
	public void onClick(DialogInterface dialog, int which) {
		
		//显示下载滚动条
		progressDialog=new ProgressDialog(AdView.context);
		progressDialog.setTitle("正在下载");
		progressDialog.setMessage("请稍候...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// With a null message, the button only dismisses the dialog; the download thread keeps
		// running.
		progressDialog.setButton("隐藏下载窗口", (Message) null);
		
		//开始下载
		ApkDownloadThread downloadApk=new ApkDownloadThread(this,this.downloadUrl,this.appName);
		// The dialog is shown before the thread starts, so the thread's cancel call closes a
		// visible dialog.
		progressDialog.show();
		downloadApk.start();  //线程方法中调用安装  
		
	}
}
