/*
 * The panel's internal certificate authority, kept in the single pki row (id 1). current creates
 * the CA and the server certificate on first use: EC P-256 keys, stored as PKCS#8 PEM so Netty
 * can read the server key, and a server certificate whose SANs cover localhost, 127.0.0.1 and
 * this machine's host name. signAgentCsr checks a node's CSR signature and issues a client-auth
 * certificate for its key; the subject is set here, not taken from the CSR, and carries
 * OU=agent-<id>, which AgentIdentitaetInterceptor reads on every gRPC call. fingerprint is the
 * SHA-256 hex of the certificate's DER bytes, computed the same way as in that interceptor.
 */
package com.galrono.kastra.pki;

import com.galrono.kastra.domain.Pki;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.PkiRepository;
import com.galrono.kastra.util.Hashing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Interne CA des Panels: CA- und Serverzertifikat in der Zeile {@code pki} (id 1), Agent-Zertifikate
 * mit {@code OU=agent-<id>} fuer das mTLS zwischen Panel und Nodes.
 */
@Service
public class CaService {

    private static final Logger log = LoggerFactory.getLogger(CaService.class);

    private static final int ZEILE = 1;
    private static final String SIGNATUR = "SHA256withECDSA";
    private static final Duration CA_GUELTIG = Duration.ofDays(20 * 365);
    /** Es gibt keine Erneuerung der Node-Zertifikate, daher eine lange Laufzeit. */
    private static final Duration ZERTIFIKAT_GUELTIG = Duration.ofDays(10 * 365);

    private final PkiRepository pkis;

    public CaService(PkiRepository pkis) {
        this.pkis = pkis;
    }

    /** Die CA samt Serverzertifikat; beim ersten Aufruf werden beide erzeugt. */
    public Pki current() {
        return pkis.findById(ZEILE).orElseGet(this::anlegen);
    }

    /** Das CA-Zertifikat als PEM. */
    public String caPem() {
        return current().getCaCertPem();
    }

    /**
     * Stellt fuer den Schluessel aus dem CSR ein Client-Zertifikat aus. Der Betreff lautet
     * {@code CN=<hostname>, OU=agent-<serverId>, O=Kastra}; was im CSR als Betreff steht, zaehlt nicht.
     */
    public String signAgentCsr(String csrPem, String hostname, Long serverId) {
        PKCS10CertificationRequest csr;
        PublicKey schluessel;
        try (PEMParser parser = new PEMParser(new StringReader(csrPem == null ? "" : csrPem))) {
            if (!(parser.readObject() instanceof PKCS10CertificationRequest gelesen)) {
                throw csrUngueltig("Kein CSR im PEM gefunden.", null);
            }
            csr = gelesen;
            // The CSR must be signed with the key it carries, i.e. the node holds that key.
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                throw csrUngueltig("Die Signatur des CSR passt nicht zu seinem Schluessel.", null);
            }
            schluessel = new JcaPKCS10CertificationRequest(csr).getPublicKey();
        } catch (IOException | OperatorCreationException | PKCSException | GeneralSecurityException
                 | IllegalArgumentException e) {
            throw csrUngueltig(e.getMessage(), e);
        }

