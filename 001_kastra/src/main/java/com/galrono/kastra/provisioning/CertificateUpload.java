/*
 * Checks an uploaded certificate before it is stored or sent to a node: the certificate and the
 * optional chain must parse as X.509, the private key must parse from PEM (PKCS#1, SEC1 or
 * PKCS#8, not encrypted) and belong to the certificate, the first chain certificate must have
 * signed it, it must not have expired, and its names must cover the host name and every further
 * name. Whatever fails ends in VALIDATION_FAILED naming the field; on success the names, issuer,
 * serial and validity read from the certificate come back.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/** Prüfung eines hochgeladenen Zertifikats samt Schlüssel und Kette. */
public final class CertificateUpload {

    private CertificateUpload() {
    }

    /** Was aus dem geprüften Zertifikat gelesen wurde. */
    public record Geprueft(List<String> namen, String issuer, String serial, Instant notBefore, Instant notAfter) {}

    /**
     * Prüft Zertifikat, Schlüssel und Kette gegen den Hostnamen und die weiteren Namen.
     *
     * @param certPem      das Zertifikat (PEM); weitere Zertifikate dahinter zählen zur Kette
     * @param keyPem       der private Schlüssel (PEM, unverschlüsselt)
     * @param chainPem     die Zwischenzertifikate (PEM), darf leer sein
     * @param hostname     der Name, auf den das Zertifikat lauten muss
     * @param weitereNamen weitere Namen, die es ebenfalls abdecken muss
     * @throws KastraException {@code VALIDATION_FAILED}, wenn etwas nicht passt
     */
    public static Geprueft pruefen(String certPem, String keyPem, String chainPem,
                                   String hostname, List<String> weitereNamen) {
        if (certPem == null || certPem.isBlank()) {
            throw ungueltig("certificatePem", "Es wurde kein Zertifikat übergeben. Es wurde nichts gespeichert.");
        }
        if (keyPem == null || keyPem.isBlank()) {
            throw ungueltig("privateKeyPem", "Es wurde kein privater Schlüssel übergeben. Es wurde nichts gespeichert.");
        }

        List<X509Certificate> gelesen = zertifikate(certPem, "certificatePem", "Das Zertifikat");
        X509Certificate cert = gelesen.get(0);
        // Certificates pasted behind the leaf count as chain, ahead of a separately given chain.
        List<X509Certificate> kette = new ArrayList<>(gelesen.subList(1, gelesen.size()));
        if (chainPem != null && !chainPem.isBlank()) {
            kette.addAll(zertifikate(chainPem, "chainPem", "Die Zertifikatskette"));
        }

        PrivateKey key = schluessel(keyPem);
        if (!gehoertZusammen(key, cert)) {
            throw ungueltig("privateKeyPem",
                    "Der private Schlüssel gehört nicht zu diesem Zertifikat. Es wurde nichts gespeichert.")
                    .hint("Lade den Schlüssel hoch, mit dem die Zertifikatsanfrage erzeugt wurde.");
        }
        if (!kette.isEmpty() && !signiertVon(cert, kette.get(0))) {
            throw ungueltig("chainPem",
                    "Das erste Zertifikat der Kette hat dieses Zertifikat nicht ausgestellt. Es wurde nichts gespeichert.")
                    .hint("Die Kette beginnt mit dem Zwischenzertifikat, das " + issuer(cert)
                            + " heißt, und führt von dort zur Wurzel.");
        }

        Instant notBefore = cert.getNotBefore().toInstant();
        Instant notAfter = cert.getNotAfter().toInstant();
        if (notAfter.isBefore(Instant.now())) {
            throw ungueltig("certificatePem",
                    "Das Zertifikat ist seit " + notAfter + " abgelaufen. Es wurde nichts gespeichert.")
                    .hint("Lade ein gültiges Zertifikat hoch oder lass eins von Let's Encrypt ausstellen.");
        }

        List<String> namen = namen(cert);
        Set<String> gefordert = new LinkedHashSet<>();
        gefordert.add(normal(hostname));
        if (weitereNamen != null) {
            weitereNamen.forEach(n -> gefordert.add(normal(n)));
        }
        gefordert.remove("");
        List<String> fehlend = gefordert.stream().filter(n -> !deckt(namen, n)).toList();
        if (!fehlend.isEmpty()) {
            throw ungueltig("certificatePem",
                    "Das Zertifikat lautet auf " + String.join(", ", namen) + " und deckt "
                            + String.join(", ", fehlend) + " nicht ab. Es wurde nichts gespeichert.")
                    .hint("Das Zertifikat muss jeden Namen der Domain enthalten, auch die Aliase.");
        }

        return new Geprueft(namen, issuer(cert), cert.getSerialNumber().toString(16), notBefore, notAfter);
    }

