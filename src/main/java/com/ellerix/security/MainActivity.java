/*
 * Starts the app: once CordovaActivity's own onCreate has set Cordova up, the activity loads
 * launchUrl into its WebView.
 */
package com.ellerix.security;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: boots Cordova, which registers the plugins named in res/xml/config.xml, and
 * loads the page that config.xml names.
 */
public class MainActivity extends CordovaActivity {

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      loadUrl(launchUrl);
   }
}
