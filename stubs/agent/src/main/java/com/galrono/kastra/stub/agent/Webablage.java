/*
 * The stand-in's web-hosting side, answered from folders under root (node paths):
 *
 *   /etc/kastra/tls/domains/<hostname>/, /etc/kastra/tls/{panel,ftp,mail}/
 *       cert.pem, key.pem, chain.pem of a domain and of the panel, FTP and mail services. The
 *       stand-in cannot reach Let's Encrypt: an ISSUE command signs the names itself (issuer
 *       "Kastra Ersatz-Agent", 90 days) and stores the result there. STATUS and CERT_LIST read
 *       what is stored; PANEL_CERT_INSTALL stores the PEMs it is given.
 *   /var/log/kastra/ftp.log
 *       One line per FTP event; FTP_LOG keeps the lines naming one of the given users (all lines
 *       with ohneZuordnung=true) that contain the filter, the last `lines` of them.
 *   /var/log/kastra/waf/<hostname>.jsonl
 *       One WAF hit per line in the shape WAF_HITS answers with; the newest `limit`, newest first.
 *   /var/lib/kastra-ersatz/crowdsec/alerts.json
 *       An array of alerts, newest first, each optionally with "ereignisse" (the events).
 *       CROWDSEC_UNBAN sets "banned" false and drops "banUntil" in the alerts of the address.
 *   /var/log/kastra/traffic.jsonl
 *       Counters per line {hostname, day, bytesIn, bytesOut, requests}; TRAFFIC_COLLECT hands them
 *       over once and empties the file, like a node that counts from the last collection.
 *   /var/lib/kastra-ersatz/dns/<zone>.json
 *       TXT values per name that DNS_TXT_SETZEN set; an empty value list removes the name.
 */
package com.galrono.kastra.stub.agent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

final class Webablage {

    private static final String AUSSTELLER = "Kastra Ersatz-Agent";
    private static final Pattern NAME = Pattern.compile("^(\\*\\.)?[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*$");

    private final Befehle befehle;
    private final Gson json = new GsonBuilder().disableHtmlEscaping().create();

    Webablage(Befehle befehle) {
        this.befehle = befehle;
    }

    // ── certificates ─────────────────────────────────────────────────────────

    /** art: domains, panel, ftp or mail; a domain's folder is named after its hostname. */
    private Path tls(String art, String hostname) {
        Path basis = befehle.aufKnoten("/etc/kastra/tls/" + art);
        return "domains".equals(art) ? basis.resolve(name(hostname)) : basis;
    }

