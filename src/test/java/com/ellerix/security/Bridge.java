/*
 * Test helper that starts a real MainActivity under Robolectric and calls Cordova's native bridge
 * the way the page's script would. The constructor first gets the bridge secret through the
 * WebChromeClient's prompt handler. exec then sends that secret with each call to the
 * _cordovaNative interface and decodes the first reply message. One Bridge keeps one activity, so
 * plugin state and callback numbering carry over between its exec calls.
 */
package com.ellerix.security;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Starts MainActivity and drives Cordova's bridge as cordova.js does: "gap_init" hands out the
 * bridge secret, then each cordova.exec goes through the WebView's _cordovaNative interface.
 */
final class Bridge {

   /** One reply of the bridge: "S01 callbackId payload" (S success or F failure, then the status). */
   static final class Reply {
      final boolean ok;
      final int status;
      final String payload;

      Reply(String message) {
         // With a limit of 3, the callback id is parts[1] and the payload keeps any spaces of its
         // own. For "S01 Cache1 s" this gives ok true and status 1; the second character is
         // skipped.
         String[] parts = message.split(" ", 3);
         ok = parts[0].charAt(0) == 'S';
         status = Integer.parseInt(parts[0].substring(2));
         payload = parts[2];
      }

      JSONObject json() throws Exception {
         return new JSONObject(payload);
      }

      /** A string payload, sent as "s" and the text. */
      String text() {
         return payload.substring(1);
      }
   }

   final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
   final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
   final CordovaWebView appView = ((SystemWebView) webView).getCordovaWebView();
   /**
    * Field initializers run in order before the constructor body, so the WebView and this
    * interface exist when the secret is requested.
    */
   private final ExposedJsApi jsApi = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
   private final int secret;
   private int callbacks;

   Bridge() {
      JsPromptResult result = new JsPromptResult(answered -> { });
      shadowOf(webView).getWebChromeClient()
            .onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", result);
      // The secret must be passed to every later jsApi call.
      secret = Integer.parseInt(result.getStringResult());
   }

   /** cordova.exec(ok, fail, service, action, args): the reply that the callback gets. */
   Reply exec(String service, String action, Object... args) throws Exception {
      // Callback ids are the service name plus a running count, e.g. "AppInfo1", then "AppInfo2".
      String encoded = jsApi.exec(secret, service, action, service + ++callbacks, new JSONArray(args).toString());
      // No reply came back with the call, so let the main looper run the posted work and then
      // collect the queued messages.
      if (encoded == null || encoded.isEmpty()) {
         shadowOf(Looper.getMainLooper()).idle();
         encoded = jsApi.retrieveJsMessages(secret, false);
      }
      // Messages come length-prefixed as "LEN message". Only the first message is read, and
      // anything after it in the same batch is dropped.
      int space = encoded.indexOf(' ');
      int length = Integer.parseInt(encoded.substring(0, space));
      return new Reply(encoded.substring(space + 1, space + 1 + length));
   }
}
