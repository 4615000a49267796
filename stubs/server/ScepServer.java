/*
 * Stand-in for a SCEP server (an NDES-like certificate authority, not a real one): jscep's own
 * server side (org.jscep.server.ScepServlet) served over HTTPS on loopback by okhttp3's
 * MockWebServer. It holds a test CA that issues a certificate for every enrollment request and
 * records the subjects it issued. trustingContext() is what a client needs to trust its TLS.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jscep.server.ScepServlet;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capability;

public class ScepServer {

    private final MockWebServer server = new MockWebServer();
    private final KeyPair caKeys;
    private final X509Certificate ca;
    private final X509Certificate tlsCertificate;
    private final SSLContext serverContext;
    private final List<String> issued = Collections.synchronizedList(new ArrayList<>());
    private long serial = 2;

    private final ScepServlet servlet = new ScepServlet() {
        @Override protected Set<Capability> doCapabilities(String profile) {
            return EnumSet.of(Capability.POST_PKI_OPERATION, Capability.SHA_256, Capability.AES);
        }
        @Override protected List<X509Certificate> doGetCaCertificate(String profile) { return Collections.singletonList(ca); }
        @Override protected List<X509Certificate> getNextCaCertificate(String profile) { return Collections.emptyList(); }
        @Override protected List<X509Certificate> doGetCert(X500Name issuer, BigInteger serial) { return Collections.emptyList(); }
        @Override protected List<X509Certificate> doGetCertInitial(X500Name issuer, X500Name subject, TransactionId id) { return Collections.emptyList(); }
        @Override protected X509CRL doGetCrl(X500Name issuer, BigInteger serial) { return null; }
        @Override protected List<X509Certificate> doEnrol(PKCS10CertificationRequest request, X509Certificate sender, TransactionId id) throws Exception {
            X509Certificate certificate = issue(request.getSubject(), request.getSubjectPublicKeyInfo());
            issued.add(request.getSubject().toString());
            return Collections.singletonList(certificate);
        }
        @Override protected PrivateKey getRecipientKey() { return caKeys.getPrivate(); }
        @Override protected X509Certificate getRecipient() { return ca; }
        @Override protected PrivateKey getSignerKey() { return caKeys.getPrivate(); }
        @Override protected X509Certificate getSigner() { return ca; }
        @Override protected X509Certificate[] getSignerCertificateChain() { return new X509Certificate[]{ca}; }
    };

    public ScepServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        X500Name caName = new X500Name("CN=Stand-in SCEP CA");
        X509v3CertificateBuilder caBuilder = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L), caName, caKeys.getPublic());
        caBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        ca = sign(caBuilder);

        KeyPair tlsKeys = generator.generateKeyPair();
        X509v3CertificateBuilder tlsBuilder = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(serial++),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name("CN=127.0.0.1"), tlsKeys.getPublic());
        tlsBuilder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        tlsCertificate = sign(tlsBuilder);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tls", tlsKeys.getPrivate(), new char[0], new X509Certificate[]{tlsCertificate, ca});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, new char[0]);
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);

        server.useHttps(serverContext.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return serve(request);
            }
        });
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private synchronized X509Certificate issue(X500Name subject, SubjectPublicKeyInfo publicKey) throws Exception {
        return sign(new X509v3CertificateBuilder(new X500Name(ca.getSubjectX500Principal().getName()), BigInteger.valueOf(serial++),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), subject, publicKey));
    }

    /** Starts the server; returns "127.0.0.1:port", the host the SCEP configuration names. */
    public String start() throws IOException {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        return "127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public X509Certificate caCertificate() {
        return ca;
    }

    /** The subjects of the certificates issued so far. */
    public List<String> issued() {
        return new ArrayList<>(issued);
    }

    /** A TLS context that trusts this server's certificate authority. */
    public SSLContext trustingContext() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }

    /** Hands one HTTP request to the servlet through minimal servlet request and response objects. */
    private MockResponse serve(RecordedRequest recorded) {
        Map<String, String> parameters = new HashMap<>();
        String query = recorded.getRequestUrl().encodedQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                parameters.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        byte[] body = recorded.getBody().readByteArray();
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        ServletInputStream input = new ServletInputStream() {
            @Override public int read() { return in.read(); }
        };
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMethod": return recorded.getMethod();
                        case "getParameter": return parameters.get((String) args[0]);
                        case "getInputStream": return input;
                        default: return null;
                    }
                });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ServletOutputStream output = new ServletOutputStream() {
            @Override public void write(int b) { out.write(b); }
        };
        PrintWriter writer = new PrintWriter(out, true);
        MockResponse response = new MockResponse();
        int[] status = {200};
        HttpServletResponse servletResponse = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getOutputStream": return output;
                        case "getWriter": return writer;
                        case "setStatus": status[0] = (Integer) args[0]; return null;
                        case "sendError": status[0] = (Integer) args[0]; writer.print(args.length > 1 ? args[1] : ""); return null;
                        case "setHeader": response.setHeader((String) args[0], args[1]); return null;
                        case "addHeader": response.addHeader((String) args[0], args[1]); return null;
                        default: return null;
                    }
                });
        try {
            servlet.service(request, servletResponse);
        } catch (Exception e) {
            status[0] = 500;
        }
        writer.flush();
        return response.setResponseCode(status[0]).setBody(new okio.Buffer().write(out.toByteArray()));
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return value;
        }
    }
}
