/*
 * Collects device, app, locale, carrier, screen and network details into static fields and turns
 * them into the query string sent with server requests. initialize stores the app code and secret,
 * then builds an instance. That constructor loads the device information and starts
 * ConnectRunnable. getRequestParams reads the static fields, so it yields full values only after
 * initialize has run. Emulator detection sets isEmulator, which AdFetchRunnable reads to choose
 * test mode.
 */
package com.ixvarex;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class QuMiConnectCore
{
	private static QuMiConnectCore instance = null;
	private static Context appContext = null;

	private static HttpReporter httpHelper = null;

	private static String appCode;
	private static String appSecret;
	private static String androidId;
	/**
	 * Set to true only in the branch where the telephony device id is empty or one of the listed
	 * placeholder values.
	 */
	public static boolean isEmulator = false;
	/**
	 * Starts empty but is overwritten by getSubscriberId, which may return null.
	 */
	private static String subscriberId = "";
	private static String packageName = "";
	private static String deviceId;
	private static String deviceType;
	private static String platform;
	private static String deviceName;
	private static String deviceManufacturer;
	private static String osVersion;
	private static String libraryVersion;

    private static String countryCode;
	private static String languageCode;

	private static String appVersion;
    /**
     * These three default to empty so getRequestParams can call length() on them even when screen
     * metrics or the network type were never loaded.
     */
    private static String screenDensity = "";
    private static String screenLayoutSize = "";
    private static String connectionType = "";

	private static String carrierName;
	private static String carrierCountryCode;
	private static String mobileCountryCode;
	/**
	 * Unlike the other fields this one is per instance; it is filled from the InstallReferral
	 * preference.
	 */
	private String referralUrl;
	
	//----------------------------------------------------------------------------------------
	// tracking params needed to pass to the server
	
	public static String getRequestParams()
	{
		// Builds key=value pairs joined by "&". Uri.encode escapes most values, while udid and a
		// non-null subscriber id are appended as they are. The optional groups below are appended
		// only when their values are non-empty.
		String retVal = "";
		retVal += "app_code=" + Uri.encode(appCode) + "&";
		retVal += "app_secretkey=" + Uri.encode(appSecret) + "&";

		retVal += "udid=" + androidId + "&";
		// When there is no subscriber id, the device id also fills the imsi field.
		if (subscriberId == null) {
			retVal += "imsi=" + Uri.encode(deviceId) + "&";
		} else {
			retVal += "imsi=" + subscriberId + "&";
		}
		retVal += "imei=" + Uri.encode(deviceId) + "&";

		retVal += "device_name=" + Uri.encode(deviceName) + "&";
		retVal += "device_manufacturer=" + Uri.encode(deviceManufacturer) + "&";
		retVal += "device_type=" + Uri.encode(deviceType) + "&";
		retVal += "os_version=" + Uri.encode(osVersion) + "&";

		retVal += "country_code=" + Uri.encode(countryCode) + "&";
		retVal += "language_code=" + Uri.encode(languageCode) + "&";

		retVal += "app_version=" + Uri.encode(appVersion) + "&";
		
		retVal += "library_version=" + Uri.encode(libraryVersion) + "&";
		retVal += "platform=" + Uri.encode(platform) + "&";
		
		// The carrier name is added only when it is non-empty; the two country codes are added
		// only when both are non-empty.
		if (carrierName != null && carrierName.length() > 0) {
			retVal += "&";
			retVal += "carrier_name=" + Uri.encode(carrierName);
		}
		if (carrierCountryCode != null && mobileCountryCode != null && carrierCountryCode.length() > 0 && mobileCountryCode.length() > 0) {
			retVal += "&";
			retVal += "carrier_country_code=" + Uri.encode(carrierCountryCode);
			retVal += "&";
			retVal += "mobile_country_code=" + Uri.encode(mobileCountryCode);
		}
		// Screen density and layout size are sent as a pair and only when both were loaded.
		if (screenDensity.length() > 0 && screenLayoutSize.length() > 0) {
			retVal += "&";
			retVal += "screen_density=" + Uri.encode(screenDensity) + "&";
			retVal += "screen_layout_size=" + Uri.encode(screenLayoutSize);
		}
		
        // Recomputed on every call so the value follows the current network; the result is also
        // stored in the static field.
        connectionType = getConnectionType();
        if( connectionType.length() > 0 )
        {
        	retVal += "&";
            retVal += "connection_type=" + Uri.encode(connectionType);
        }
        
		retVal += "&";
		// Whole seconds since the epoch; for example, 1234567 ms becomes 1234.
		long timestamp = System.currentTimeMillis() / 1000;
		retVal += "timestamp=" + timestamp + "&";
		retVal += "verifier=" + "";

		return retVal;
	}

	/**
	 * The code and secret must be stored before the constructor runs, because its connect thread
	 * sends them.
	 */
	public static void initialize(Context context, String QuMiCode, String QuMiSecret)
	{
		appCode = QuMiCode;
		appSecret = QuMiSecret;
		instance = new QuMiConnectCore(context);
	}

	//----------------------------------------------------------------------------------------
	public QuMiConnectCore(Context context)
	{
		// The context is kept statically so that static helpers such as getConnectionType can
		// reach system services.
		appContext = context;
		httpHelper = new HttpReporter();

		// Device information is loaded before the connect thread starts, so the connect request
		// carries it.
		loadDeviceInfo();

		//--------------------------------------------------------------------------------
		// Connect to the server
		new Thread(new ConnectRunnable(this)).start();
	}

	/**
	 * Maps the active network type to "mobile" or "wifi". It returns "" when there is no active
	 * network or an exception occurs. Types not listed count as mobile; for example, TYPE_WIMAX
	 * gives "wifi", and no connection gives "", which leaves connection_type out of the
	 * parameters.
	 */
	private static String getConnectionType() {
        String result = "";
        try {
        	
            ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            int activeNetworkType = 1;
            if (manager != null && manager.getActiveNetworkInfo() != null)
            {
                activeNetworkType = manager.getActiveNetworkInfo().getType();
                switch( activeNetworkType )
			    {
			    	case ConnectivityManager.TYPE_MOBILE:
			        case ConnectivityManager.TYPE_MOBILE_DUN:
			        case ConnectivityManager.TYPE_MOBILE_HIPRI:
			        case ConnectivityManager.TYPE_MOBILE_MMS:
			        case ConnectivityManager.TYPE_MOBILE_SUPL:
			        	result = "mobile";
			            break;
			        case ConnectivityManager.TYPE_WIFI:
			        case ConnectivityManager.TYPE_WIMAX:
			        	result = "wifi";
			            break;
			        default:
			        	result = "mobile";
			            break;
			    }
                
                DebugLog.debug(QUMI_CONNECT, "connectivity: " + manager.getActiveNetworkInfo().getType());
                DebugLog.debug(QUMI_CONNECT, "connection_type: " + result);
            } 
            
        } catch (Exception e) {
            String err = "getConnectionType error: " + e.toString();
            DebugLog.error(QUMI_CONNECT, err);
        }
        
        return result;
	}

	
	private static final String QUMI_CONNECT = "QuMiConnect";

	/**
	 * Fills the static device fields inside one outer try, so an early failure such as the package
	 * lookup skips everything after it. The skipped fields keep their defaults.
	 */
	private void loadDeviceInfo()
	{	
		PackageManager manager = appContext.getPackageManager();
		PackageInfo info = null;
		
		try
		{
			// Find Android id and app version
			ContentResolver resolver = appContext.getContentResolver();
			androidId = Secure.getString(resolver, Secure.ANDROID_ID);
			// Flag 0 requests only the basic package information, which is enough for versionName.
			info = manager.getPackageInfo(appContext.getPackageName(), 0);
			appVersion = info.versionName;
			
			deviceType = "android";
			platform = "android";
			deviceName = Build.MODEL;
			deviceManufacturer = Build.MANUFACTURER;
			osVersion = Build.VERSION.RELEASE;

			// Get Current Locale and convert it into a 2 digit country and language codes
            countryCode = Locale.getDefault().getCountry();
			languageCode = Locale.getDefault().getLanguage();
			
			libraryVersion = "1.0.5";

			// This preferences file holds the generated fallback device id and the install
			// referral.
			SharedPreferences sharedPrefs = appContext.getSharedPreferences("qumiPrefrences", Context.MODE_PRIVATE);
			// An inner try, so telephony failures null deviceId but do not stop the screen and
			// referral loading below.
			try
			{
				TelephonyManager tManager = ((TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE));
				// Without a telephony service, deviceId keeps its earlier value, usually null, and
				// moves on to the fallbacks.
				if( tManager != null )
				{
					// Find deviceID
					deviceId = tManager.getDeviceId( );
					
					subscriberId = tManager.getSubscriberId();
					
					// Find carrier and country code
					carrierName = tManager.getNetworkOperatorName();
					carrierCountryCode = tManager.getNetworkCountryIso();
					mobileCountryCode = tManager.getNetworkOperator();
				}
				DebugLog.debug(QUMI_CONNECT, "deviceID: " + deviceId);
				
				// Marks that the telephony id cannot be used and a fallback is needed.
				boolean fetchDeviceId = false;
				if( deviceId == null )
                {
				    DebugLog.error(QUMI_CONNECT, "Device id is null.");
				    fetchDeviceId = true;
				} else if( deviceId.length() == 0 ||
				            deviceId.equals( "000000000000000" ) ||
				            deviceId.equals( "0" ) )
                {
				    DebugLog.error(QUMI_CONNECT, "Device id is empty or an emulator.");
				    fetchDeviceId = true;
				    // A null id also triggers the fallback but does not set isEmulator; only this
				    // empty-or-placeholder branch does.
				    isEmulator = true;
				} else {
				    deviceId = deviceId.toLowerCase();
				}
				
				// Attempt to get the serial from 2.3+ devices
				DebugLog.debug( QUMI_CONNECT, "ANDROID SDK VERSION: " + Build.VERSION.SDK );
                //noinspection deprecation
                int sdkVersionInt = Integer.parseInt(Build.VERSION.SDK);
				// The hardware serial is tried only when a fallback is needed and the platform is
				// API 9 or later.
				if( fetchDeviceId && sdkVersionInt >= Build.VERSION_CODES.GINGERBREAD )			    
			    {
			    	// Gingerbread (2.3) or beyond...did we fail to get the deviceID?
					DebugLog.debug( QUMI_CONNECT, "TRYING TO GET SERIAL OF 2.3+ DEVICE..." );

					new DeviceSerialHelper();
				    deviceId = android.os.Build.SERIAL;
				    // ----[Log the ID]----
				    DebugLog.debug(QUMI_CONNECT, "====================");
				    DebugLog.debug(QUMI_CONNECT, "SERIAL: deviceID: [" + deviceId + "]");
				    DebugLog.debug(QUMI_CONNECT, "====================");
					
					// Same checks as for the telephony id, with "unknown" also rejected.
					if( deviceId == null )
		            {
		                DebugLog.error(QUMI_CONNECT, "SERIAL: Device id is null.");
		                fetchDeviceId = true;
		            } else if( deviceId.length() == 0 ||
		                        deviceId.equals( "000000000000000" ) ||
		                        deviceId.equals( "0" ) ||
		                        deviceId.equals( "unknown" ) ) 
		            {
		                DebugLog.error(QUMI_CONNECT, "SERIAL: Device id is empty or an emulator.");
		                fetchDeviceId = true;
		            } else {
		                deviceId = deviceId.toLowerCase();
		            }
			    }
				
				// Stop trying to get the deviceID, is it an emulator?
				if(fetchDeviceId)
				{
					StringBuffer emuID = new StringBuffer();			
					String chars = "1234567890abcdefghijklmnopqrstuvw";

					emuID.append("EMULATOR");
					// Check if I've stored the emudid already
					String tempEmuID = sharedPrefs.getString("emulator", null);
					// A stored value that is null or empty counts as absent.
					if(tempEmuID == null || tempEmuID.equals(""))
					{
						// Generate a new one
						for(int i=0;i<32;i++)
						{
							double rnum = Math.random() * 100;
							// rnum lies in [0, 100); it is truncated and then reduced mod 30. For
							// example, 57.3 becomes 57, then index 27, which picks 'r'.
							char n = chars.charAt( (int)rnum % 30 );
							emuID.append(n);
						}				
						// The result is the "EMULATOR" prefix plus 32 random characters,
						// lowercased: 40 characters in all.
						deviceId = emuID.toString().toLowerCase(); 
						// store this so we maintain the same emuid
						Editor edit = sharedPrefs.edit();
						edit.putString("emulator", deviceId);
						// commit writes synchronously, so the id is stored before the method goes
						// on.
						edit.commit();
					}
					else
					{
						// A previously stored id is reused exactly as saved.
						deviceId = tempEmuID;
					}
				}
			}
			catch(Exception ex)
			{
				DebugLog.error(QUMI_CONNECT, "Error getting deviceID. e: " + ex.toString());
				// Any exception in the telephony block discards the device id entirely.
				deviceId = null;
			}

            try
            {
                //noinspection deprecation
                int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
                // Screen metrics are read only above API 3.
                if( sdkVersion > Build.VERSION_CODES.CUPCAKE )
                {
                    QuMiDisplayMetricsUtil  displayUtil = new QuMiDisplayMetricsUtil( appContext );
                    screenDensity = "" + displayUtil.getScreenDensity();
                    screenLayoutSize = "" + displayUtil.getScreenLayoutSize();
                }
            }
            catch( Exception e )
            {
                DebugLog.error(QUMI_CONNECT, "Error getting screen density/dimensions/layout: " + e.toString());
            }

			String referral = sharedPrefs.getString("InstallReferral", null);
			// An empty stored referral is treated the same as none.
			if (referral != null && !referral.equals("")) {
				referralUrl = referral;
			}
			
			packageName = appContext.getPackageName();

			DebugLog.debug(QUMI_CONNECT, "Metadata successfully loaded");
			DebugLog.debug(QUMI_CONNECT, "APP_ID = [" + appCode + "]");
			DebugLog.debug(QUMI_CONNECT, "ANDROID_ID: [" + androidId + "]");
			DebugLog.debug(QUMI_CONNECT, "CLIENT_PACKAGE = [" + packageName + "]");
			DebugLog.debug(QUMI_CONNECT, "deviceID: [" + deviceId + "]");
			DebugLog.debug(QUMI_CONNECT, "deviceName: [" + deviceName + "]");
			DebugLog.debug(QUMI_CONNECT, "deviceManufacturer: [" + deviceManufacturer + "]");
			DebugLog.debug(QUMI_CONNECT, "deviceType: [" + deviceType + "]");
			DebugLog.debug(QUMI_CONNECT, "libraryVersion: [" + libraryVersion + "]");
			DebugLog.debug(QUMI_CONNECT, "deviceOSVersion: [" + osVersion + "]");
			DebugLog.debug(QUMI_CONNECT, "COUNTRY_CODE: [" + countryCode + "]");
			DebugLog.debug(QUMI_CONNECT, "LANGUAGE_CODE: [" + languageCode + "]");
			DebugLog.debug(QUMI_CONNECT, "density: [" + screenDensity + "]");
			DebugLog.debug(QUMI_CONNECT, "screen_layout: [" + screenLayoutSize + "]");
			DebugLog.debug(QUMI_CONNECT, "carrier_name: [" + carrierName + "]");
			DebugLog.debug(QUMI_CONNECT, "carrier_country_code: [" + carrierCountryCode + "]");
			DebugLog.debug(QUMI_CONNECT, "mobile_country_code: [" + mobileCountryCode + "]");
			DebugLog.debug(QUMI_CONNECT, "referralURL: [" + referralUrl + "]");

		}
		catch(Exception e)
		{
			// A failure anywhere in the outer block is only logged; fields assigned before it keep
			// their values.
			DebugLog.error(QUMI_CONNECT, "Error initializing Tapjoy parameters.");			
		}
	}
}