        Pki pki = current();
        try {
            X509Certificate ca = zertifikat(pki.getCaCertPem());
            X500Name betreff = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, hostname)
                    .addRDN(BCStyle.OU, "agent-" + serverId)
                    .addRDN(BCStyle.O, "Kastra")
                    .build();
            X509v3CertificateBuilder b = blatt(ca, betreff, schluessel)
                    .addExtension(Extension.extendedKeyUsage, false,
                            new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
            String pem = pem(signieren(b, schluesselAus(pki.getCaKeyPem())));
            log.info("Agent-Zertifikat fuer {} (Server {}) ausgestellt", hostname, serverId);
            return pem;
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw KastraException.of(ErrorCode.AGENT_ENROLL_FAILED,
                    "Das Zertifikat fuer den Node konnte nicht ausgestellt werden.").detail(e.getMessage()).cause(e);
        }
    }

    /** SHA-256 (hex) der DER-Bytes des Zertifikats, wie ihn der gRPC-Interceptor bildet. */
    public static String fingerprint(String certPem) {
        try {
            return Hashing.sha256Hex(zertifikat(certPem).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Zertifikat nicht lesbar", e);
        }
    }

    /** Erzeugt CA und Serverzertifikat und legt die Zeile an. */
    private Pki anlegen() {
        try {
            KeyPair caPaar = schluesselpaar();
            X500Name caName = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, "Kastra CA").addRDN(BCStyle.O, "Kastra").build();
            Instant jetzt = Instant.now();
            JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
            X509v3CertificateBuilder caBau = new JcaX509v3CertificateBuilder(caName, seriennummer(),
                    Date.from(jetzt.minus(Duration.ofHours(1))), Date.from(jetzt.plus(CA_GUELTIG)),
                    caName, caPaar.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
                    .addExtension(Extension.subjectKeyIdentifier, false,
                            ext.createSubjectKeyIdentifier(caPaar.getPublic()));
            X509Certificate ca = signieren(caBau, caPaar.getPrivate());

            KeyPair serverPaar = schluesselpaar();
            Set<String> rechner = rechnernamen();
            Set<String> namen = new LinkedHashSet<>(List.of("localhost"));
            namen.addAll(rechner);
            List<GeneralName> sans = new ArrayList<>();
            for (String n : namen) sans.add(new GeneralName(GeneralName.dNSName, n));
            sans.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
            X500Name serverName = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, rechner.isEmpty() ? "localhost" : rechner.iterator().next())
                    .addRDN(BCStyle.O, "Kastra").build();
            X509v3CertificateBuilder serverBau = blatt(ca, serverName, serverPaar.getPublic())
                    .addExtension(Extension.extendedKeyUsage, false,
                            new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))
                    .addExtension(Extension.subjectAlternativeName, false,
                            new GeneralNames(sans.toArray(GeneralName[]::new)));
            X509Certificate server = signieren(serverBau, caPaar.getPrivate());

            Pki pki = new Pki();
            pki.setId(ZEILE);
            pki.setCaCertPem(pem(ca));
            pki.setCaKeyPem(pem(caPaar.getPrivate()));
            pki.setServerCertPem(pem(server));
            pki.setServerKeyPem(pem(serverPaar.getPrivate()));
            try {
                Pki gespeichert = pkis.saveAndFlush(pki);
                log.info("Interne CA und Serverzertifikat erzeugt (Namen {})", namen);
                return gespeichert;
            } catch (DataIntegrityViolationException e) {
                // Another replica created the row at the same time; its CA is the one that counts.
                return pkis.findById(ZEILE).orElseThrow(() -> e);
            }
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalStateException("Interne CA konnte nicht erzeugt werden", e);
        }
    }

    /** Gemeinsamer Teil eines von der CA ausgestellten Endzertifikats. */
    private static X509v3CertificateBuilder blatt(X509Certificate ca, X500Name betreff, PublicKey schluessel)
            throws IOException, GeneralSecurityException {
        Instant jetzt = Instant.now();
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        return new JcaX509v3CertificateBuilder(ca, seriennummer(),
                Date.from(jetzt.minus(Duration.ofHours(1))), Date.from(jetzt.plus(ZERTIFIKAT_GUELTIG)),
                betreff, schluessel)
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
                .addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(schluessel))
                .addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(ca));
    }

    private static X509Certificate signieren(X509v3CertificateBuilder b, PrivateKey caSchluessel)
            throws OperatorCreationException, GeneralSecurityException {
        X509CertificateHolder holder = b.build(new JcaContentSignerBuilder(SIGNATUR).build(caSchluessel));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private static KeyPair schluesselpaar() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    /** Positive Zufallsseriennummer mit 127 Bit. */
    private static BigInteger seriennummer() {
        byte[] b = Hashing.randomBytes(16);
        b[0] &= 0x7f;
        return new BigInteger(1, b).setBit(0);
    }

    /** Name dieses Rechners, kurz und voll, soweit er sich ermitteln laesst. */
    private static Set<String> rechnernamen() {
        Set<String> namen = new LinkedHashSet<>();
        try {
            InetAddress lokal = InetAddress.getLocalHost();
            namen.add(lokal.getHostName());
            namen.add(lokal.getCanonicalHostName());
        } catch (IOException e) {
            log.warn("Rechnername nicht ermittelbar, Serverzertifikat nur fuer localhost: {}", e.toString());
        }
        // An unresolvable canonical name comes back as an IP address literal, which is no DNS SAN.
        namen.removeIf(n -> n == null || n.isBlank() || !n.matches("[A-Za-z0-9.-]+") || n.matches("[0-9.]+"));
        return namen;
    }

    private static X509Certificate zertifikat(String pem) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
    }

    /** PKCS#8-PEM ("PRIVATE KEY") lesen. */
    private static PrivateKey schluesselAus(String pem) throws IOException, GeneralSecurityException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            byte[] der = parser.readPemObject().getContent();
            return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
    }

    private static String pem(X509Certificate cert) throws IOException {
        StringWriter w = new StringWriter();
        try (JcaPEMWriter pw = new JcaPEMWriter(w)) {
            pw.writeObject(cert);
        }
        return w.toString();
    }

    /** Privater Schluessel als unverschluesseltes PKCS#8 ("BEGIN PRIVATE KEY"), wie Netty es liest. */
    private static String pem(PrivateKey key) throws IOException {
        StringWriter w = new StringWriter();
        try (JcaPEMWriter pw = new JcaPEMWriter(w)) {
            pw.writeObject(new PemObject("PRIVATE KEY", key.getEncoded()));
        }
        return w.toString();
    }

    private static KastraException csrUngueltig(String detail, Throwable ursache) {
        KastraException e = KastraException.of(ErrorCode.AGENT_ENROLL_FAILED,
                        "Der Zertifikatsantrag (CSR) des Node ist ungueltig. Es wurde kein Zertifikat ausgestellt.")
                .hint("Starte die Anmeldung auf dem Node erneut; der Agent erzeugt dabei einen neuen Schluessel.")
                .detail(detail);
        return ursache == null ? e : e.cause(ursache);
    }
}
