/*
 * Wraps a native library that must be loaded through Load before any native method is called, and
 * adds Java-side helpers around it. MakeCSR generates an RSA key in Java and passes its raw CRT
 * components to the native MakePKCS10. generateTwcaKeyPair stores colon-delimited Base64 key
 * strings in instance fields that the getters return. Native certificate dates are reformatted
 * into a chosen time zone. verifyToken runs a replay-checked challenge and response using static
 * state (tradeHistory, today, verified, verifyTokenCode) that every instance and thread shares.
 */
package com.welnotix.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key strings and libName belong to each instance, but the load flag and all verifyToken state are
 * static and shared process-wide.
 */
public class twcalib {

	/**
	 * Set only after loadLibrary succeeds, so a failed load is retried on the next Load call. Once
	 * it is true, no instance loads again.
	 */
	public static boolean fLoad = false;
	/**
	 * Mapped by System.loadLibrary to a platform file name such as lib<name>.so on Android. A new
	 * value from setLibName takes effect only if no instance has loaded yet, because fLoad is
	 * static.
	 */
	private String libName = "twcajniV10120U20160630";
	private String twcaPublicKey = "";
	private String twcaPrivateKey = "";
	/**
	 * Joins Base64 fields in keyFormat 1. ':' is not in the Base64 alphabet, so splitting on it is
	 * unambiguous.
	 */
	private String delimeter = ":";
	
	/**
	 * Captured at class initialisation and replaced when verifyToken sees a different day of the
	 * month. That change is what clears tradeHistory.
	 */
	private static Date today = new Date();
	/**
	 * Trade numbers accepted since the last clear. A repeat is rejected with code 1504.
	 */
	private static List<String>	tradeHistory	= new ArrayList<String>();
	/**
	 * When true, verifyToken returns "" without examining the token. Only setVerified changes it.
	 */
	private static boolean verified = false;
	/**
	 * Result of the latest verifyToken call: "" on success or short-circuit, otherwise 1501 for an
	 * empty token, 1502 for wrong length, 1503 for a unit mismatch, 1504 for a repeated trade
	 * number, and 1505 for any other failure.
	 */
	public static String verifyTokenCode;
	
	/**
	 * Returned by the Java methods below: GENKEY by MakeCSR and generateTwcaKeyPair, CREATECSR by
	 * MakeCSR, and LOADJNI by Load.
	 */
	public int TWCA_ERROR_GENKEY = 0x8001;
	public int TWCA_ERROR_CREATECSR = 0x8002;
	public int TWCA_ERROR_NOASSETSFILE = 0x9001;
	public int TWCA_ERROR_OTHER = 0x9002;
	public int TWCA_ERROR_WRITEFILE = 0x9003;
	public int TWCA_ERROR_LOADJNI = 0x9004;
	
	/**
	 * Sentinel outside the accepted -24..24 hour range, meaning the device's default time zone.
	 */
	public final int TWCASystemTimeZone=99;
	private HashMap<String,String> p7VerifyInfo; 	
	
	/**
	 * Load so file
	 * 
	 * @return 0 = true, otherwise false
	 */
	public int Load(Context context) {
		if (!fLoad)
		{
			try
			{
				// A missing or incompatible library raises UnsatisfiedLinkError, which is an Error
				// rather than an Exception, hence the multi-catch.
				System.loadLibrary(libName);
			} 
			catch (Exception | UnsatisfiedLinkError e) 
			{
				Log.d("TWCA","load Exception,"+e.getMessage());
				return TWCA_ERROR_LOADJNI;
			}
			fLoad = true;
		}
		return 0;
	}
	
    

	/**
	 * MD5 hash
	 * 
	 * @param String source: 
	 * @return byte[]
	 */
	public byte[] md5(String source) {
		// Uses the platform default charset for the bytes. The digest comes from the native md5,
		// so Load must have succeeded first.
		return md5(source.getBytes());
	}

	/**
	 * PKCS#1 Sign string
	 * 
	 * @param String source
	 * @return integer
	 */
	public int PKCS1Sign(String source) {
		 // Returns the native status code unchanged, where 0 means success.
		 return PKCS1Sign(source.getBytes());
		 
	}
	
