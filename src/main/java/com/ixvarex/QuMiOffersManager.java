/*
 * Entry point for display ads. init creates the singleton, whose constructor initializes
 * QuMiConnectCore. getDisplayAd stores the listener and request parameters in static fields and
 * starts AdFetchRunnable, which calls back into buildResponse. buildResponse parses the JSON reply
 * and loads the image through a file cache on external storage. It then builds a clickable view,
 * reports the impression, hands the view to the listener and schedules the next fetch when
 * autoRefresh is on.
 */
package com.ixvarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

import org.json.JSONObject;

public final class QuMiOffersManager {

	/**
	 * Log tag, also read by AdClickListener.
	 */
	String tag = "QuMiOffersManager";
	Context context;
	/**
	 * Set by getDisplayAd and reused by the fetch, the click, download and impression reports; it
	 * stays null until the first getDisplayAd call.
	 */
	public static String displayAdURLParams;   
	/**
	 * Set by getDisplayAd; AdFetchRunnable and buildResponse report through it, so it must be set
	 * before a fetch runs.
	 */
	static DisplayAdListener displayAdListener;
	private static QuMiOffersManager instance = null; // Singleton
	private static QuMiOffers offers = null;
	View adView;
	/**
	 * At most one refresh is pending, because buildResponse cancels the previous timer before
	 * creating a new one.
	 */
	Timer refreshTimer;
	public static boolean autoRefresh=true;//自动刷新开关
	/**
	 * Relative to the root of external storage.
	 */
	private static String cacheDir="/qumi/";//缓存目录
	
	public static QuMiOffersManager getInstance() {
		return instance;
	}
	
	public static void init(Context context, String QuMiCode, String QuMiSecret) {
		// getInstance returns null until this runs.
		instance = new QuMiOffersManager(context, QuMiCode, QuMiSecret);
		offers = new QuMiOffers(context);
	}
    
    public QuMiOffersManager(Context context, String QuMiCode, String QuMiSecret) {
    	this.context = context;
        // Also initializes QuMiConnectCore, which starts its connect thread.
        QuMiConnectCore.initialize(context, QuMiCode, QuMiSecret);
	}

    /**
     * The cache path computed by the most recent downloadBitmap call.
     */
    private String cachedFilePath = null;
  //请求报文转化成对应的view返回，并进行广告点击事件的监听
  	final boolean buildResponse(String adAsString) 
	{
		// The result is true only when state equals "success" ignoring case and every step through
		// notifying the listener completes. Any missing field or exception leaves it false. The
		// refresh below is scheduled in either case.
		boolean retVal = false;
		
		DebugLog.debug(tag, "buildResponse:" + adAsString);

		try {
			JSONObject adrJSon = new JSONObject(adAsString);
			if (adrJSon.getString("state").equalsIgnoreCase("success")) {
				
				// The data value is itself a JSON string, so it is parsed a second time.
				JSONObject dataJSon= new JSONObject(adrJSon.getString("data"));
				
				String adURL = dataJSon.getString("picture_url");
				String adClickURL = dataJSon.getString("target_url");
				String appName = dataJSon.getString("app_name");
				String advertiseId = dataJSon.getString("ad_id");
				int displayType = dataJSon.getInt("layout_format");
				int adType = dataJSon.getInt("click_event");
				String trackId = dataJSon.getString("track_id");
				
				// 图片加载并显示；如果是缓存图片，就先之间读取
				Bitmap bitmap = downloadBitmap(adURL);
				
				//添加广告控件  
				adView=new View(context);
				// The view is sized to the bitmap's pixel dimensions; a null bitmap throws here,
				// and the method then returns false.
				ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
				adView.setLayoutParams(params);
				adView.setBackgroundDrawable(new BitmapDrawable(bitmap));
				
				
				//上报广告浏览数据
				new Thread(new DisplayedStatTask(this,advertiseId, trackId)).start();
					
				
				adView.setOnClickListener(new AdClickListener(this,displayType,trackId,adClickURL,appName,advertiseId,adType)); 
				
				// Notify notifier
				DebugLog.debug(tag, "notify displayAdNotifier");
				// Runs on whatever thread called buildResponse, such as the AdFetchRunnable
				// worker.
				displayAdListener.getDisplayAdResponse(adView);

				retVal = true;	
					
			}	
		} catch (Exception je) {
			
			je.printStackTrace();
			DebugLog.debug(tag, "解析请求失败");
		}
		
		
		/**
		 * 定时刷新banner广告
		 */
		if (refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}
		
		// With autoRefresh on, a BannerRefreshTask runs once after 30*1000 ms, that is 30 seconds,
		// and every buildResponse call reschedules it.
		if (autoRefresh)
		{
			if (refreshTimer == null)
			{
				DebugLog.debug(tag, "will refresh banner ad in 15s...");
				refreshTimer = new Timer();
				refreshTimer.schedule(new BannerRefreshTask(this), 30*1000);	// Fetch the ad in time
			}
		}
		
		DebugLog.debug(tag, "return: " + retVal);
		return retVal;
	}
	
