/*
 * Answers JavaScript calls with the app's display label, package name, version name and build
 * number. The execute method maps each of four action strings to a helper; three of them return
 * one plain string, while "getAppInfo" gathers all values into one JSON object along with an
 * embedded flag read from preferences. The version name prefers the VERSION_NAME preference and
 * falls back to the package manager's versionName. Unrecognised actions return false.
 */
package com.ellerix.plugin.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to the applications information
 */

public class AppInfo extends CordovaPlugin {

   /**
    * Sends application information to the callback context.
    *
    * @param callbackContext used when calling back into Javascript.
    */
   private void sendAppInfo(CallbackContext callbackContext) {
      String identifier = cordova.getActivity().getPackageName();
      String versionName = getVersionName();
      String appName = getAppLabel();
      String isEmbedded = preferences.getString("ELLERIX_EMBEDDED", "false");
      PackageManager manager = cordova.getActivity().getPackageManager();
      String buildNumber = "";
      try {
         // The integer versionCode becomes decimal text, e.g. 42 gives "42"; if the lookup throws,
         // build stays the empty string.
         buildNumber = Integer.toString(manager.getPackageInfo(identifier, 0).versionCode);
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }

      JSONObject result = new JSONObject();
      try {
         result.put("appName", appName);
         result.put("identifier", identifier);
         result.put("version", versionName);
         result.put("build", buildNumber);
         // Only the exact string "true" reports "true"; any other preference value, such as "TRUE"
         // or "yes", reports "false".
         result.put("isEmbedded", isEmbedded.equals("true") ? "true" : "false");

      } catch (JSONException e) {
         callbackContext.error(e.getMessage());
      }
      callbackContext.success(result);
   }

   private String getAppLabel(){
      Context context = cordova.getContext();
      ApplicationInfo applicationInfo = context.getApplicationInfo();
      int stringId = applicationInfo.labelRes;

      // A labelRes of zero means the label is not a string resource, so the literal label is used;
      // otherwise the resource is resolved through the context, following the current locale.
      if(stringId == 0)
        return applicationInfo.nonLocalizedLabel.toString();

      return context.getString(stringId);
   }

    private String getPackageName(){
        return cordova.getActivity().getPackageName();
    }

   private String getVersionName(){
       String identifier = cordova.getActivity().getPackageName();
       PackageManager manager = cordova.getActivity().getPackageManager();

       String version = preferences.getString("VERSION_NAME", "");

       // An empty or missing preference falls through to the package manager; if that lookup
       // throws, the preference value is returned unchanged.
       if(version == null || "".equals(version)) {
           try {
               version = manager.getPackageInfo(identifier, 0).versionName;
           } catch (PackageManager.NameNotFoundException e) {
               e.printStackTrace();
           }
       }
       return version;
   }

   @Override
   public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
      switch (action) {
        case "getAppInfo":
            sendAppInfo(callbackContext);
            return true;
         case "getVersion":
            callbackContext.success(getVersionName());
            return true;
         case "getIdentifier":
            callbackContext.success(getPackageName());
            return true;
         case "getAppName":
            callbackContext.success(getAppLabel());
            return true;
      }
      // Returning false tells Cordova the action is not handled by this plugin.
      return false;
   }
}
