/*
 * Holds certificate and key material as strings, read either from a JSON document or from a
 * public/private key pair. It turns them into Java security objects on demand. Each parse method
 * catches every exception, logs it and returns null, so callers must null-check the certificate or
 * key they get back.
 */
package com.lannomex.android.bormdm.app.crypto;

import android.util.Base64;
import android.util.Base64InputStream;

import com.lannomex.android.bormdm.app.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CertificateBundle {

    private String identityCertificate;
    private String publicKey;
    private String privateKey;
    private String certificateType;
    private String caKey;

    /**
     * Missing keys become null, except the certificate type, which defaults to an empty string. If
     * the JSON cannot be parsed at all, every field stays null.
     */
    public CertificateBundle(String certificateJSON) {
        try {
            JSONObject json = new JSONObject(certificateJSON);
            certificateType = json.optString("identityCertificateType", "");
            identityCertificate = json.optString("identityCertificate", null);
            privateKey = json.optString("privateKey", null);
            publicKey = json.optString("publicKey", null);
            caKey = json.optString("CAKey", null);
        } catch (Exception e) {
            AppLogger.w("getCertificate JSON", e.getMessage());
        }
    }

    public X509Certificate parseCaCertificate() {
        X509Certificate ca = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // publicKey holds Base64 text of an X.509 certificate, which the stream decodes while
            // the factory reads it.
            InputStream inputStream = new Base64InputStream(new ByteArrayInputStream(publicKey.getBytes()), Base64.DEFAULT);
            ca = (X509Certificate) cf.generateCertificate(inputStream);
        } catch (Exception e) {
            AppLogger.w("getCertificate CA Certificate", e.getMessage());
        }
        return ca;
    }

    /**
     * Unlike parseCaCertificate, caKey is passed as raw bytes without Base64 decoding. It must
     * therefore already be a form the Bouncy Castle X.509 factory reads, such as PEM text.
     */
    public X509Certificate parseBouncyCaCertificate() {
        X509Certificate ca = null;
        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());

            InputStream inputStream = new ByteArrayInputStream(caKey.getBytes());
            ca = (X509Certificate) cf.generateCertificate(inputStream);
        } catch (Exception e) {
            AppLogger.w("getCertificate CA Certificate", e.getMessage());
        }
        return ca;
    }

    public PrivateKey parsePrivateKey() {
        PrivateKey privateKeyObj = null;
        try {
            // Expects Base64 text of a PKCS#8-encoded RSA private key.
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            privateKeyObj = KeyFactory.getInstance("RSA").generatePrivate(privateKeySpec);
        } catch (Exception e) {
            AppLogger.w("getCertificate Private Key", e.getMessage());
        }
        return privateKeyObj;
    }


    /**
     * Key-pair form, with no CA key, type or identity certificate. parseBouncyCaCertificate
     * therefore returns null for a bundle built this way.
     */
    public CertificateBundle(String publicKey, String privateKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        caKey = null;
        certificateType = null;
        identityCertificate = null;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getIdentityCertificate() {
        return identityCertificate;
    }


    public String getCertificateType() {
        return certificateType;
    }

    /**
     * Complete when the private key string is non-empty and a public key exists. An empty private
     * key with a public key instead counts as pending creation in the next method.
     */
    public boolean isIdentityComplete() {
        return !privateKey.equals("") && publicKey != null;
    }

    public boolean isPendingCreation() {
        return privateKey.equals("") && publicKey != null;
    }

}