	/**
	 * Create CSR
	 * 
	 * @param int size
	 * @param String dn
	 * @param String pin
	 * @return integer
	 */
	public int MakeCSR(int size,String dn,String pin){
		try{
			RSAPrivateCrtKey priv = null;
			byte[] dataN = null; // modulus
			byte[] dataE = null; // public exponent
			byte[] dataD = null; // private exponent
			byte[] dataP = null; // prime p
			byte[] dataQ = null; // prime q
			byte[] dataEP = null;// prime exponent p
			byte[] dataEQ = null;// prime exponent q
			byte[] dataCR = null;// CRT coefficient
		    int keyLength = 0;
			try{
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				keyGen.initialize(size);
				KeyPair keys;
				boolean keyPass = false;
				// Accepts only a modulus of exactly the requested bit length. For example, with
				// size 2048 a 2047-bit modulus is discarded and a new pair generated. After 10
				// misses the thrown exception maps to TWCA_ERROR_GENKEY.
				for (int i = 0; i < 10; i++) {
					keys = keyGen.generateKeyPair();
					priv = (RSAPrivateCrtKey) keys.getPrivate();
					RSAPublicKey rsapk = (RSAPublicKey) keys.getPublic();
				    keyLength = rsapk.getModulus().bitLength();
				    if(keyLength == size){
				    	keyPass = true;
				    	break;
				    }
				}
				if(!keyPass)
					throw new Exception("Genkey retrys more than ten times");
			}catch(Exception e){
				Log.d("TWCA","MakeCSR Exception,"+e.getMessage());
				return TWCA_ERROR_GENKEY;
			}
			//N
			dataN = priv.getModulus().toByteArray();
			//E
			dataE = priv.getPublicExponent().toByteArray();
			//D
			dataD = priv.getPrivateExponent().toByteArray();
			//P
			dataP = priv.getPrimeP().toByteArray();
			//Q
			dataQ = priv.getPrimeQ().toByteArray();
			//EP
			dataEP = priv.getPrimeExponentP().toByteArray();
			//EQ
			dataEQ = priv.getPrimeExponentQ().toByteArray();
			//CR
			dataCR = priv.getCrtCoefficient().toByteArray();
			
			// toByteArray gives big-endian two's-complement bytes, so a 2048-bit modulus arrives
			// as 257 bytes with a leading zero. The native status is returned as is, and an
			// Exception after key generation returns TWCA_ERROR_CREATECSR.
			return MakePKCS10(dataN, dataE, dataD, dataP, dataQ, dataEP, dataEQ, dataCR, size, dn, pin);
		}catch(Exception e){
			Log.d("TWCA","MakeCSR Exception,"+e.getMessage());
			return TWCA_ERROR_CREATECSR;
		}
	}
	
	/*
	 * 產生金鑰對
	 */
	public int generateTwcaKeyPair(int size){
		
		// Unlike MakeCSR, there is no retry on modulus length. The public key is built first. If
		// the private key then fails, twcaPublicKey keeps the new value while the method still
		// returns TWCA_ERROR_GENKEY.
		try{
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(size);
			KeyPair keys = keyGen.generateKeyPair();
			RSAPublicKey pubKey = (RSAPublicKey) keys.getPublic();
			RSAPrivateCrtKey priKey = (RSAPrivateCrtKey) keys.getPrivate();
			
			twcaPublicKey = this.makePublicKey(pubKey, 1);
			if("".equals(twcaPublicKey)){
				Log.d("TWCA","makePublicKey Fail");
				return TWCA_ERROR_GENKEY;
			}else{
				twcaPrivateKey = this.makePrivateKey(priKey, 1);
				if("".equals(twcaPrivateKey)){
					Log.d("TWCA","makePrivateKey Fail");
					return TWCA_ERROR_GENKEY;
				}else{
					return 0;
				}
			}
		}catch(Exception e){
			Log.e("TWCA", "generateTwcaKeyPair Exception",e);
			return TWCA_ERROR_GENKEY;
		}
	}
	