	private Bitmap downloadBitmap(String url) {
		Bitmap bitmap=null;
		try {
			URL aURL = new URL(url);
			HttpURLConnection urlc = (HttpURLConnection) aURL.openConnection();
			urlc.setConnectTimeout(6000);
			urlc.setDoInput(true);
			urlc.connect();
			InputStream is = urlc.getInputStream();

			String name[] = new URL(url).toString().split("/");
			String filePath = cacheDir + name[name.length - 1];
			cachedFilePath = filePath;

			File cacheFile;
			long fileSize = 0;
			long needSize = urlc.getContentLength();
			boolean needDownload = false;
			cacheFile = new File(Environment.getExternalStorageDirectory() + filePath);
			if( cacheFile.exists() )
			{
				FileInputStream temp_fip = new FileInputStream( cacheFile ); 
				fileSize = temp_fip.available();
				temp_fip.close( );
			}
			else
			{
				File cacheDir = new File(Environment.getExternalStorageDirectory(), "/qumi");
				cacheDir.mkdirs();
				needDownload = true;
			}
			
			if(needDownload)
			{				
				// Decoding consumes the network stream, so the file written below becomes the
				// source of the returned bitmap.
				bitmap=BitmapFactory.decodeStream(is);					
				if (bitmap == null) throw new IOException("undecodable picture");
				cacheFile.createNewFile();
				FileOutputStream fop = new FileOutputStream(cacheFile);
				ByteArrayOutputStream boas=new ByteArrayOutputStream();
				// Re-encodes the image as PNG at quality 100, whatever the source format was.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, boas);
				byte[] buf=boas.toByteArray();
				ByteArrayInputStream bais = new ByteArrayInputStream(buf);
				byte[] chunk = new byte[bais.available()];
				int readNum;
				while ((readNum = bais.read(chunk)) != -1)
					fop.write(chunk, 0, readNum);
				bais.close();
				fop.close();
			}			
			
			// The network-decode branch runs only when no cache file exists.
			if( cacheFile.exists( ) )
			{
				InputStream tempInStream = new FileInputStream( cacheFile );
				bitmap = BitmapFactory.decodeStream(tempInStream);
				tempInStream.close();
			} 
			else {
				bitmap=BitmapFactory.decodeStream(is);
			}			
			
			if (bitmap == null) {
				Log.i("devtrace", "bitmap= null");
			}
			
			urlc.disconnect();
			is.close();
			
		} catch (Exception e) {
			Log.i("qumi", "emulator or oom ,unable to write; or pic url is unavailable");
		}
		
		return bitmap;
	}
  	
	
	protected final void reportStat(String adId, String trackId) {
		// Each click report gets its own thread.
		new Thread(new ClickedStatTask(this,adId, trackId)).start();
	}

	public final void getDisplayAd (DisplayAdListener listener) {
		DebugLog.debug(tag, "Get display ad");
		String lastRespCurrencyID = null;
		DebugLog.debug(tag, "Get display ad, currencyID: " + lastRespCurrencyID);
		displayAdListener = listener;
		// Rebuilt on every request, so the timestamp and connection type are current.
		displayAdURLParams = QuMiConnectCore.getRequestParams();
		new Thread(new AdFetchRunnable(this)).start();
	}
}
