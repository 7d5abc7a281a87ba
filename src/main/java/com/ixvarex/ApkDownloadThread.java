/*
 * Downloads an APK for a confirmed ad on a background thread and writes it under the qumi folder
 * on external storage, named after the app. It then closes the owner's progress dialog, reports
 * the download and launches the package installer on the saved file. The owning
 * DownloadConfirmListener supplies the dialog, app name, ad id and track id. HTTP and I/O failures
 * only close the dialog and log.
 */
package com.ixvarex;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class ApkDownloadThread extends Thread {

		
	private final String downloadUrl;
	private final String fileName;
	final DownloadConfirmListener owner;
	
	ApkDownloadThread(DownloadConfirmListener downloadConfirmListener,
			final String downloadUrl, final String appName) {
		
		this.owner = downloadConfirmListener;
		this.downloadUrl = downloadUrl;
		// The app name becomes the base of the saved file name.
		this.fileName = appName;
	}

	@Override
	public final void run() {
		HttpClient client=new DefaultHttpClient();//创建客户端对象
		
		Log.i("devtrace", "url="+downloadUrl);
		HttpGet httpget=new HttpGet(downloadUrl);//构造请求方法
		Log.i("devtrace", "HttpGet ="+httpget);
		try {
			
			HttpResponse response=client.execute(httpget);//执行请求
			Log.i("devtrace", "response ="+response);
			// A non-200 status is turned into a ClientProtocolException so that it reaches the
			// same handler that cancels the progress dialog.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new ClientProtocolException("HTTP " + response.getStatusLine().getStatusCode());
		
			HttpEntity entity=response.getEntity();//获取返回实体
			Log.i("devtrace", "entity ="+entity);
			long responseLen=entity.getContentLength();
			
			
			InputStream input=entity.getContent();//获取输入流，准备接收文件流
			FileOutputStream foutput = null;
			if(input!=null)
			{				
				// The path is external storage plus /qumi/<appName>.apk, and FileOutputStream
				// truncates any existing file at that path.
				File file=new File(Environment.getExternalStorageDirectory(),"/qumi/"+fileName+".apk");
				
				//如果文件不存在，先创建目录
				if ( !file.exists() ) {
					// Creates the directory only when the file is missing; mkdirs does nothing if
					// the directory already exists.
					File qumi=new File(Environment.getExternalStorageDirectory(),"/qumi");
					qumi.mkdirs();
					
				}
		
					foutput = new FileOutputStream(file);
					
					byte[] buf=new byte[1024];
					int ch=-1;
					
					// Copies in 1024-byte chunks and writes only the number of bytes each read
					// returned.
					while((ch=input.read(buf))!=-1)
					{
						foutput.write(buf,0,ch);
					}
				
			}
			foutput.flush();
			foutput.close();
			input.close();
			this.owner.progressDialog.cancel();	//关闭下载滚动窗
			
			Log.i("installedApk", "installedApk check "+owner.appName);
			// Failures of the report are caught here so they cannot stop the install step below.
			try {
				HttpReporter.sendRequest("http://apt.adserver.example/api/sdk/stat/Downloaded?", QuMiOffersManager.displayAdURLParams + "&ad_id="+owner.adId+"&track_id="+owner.trackId);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			//安装对应的apk  
			String downloadPath=Environment.getExternalStorageDirectory()+"/qumi/"+this.owner.appName+".apk";
			
			Intent intent=new Intent(Intent.ACTION_VIEW);
			// The APK MIME type makes ACTION_VIEW open the system package installer on the file
			// URI.
			intent.setDataAndType(Uri.fromFile(new File(downloadPath)),"application/vnd.android.package-archive");
			AdView.context.startActivity(intent);
		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", "ClientProtocolException");
			this.owner.progressDialog.cancel();
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("IOException", "IOException");
			this.owner.progressDialog.cancel();
			e.printStackTrace();
		}
	}
}