	/*
	 * 產生PublicKey
	 * @parames: @pubKey: PublicKey
	 * 			 @keyFormat:  0：直接Base64編碼
	 * 						 1：由 {N}:{E}所組成
	 */
	private String makePublicKey(RSAPublicKey pubKey, int keyFormat) throws Exception{
		String base64PubKey = "";
		// Format 0 Base64-encodes the key's standard encoding. Any other value produces the N:E
		// form.
		if(keyFormat == 0){
			base64PubKey = new String(Base64.encode(pubKey.getEncoded(), Base64.DEFAULT),"UTF-8").trim();
		}else{
			byte[] N = pubKey.getModulus().toByteArray(); 
			byte[] E = pubKey.getPublicExponent().toByteArray();
			
			// Base64.DEFAULT inserts a line break every 76 characters. trim removes only the outer
			// whitespace. For example, a 257-byte modulus becomes 344 characters with interior
			// breaks kept.
			String base64N = new String(Base64.encode(N,Base64.DEFAULT),"UTF-8").trim();
			if(base64N != null && !"".equals(base64N)){
				String base64E = new String(Base64.encode(E,Base64.DEFAULT),"UTF-8").trim();
				if(base64E != null && !"".equals(base64E)){
					base64PubKey = base64N + this.delimeter + base64E;
				}
			}
		}
		// Returns "" if either field encodes to an empty string. generateTwcaKeyPair treats "" as
		// failure.
		return base64PubKey;
	}
	
	/*
	 * 產生PrivateKey
	 * @parames: @priKey: PrivateKey
	 * 			 @keyFormat:  0：直接Base64編碼
	 * 						 1：由 {N}:{E}:{D}:{P}:{Q}:{EP}:{EQ}:{CR}組成
	 */
	private String makePrivateKey(RSAPrivateCrtKey priKey,int keyFormat) throws Exception{
		String base64PriKey = "";
		// Format 0 encodes the private key's standard encoding in one string.
		if(keyFormat == 0){
			base64PriKey = new String(Base64.encode(priKey.getEncoded(), Base64.DEFAULT),"UTF-8").trim();
		}else{
			byte[] N = priKey.getModulus().toByteArray();
			byte[] E = priKey.getPublicExponent().toByteArray();
			byte[] D = priKey.getPrivateExponent().toByteArray();
			byte[] P = priKey.getPrimeP().toByteArray();
			byte[] Q = priKey.getPrimeQ().toByteArray();
			byte[] DP = priKey.getPrimeExponentP().toByteArray(); //EP
			byte[] DQ = priKey.getPrimeExponentQ().toByteArray(); //EQ
			byte[] QP = priKey.getCrtCoefficient().toByteArray(); //CR
			
			String base64N = new String(Base64.encode(N,Base64.DEFAULT),"UTF-8");
			if(base64N != null && !"".equals(base64N)){
				String base64E = new String(Base64.encode(E,Base64.DEFAULT),"UTF-8");
				if(base64E != null && !"".equals(base64E)){
					String base64D = new String(Base64.encode(D,Base64.DEFAULT),"UTF-8");
					if(base64D != null && !"".equals(base64D)){
						String base64P = new String(Base64.encode(P,Base64.DEFAULT),"UTF-8");
						if(base64P != null && !"".equals(base64P)){
							String base64Q = new String(Base64.encode(Q,Base64.DEFAULT),"UTF-8");
							if(base64Q != null && !"".equals(base64Q)){
								String base64DP = new String(Base64.encode(DP,Base64.DEFAULT),"UTF-8");
								if(base64DP != null && !"".equals(base64DP)){
									String base64DQ = new String(Base64.encode(DQ,Base64.DEFAULT),"UTF-8");
									if(base64DQ != null && !"".equals(base64DQ)){
										String base64QP = new String(Base64.encode(QP,Base64.DEFAULT),"UTF-8");
										if(base64QP != null && !"".equals(base64QP)){
											// Eight fields in fixed order N:E:D:P:Q:DP:DQ:QP,
											// separated by seven delimiters. A reader must split
											// in this same order.
											base64PriKey = base64N+this.delimeter+base64E+this.delimeter+base64D+this.delimeter+base64P+
													this.delimeter+base64Q+this.delimeter+base64DP+this.delimeter+base64DQ+this.delimeter+base64QP;
										}
									}
								}
								
							}
						}
					}
					
				}
			}
		}
		// Returns "" unless every one of the eight fields encoded to a non-empty string.
		return base64PriKey;
	}
	