    private static String name(String roh) {
        String n = roh == null ? "" : roh.trim().toLowerCase(java.util.Locale.ROOT).replaceFirst("\\.$", "");
        if (!NAME.matcher(n).matches()) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "\"" + roh + "\" ist kein Hostname.");
        }
        return n;
    }

    /** Signs hostname and sans (comma-separated) itself, stores them and reports the result. */
    String ausstellen(String art, Map<String, String> a) throws IOException {
        Set<String> namen = new LinkedHashSet<>();
        namen.add(name(a.get("hostname")));
        for (String s : a.getOrDefault("sans", "").split(",")) {
            if (!s.isBlank()) {
                namen.add(name(s));
            }
        }
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(256);
            KeyPair paar = gen.generateKeyPair();
            Instant jetzt = Instant.now();
            boolean staging = Boolean.parseBoolean(a.getOrDefault("staging", "false"));
            X500Name aussteller = new X500Name("CN=" + AUSSTELLER + (staging ? " (Staging)" : ""));
            GeneralName[] san = namen.stream().map(n -> new GeneralName(GeneralName.dNSName, n)).toArray(GeneralName[]::new);
            var bau = new JcaX509v3CertificateBuilder(aussteller, new BigInteger(64, new SecureRandom()),
                    Date.from(jetzt.minusSeconds(60)), Date.from(jetzt.plus(Duration.ofDays(90))),
                    new X500Name("CN=" + namen.iterator().next()), paar.getPublic())
                    .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(san));
            X509Certificate cert = new JcaX509CertificateConverter()
                    .getCertificate(bau.build(new JcaContentSignerBuilder("SHA256withECDSA").build(paar.getPrivate())));
            Path ordner = tls(art, a.get("hostname"));
            Files.createDirectories(ordner);
            Files.writeString(ordner.resolve("cert.pem"), pem(cert));
            Files.writeString(ordner.resolve("key.pem"), pem(paar.getPrivate()));
            Files.deleteIfExists(ordner.resolve("chain.pem"));
            return json.toJson(stand(cert));
        } catch (GeneralSecurityException | OperatorCreationException e) {
            throw new Befehle.Fehler("INTERNAL_ERROR", "Zertifikat nicht signiert: " + e.getMessage());
        }
    }

    /** The stored certificate of a service; {} when none is stored. */
    String status(String art) throws IOException {
        Path cert = tls(art, null).resolve("cert.pem");
        return Files.isRegularFile(cert) ? json.toJson(stand(lesen(Files.readString(cert)))) : "{}";
    }

    /** Stores the panel's certificate, key and chain as given. */
    String panelEinspielen(Map<String, String> a) throws IOException {
        String certPem = a.getOrDefault("certificatePem", "");
        String keyPem = a.getOrDefault("privateKeyPem", "");
        if (certPem.isBlank() || keyPem.isBlank()) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Zertifikat und Schlüssel sind Pflicht.");
        }
        X509Certificate cert = lesen(certPem);
        Path ordner = tls("panel", null);
        Files.createDirectories(ordner);
        Files.writeString(ordner.resolve("cert.pem"), certPem);
        Files.writeString(ordner.resolve("key.pem"), keyPem);
        Files.writeString(ordner.resolve("chain.pem"), a.getOrDefault("chainPem", ""));
        return json.toJson(stand(cert));
    }

    /** The domains' certificates, by hostname. */
    String liste() throws IOException {
        Path basis = befehle.aufKnoten("/etc/kastra/tls/domains");
        List<Map<String, Object>> out = new ArrayList<>();
        if (Files.isDirectory(basis)) {
            try (Stream<Path> s = Files.list(basis)) {
                for (Path d : s.sorted().toList()) {
                    Path cert = d.resolve("cert.pem");
                    if (Files.isRegularFile(cert)) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("hostname", d.getFileName().toString());
                        m.putAll(stand(lesen(Files.readString(cert))));
                        out.add(m);
                    }
                }
            }
        }
        return json.toJson(out);
    }

    private static X509Certificate lesen(String pem) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Das Zertifikat lässt sich nicht lesen.");
        }
    }

    private static Map<String, Object> stand(X509Certificate cert) {
        List<String> namen = new ArrayList<>();
        try {
            if (cert.getSubjectAlternativeNames() != null) {
                for (List<?> e : cert.getSubjectAlternativeNames()) {
                    if (Integer.valueOf(GeneralName.dNSName).equals(e.get(0))) {
                        namen.add(String.valueOf(e.get(1)));
                    }
                }
            }
        } catch (java.security.cert.CertificateParsingException e) {
            // no readable names: the list stays empty
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("namen", namen);
        m.put("issuer", X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).toString().replaceFirst("^CN=", ""));
        m.put("serial", cert.getSerialNumber().toString(16));
        m.put("notBefore", cert.getNotBefore().toInstant().toString());
        m.put("notAfter", cert.getNotAfter().toInstant().toString());
        return m;
    }

    private static String pem(Object o) throws IOException {
        StringWriter w = new StringWriter();
        try (JcaPEMWriter p = new JcaPEMWriter(w)) {
            p.writeObject(o);
        }
        return w.toString();
    }

    // ── logs and counters ────────────────────────────────────────────────────

    String ftpLog(Map<String, String> a) throws IOException {
        Path f = befehle.aufKnoten("/var/log/kastra/ftp.log");
        if (!Files.isRegularFile(f)) {
            return "[]";
        }
        List<String> benutzer = Arrays.stream(a.getOrDefault("users", "").split(",")).filter(s -> !s.isBlank()).toList();
        boolean alle = Boolean.parseBoolean(a.getOrDefault("ohneZuordnung", "false"));
        String filter = a.getOrDefault("filter", "");
        List<String> treffer = Files.readAllLines(f, StandardCharsets.UTF_8).stream()
                .filter(z -> !z.isBlank() && z.contains(filter))
                .filter(z -> alle || benutzer.stream().anyMatch(z::contains))
                .toList();
        int anzahl = Integer.parseInt(a.getOrDefault("lines", "300"));
        List<Map<String, String>> out = new ArrayList<>();
        for (String z : treffer.subList(Math.max(0, treffer.size() - anzahl), treffer.size())) {
            out.add(Map.of("text", z));
        }
        return json.toJson(out);
    }

    String wafTreffer(Map<String, String> a) throws IOException {
        Path f = befehle.aufKnoten("/var/log/kastra/waf/" + name(a.get("hostname")) + ".jsonl");
        if (!Files.isRegularFile(f)) {
            return "[]";
        }
        List<String> zeilen = Files.readAllLines(f, StandardCharsets.UTF_8).stream().filter(z -> !z.isBlank()).toList();
        int anzahl = Integer.parseInt(a.getOrDefault("limit", "100"));
        JsonArray out = new JsonArray();
        for (int i = zeilen.size() - 1; i >= 0 && out.size() < anzahl; i--) {
            out.add(JsonParser.parseString(zeilen.get(i)));
        }
        return json.toJson(out);
    }

    private JsonArray alarme() throws IOException {
        Path f = befehle.aufKnoten("/var/lib/kastra-ersatz/crowdsec/alerts.json");
        return Files.isRegularFile(f) ? JsonParser.parseString(Files.readString(f)).getAsJsonArray() : new JsonArray();
    }

    /** The alerts without their events, at most `limit`. */
    String crowdsecAlarme(Map<String, String> a) throws IOException {
        int anzahl = Integer.parseInt(a.getOrDefault("limit", "200"));
        JsonArray out = new JsonArray();
        for (JsonElement e : alarme()) {
            if (out.size() >= anzahl) {
                break;
            }
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.remove("ereignisse");
            out.add(o);
        }
        return json.toJson(out);
    }

    /** CROWDSEC_UNBAN: the address's active bans are lifted (banned false, no banUntil) in alerts.json. */
    String crowdsecEntsperren(Map<String, String> a) throws IOException {
        String adresse = a.getOrDefault("address", "");
        JsonArray alle = alarme();
        for (JsonElement e : alle) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("address") && o.get("address").getAsString().equals(adresse)) {
                o.addProperty("banned", false);
                o.remove("banUntil");
            }
        }
        if (!alle.isEmpty()) {
            Files.writeString(befehle.aufKnoten("/var/lib/kastra-ersatz/crowdsec/alerts.json"), json.toJson(alle));
        }
        return "{}";
    }

    String crowdsecEreignisse(Map<String, String> a) throws IOException {
        String id = a.getOrDefault("id", "");
        for (JsonElement e : alarme()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && o.get("id").getAsString().equals(id)) {
                return json.toJson(o.has("ereignisse") ? o.get("ereignisse") : new JsonArray());
            }
        }
        throw new Befehle.Fehler("NOT_FOUND", "Den Alarm " + id + " gibt es nicht.");
    }

    String trafficAbholen() throws IOException {
        Path f = befehle.aufKnoten("/var/log/kastra/traffic.jsonl");
        JsonArray out = new JsonArray();
        if (Files.isRegularFile(f)) {
            for (String z : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                if (!z.isBlank()) {
                    out.add(JsonParser.parseString(z));
                }
            }
            Files.writeString(f, "");
        }
        return json.toJson(out);
    }

    // ── DNS ──────────────────────────────────────────────────────────────────

    String txtSetzen(Map<String, String> a) throws IOException {
        Path f = befehle.aufKnoten("/var/lib/kastra-ersatz/dns/" + name(a.get("zone")) + ".json");
        Map<String, List<String>> zone = new TreeMap<>();
        if (Files.isRegularFile(f)) {
            JsonParser.parseString(Files.readString(f)).getAsJsonObject().entrySet().forEach(e -> {
                List<String> werte = new ArrayList<>();
                e.getValue().getAsJsonArray().forEach(w -> werte.add(w.getAsString()));
                zone.put(e.getKey(), werte);
            });
        }
        String name = a.getOrDefault("name", "");
        List<String> werte = Arrays.stream(a.getOrDefault("werte", "").split("\n")).filter(w -> !w.isBlank()).toList();
        if (werte.isEmpty()) {
            zone.remove(name);
        } else {
            zone.put(name, werte);
        }
        Files.createDirectories(f.getParent());
        Files.writeString(f, json.toJson(zone));
        return json.toJson(Map.of("name", name, "werte", werte));
    }
}
