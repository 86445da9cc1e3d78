/*
 * Stand-in for the vendor's JNI library twcajniV10120U20160630, which can't be had.
 *
 * It implements, with OpenSSL's libcrypto, only the natives of com.welnotix.crypto.twcalib that the
 * project's own code calls. Keys and certificates are kept in a "KeySet": the base64 of a PKCS#12
 * that the user's PIN protects. CSRs, certificates and signatures are base64 DER. The library's
 * licence key (genM2Key) is not in it: that native always refuses, so twcalib.verifyToken stays in
 * force. State (last CSR, KeySet, loaded key and certificate, signature) is kept per process, as
 * twcalib's getters read it.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/param_build.h>
#include <openssl/pkcs12.h>
#include <openssl/x509.h>

#define JNI_FN(name) Java_com_welnotix_crypto_twcalib_##name

/* twcalib's own codes for a key or CSR that can't be made */
#define TWCA_ERROR_GENKEY 0x8001
#define TWCA_ERROR_CREATECSR 0x8002
/* this library's codes */
#define ERROR_INPUT 0x8101    /* base64 or DER that can't be read */
#define ERROR_PIN 0x8102      /* the PIN does not open the KeySet */
#define ERROR_MISMATCH 0x8103 /* the certificate is not of the KeySet's key */
#define ERROR_NOCERT 0x8104   /* the KeySet holds no certificate */
#define ERROR_NOKEY 0x8105    /* no key is loaded for signing */
#define ERROR_CRYPTO 0x8106   /* OpenSSL failed */

static char *last_csr, *last_keyset, *last_signature;
static EVP_PKEY *loaded_key;
static X509 *loaded_cert;

static void keep(char **slot, char *value) {
    free(*slot);
    *slot = value;
}

static jstring string_or_empty(JNIEnv *env, const char *value) {
    return (*env)->NewStringUTF(env, value ? value : "");
}

static char *base64(const unsigned char *data, int len) {
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    if (out) EVP_EncodeBlock((unsigned char *) out, data, len);
    return out;
}

/* Decodes base64, skipping white space (android.util.Base64.DEFAULT breaks lines); NULL if invalid. */
static unsigned char *unbase64(const char *text, int *len) {
    size_t n = 0, size = strlen(text);
    char *clean = malloc(size + 1);
    unsigned char *out = malloc(size / 4 * 3 + 3);
    for (size_t i = 0; i < size; i++)
        if (!isspace((unsigned char) text[i])) clean[n++] = text[i];
    clean[n] = '\0';
    int decoded = n % 4 == 0 ? EVP_DecodeBlock(out, (unsigned char *) clean, (int) n) : -1;
    if (decoded > 0) decoded -= (n > 0 && clean[n - 1] == '=') + (n > 1 && clean[n - 2] == '=');
    free(clean);
    if (decoded <= 0) {
        free(out);
        return NULL;
    }
    *len = decoded;
    return out;
}

/* i2d_* output as base64 */
#define DER_BASE64(i2d, object, out) do { \
        unsigned char *der = NULL; \
        int der_len = i2d(object, &der); \
        out = der_len > 0 ? base64(der, der_len) : NULL; \
        OPENSSL_free(der); \
    } while (0)