	public String getLibName()
	{
		return this.libName;
	}
	public void setLibName(String libName)
	{
		this.libName = libName;
	}
	
	/**
	 * Holds "" until generateTwcaKeyPair has built a public key on this instance.
	 */
	public  String getTwcaPublicKey() {
		return twcaPublicKey;
	}



	/**
	 * Holds "" until generateTwcaKeyPair has built both keys on this instance.
	 */
	public String getTwcaPrivateKey() {
		return twcaPrivateKey;
	}


	public String getNotbeforeLocalTime(int timeZone){   // whole hours from GMT, or TWCASystemTimeZone (99) for the system time zone
		// Depends on the native getNotbefore returning yyyyMMddHHmmss in GMT. Any other shape
		// makes the result "".
		return this.formateTimeToTimeZone(getNotbefore(), timeZone);
	}
	
	public String getNotafterLocalTime(int timeZone){ // whole hours from GMT, or TWCASystemTimeZone (99) for the system time zone
		return this.formateTimeToTimeZone(getNotafter(), timeZone);
	}
	
	
	@SuppressLint("SimpleDateFormat")
	private String formateTimeToTimeZone(String time,int timeZone)
	{
		try{
			// Accepts whole hours from -24 to 24, or 99. Anything else throws, and the catch turns
			// that into "".
			if(Math.abs(timeZone) > 24 && (timeZone != TWCASystemTimeZone))
			{	throw new Exception("Time Zone out of bounds");}  // time zone error

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			// Source text is read as GMT, so the conversion is an offset from GMT. For example,
			// 16:00 GMT with timeZone 8 formats as 00:00 of the following day.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));     // or UTC
			Date d = sdf.parse(time);
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
			if(timeZone == TWCASystemTimeZone)
			{
				sdf1.setTimeZone(TimeZone.getDefault());  // System time zone
			}
			else
			{
				// The sign is written only for non-negative values, since a negative int already
				// prints its minus. So 8 becomes "GMT+8", -5 becomes "GMT-5", and 0 becomes
				// "GMT+0".
				sdf1.setTimeZone(TimeZone.getTimeZone((timeZone >= 0)?"GMT+"+timeZone:"GMT"+timeZone));
				
			}
			return sdf1.format(d);
		}catch(Exception e){
			Log.e("TWCA", "getLocalTime Exception",e);
			// Parse errors, a null time and range errors all yield "", so callers cannot tell them
			// apart.
			return "";
		}
	}
	
