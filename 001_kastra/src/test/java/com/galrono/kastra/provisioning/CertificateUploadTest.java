/*
 * Die Prüfung hochgeladener Zertifikate (CertificateUpload.pruefen) ohne Panel: Schlüssel und
 * Zertifikat gehören zusammen, die Kette beginnt beim Aussteller, abgelaufene werden abgewiesen, und
 * die Namen decken Hostname und Aliase ab, ein Platzhalter genau eine Ebene.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CertificateUploadTest {

    /** Ein Zertifikat als PEM, vom Schlüssel des Ausstellers signiert; ohne Namen nur mit CN. */
    static String zertifikat(KeyPair inhaber, String cn, KeyPair aussteller, String ausstellerCn, Instant bis,
                             String... namen) throws Exception {
        var bau = new JcaX509v3CertificateBuilder(new X500Name("CN=" + ausstellerCn), BigInteger.valueOf(System.nanoTime()),
                Date.from(Instant.now().minus(Duration.ofDays(30))), Date.from(bis), new X500Name("CN=" + cn),
                inhaber.getPublic());
        if (namen.length > 0) {
            GeneralName[] san = new GeneralName[namen.length];
            for (int i = 0; i < namen.length; i++) san[i] = new GeneralName(GeneralName.dNSName, namen[i]);
            bau.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(san));
        }
        return pem(new JcaX509CertificateConverter()
                .getCertificate(bau.build(new JcaContentSignerBuilder("SHA256withECDSA").build(aussteller.getPrivate()))));
    }

    /** Ein privater Schlüssel als PKCS#8-PEM. */
    static String pem(java.security.PrivateKey k) {
        return "-----BEGIN PRIVATE KEY-----\n" + java.util.Base64.getMimeEncoder(64, new byte[] {'\n'})
                .encodeToString(k.getEncoded()) + "\n-----END PRIVATE KEY-----\n";
    }

    static String pem(Object o) throws Exception {
        StringWriter w = new StringWriter();
        try (JcaPEMWriter p = new JcaPEMWriter(w)) {
            p.writeObject(o);
        }
        return w.toString();
    }

    static KeyPair schluessel() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        return g.generateKeyPair();
    }

    private static final Instant BALD = Instant.now().plus(Duration.ofDays(60));

    private static String feld(Executable pruefung) {
        KastraException e = assertThrows(KastraException.class, pruefung);
        assertEquals(ErrorCode.VALIDATION_FAILED, e.code());
        return e.fields().keySet().iterator().next();
    }

    @Test
    void passendesPaarMitKetteWirdGelesen() throws Exception {
        KeyPair ca = schluessel();
        KeyPair k = schluessel();
        String cert = zertifikat(k, "shop.example.org", ca, "Test-CA", BALD, "shop.example.org", "www.shop.example.org");
        String kette = zertifikat(ca, "Test-CA", ca, "Test-CA", BALD);
        var g = CertificateUpload.pruefen(cert, pem(k.getPrivate()), kette, "SHOP.example.org.", List.of("www.shop.example.org"));
        assertEquals(List.of("shop.example.org", "www.shop.example.org"), g.namen());
        assertEquals("Test-CA", g.issuer());
        assertTrue(g.notAfter().isAfter(Instant.now()));
        // SEC1-Schlüssel hinter einem EC-PARAMETERS-Block, wie openssl ecparam -genkey ihn schreibt.
        BigInteger geheim = ECPrivateKey.getInstance(PrivateKeyInfo.getInstance(k.getPrivate().getEncoded())
                .parsePrivateKey()).getKey();
        String mitParametern = pem(new PemObject("EC PARAMETERS", SECObjectIdentifiers.secp256r1.getEncoded()))
                + pem(new PemObject("EC PRIVATE KEY", new ECPrivateKey(256, geheim, SubjectPublicKeyInfo.getInstance(
                        k.getPublic().getEncoded()).getPublicKeyData(), SECObjectIdentifiers.secp256r1).getEncoded()));
        assertEquals(g.namen(), CertificateUpload.pruefen(cert, mitParametern, kette, "shop.example.org", List.of()).namen());
    }

    @Test
    void schluesselKetteUndLaufzeitWerdenGeprueft() throws Exception {
        KeyPair ca = schluessel();
        KeyPair k = schluessel();
        String cert = zertifikat(k, "a.example.org", ca, "Test-CA", BALD, "a.example.org");
        String fremdeKette = zertifikat(schluessel(), "Andere-CA", schluessel(), "Andere-CA", BALD);
        assertEquals("privateKeyPem", feld(() -> CertificateUpload.pruefen(cert, pem(schluessel().getPrivate()), null,
                "a.example.org", List.of())));
        assertEquals("chainPem", feld(() -> CertificateUpload.pruefen(cert, pem(k.getPrivate()), fremdeKette,
                "a.example.org", List.of())));
        String abgelaufen = zertifikat(k, "a.example.org", ca, "Test-CA", Instant.now().minus(Duration.ofDays(1)), "a.example.org");
        assertEquals("certificatePem", feld(() -> CertificateUpload.pruefen(abgelaufen, pem(k.getPrivate()), null,
                "a.example.org", List.of())));
        assertEquals("certificatePem", feld(() -> CertificateUpload.pruefen("kein pem", pem(k.getPrivate()), null,
                "a.example.org", List.of())));
    }

    @Test
    void namenDeckenHostnameUndAliase() throws Exception {
        KeyPair k = schluessel();
        String key = pem(k.getPrivate());
        String platzhalter = zertifikat(k, "example.org", k, "selbst", BALD, "*.example.org");
        CertificateUpload.pruefen(platzhalter, key, null, "a.example.org", List.of("b.example.org"));
        // Ein Platzhalter deckt genau eine Ebene: weder die Domain selbst noch zwei Ebenen darunter.
        for (String name : List.of("example.org", "x.a.example.org")) {
            assertEquals("certificatePem", feld(() -> CertificateUpload.pruefen(platzhalter, key, null, name, List.of())), name);
        }
        assertEquals("certificatePem", feld(() -> CertificateUpload.pruefen(platzhalter, key, null, "a.example.org",
                List.of("alias.example.net"))));
        // Ohne Namensliste zählt der Common Name.
        String nurCn = zertifikat(k, "cn.example.org", k, "selbst", BALD);
        assertEquals(List.of("cn.example.org"), CertificateUpload.pruefen(nurCn, key, null, "cn.example.org", null).namen());
    }
}
