/*
 * Tests that starting MainActivity registers the four plugins, and that the AppInfo, Cache and
 * DevOptionsChecker actions give the expected replies through a fresh Bridge. Replies are checked
 * as JSON objects, plain strings or success flag and status. Preferences and the secure
 * development setting are changed on the running app, and later calls in the same test read the
 * new values.
 */
package com.ellerix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.ellerix.plugin.appinfo.AppInfo;
import com.ellerix.plugin.cache.Cache;
import com.ellerix.plugin.devoption.DevOptionsChecker;
import com.ellerix.sign.plugin.TWCASign;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app as it starts, and the AppInfo, Cache and DevOptionsChecker plugins through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

   @Test
   public void startsCordovaWithThePluginsOfConfigXml() {
      // Each name is looked up the way config.xml registers it, and the check is on the instance's
      // class.
      PluginManager plugins = new Bridge().appView.getPluginManager();
      assertTrue(plugins.getPlugin("AppInfo") instanceof AppInfo);
      assertTrue(plugins.getPlugin("Cache") instanceof Cache);
      assertTrue(plugins.getPlugin("DevOptionsChecker") instanceof DevOptionsChecker);
      assertTrue(plugins.getPlugin("TWCASign") instanceof TWCASign);
   }

   @Test
   public void getAppInfoReportsTheInstalledPackage() throws Exception {
      JSONObject info = new Bridge().exec("AppInfo", "getAppInfo").json();
      assertEquals("Security", info.getString("appName"));
      assertEquals("com.ellerix.security", info.getString("identifier"));
      assertEquals("1.2.3", info.getString("version"));
      // The build value comes back as a string, not a number.
      assertEquals("10203", info.getString("build"));
      assertEquals("false", info.getString("isEmbedded"));
   }

   @Test
   public void configPreferencesOverrideVersionAndSetEmbedded() throws Exception {
      Bridge bridge = new Bridge();
      // The preferences are changed after startup, and the next call already reports them. So
      // AppInfo reads them at each call rather than once at load.
      bridge.appView.getPreferences().set("VERSION_NAME", "9.9");
      bridge.appView.getPreferences().set("ELLERIX_EMBEDDED", "true");
      JSONObject info = bridge.exec("AppInfo", "getAppInfo").json();
      assertEquals("9.9", info.getString("version"));
      assertEquals("true", info.getString("isEmbedded"));
      // getVersion follows the same override as getAppInfo.
      assertEquals("9.9", bridge.exec("AppInfo", "getVersion").text());

      // A value other than "true", here "yes", reports false.
      bridge.appView.getPreferences().set("ELLERIX_EMBEDDED", "yes");
      assertEquals("false", bridge.exec("AppInfo", "getAppInfo").json().getString("isEmbedded"));
   }

   @Test
   public void singleValueActionsOfAppInfo() throws Exception {
      Bridge bridge = new Bridge();
      assertEquals("1.2.3", bridge.exec("AppInfo", "getVersion").text());
      assertEquals("com.ellerix.security", bridge.exec("AppInfo", "getIdentifier").text());
      assertEquals("Security", bridge.exec("AppInfo", "getAppName").text());
   }

   @Test
   public void cacheClearEmptiesTheWebViewCacheWithItsDiskFiles() throws Exception {
      Bridge bridge = new Bridge();
      Bridge.Reply reply = bridge.exec("Cache", "clear");
      assertTrue(reply.ok);
      // The bridge sends the status as the ordinal of PluginResult.Status, so the two are compared
      // as numbers.
      assertEquals(PluginResult.Status.OK.ordinal(), reply.status);
      assertTrue(shadowOf(bridge.webView).wasClearCacheCalled());
      assertTrue(shadowOf(bridge.webView).didClearCacheIncludeDiskFiles());
   }

   @Test
   public void devOptionsCheckReadsTheDevelopmentSetting() throws Exception {
      Bridge bridge = new Bridge();
      // On a fresh Robolectric device the setting is unset, and the plugin reads that as false.
      assertFalse(bridge.exec("DevOptionsChecker", "check").json().getBoolean("devOptionsEnabled"));
      // Writes the secure setting through the app's own content resolver, so the next check sees
      // 1.
      Settings.Secure.putInt(bridge.activity.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
      assertTrue(bridge.exec("DevOptionsChecker", "check").json().getBoolean("devOptionsEnabled"));
   }

   @Test
   public void unknownActionIsRefusedAsInvalid() throws Exception {
      Bridge bridge = new Bridge();
      // All four plugins, TWCASign included, are held to the same contract for an unknown action.
      for (String service : new String[] {"AppInfo", "Cache", "DevOptionsChecker", "TWCASign"}) {
         Bridge.Reply reply = bridge.exec(service, "noSuchAction");
         assertFalse(reply.ok);
         assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), reply.status);
      }
   }
}