    public static void setVerified(boolean _verified){
    	verified = _verified;
    }
    public static boolean isVerified(){
    	return verified;
    }
    /**
     * Returns a 48-character hex reply token, or "" when already verified. Every failure throws
     * after setting verifyTokenCode.
     */
    public static String verifyToken(String token) throws Exception
    {
    	
    	verifyTokenCode = "";
		try{
			if(isVerified()){
				return "";
			}
			if(token==null || "".equals(token.trim())){
				verifyTokenCode = "1501";
				throw new Exception("授權失敗，未提供驗證資訊");
			}
			// A valid token is 48 hex characters, decoded to 24 bytes. A one-character token
			// decodes to null, and the resulting exception is reported as 1505.
			byte[] byte_token = hexString2Bytes(token);
			if(byte_token.length != 24){
				verifyTokenCode = "1502";
				throw new Exception("授權失敗，驗證資訊格式不符");
			}
	
			// Bytes 0-15 hold two encrypted 8-byte blocks. Bytes 16-23 are the plain unit, which
			// also seeds the key.
			byte[] byte_enc = new byte[16];
			byte[] byte_unit = new byte[8];
			System.arraycopy(byte_token, 0, byte_enc, 0, 16);
			System.arraycopy(byte_token, 16, byte_unit, 0, 8);
	
			String unit = new String(byte_unit);
			// The unit is repeated three times to give 24 bytes for the native genM2Key. This
			// assumes the 8 unit bytes survive the default-charset round trip unchanged.
			byte[] byte_m2key = genM2Key((unit + unit + unit).getBytes());
			byte[] byte_content = DecryptTripleDES(byte_m2key, byte_enc);
			String content = new String(byte_content);
			// Decrypted layout: an 8-character trade number, then the 8-character unit, which must
			// match the plain unit from the token.
			String dec_unit = content.substring(8, 16);
			if(!dec_unit.equals(unit)){
				verifyTokenCode = "1503";
				throw new Exception("授權失敗，代碼錯誤");
			}
			String tradeNumber = content.substring(0, 8);
			Date now = new Date();
			// getDate compares only the day of the month, and the history is cleared before the
			// replay check.
			if(today.getDate() != now.getDate()){
				tradeHistory.clear();
				today = now;
			}
			

			// The trade number is recorded only when it is new, so a resent token fails with 1504.
			if(tradeHistory.contains(tradeNumber)){
				verifyTokenCode = "1504";
				throw new Exception("授權失敗，交易碼錯誤");
			}else{
				tradeHistory.add(tradeNumber);
			}
			// reply token: trade number + 1, zero-padded to 8 digits
			String tradeNumberAddOne = String.valueOf(Integer.parseInt(tradeNumber) + 1);
			// For example, "00000123" parses to 123, gives "124", and is padded with five zeros to
			// "00000124". A non-numeric trade number throws here and is reported as 1505.
			int prefixCount = 8 - tradeNumberAddOne.length();
			for(int i=1;i<=prefixCount;i++){
				tradeNumberAddOne = "0" + tradeNumberAddOne;
			}
			// 8 digits plus 8 unit bytes make exactly 16 bytes, which is the multiple of 8 that
			// NoPadding requires.
			byte[] byte_enc2 = finalTripleDES(byte_m2key, (tradeNumberAddOne + unit).getBytes());
			byte[] byte_token2 = new byte[24];
			System.arraycopy(byte_enc2, 0, byte_token2, 0, 16);
			System.arraycopy(byte_unit, 0, byte_token2, 16, 8);
	
			// The reply keeps the caller's unit in its last 8 bytes, so the caller can derive the
			// same key to check it.
			return bytes2HexString(byte_token2);
	
		}catch(Exception e){
			// Keeps a specific code set before the throw and assigns 1505 only to unexpected
			// failures.
			if("".equals(verifyTokenCode)){
				verifyTokenCode = "1505";
			}
			throw e;
		}
    }
    
    /**
     * Clears only the replay list. It does not touch today, verified or verifyTokenCode.
     */
    public static void resetHistory(){
    	tradeHistory.clear();
    }
    