    /** Alle Zertifikate eines PEM-Texts, in ihrer Reihenfolge; mindestens eins. */
    private static List<X509Certificate> zertifikate(String pem, String feld, String was) {
        try {
            Collection<? extends Certificate> alle = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)));
            List<X509Certificate> out = new ArrayList<>();
            for (Certificate c : alle) {
                out.add((X509Certificate) c);
            }
            if (!out.isEmpty()) {
                return out;
            }
        } catch (CertificateException e) {
            // fällt unten in die Meldung
        }
        throw ungueltig(feld, was + " lässt sich nicht lesen. Es wurde nichts gespeichert.")
                .hint("Erwartet wird PEM: Blöcke von -----BEGIN CERTIFICATE----- bis -----END CERTIFICATE-----.");
    }

    /** Der private Schlüssel aus PEM; verschlüsselte Schlüssel werden abgewiesen. */
    private static PrivateKey schluessel(String pem) {
        Object gelesen;
        try (PEMParser parser = new PEMParser(new StringReader(pem.trim()))) {
            // Ein vorangestellter EC-PARAMETERS-Block mit dem Namen der Kurve (so schreibt ihn
            // openssl ecparam -genkey) ist kein Schlüssel; gelesen wird der Block danach.
            do {
                gelesen = parser.readObject();
            } while (gelesen instanceof ASN1ObjectIdentifier);
        } catch (IOException e) {
            gelesen = null;
        }
        if (gelesen instanceof PEMEncryptedKeyPair || gelesen instanceof PKCS8EncryptedPrivateKeyInfo) {
            throw ungueltig("privateKeyPem", "Der private Schlüssel ist mit einem Passwort verschlüsselt. Es wurde nichts gespeichert.")
                    .hint("Entschlüssele ihn vorher, etwa mit openssl pkey -in schluessel.pem -out offen.pem.");
        }
        try {
            JcaPEMKeyConverter umwandler = new JcaPEMKeyConverter();
            if (gelesen instanceof PEMKeyPair paar) {
                return umwandler.getKeyPair(paar).getPrivate();
            }
            if (gelesen instanceof PrivateKeyInfo info) {
                return umwandler.getPrivateKey(info);
            }
        } catch (IOException e) {
            // fällt unten in die Meldung
        }
        throw ungueltig("privateKeyPem", "Der private Schlüssel lässt sich nicht lesen. Es wurde nichts gespeichert.")
                .hint("Erwartet wird ein unverschlüsselter Schlüssel in PEM, etwa -----BEGIN PRIVATE KEY-----.");
    }

    /** Unterschreibt eine Probe mit dem Schlüssel und prüft sie mit dem Zertifikat. */
    private static boolean gehoertZusammen(PrivateKey key, X509Certificate cert) {
        String verfahren = switch (key.getAlgorithm()) {
            case "RSA" -> "SHA256withRSA";
            case "EC", "ECDSA" -> "SHA256withECDSA";
            case "Ed25519", "EdDSA" -> "Ed25519";
            default -> null;
        };
        if (verfahren == null) {
            return false;
        }
        try {
            byte[] probe = new byte[32];
            new SecureRandom().nextBytes(probe);
            Signature s = Signature.getInstance(verfahren);
            s.initSign(key);
            s.update(probe);
            byte[] unterschrift = s.sign();
            Signature v = Signature.getInstance(verfahren);
            v.initVerify(cert.getPublicKey());
            v.update(probe);
            return v.verify(unterschrift);
        } catch (GeneralSecurityException e) {
            // A key of another kind than the certificate's cannot verify and counts as not matching.
            return false;
        }
    }

    private static boolean signiertVon(X509Certificate cert, X509Certificate aussteller) {
        try {
            cert.verify(aussteller.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Die DNS-Namen des Zertifikats; ohne solche der Common Name. */
    private static List<String> namen(X509Certificate cert) {
        Set<String> out = new LinkedHashSet<>();
        try {
            Collection<List<?>> alt = cert.getSubjectAlternativeNames();
            if (alt != null) {
                for (List<?> eintrag : alt) {
                    // Type 2 is dNSName; addresses and other kinds are not host names.
                    if (eintrag.size() >= 2 && Integer.valueOf(2).equals(eintrag.get(0))) {
                        out.add(normal(String.valueOf(eintrag.get(1))));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // ohne lesbare SANs bleibt der Common Name
        }
        if (out.isEmpty()) {
            String cn = cn(cert.getSubjectX500Principal());
            if (cn != null) {
                out.add(normal(cn));
            }
        }
        out.remove("");
        return List.copyOf(out);
    }

    /** Deckt einer der Namen den gesuchten ab? Ein {@code *.} steht für genau eine Ebene. */
    private static boolean deckt(List<String> namen, String gesucht) {
        int punkt = gesucht.indexOf('.');
        for (String n : namen) {
            if (n.equals(gesucht)) {
                return true;
            }
            if (n.startsWith("*.") && punkt > 0 && gesucht.substring(punkt + 1).equals(n.substring(2))) {
                return true;
            }
        }
        return false;
    }

    /** Der Common Name des Ausstellers, sonst sein ganzer Name. */
    private static String issuer(X509Certificate cert) {
        X500Principal p = cert.getIssuerX500Principal();
        String cn = cn(p);
        return cn != null ? cn : p.getName(X500Principal.RFC2253);
    }

    private static String cn(X500Principal p) {
        try {
            for (Rdn rdn : new LdapName(p.getName(X500Principal.RFC2253)).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return String.valueOf(rdn.getValue());
                }
            }
        } catch (InvalidNameException e) {
            // kein lesbarer Name
        }
        return null;
    }

    private static String normal(String name) {
        if (name == null) {
            return "";
        }
        String n = name.trim().toLowerCase(Locale.ROOT);
        return n.endsWith(".") ? n.substring(0, n.length() - 1) : n;
    }

    private static KastraException ungueltig(String feld, String meldung) {
        return KastraException.of(ErrorCode.VALIDATION_FAILED, meldung).field(feld, meldung);
    }
}
