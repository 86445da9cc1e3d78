/*
 * Tests the TWCASign plugin end to end through the bridge. It makes a key and CSR, lets its own
 * throwaway CA issue a certificate, imports it, loads the key and signs, then checks the result
 * with the standard Java and Bouncy Castle verifiers. The plugin keeps state between calls: a key
 * loaded by loadRSAKey is the one getPKCS1Sign uses, and the get* actions return the values of the
 * latest operations. Each test gets its own Bridge because JUnit makes a new instance per test, so
 * no state leaks between tests. Bad arguments, a wrong PIN and a mismatched certificate are
 * checked for their error message or code.
 */
package com.ellerix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TWCASign plugin through the bridge, on twcalib and its native library (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class TWCASignTest {

   /**
    * The validity dates are fixed so the date fields that loadRSAKey reports can be compared as
    * exact strings.
    */
   private static final Date NOT_BEFORE = new Date(1767225600000L); // 2026-01-01 00:00:00 GMT
   private static final Date NOT_AFTER = new Date(1798761600000L); // 2027-01-01 00:00:00 GMT

   private final Bridge bridge = new Bridge();

   /**
    * keySize is an Object so a test can send it as a JSON string instead of a number and hit the
    * type check.
    */
   private static JSONObject request(Object keySize, String cn, String pin) throws Exception {
      return new JSONObject().put("KeySize", keySize).put("CN", cn).put("UserPIN", pin);
   }

   /** The test's own CA issues a certificate for the CSR; returned as base64 DER. */
   private static String issue(String csr, long serial) throws Exception {
      PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(csr));
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(1024);
      KeyPair ca = generator.generateKeyPair();
      byte[] der = new X509v3CertificateBuilder(new X500Name("CN=Test CA,O=Ellerix"), BigInteger.valueOf(serial),
            NOT_BEFORE, NOT_AFTER, request.getSubject(), request.getSubjectPublicKeyInfo())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
      return Base64.getEncoder().encodeToString(der);
   }

   @Test
   public void versionIsTheLibrarysVersionText() throws Exception {
      Bridge.Reply reply = bridge.exec("TWCASign", "version");
      assertTrue(reply.ok);
      assertTrue(reply.text(), reply.text().startsWith("twcajni"));
   }

   @Test
   public void makeCSRAndMakeCSRcGiveASignedRequestForTheCNAndAKeySet() throws Exception {
      for (String action : new String[] {"makeCSR", "makeCSRc"}) {
         // makeCSR and makeCSRc must pass the same checks.
         JSONObject made = bridge.exec("TWCASign", action, request(1024, "Alice", "1234")).json();
         PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(made.getString("CSR")));
         // The CSR must verify against the public key inside it, which proves the plugin signed it
         // with the key it just made.
         assertTrue(action, csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
         assertEquals("CN=Alice", csr.getSubject().toString());
         // Only the presence of a KeySet is checked here, since its format is the plugin's own.
         assertFalse(made.getString("KeySet").isEmpty());
      }
   }

   @Test
   public void issuedCertificateJoinsTheKeyThatThenSigns() throws Exception {
      // A 2048-bit key and a non-ASCII CN, so both are checked to come back unchanged.
      JSONObject made = bridge.exec("TWCASign", "makeCSRc", request(2048, "王小明", "1234")).json();
      String cert = issue(made.getString("CSR"), 0x1A2B3C);

      Bridge.Reply imported = bridge.exec("TWCASign", "importCert",
            new JSONObject().put("b64Keydata", made.getString("KeySet")).put("UserPIN", "1234").put("b64Cert", cert));
      // On failure, the reply's payload is shown as the assertion message.
      assertTrue(imported.payload, imported.ok);
      // importCert returns a new KeySet that now holds the certificate. loadRSAKey needs this one,
      // not the KeySet from makeCSRc.
      String keySet = imported.json().getString("KeySet");

      // Loading makes this key the plugin's current key, which getPKCS1Sign below uses without
      // being given a key.
      JSONObject loaded = bridge.exec("TWCASign", "loadRSAKey",
            new JSONObject().put("b64data", keySet).put("UserPIN", "1234")).json();
      assertEquals("王小明", loaded.getString("CN"));
      // SN is the serial in decimal: 0x1A2B3C = 1·16^5 + 10·16^4 + 2·16^3 + 11·16^2 + 3·16 + 12 =
      // 1715004. HexSN is the same serial in upper-case hex.
      assertEquals("1715004", loaded.getString("SN"));
      assertEquals("1A2B3C", loaded.getString("HexSN"));
      assertEquals("20260101000000", loaded.getString("NotBefore"));
      assertEquals("20270101000000", loaded.getString("Notafter"));
      // The *Taiwan fields are the same instants eight hours later than NotBefore and Notafter.
      assertEquals("20260101080000", loaded.getString("NotBeforeTaiwan"));
      assertEquals("20270101080000", loaded.getString("NotafterTaiwan"));
      assertEquals(cert, loaded.getString("Cert"));
      assertEquals("CN=王小明", loaded.getString("Subject"));
      // The issuer comes back with its RDNs in reverse order compared with the X500Name built in
      // issue.
      assertEquals("O=Ellerix,CN=Test CA", loaded.getString("Issuer"));

      // The signature is checked below as SHA256withRSA over the bytes of the source, using the
      // public key from the issued certificate.
      String signature = bridge.exec("TWCASign", "getPKCS1Sign", new JSONObject().put("source", "pay 100")).json().getString("Sign");
      X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
      Signature verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(x509.getPublicKey());
      verifier.update("pay 100".getBytes());
      assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));

      // The getters return the values of the latest make, import, load and sign calls. The CSR
      // stays the one from makeCSRc even after importCert and loadRSAKey.
      assertEquals(made.getString("CSR"), bridge.exec("TWCASign", "getCSR").json().getString("CSR"));
      assertEquals(keySet, bridge.exec("TWCASign", "getKeySet").json().getString("KeySet"));
      assertEquals("1A2B3C", bridge.exec("TWCASign", "getHexSn").json().getString("HexSN"));
      assertEquals(cert, bridge.exec("TWCASign", "getCert").json().getString("Cert"));
      assertEquals(signature, bridge.exec("TWCASign", "getSignature").json().getString("Signature"));
   }

   @Test
   public void badRequestsGetAnErrorMessage() throws Exception {
      // With no arguments the args array is empty, and every action that needs a parameter object
      // gives this message.
      for (String action : new String[] {"makeCSR", "makeCSRc", "importCert", "loadRSAKey", "getPKCS1Sign"}) {
         assertEquals("Invalid parameter", bridge.exec("TWCASign", action).json().getString("ErrorMessage"));
      }
      // KeySize "2048" as a JSON string is refused even though its value would be allowed.
      assertEquals("keySize must be a integer", bridge.exec("TWCASign", "makeCSR", request("2048", "A", "1")).json().getString("ErrorMessage"));
      assertEquals("keySize must be 1024 or 2048", bridge.exec("TWCASign", "makeCSRc", request(512, "A", "1")).json().getString("ErrorMessage"));
      // This JSON object has no CN key at all.
      assertEquals("CN is null", bridge.exec("TWCASign", "makeCSR", new JSONObject().put("KeySize", 1024).put("UserPIN", "1")).json().getString("ErrorMessage"));
   }

   @Test
   public void wrongPinOrAnotherKeysCertificateGetsAnErrorCode() throws Exception {
      // Two separate keys: Bob's CSR gets the certificates, and Eve's gives a certificate that
      // does not match Bob's key.
      JSONObject made = bridge.exec("TWCASign", "makeCSR", request(1024, "Bob", "1234")).json();
      JSONObject other = bridge.exec("TWCASign", "makeCSRc", request(1024, "Eve", "1234")).json();
      String keySet = made.getString("KeySet");
      // The same JSONObject is changed by each put below, and each put replaces the earlier value
      // of that key.
      JSONObject request = new JSONObject().put("b64Keydata", keySet).put("b64Cert", issue(made.getString("CSR"), 7));

      // A wrong PIN gives a failure reply, and its payload still carries a JSON ErrorCode.
      Bridge.Reply wrongPin = bridge.exec("TWCASign", "importCert", request.put("UserPIN", "9999"));
      assertFalse(wrongPin.ok);
      assertNotEquals(0, wrongPin.json().getInt("ErrorCode"));
      // A valid certificate for Eve's key is refused for Bob's KeySet.
      Bridge.Reply otherKey = bridge.exec("TWCASign", "importCert",
            request.put("UserPIN", "1234").put("b64Cert", issue(other.getString("CSR"), 8)));
      assertNotEquals(0, otherKey.json().getInt("ErrorCode"));

      // After the two failures, the same KeySet with the right PIN and its own certificate imports
      // fine. This shows that the failed imports did not spoil it.
      String withCert = bridge.exec("TWCASign", "importCert", request.put("b64Cert", issue(made.getString("CSR"), 9))).json().getString("KeySet");
      // A wrong PIN is refused on load too, not only on import.
      assertNotEquals(0, bridge.exec("TWCASign", "loadRSAKey", new JSONObject().put("b64data", withCert).put("UserPIN", "0000")).json().getInt("ErrorCode"));
      // A KeySet straight from makeCSR holds no certificate yet.
      assertNotEquals(0, bridge.exec("TWCASign", "loadRSAKey", new JSONObject().put("b64data", keySet).put("UserPIN", "1234")).json().getInt("ErrorCode"));
   }
}
