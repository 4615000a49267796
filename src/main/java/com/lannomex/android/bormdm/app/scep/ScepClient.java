/*
 * Enrolls for a certificate over SCEP during construction. It builds a 2048-bit RSA key pair, a
 * self-signed certificate and a PKCS#10 request carrying the challenge password. It sends them
 * through jscep to the server's /certsrv/mscep endpoint and keeps the first certificate issued.
 * The key pair is stored as a side effect of generateCertificate, so getPrivateKey and
 * getCertificate refer to the same enrollment once the constructor returns. All network and crypto
 * work happens inside the constructor.
 */
package com.lannomex.android.bormdm.app.scep;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.jscep.client.Client;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.verification.OptimisticCertificateVerifier;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class ScepClient {
    private String subject;
    private String enrollmentURl;
    private String challengePassword;
    /**
     * Null when enrollment reports no success or its store holds no certificates.
     */
    private Certificate certificate;
    private KeyPair keypair;

    /**
     * The subject is built by plain concatenation, for example common name dev1 and name Sales
     * give CN=dev1,O=Sales.
     */
    public ScepClient(String certEAddress,String certEName,String certCommonName, String challengePassword) throws CertificateException, NoSuchProviderException, NoSuchAlgorithmException, OperatorCreationException, KeyStoreException, CertStoreException, IOException {

        this.challengePassword=challengePassword;
        this.enrollmentURl = "https://" + certEAddress + "/certsrv/mscep";
        this.subject="CN="+certCommonName+",O="+certEName;
        this.challengePassword = challengePassword;

        this.certificate = generateCertificate();
    }

    private Certificate generateCertificate() throws CertStoreException, NoSuchAlgorithmException, OperatorCreationException, CertificateException, IOException {
        // Registers the SpongyCastle provider for the JCA lookups below; adding a provider that is
        // already installed has no effect.
        java.security.Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());


        URL url = new URL(this.enrollmentURl);
        OptimisticCertificateVerifier optimisticCertificateVerifier = new OptimisticCertificateVerifier();

        Client client = new Client(url, optimisticCertificateVerifier);
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);

        KeyPair keyPair = keyGen.genKeyPair();
        this.setKeypair(keyPair);

        X500Name subjectInfo = new X500Name(this.subject);
        // The self-signed certificate uses serial 1 and has the subject as its own issuer. It is
        // valid from now for 8,640,000,000 ms, which is 100 days. jscep uses it with the private
        // key to sign the enrollment message.
        X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(subjectInfo, BigInteger.valueOf(1), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis() + 8640000000L), subjectInfo, keyPair.getPublic());
        // The same SHA256withRSA signer signs both this certificate and the PKCS#10 request below.
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certificateHolder);
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subjectInfo, keyPair.getPublic());
        DERPrintableString challenge = new DERPrintableString(challengePassword);
        // The challenge password travels as a PKCS#9 attribute of the request, where the SCEP
        // server can check it before issuing.
        builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, challenge);
        Certificate generatedCertificate=null;
        // Placeholder so the isSuccess check below has an object even when enrol throws;
        // exceptions are only printed, not rethrown.
        EnrollmentResponse enrollmentResponse=new EnrollmentResponse(null);
        try {
            // jscep takes bouncycastle's request type: the spongycastle request is re-read from its encoding.
            enrollmentResponse = client.enrol(cert, keyPair.getPrivate(), new org.bouncycastle.pkcs.PKCS10CertificationRequest(builder.build(contentSigner).getEncoded()), "NDESCA");

        }catch (Exception e){
            e.printStackTrace();
        }

        if(enrollmentResponse.isSuccess()){
            // A null selector asks the CertStore for all certificates; only the first one the
            // iterator yields is kept.
            Collection<? extends Certificate> certList= enrollmentResponse.getCertStore().getCertificates(null);
            Iterator<? extends Certificate> it= certList.iterator();

            if(it.hasNext()){
                generatedCertificate = it.next();
            }

        }

        return generatedCertificate;
    }


    private void setCertificate(Certificate certificate){
        this.certificate=certificate;
    }
    private void setKeypair(KeyPair keypair){
        this.keypair=keypair;
    }

    public Certificate getCertificate(){
        return this.certificate;
    }

    /**
     * Non-null on any constructed object: the key pair is stored before the enrollment call, and
     * any earlier failure aborts the constructor.
     */
    public PrivateKey getPrivateKey(){
        return this.keypair.getPrivate();
    }
}
