/*
 * Handles a tap on a built ad view. It logs the ad parameters and starts a click-statistics report
 * through the manager. It then uses the ad type to choose between a download confirmation dialog
 * and opening the target URL in an in-app activity. The manager supplies the log tag, the context
 * and the reporting. The dialog's confirm button hands the download off to
 * DownloadConfirmListener.
 */
package com.ixvarex;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;

final class AdClickListener implements View.OnClickListener {
	final QuMiOffersManager manager;
	private final int adType;
	private final String trackId;
	private final String adClickURL;
	private final String appName;
	private final String advertiseId;
	/**
	 * Read only by the log line in onClick within this class.
	 */
	private final int layoutFormat;

	AdClickListener(QuMiOffersManager manager,int layoutFormat,String trackId,String adClickURL,String appName,String advertiseId,int adType) {
		this.manager = manager;
		this.layoutFormat =layoutFormat;
		this.trackId =trackId;
		this.adClickURL = adClickURL;
		this.appName = appName;
		this.advertiseId = advertiseId;
		this.adType = adType;
	}

	public final void onClick(View v) {

		DebugLog.debug(manager.tag, "adview clicked");
		DebugLog.debug(manager.tag, "========get params=========");
		Log.i("layout_format", "layout_format ="+layoutFormat);
		Log.i("trackId", "trackId ="+trackId);
		Log.i("adClickURL", "adClickURL ="+adClickURL);
		Log.i("appName", "appName ="+appName);
		Log.i("advertiseId", "advertiseId ="+advertiseId);
		Log.i("adType", "adType ="+adType);
		DebugLog.debug(manager.tag, "========get params=========");
		
		// 统计点击事件
		this.manager.reportStat(advertiseId,trackId);
		
		// A click_event of 2 leads to the download dialog and 1 leads to the page; any other value
		// is only logged.
		if (adType == 2) {
			//下载时
			DebugLog.debug(manager.tag, "点击下载的广告");
			showDownloadDialog(adClickURL,appName,advertiseId,trackId);
		} else 
			if (adType == 1) {
			//跳转时
				DebugLog.debug(manager.tag, "点击跳转的广告");
				openPage(adClickURL,appName,advertiseId,trackId);
		} else {
			Log.i("广告类型", "非跳转非打开网页");
		}
	}

	private void openPage(String adClickURL, String appName, String advertiseId,String trackId) {
		
		// A null URL makes the click do nothing beyond the statistics report already started.
		if (adClickURL!=null) {
			Intent intent=new Intent(manager.context,QuMiActivity.class);
			intent.putExtra("includeUrl", adClickURL);
			manager.context.startActivity(intent);	
			
		}
	}

	private void showDownloadDialog(String adClickURL,String appName,String advertiseId,String trackId)
	{
		DownloadConfirmListener downloadConfirmListener;
		if (adClickURL!=null) {
			downloadConfirmListener=new DownloadConfirmListener(this, adClickURL, appName,advertiseId,trackId);
			

			// The dialog is built on AdView.context rather than the manager's context, and is
			// shown only when adClickURL is non-null.
			AlertDialog ad=new AlertDialog.Builder(AdView.context).setTitle("应用下载")
	        .setMessage("点确定下载应用:"+appName+"!")
	        .setPositiveButton("确定", downloadConfirmListener)
	        .setNegativeButton("取消", new CancelClickListener(this))
	        .create();
	      ad.show();
		}	
		
	
	}
}
