/*
 * Exposes a native signing library to Cordova JavaScript as named actions: making a key pair and
 * CSR, importing or loading a key and certificate, producing a PKCS#1 signature, and reading
 * stored values back. Each call enters through execute, which loads the library on first use,
 * picks a handler by action name and sends exactly one PluginResult. Handlers that take input
 * check the first JSON argument one field at a time and stop at the first bad field. Otherwise
 * they call the library and turn a zero return into an OK result and any other return into an
 * ERROR carrying that code. Every action shares the one library object, so the getter actions
 * report whatever an earlier action left in it.
 */
package com.ellerix.sign.plugin;

import android.content.Context;
import android.util.Log;

import com.welnotix.crypto.twcalib;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWCASign extends CordovaPlugin {
	/**
	 * Tag for every Log.d call in this class, so load successes and failures can be filtered in
	 * logcat.
	 */
	private final String TAG = "TWCASign";
	private final String ENCODING = "utf-8"; // 輸出資料的編碼名稱
	/**
	 * The single library instance shared by all actions; makeCSR, for example, reads getCSR and
	 * getKeySet from it right after MakeCSR, which shows that results live in this object between
	 * calls.
	 */
	private twcalib lib = new twcalib();
	/**
	 * Set true only when Load returns 0; it stays false after any failed load, so the next execute
	 * tries loading again.
	 */
	private boolean isInit = false; // 初始化旗標
	
	/**
	 * 載入函示庫
	 */
	private void initLibrary() {
		// The guard stops the library from loading twice once it has succeeded, while a failed
		// load is retried on every action.
		if (!isInit) {
			try {
				Context applicationContext = cordova.getActivity().getApplicationContext();
				// Load takes the application context rather than the activity; any non-zero return
				// counts as failure and is only logged, never sent to JavaScript.
				int loadResult = lib.Load(applicationContext);
				if (loadResult != 0) {
					Log.d(TAG, "Load fail. Code = " + loadResult);
					isInit = false;
				} else {
					Log.d(TAG, "Load success.");
					isInit = true;
				}
			} catch (Exception ex) {
				// The exception is logged and swallowed, so execute still goes on to dispatch the
				// action even when loading threw.
				Log.d(TAG, "Load fail." + ex.getMessage());
				isInit = false;
			}
		}
	}

	/**
	 * Returns true for every known action, even when the result sent is an error, and false only
	 * for an unknown action name, which Cordova reports back as an invalid action.
	 */
	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		PluginResult res = null;
		boolean result = false;
		// 載入函示庫
		initLibrary();
		// initLibrary runs before this try, so a failed load does not stop dispatch; a later
		// library call that fails with an exception or a missing native method lands in the catch
		// below.
		try {			
			if (action.equals("makeCSR")) {
				result = true;
				// Only the first argument is used. If it is not a JSON object, getJSONObject
				// throws a JSONException, and the catch below turns that into a JSON_EXCEPTION
				// result instead of this ERROR.
				if (args.length() > 0) {
					res = this.makeCSR(args.getJSONObject(0));
				} else {
					JSONObject errObj = new JSONObject();
					errObj.put("ErrorMessage", "Invalid parameter");
					res = new PluginResult(PluginResult.Status.ERROR, errObj);
				}
				callbackContext.sendPluginResult(res);
			} else if (action.equals("makeCSRc")) {
				result = true;
				if (action.equals("makeCSRc")) {
					if (args.length() > 0) {
						res = this.makeCSRc(args.getJSONObject(0));
					} else {
						JSONObject errObj = new JSONObject();
						errObj.put("ErrorMessage", "Invalid parameter");
						res = new PluginResult(PluginResult.Status.ERROR, errObj);
					}
					callbackContext.sendPluginResult(res);
				}
			} else if (action.equals("version")) {
				result = true;
				// Needs no arguments and sends the library's version value directly, not wrapped
				// in a JSON object.
				res = new PluginResult(PluginResult.Status.OK, lib.getVersion());
				callbackContext.sendPluginResult(res);
			} else if (action.equals("importCert")) {
				result = true;
				if (args.length() > 0) {
					res = this.importCert(args.getJSONObject(0));
				} else {
					JSONObject errObj = new JSONObject();
					errObj.put("ErrorMessage", "Invalid parameter");
					res = new PluginResult(PluginResult.Status.ERROR, errObj);
				}
				callbackContext.sendPluginResult(res);
			} else if (action.equals("loadRSAKey")) {
				result = true;
				if (args.length() > 0) {
					res = this.loadRSAKey(args.getJSONObject(0));
				} else {
					JSONObject errObj = new JSONObject();
					errObj.put("ErrorMessage", "Invalid parameter");
					res = new PluginResult(PluginResult.Status.ERROR, errObj);
				}
				callbackContext.sendPluginResult(res);
			} else if (action.equals("getPKCS1Sign")) {
				result = true;
				if (args.length() > 0) {
					res = this.getPKCS1Sign(args.getJSONObject(0));
				} else {
					JSONObject errObj = new JSONObject();
					errObj.put("ErrorMessage", "Invalid parameter");
					res = new PluginResult(PluginResult.Status.ERROR, errObj);					
				}
				callbackContext.sendPluginResult(res);
			} else if (action.equals("getCSR")) {
				result = true;
				// The getter actions ignore args completely and cannot fail their own validation.
				res = this.getCSR();
				callbackContext.sendPluginResult(res);
			} else if (action.equals("getKeySet")) {
				result = true;
				res = this.getKeySet();
				callbackContext.sendPluginResult(res);
			} else if (action.equals("getHexSn")) {
				result = true;
				res = this.getHexSN();
				callbackContext.sendPluginResult(res);
			} else if (action.equals("getCert")) {
				result = true;
				res = this.getCert();
				callbackContext.sendPluginResult(res);
			} else if (action.equals("getSignature")) {
				result = true;
				res = this.getSignature();
				callbackContext.sendPluginResult(res);
			} else {
				// No result is sent here; returning false leaves the reply to Cordova.
				result = false;
			}
		} catch (Exception | UnsatisfiedLinkError ex) {
			// Catches UnsatisfiedLinkError next to Exception so that a missing native method
			// reaches JavaScript as a JSON_EXCEPTION with its message. Returning true marks the
			// action as handled, because a result has already been sent.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, ex.getMessage()));
			result = true;
		}
		return result;
	}
	
	/**
	 * 建立金鑰對和CSR
	 * @param jsonInput
	 * @return
	 * @throws JSONException
	 */
	private PluginResult makeCSR(JSONObject jsonInput) throws JSONException {
		PluginResult pluginResult;
		JSONObject jsonObject = new JSONObject();
		
		if (jsonInput == null) {
			jsonObject.put("ErrorMessage", "Parameter is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		
		// 檢查鍵值長度
		if (!jsonInput.has("KeySize")) {
			jsonObject.put("ErrorMessage", "keySize is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}

		if (!(jsonInput.get("KeySize") instanceof Integer)) {
			jsonObject.put("ErrorMessage", "keySize must be a integer");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}

		int keySize = jsonInput.getInt("KeySize");
		// Only these two sizes pass; any other integer, including 0 or a negative value, is
		// rejected before the library is called.
		if (keySize != 1024 && keySize != 2048) {
			jsonObject.put("ErrorMessage", "keySize must be 1024 or 2048");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		// 檢查CN
		if (!jsonInput.has("CN")) {
			jsonObject.put("ErrorMessage", "CN is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		if (!(jsonInput.get("CN") instanceof String)) {
			jsonObject.put("ErrorMessage", "CN must be a string");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		String cn = jsonInput.getString("CN");

		// 檢查userPIN
		if (!jsonInput.has("UserPIN")) {
			jsonObject.put("ErrorMessage", "userPIN is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		if (!(jsonInput.get("UserPIN") instanceof String)) {
			jsonObject.put("ErrorMessage", "userPIN must be a string");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		String userPIN = jsonInput.getString("UserPIN");

		// 建立金鑰和CSR
		int makeCSRResult = lib.MakeCSR(keySize, "CN=" + cn, userPIN);
		if (makeCSRResult == 0) {
			JSONObject outputObject = new JSONObject();
			outputObject.put("CSR", lib.getCSR());
			outputObject.put("KeySet", lib.getKeySet());
			pluginResult = new PluginResult(PluginResult.Status.OK, outputObject);
		} else {
			// A failure carries only the numeric ErrorCode from the library and no ErrorMessage,
			// so callers must check for both keys.
			jsonObject.put("ErrorCode", makeCSRResult);
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
		}
		return pluginResult;
	}
	
	/**
	 * 建立金鑰對和CSR
	 * @param jsonInput
	 * @return
	 * @throws JSONException
	 */
	private PluginResult makeCSRc(JSONObject jsonInput) throws JSONException {
		PluginResult pluginResult;
		JSONObject jsonObject = new JSONObject();
		
		if (jsonInput == null) {
			jsonObject.put("ErrorMessage", "Parameter is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		
		// 檢查鍵值長度
		if (!jsonInput.has("KeySize")) {
			jsonObject.put("ErrorMessage", "keySize is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}

		if (!(jsonInput.get("KeySize") instanceof Integer)) {
			jsonObject.put("ErrorMessage", "keySize must be a integer");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}

		int keySize = jsonInput.getInt("KeySize");
		if (keySize != 1024 && keySize != 2048) {
			jsonObject.put("ErrorMessage", "keySize must be 1024 or 2048");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		// 檢查CN
		if (!jsonInput.has("CN")) {
			jsonObject.put("ErrorMessage", "CN is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		if (!(jsonInput.get("CN") instanceof String)) {
			jsonObject.put("ErrorMessage", "CN must be a string");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		String cn = jsonInput.getString("CN");

		// 檢查userPIN
		if (!jsonInput.has("UserPIN")) {
			jsonObject.put("ErrorMessage", "userPIN is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		if (!(jsonInput.get("UserPIN") instanceof String)) {
			jsonObject.put("ErrorMessage", "userPIN must be a string");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		String userPIN = jsonInput.getString("UserPIN");

		// 建立金鑰和CSRc
		int makeCSRResult = lib.MakeCSRc(keySize, "CN=" + cn, userPIN);
		if (makeCSRResult == 0) {
			JSONObject outputObject = new JSONObject();
			outputObject.put("CSR", lib.getCSR());
			outputObject.put("KeySet", lib.getKeySet());
			pluginResult = new PluginResult(PluginResult.Status.OK, outputObject);
		} else {
			jsonObject.put("ErrorCode", makeCSRResult);
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
		}
		return pluginResult;
	}
	
	/**
	 * 取得CSR
	 * @return
	 * @throws JSONException
	 */
	private PluginResult getCSR() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("CSR", lib.getCSR());
		return new PluginResult(PluginResult.Status.OK, jsonObject);
	}
	
	/**
	 * PKCS#1 簽章
	 * @param jsonInput
	 * @return
	 * @throws JSONException
	 */
	private PluginResult getPKCS1Sign(JSONObject jsonInput) throws JSONException {
		PluginResult pluginResult;
		JSONObject jsonObject = new JSONObject();

		if (jsonInput == null) {
			jsonObject.put("ErrorMessage", "Parameter is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}

		// 檢查來源字串
		if (!jsonInput.has("source")) {
			jsonObject.put("ErrorMessage", "source is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}

		if (!(jsonInput.get("source") instanceof String)) {
			jsonObject.put("ErrorMessage", "source must be a string");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		String source = jsonInput.getString("source");

		// PKCS#1 簽章
		int result = lib.PKCS1Sign(source.getBytes());
		if (result == 0) {
			// The signature is returned under the key "Sign", while the getSignature action
			// returns the same library value under "Signature".
			jsonObject.put("Sign", lib.getSignature());
			pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
		} else {
			jsonObject.put("ErrorCode", result);
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
		}
		return pluginResult;
	}
	
	/**
	 * 取得簽章值
	 * @return
	 * @throws JSONException
	 */
	private PluginResult getSignature() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Signature", lib.getSignature());
		return new PluginResult(PluginResult.Status.OK, jsonObject);
	}
	
	/**
	 * 取得16進位序號
	 * @return
	 * @throws JSONException
	 */
	private PluginResult getHexSN() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("HexSN", lib.getHexSN());
		return new PluginResult(PluginResult.Status.OK, jsonObject);
	}

	/**
	 * 取得憑證
	 * @return
	 * @throws JSONException
	 */
	private PluginResult getCert() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Cert", lib.getCert());
		return new PluginResult(PluginResult.Status.OK, jsonObject);
	}

	/**
	 * 取得金鑰和憑證
	 * @return
	 * @throws JSONException
	 */
	private PluginResult getKeySet() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KeySet", lib.getKeySet());
		return new PluginResult(PluginResult.Status.OK, jsonObject);
	}
	
	/**
	 * 匯入憑證和金鑰
	 * @param jsonInput
	 * @return 成功時回傳KeySet，失敗時回傳錯誤碼或錯誤訊息
	 * @throws JSONException
	 */
	private PluginResult importCert(JSONObject jsonInput) throws JSONException {
		PluginResult pluginResult;
		JSONObject jsonObject = new JSONObject();
		
		if (jsonInput == null) {
			jsonObject.put("ErrorMessage", "Parameter is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		
		// 檢查b64Keydata
		if (!jsonInput.has("b64Keydata")) {
			jsonObject.put("ErrorMessage", "b64Keydata is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		if (!(jsonInput.get("b64Keydata") instanceof String)) {
			jsonObject.put("ErrorMessage", "b64Keydata must be a string");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		String b64Keydata = jsonInput.getString("b64Keydata");
		
		// 檢查userPIN
		if (!jsonInput.has("UserPIN")) {
			jsonObject.put("ErrorMessage", "userPIN is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		if (!(jsonInput.get("UserPIN") instanceof String)) {
			jsonObject.put("ErrorMessage", "UserPIN must be a string");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		String userPIN = jsonInput.getString("UserPIN");
		
		// 檢查b64Cert
		if (!jsonInput.has("b64Cert")) {
			jsonObject.put("ErrorMessage", "b64Cert is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		if (!(jsonInput.get("b64Cert") instanceof String)) {
			jsonObject.put("ErrorMessage", "b64Cert must be a string");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		String b64Cert = jsonInput.getString("b64Cert");
		
		// 匯入憑證和金鑰
		int importResult = lib.ImportCert(b64Keydata, userPIN, b64Cert, 4096);
		if (importResult == 0) {
			// On success only the key set is returned, not the certificate fields that loadRSAKey
			// reports.
			jsonObject.put("KeySet", lib.getKeySet());
			pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
		} else {
			jsonObject.put("ErrorCode", importResult);
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
		}
		
		return pluginResult;
	}
	
	/**
	 * 載入個人金鑰
	 * @param jsonInput
	 * @return 憑證的其他欄位資訊，ex:序號、有效起始日、終止日、CN、主體、簽發者...等
	 * @throws JSONException
	 */
	private PluginResult loadRSAKey(JSONObject jsonInput) throws JSONException {
		PluginResult pluginResult;
		JSONObject jsonObject = new JSONObject();
		
		if (jsonInput == null) {
			jsonObject.put("ErrorMessage", "Parameter is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		
		// 檢查b64data
		if (!jsonInput.has("b64data")) {
			jsonObject.put("ErrorMessage", "b64data is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		if (!(jsonInput.get("b64data") instanceof String)) {
			jsonObject.put("ErrorMessage", "b64data must be a string");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		String b64Keydata = jsonInput.getString("b64data");
		
		// 檢查userPIN
		if (!jsonInput.has("UserPIN")) {
			jsonObject.put("ErrorMessage", "UserPIN is null");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		if (!(jsonInput.get("UserPIN") instanceof String)) {
			jsonObject.put("ErrorMessage", "UserPIN must be a string");
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			return pluginResult;
		}
		String userPIN = jsonInput.getString("UserPIN");
		
		// 載入個人金鑰
		int loadResult = lib.LoadRSAKey(b64Keydata, userPIN);
		// All the fields below are read from lib only after LoadRSAKey returns zero, so they
		// describe the key that was just loaded.
		if (loadResult == 0) {			
			jsonObject.put("CN", lib.getCN());
			jsonObject.put("SN", lib.getSN());
			jsonObject.put("HexSN", lib.getHexSN());
			jsonObject.put("NotBefore", lib.getNotbefore());
			jsonObject.put("Notafter", lib.getNotafter());
			// The fields ending in "Taiwan" pass 8, and the "LocalTime" fields below pass the
			// library's TWCASystemTimeZone.
			// Their keys spell "Notafter" in lowercase while "NotBefore" is capitalised, and
			// callers read them by these exact names.
			jsonObject.put("NotBeforeTaiwan", lib.getNotbeforeLocalTime(8));
			jsonObject.put("NotafterTaiwan", lib.getNotafterLocalTime(8));
			// 以當地時區查詢
			jsonObject.put("NotBeforeLocalTime", lib.getNotbeforeLocalTime(lib.TWCASystemTimeZone));
			jsonObject.put("NotafterLocalTime", lib.getNotafterLocalTime(lib.TWCASystemTimeZone));
			jsonObject.put("Cert", lib.getCert());
			jsonObject.put("Subject", lib.getSubject());
			jsonObject.put("Issuer", lib.getIssuer());				
			pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
				
		} else {
			// On failure the object carries only ErrorCode, with none of the certificate fields.
			jsonObject.put("ErrorCode", loadResult);
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
		}
		
		return pluginResult;
	}
	
}