    /**
     * DESede in CBC mode with an all-zero IV and no padding. The input must be a multiple of 8
     * bytes, and the key must be a valid DESede key length.
     */
    public static byte[] DecryptTripleDES(byte[] key, byte[] dataByte) throws Exception {
    	SecretKey jKey = new SecretKeySpec(key, "DESede");
    	Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
    	IvParameterSpec spec = new IvParameterSpec(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });  
    	cipher.init(Cipher.DECRYPT_MODE, jKey, spec);
    	return cipher.doFinal(dataByte);
    }
    /**
     * Exact inverse of DecryptTripleDES with the same key, IV and mode, so output length equals
     * input length.
     */
    public static byte[] finalTripleDES(byte[] key, byte[] dataByte) throws Exception {
    	SecretKey jKey = new SecretKeySpec(key, "DESede");
    	Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
    	IvParameterSpec spec = new IvParameterSpec(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });  
    	cipher.init(Cipher.ENCRYPT_MODE, jKey, spec);
    	return cipher.doFinal(dataByte);
    }
    
	/**
	 * Two uppercase hex digits per byte, so 0x0A becomes "0A". Returns null for a null or empty
	 * array.
	 */
	public static String bytes2HexString(byte[] bytes) throws Exception{
        String hs = null;
        if( bytes != null && bytes.length > 0 ) {
        	int size = bytes.length;
        	StringBuilder sb = new StringBuilder();
            for( int i=0; i<size; i++ ) {
                String tmp = Integer.toHexString(bytes[i]&0xFF);
                if( tmp.length() == 1 ) 
                	sb.append("0"+tmp);
                else
                	sb.append(tmp);
            }
            hs = sb.toString().toUpperCase();
        }
        return hs;
    }
    /**
     * Reads pairs of characters. An odd trailing character is ignored, a non-hex pair becomes byte
     * 0, and input shorter than 2 characters returns null.
     */
    public static byte[] hexString2Bytes(String hs) throws Exception{
        byte[] bytes = null;
        if( hs != null && hs.length()/2 > 0 ) {
            int size = hs.length()/2;
            bytes = new byte[size];
            for( int i=0; i<size; i++ ) {
                String s = hs.substring(2*i, 2*i+2);
                byte b = 0;
                try {
                	int ib = Integer.parseInt(s, 16);
                    b = (byte)ib;
				} catch (NumberFormatException ex) {
					b = 0;
				}
                bytes[i] = b;
            }
        }
        return bytes;
    }
	/**
	 * Native key derivation used only by verifyToken. It throws UnsatisfiedLinkError unless Load
	 * succeeded first.
	 */
	private static native byte[] genM2Key(byte[] asset);
    
    /**
	 * Get Md5 digest
	 * @param:byte[], data.
	 */
	public native byte[] md5(byte[] data);
	/**
	 * PKCS#1 Sign @parameter bytes
	 * 
	 * @param byte[] data
	 * @return integer
	 * 0: success
	 * otherwise: fail
	 */
	public native int PKCS1Sign(byte[] data);
	/**
	 * Set device key @parameter String input
	 * 
	 * @param String input
	 * @return void
	 */
	private native void setDeviceKey(String input);
	
	/**
	 * Create CSR
	 * 
	 * @param: modulus: N
	 * @param: publicExponent: E
	 * @param: privateExponent: D
	 * @param: primeP: P
	 * @param: primeQ: Q
	 * @param: exponentP: DP
	 * @param: exponentQ: DQ
	 * @param: crtCoefficient: QP
	 * @param int size
	 * @param String dn
	 * @param String pin
	 * @return integer
	 * 0: success
	 * otherwise: fail
	 */
	private native int MakePKCS10(byte[] modulus, byte[] publicExponent,
			byte[] privateExponent , byte[] primeP, byte[] primeQ, byte[] exponentP,
			byte[] exponentQ, byte[] crtCoefficient, int size, String dn, String pin);
	
	 /**
	 *
	@param - pin
	@return - int
	0 =  success 
	 */
	public native int authentication(String pin);
	/**
	 * Generate Session Key
	 * @param @String pin
	 * @return	 integer	
	if 0, success
	otherwise: fail
	 */
	public native int generateSessionKey(String pin);
	/**
	 * get Key Set
	 * @return string	
	Key String
	 */
	public native String getKeySet();

	/**
	 * import Session Key

	@param -String kvh
	@param -String kek
	@return - int
	integer
	0: success
	otherwise: fail
	 */
	public native int importSessionKey(String kvh, String kek);
	/**
	 * Session Encrypt with customer pin 

	@param -byte[] input

	@return - int
	 */
	public native int sessionEncrypt(byte[] input);
	/**
	 * Session Decrypt with customer pin 

	@param -String input

	@return - int 	
	integer
	0: success
	 */
	public native int sessionDecrypt(String input);
	/**
	 * Get session encrypt data
	@return  String
	Encrypt Hex String
	 */
	public native String getSessionEncryptData();
	/**
	 * Get session decrypt data
	@return  byte[]
	 */
	public native byte[] getSessionDecryptData();
	/**
	 * Get session key
	@return  String
	session Key Hex String
	 */
	public native String getSessionKey();
	/**
	 * Set Hash Type @parameter int input
	 * @param 		int
	 * 1 - MD5; 2 - SHA1; 3 - SHA224; 4 - SHA256; 5 - SHA384; 6 - SHA512;
	 * @return integer
	 * 0 = success
	 */
	public native int setHashType(int hashType);
	/**
	 * Get hash type
	 * @return - int
	 * ( 1 - md5  2 - sha1  3 - sha224  4 - sha256  5 - sha384  6 - sha512 )
	 */
	public native int getHashType();
	/**
	 * Reset SE Key
	 * 
	 * @return integer
	 * 0: success
	 * otherwise: fail
	 */
	public native int ResetKey();
	/**
	 * Load RSA Key
	 * 
	 * @param String keySet
	 * @param String pin
	 * @return integer
	 * 0: success
	 * otherwise: fail
	 */
	public native int LoadRSAKey(String keySet, String pin);
	/**
	 * Parse X509 Cert
	 * 
	 * @param String cert
	 * @return integer
	 * 0: success
	 * otherwise: fail
	 */
	public native int ParseX509Cert(String cert);
	/**
	 * Get Signature Value
	 * 
	 * @param NONE
	 * @return String
	 */
	public native String getSignature();
	
	/**
	 * Get P7 Signature Value @parameter PKCS#7 Signed Data
	 * 
	 * @param NONE
	 * @return String
	 */
	public native String getP7Signature();
	
	/**
	 * Check PKCS#1 Signature
	 * 
	 * @param byte[] source
	 * @param String pkcs7
	 * @param String cert
	 * @return integer
	 * 0: success
	 * otherwise: fail
	 */
	public native int PKCS1Verify(byte[] source, String pkcs7, String cert);
	
	
	/**
	 * Get Serial Number of X509
	 * 
	 * @return String
	 */
	public native String getSN();
	
	/**
	 * Native like the surrounding X509 getters. It needs a successful Load before any call.
	 */
	public native String getHexSN();
	
	
	/**
	 * Get CN of X509
	 * 
	 * @return String
	 */
	public native String getCN();
	/**
	 * Get Not before(start date) of X509
	 * 
	 * @return String
	 */
	public native String getNotbefore();
	/**
	 * Get Not after(end date) of X509
	 * 
	 * @return String
	 */
	public native String getNotafter();
	
	/**
	 * Get Issuer of X509
	 * 
	 * @return String
	 */
	public native String getIssuer();
	
	/**
	 * Get Subject of X509
	 * 
	 * @return String
	 */
	public native String getSubject();
	
	/**
	 * Get Version of X509
	 * 
	 * @return String
	 */
	public native String getVersion();
	/**
	 * Get SHA1 hash @parameter bytes
	 * 
	 * @param data byte[]
	 * @return byte[]
	 */
	public native byte[] sha1(byte[] data);
	/**
	 * Get SHA2 hash @parameter bytes
	 * 
	 * @param data byte[]
	 * @param bits [224/256/384/512]
	 * @return byte[]
	 */
	public native byte[] sha2(byte[] data,int bits);
	
	/**
	 * Get Certificate
	 * 
	 * 
	 * @param NONE
	 * @return String
	 */
	public native String getCert();
	
	
	/**
	 * Get CSR
	 * 
	 * 
	 * @param NONE
	 * @return String
	 */
	public native String getCSR();
	
		
	/**
	 * Native, with the status code returned directly from the library.
	 */
	public native int ImportCert(String keySet, String pin, String cert, int slot);
	
	/**
	 * Native. It needs a successful Load before any call, like every native member here.
	 */
	public native int ChangePIN(String oldPin, String newPin, String id);
	/**
	 * Native. Its hashType argument is passed through unchanged from the caller.
	 */
	public native int PKCS7Sign(byte[] data,int hashType);
	
	/**
	 * Create CSR
	 * 
	 * @param int size
	 * @param String dn
	 * @param String pin
	 * @return integer
	 * 0: success
	 * otherwise: fail
	 */
	public native int MakeCSRc(int size,String dn,String pin);

}
