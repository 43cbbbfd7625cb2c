/*
 * Receives the result of an address lookup through a ResultReceiver. On success it saves the
 * trimmed address text to the app preferences under "location".
 */
package com.syvotec.linx.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.Logger;

public class AddressResultReceiver extends ResultReceiver {
	
	/**
	 * The handler given to the superclass decides which thread onReceiveResult runs on.
	 */
	public AddressResultReceiver(Handler handler) {
		super(handler);
	}
	
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    	String mAddressOutput = resultData.getString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");
    	
    	// Store the address if one was found.
    	if (resultCode == 0) {
    		 Logger.f("loc", "Address Found!");
    		// A success code with a null or empty address is only logged, so any previously stored
    		// location is kept.
    		if (!TextUtils.isEmpty(mAddressOutput)) {
    			Logger.f("loc", "<ADDRESS> "+mAddressOutput.trim());
    			CoreApplication.putPrefsValue("location",mAddressOutput.trim());
    		}
    	}
    }

}
