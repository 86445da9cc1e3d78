/*
 * Tells JavaScript whether developer options are switched on, as a JSON object with one boolean
 * "devOptionsEnabled". On "check" it reads a Settings.Secure integer chosen by API level; any
 * other action returns false.
 */
package com.ellerix.plugin.devoption;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevOptionsChecker extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		if (action.equals("check")) {
			ContentResolver contentResolver = cordova.getActivity().getContentResolver();
			int sdkVersion = Build.VERSION.SDK_INT;
			// Below Jelly Bean the ADB_ENABLED setting is read; from Jelly Bean on,
			// DEVELOPMENT_SETTINGS_ENABLED is read.
			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				try {
                    JSONObject options = new JSONObject();
                    // A missing setting defaults to 0; any nonzero value, e.g. 1, counts as
                    // enabled.
                    boolean enabled = Settings.Secure.getInt(contentResolver, Settings.Secure.ADB_ENABLED, 0) != 0;
                    options.put("devOptionsEnabled", enabled);
					callbackContext.success(options);
				} catch (Exception e) {
                   // Failures still go to the success callback as false, so JavaScript never
                   // receives the error callback.
                   JSONObject options = new JSONObject();
                   options.put("devOptionsEnabled", false);
					callbackContext.success(options);
				}
			} else {
				try {
                    JSONObject options = new JSONObject();
                    boolean enabled = Settings.Secure.getInt(contentResolver, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
                    options.put("devOptionsEnabled", enabled);
	                callbackContext.success(options);
				} catch (Exception e) {
                   JSONObject options = new JSONObject();
                   options.put("devOptionsEnabled", false);
					callbackContext.success(options);
				}
			}
			return true;
		}
		return false;
	}
}
