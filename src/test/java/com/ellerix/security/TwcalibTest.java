/*
 * Calls the twcalib library directly for what the plugin actions never reach. Each test's new
 * instance is loaded in @Before, and Load must return 0 before any other call. The key test
 * rebuilds Java RSA keys from the library's colon-separated text forms and signs with them, which
 * checks that the public and private parts belong together. Other tests check the load error code,
 * the MD5 result and the code left by refused tokens.
 */
package com.ellerix.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welnotix.crypto.twcalib;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signing library's own calls that no plugin action reaches. */
@RunWith(RobolectricTestRunner.class)
public class TwcalibTest {

   private final twcalib lib = new twcalib();

   @Before
   public void load() {
      assertEquals(0, lib.Load(RuntimeEnvironment.getApplication()));
   }

   /**
    * Parts are base64 with the MIME decoder, which skips line breaks. They are read as big-endian
    * two's complement by BigInteger(byte[]).
    */
   private static BigInteger part(String[] parts, int index) {
      return new BigInteger(Base64.getMimeDecoder().decode(parts[index]));
   }

   @Test
   public void generateTwcaKeyPairGivesAWorkingKeyInTheLibrarysTextForms() throws Exception {
      assertEquals(0, lib.generateTwcaKeyPair(1024));
      // The public key has two fields, taken in RSAPublicKeySpec's order: modulus, then public
      // exponent.
      String[] pub = lib.getTwcaPublicKey().split(":");
      // The private key has eight fields, taken in RSAPrivateCrtKeySpec's order: modulus, public
      // and private exponents, the primes p and q, both prime exponents and the CRT coefficient.
      String[] priv = lib.getTwcaPrivateKey().split(":");
      assertEquals(2, pub.length);
      assertEquals(8, priv.length);
      KeyFactory factory = KeyFactory.getInstance("RSA");
      PublicKey publicKey = factory.generatePublic(new RSAPublicKeySpec(part(pub, 0), part(pub, 1)));
      PrivateKey privateKey = factory.generatePrivate(new RSAPrivateCrtKeySpec(part(priv, 0), part(priv, 1),
            part(priv, 2), part(priv, 3), part(priv, 4), part(priv, 5), part(priv, 6), part(priv, 7)));
      // Signing with one rebuilt key and verifying with the other passes only if both came from
      // the same key pair.
      Signature signer = Signature.getInstance("SHA256withRSA");
      signer.initSign(privateKey);
      signer.update("data".getBytes());
      byte[] signature = signer.sign();
      signer.initVerify(publicKey);
      signer.update("data".getBytes());
      assertTrue(signer.verify(signature));
   }

   @Test
   public void loadReportsAMissingLibraryWithItsCode() {
      twcalib missing = new twcalib();
      missing.setLibName("twcajniMissing");
      // fLoad is static, so clearing it here affects every twcalib instance, including those in
      // later tests.
      twcalib.fLoad = false;
      assertEquals(missing.TWCA_ERROR_LOADJNI, missing.Load(RuntimeEnvironment.getApplication()));
   }

   @Test
   public void md5IsTheDigestOfTheText() throws Exception {
      // md5 returns the raw 16-byte digest of the string's bytes, not a hex string.
      assertArrayEquals(MessageDigest.getInstance("MD5").digest("abc".getBytes()), lib.md5("abc"));
   }

   @Test
   public void verifyTokenStaysInForce() {
      // Each pair is a token and the code that verifyToken must leave in the static
      // verifyTokenCode when it refuses it.
      String[][] cases = {{"", "1501"}, {"ABCD", "1502"}, {"000102030405060708090A0B0C0D0E0F3132333435363738", "1505"}};
      for (String[] token : cases) {
         try {
            twcalib.verifyToken(token[0]);
            // fail throws an AssertionError, which is not an Exception, so the catch below never
            // hides an accepted token.
            fail("token accepted: " + token[0]);
         } catch (Exception refused) {
            assertEquals(token[1], twcalib.verifyTokenCode);
         }
      }
   }
}
