package com.ellerix.plugin.cache;

import android.annotation.TargetApi;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Only marks the API level for lint and does not restrict where this runs.
 */
@TargetApi(19)
public class Cache extends CordovaPlugin {

   private CallbackContext callbackContext;

   /**
    * Executes the request.
    *
    * @param action The action to execute.
    * @param args JSONArry of arguments for the plugin.
    * @param callbackContext The callback id used when calling back into JavaScript.
    * @return True if the action was valid, or false if not.
    */
   @Override
   public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {

      if (action.equals("clear")) {
         Log.v("Cache", "Cordova Android Cache.clear() called.");
         // The runnable answers the context of this call, even when another clear comes first.
         this.callbackContext = callbackContext;
         final Cache cache = this;
         // WebView calls must run on the UI thread, so execute returns true before the cache is
         // cleared.
         this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               try {
                  // Passing true also removes the disk cache, not only the in-memory cache.
                  cache.webView.clearCache(true);
                  PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                  // The callback is closed after this single result.
                  pluginResult.setKeepCallback(false);
                  callbackContext.sendPluginResult(pluginResult);
               } catch (Exception e) {
                  Log.e("Cache", "Error while clearing webview cache.");
                  PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Error while clearing webview cache.");
                  pluginResult.setKeepCallback(false);
                  callbackContext.sendPluginResult(pluginResult);
               }
            }
         });

         return true;
      }
      return false;
   }
}
