/*
 * Collects device and app facts once, at the first getInstance call, and serves them through
 * getters: package version name and code, an OS label with API level, model, manufacturer and the
 * default time zone's long display name in the default locale. The instance is a lazily created
 * static singleton, so later Context arguments are ignored and the values never refresh. The
 * constructor must fill the version map before it builds the OS label from that map.
 */
package com.syvotec.linx.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.TimeZone;

public class SystemInfo {
	
	private static SystemInfo systemInfo;
	private HashMap<Integer, String> osVersionStringMap;
	private String versionName;
	private String versionCode;
	private String osVersion;
	private String phoneModel;
	private String manufacturer;
	private String timezone;
	
	/**
	 * Only the first call's Context is used, and it must be non-null because the constructor asks
	 * it for the package manager.
	 */
	public static SystemInfo getInstance(Context c){
		if(systemInfo==null){
			systemInfo = new SystemInfo(c);
		}
		return systemInfo;
	}
	
	private SystemInfo(){
		
	}
	
	private SystemInfo(Context context){
		
		//Version Name and Codes
		try {
			// On NameNotFoundException versionName and versionCode stay null while the other
			// fields still initialize.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		//OS
		initializeOsVersionStringMap();
		String osVersionString = "Unknown";
		
		// The map holds only the running release's family, so it is looked up by the same SDK_INT
		// that chose it; levels with no case, such as 3, 20 or anything above 21, keep Unknown.
		if(osVersionStringMap.get(Build.VERSION.SDK_INT) != null) {
			osVersionString = osVersionStringMap.get(Build.VERSION.SDK_INT);
		}
		
		// Example: on API 17 the map holds 16 to 18, giving Jelly Bean(v17); on API 23 the map is
		// empty, giving Unknown(v23).
		osVersion = osVersionString.concat("(v").concat(String.valueOf(Build.VERSION.SDK_INT)).concat(")");
		
		//Phone Model
		phoneModel = Build.MODEL;
		
		//Phone Manufacturer
		manufacturer = Build.MANUFACTURER;
		
		//TimeZone
		timezone = TimeZone.getDefault().getDisplayName();
		
	}
	
	/**
	 * Puts in only the constants of the family containing the running SDK level; on level 10, for
	 * example, it maps 9 and 10 to GingerBread. Levels that reach default leave the map empty.
	 */
	private void initializeOsVersionStringMap(){
		osVersionStringMap = new HashMap<Integer, String>();
		switch (Build.VERSION.SDK_INT){
		
		    case 1:
		    case 2:
		    	osVersionStringMap.put(Build.VERSION_CODES.BASE, "Base");
		    	osVersionStringMap.put(Build.VERSION_CODES.BASE_1_1, "Base");
		    	break;
		    	
		    case 4:
		    	osVersionStringMap.put(Build.VERSION_CODES.DONUT, "Donut");
		    	break;
		    	
		    case 5:
		    case 6:
		    case 7:
		    	osVersionStringMap.put(Build.VERSION_CODES.ECLAIR, "Eclair");
		    	osVersionStringMap.put(Build.VERSION_CODES.ECLAIR_0_1, "Eclair");
		    	osVersionStringMap.put(Build.VERSION_CODES.ECLAIR_MR1, "Eclair");
		    	break;
		    	
		    case 8:
		    	osVersionStringMap.put(Build.VERSION_CODES.FROYO, "Frozen Yoghurt");
		    	break;
		    	
		    case 9:
		    case 10:
		    	osVersionStringMap.put(Build.VERSION_CODES.GINGERBREAD, "GingerBread");
		    	osVersionStringMap.put(Build.VERSION_CODES.GINGERBREAD_MR1, "GingerBread");
		    	break;
		    	
		    case 11:
		    case 12:
		    case 13:
		    	osVersionStringMap.put(Build.VERSION_CODES.HONEYCOMB, "Honeycomb");
		    	osVersionStringMap.put(Build.VERSION_CODES.HONEYCOMB_MR1, "Honeycomb");
		    	osVersionStringMap.put(Build.VERSION_CODES.HONEYCOMB_MR2, "Honeycomb");
		    	break;
		    	
		    case 14:
		    case 15:
		    	osVersionStringMap.put(Build.VERSION_CODES.ICE_CREAM_SANDWICH, "Ice Cream Sandwich");
		    	osVersionStringMap.put(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1, "Ice Cream Sandwich");
		    	break;
		    	
		    case 16:
		    case 17:
		    case 18:
		    	osVersionStringMap.put(Build.VERSION_CODES.JELLY_BEAN, "Jelly Bean");
		    	osVersionStringMap.put(Build.VERSION_CODES.JELLY_BEAN_MR1, "Jelly Bean");
		    	osVersionStringMap.put(Build.VERSION_CODES.JELLY_BEAN_MR2, "Jelly Bean");
		    	break;
		    	
		    case 19:
		    	osVersionStringMap.put(Build.VERSION_CODES.KITKAT, "Kitkat");
		    	break;
		    	
		    case 21:
		    	osVersionStringMap.put(Build.VERSION_CODES.LOLLIPOP, "Lollipop");
		    	break;
		    	
		    default:
		    	break;
		}
		
	}

	public String getVersionName() {
		return versionName;
	}

	public String getVersionCode() {
		return versionCode;
	}
	
	public String getOsVersion() {
		return osVersion;
	}

	public String getPhoneModel() {
		return phoneModel;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getTimezone() {
		return timezone;
	}
	
	
}