static char *java_string(JNIEnv *env, jstring value) {
    if (value == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* "CN=a,O=b" as an X509_NAME */
static X509_NAME *parse_dn(const char *dn) {
    X509_NAME *name = X509_NAME_new();
    char *copy = strdup(dn), *rest = copy, *part;
    int ok = 1;
    while (ok && (part = strsep(&rest, ",")) != NULL) {
        char *value = strchr(part, '=');
        while (*part == ' ') part++;
        ok = value != NULL && value != part;
        if (ok) {
            *value++ = '\0';
            ok = X509_NAME_add_entry_by_txt(name, part, MBSTRING_UTF8, (unsigned char *) value, -1, -1, 0);
        }
    }
    free(copy);
    if (!ok || X509_NAME_entry_count(name) == 0) {
        X509_NAME_free(name);
        return NULL;
    }
    return name;
}

/* The KeySet: key (and certificate, when given) in a PKCS#12 under the PIN, as base64 */
static char *make_keyset(EVP_PKEY *key, X509 *cert, const char *pin) {
    char *out = NULL;
    PKCS12 *p12 = PKCS12_create(pin, NULL, key, cert, NULL, 0, 0, 0, 0, 0);
    if (p12) DER_BASE64(i2d_PKCS12, p12, out);
    PKCS12_free(p12);
    return out;
}

static int open_keyset(JNIEnv *env, jstring keyset, jstring pin, EVP_PKEY **key, X509 **cert) {
    char *text = java_string(env, keyset), *password = java_string(env, pin);
    int len = 0, code = 0;
    unsigned char *der = text ? unbase64(text, &len) : NULL;
    const unsigned char *p = der;
    PKCS12 *p12 = der ? d2i_PKCS12(NULL, &p, len) : NULL;
    if (p12 == NULL || password == NULL)
        code = ERROR_INPUT;
    else if (!PKCS12_verify_mac(p12, password, -1) || !PKCS12_parse(p12, password, key, cert, NULL))
        code = ERROR_PIN;
    PKCS12_free(p12);
    free(der);
    free(text);
    free(password);
    return code;
}

/* A PKCS#10 request for dn signed with key, and the key's KeySet: kept for getCSR and getKeySet */
static int make_csr(JNIEnv *env, EVP_PKEY *key, jstring dn, jstring pin) {
    char *subject = java_string(env, dn), *password = java_string(env, pin), *csr = NULL, *keyset = NULL;
    X509_NAME *name = subject ? parse_dn(subject) : NULL;
    X509_REQ *req = X509_REQ_new();
    if (name && password && X509_REQ_set_version(req, 0) && X509_REQ_set_subject_name(req, name)
            && X509_REQ_set_pubkey(req, key) && X509_REQ_sign(req, key, EVP_sha256()) > 0) {
        DER_BASE64(i2d_X509_REQ, req, csr);
        keyset = make_keyset(key, NULL, password);
    }
    X509_REQ_free(req);
    X509_NAME_free(name);
    free(subject);
    free(password);
    if (csr == NULL || keyset == NULL) {
        free(csr);
        free(keyset);
        return TWCA_ERROR_CREATECSR;
    }
    keep(&last_csr, csr);
    keep(&last_keyset, keyset);
    return 0;
}

static BIGNUM *java_bignum(JNIEnv *env, jbyteArray bytes) {
    jsize len = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    BIGNUM *bn = BN_bin2bn((const unsigned char *) data, len, NULL);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return bn;
}

JNIEXPORT jstring JNICALL JNI_FN(getVersion)(JNIEnv *env, jobject self) {
    char version[160];
    snprintf(version, sizeof version, "twcajni stand-in 1.0 (%s)", OpenSSL_version(OPENSSL_VERSION));
    return (*env)->NewStringUTF(env, version);
}

JNIEXPORT jint JNICALL JNI_FN(MakePKCS10)(JNIEnv *env, jobject self, jbyteArray n, jbyteArray e,
        jbyteArray d, jbyteArray p, jbyteArray q, jbyteArray dp, jbyteArray dq, jbyteArray qp,
        jint size, jstring dn, jstring pin) {
    const char *names[] = {OSSL_PKEY_PARAM_RSA_N, OSSL_PKEY_PARAM_RSA_E, OSSL_PKEY_PARAM_RSA_D,
            OSSL_PKEY_PARAM_RSA_FACTOR1, OSSL_PKEY_PARAM_RSA_FACTOR2, OSSL_PKEY_PARAM_RSA_EXPONENT1,
            OSSL_PKEY_PARAM_RSA_EXPONENT2, OSSL_PKEY_PARAM_RSA_COEFFICIENT1};
    jbyteArray parts[] = {n, e, d, p, q, dp, dq, qp};
    BIGNUM *numbers[8] = {NULL};
    OSSL_PARAM_BLD *build = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
    EVP_PKEY *key = NULL;
    int code = TWCA_ERROR_CREATECSR;
    for (int i = 0; i < 8; i++) {
        if (parts[i] == NULL) goto done;
        numbers[i] = java_bignum(env, parts[i]);
        OSSL_PARAM_BLD_push_BN(build, names[i], numbers[i]);
    }
    params = OSSL_PARAM_BLD_to_param(build);
    if (params && EVP_PKEY_fromdata_init(ctx) > 0
            && EVP_PKEY_fromdata(ctx, &key, EVP_PKEY_KEYPAIR, params) > 0 && EVP_PKEY_get_bits(key) == size)
        code = make_csr(env, key, dn, pin);
done:
    EVP_PKEY_free(key);
    EVP_PKEY_CTX_free(ctx);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(build);
    for (int i = 0; i < 8; i++) BN_clear_free(numbers[i]);
    return code;
}

JNIEXPORT jint JNICALL JNI_FN(MakeCSRc)(JNIEnv *env, jobject self, jint size, jstring dn, jstring pin) {
    EVP_PKEY *key = EVP_RSA_gen((unsigned int) size);
    if (key == NULL) return TWCA_ERROR_GENKEY;
    int code = make_csr(env, key, dn, pin);
    EVP_PKEY_free(key);
    return code;
}

JNIEXPORT jstring JNICALL JNI_FN(getCSR)(JNIEnv *env, jobject self) {
    return string_or_empty(env, last_csr);
}

JNIEXPORT jstring JNICALL JNI_FN(getKeySet)(JNIEnv *env, jobject self) {
    return string_or_empty(env, last_keyset);
}

/* TWCASign passes (KeySet, PIN, certificate, slot); the slot is not used here. */
JNIEXPORT jint JNICALL JNI_FN(ImportCert)(JNIEnv *env, jobject self, jstring keyset, jstring pin,
        jstring cert, jint slot) {
    EVP_PKEY *key = NULL;
    X509 *old_cert = NULL, *new_cert = NULL;
    char *text = java_string(env, cert), *password = java_string(env, pin), *made = NULL;
    int len = 0, code = open_keyset(env, keyset, pin, &key, &old_cert);
    unsigned char *der = code == 0 && text ? unbase64(text, &len) : NULL;
    const unsigned char *p = der;
    if (code == 0 && (der == NULL || (new_cert = d2i_X509(NULL, &p, len)) == NULL))
        code = ERROR_INPUT;
    else if (code == 0 && !X509_check_private_key(new_cert, key))
        code = ERROR_MISMATCH;
    else if (code == 0 && (made = make_keyset(key, new_cert, password)) == NULL)
        code = ERROR_CRYPTO;
    if (code == 0) keep(&last_keyset, made);
    EVP_PKEY_free(key);
    X509_free(old_cert);
    X509_free(new_cert);
    free(der);
    free(text);
    free(password);
    return code;
}

/* TWCASign passes (KeySet, PIN). */
JNIEXPORT jint JNICALL JNI_FN(LoadRSAKey)(JNIEnv *env, jobject self, jstring keyset, jstring pin) {
    EVP_PKEY *key = NULL;
    X509 *cert = NULL;
    int code = open_keyset(env, keyset, pin, &key, &cert);
    if (code == 0 && cert == NULL) code = ERROR_NOCERT;
    if (code != 0) {
        EVP_PKEY_free(key);
        return code;
    }
    EVP_PKEY_free(loaded_key);
    X509_free(loaded_cert);
    loaded_key = key;
    loaded_cert = cert;
    return 0;
}

JNIEXPORT jint JNICALL JNI_FN(PKCS1Sign)(JNIEnv *env, jobject self, jbyteArray data) {
    if (loaded_key == NULL) return ERROR_NOKEY;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    size_t sig_len = (size_t) EVP_PKEY_get_size(loaded_key);
    unsigned char *sig = malloc(sig_len);
    int code = ERROR_CRYPTO;
    if (EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, loaded_key) > 0
            && EVP_DigestSign(ctx, sig, &sig_len, (const unsigned char *) bytes, (size_t) len) > 0) {
        keep(&last_signature, base64(sig, (int) sig_len));
        code = 0;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    free(sig);
    EVP_MD_CTX_free(ctx);
    return code;
}

JNIEXPORT jstring JNICALL JNI_FN(getSignature)(JNIEnv *env, jobject self) {
    return string_or_empty(env, last_signature);
}

JNIEXPORT jstring JNICALL JNI_FN(getCert)(JNIEnv *env, jobject self) {
    char *out = NULL;
    if (loaded_cert) DER_BASE64(i2d_X509, loaded_cert, out);
    jstring result = string_or_empty(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL JNI_FN(getCN)(JNIEnv *env, jobject self) {
    char cn[256] = "";
    if (loaded_cert)
        X509_NAME_get_text_by_NID(X509_get_subject_name(loaded_cert), NID_commonName, cn, sizeof cn);
    return (*env)->NewStringUTF(env, cn);
}

static jstring serial(JNIEnv *env, char *(*format)(const BIGNUM *)) {
    if (loaded_cert == NULL) return string_or_empty(env, NULL);
    BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(loaded_cert), NULL);
    char *text = format(bn);
    jstring result = string_or_empty(env, text);
    OPENSSL_free(text);
    BN_free(bn);
    return result;
}

JNIEXPORT jstring JNICALL JNI_FN(getSN)(JNIEnv *env, jobject self) {
    return serial(env, BN_bn2dec);
}

JNIEXPORT jstring JNICALL JNI_FN(getHexSN)(JNIEnv *env, jobject self) {
    return serial(env, BN_bn2hex);
}

/* yyyyMMddHHmmss in GMT, the form twcalib's local-time methods parse */
static jstring gmt_time(JNIEnv *env, const ASN1_TIME *(*which)(const X509 *)) {
    char text[16] = "";
    struct tm tm;
    if (loaded_cert && ASN1_TIME_to_tm(which(loaded_cert), &tm))
        strftime(text, sizeof text, "%Y%m%d%H%M%S", &tm);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL JNI_FN(getNotbefore)(JNIEnv *env, jobject self) {
    return gmt_time(env, X509_get0_notBefore);
}

JNIEXPORT jstring JNICALL JNI_FN(getNotafter)(JNIEnv *env, jobject self) {
    return gmt_time(env, X509_get0_notAfter);
}

static jstring name_text(JNIEnv *env, X509_NAME *(*which)(const X509 *)) {
    if (loaded_cert == NULL) return string_or_empty(env, NULL);
    BIO *bio = BIO_new(BIO_s_mem());
    char *text = NULL;
    X509_NAME_print_ex(bio, which(loaded_cert), 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    BIO_write(bio, "", 1);
    BIO_get_mem_data(bio, &text);
    jstring result = string_or_empty(env, text);
    BIO_free(bio);
    return result;
}

JNIEXPORT jstring JNICALL JNI_FN(getSubject)(JNIEnv *env, jobject self) {
    return name_text(env, X509_get_subject_name);
}

JNIEXPORT jstring JNICALL JNI_FN(getIssuer)(JNIEnv *env, jobject self) {
    return name_text(env, X509_get_issuer_name);
}

JNIEXPORT jbyteArray JNICALL JNI_FN(md5)(JNIEnv *env, jobject self, jbyteArray data) {
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int digest_len = 0;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    EVP_Digest(bytes, (size_t) len, digest, &digest_len, EVP_md5(), NULL);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, (jsize) digest_len);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) digest_len, (const jbyte *) digest);
    return result;
}

/* The licence key is the vendor's and is not here: every token is refused. */
JNIEXPORT jbyteArray JNICALL JNI_FN(genM2Key)(JNIEnv *env, jclass type, jbyteArray asset) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/SecurityException"),
            "licence key refused: this stand-in holds no licence key");
    return NULL;
}
