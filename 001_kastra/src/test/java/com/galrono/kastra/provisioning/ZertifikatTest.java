/*
 * Zertifikate über die API mit dem Ersatz-Agent, der statt Let's Encrypt selbst signiert: für eine
 * Domain ausstellen, hochladen (geprüft, was nicht passt, bleibt draußen), selbstsigniert, Liste und
 * Bestand des Node; dazu die Zertifikate von Panel, FTP- und Mailserver. Ein Ausstellen nach einem
 * Upload schickt dessen PEMs nicht mehr zum Node, und ein gescheitertes Einspielen des
 * Panel-Zertifikats bleibt als Fehler stehen. Die tägliche Erneuerung stellt ein Zertifikat, das
 * binnen 30 Tagen abläuft, neu aus; scheitert sie, meldet sie CERT_RENEW_FAILED, der nächste
 * gelungene Lauf entwarnt.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.cluster.Leadership;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each test creates its own domains or panel data on the shared node. The tests that block a
 * certificate folder with a file undo it afterwards.
 */
class ZertifikatTest extends HostingTestBasis {

    /**
     * Called directly in the renewal test, so the run happens at once instead of on its daily
     * schedule.
     */
    @Autowired
    Zertifikatserneuerung erneuerung;

    /**
     * Used to make this instance the leader before the renewal run is triggered.
     */
    @Autowired
    Leadership leadership;

    @Test
    void domainHochladenAusstellenUndSelbstsigniert() throws Exception {
        JsonNode d = domain(abo(), "static");
        String host = d.path("hostname").asText();
        long id = d.path("id").asLong();
        Sitzung admin = admin();

        // Builds a certificate for the host with key pair k, issuer "Eigene CA", valid for 40
        // days. Pairing it with a freshly generated, different private key fails validation and
        // leaves no certificate row for the vhost.
        KeyPair k = CertificateUploadTest.schluessel();
        String cert = CertificateUploadTest.zertifikat(k, host, k, "Eigene CA", Instant.now().plus(Duration.ofDays(40)), host);
        assertEquals("VALIDATION_FAILED", admin.post("/api/v1/certificates/domains/" + id + "/upload", Map.of("certificatePem", cert,
                "privateKeyPem", CertificateUploadTest.pem(CertificateUploadTest.schluessel().getPrivate()))).body().path("code").asText());
        assertEquals(0, admin.get("/api/v1/certificates?vhostId=" + id).body().size());
        // With the matching key the upload is accepted and reports its issuer. The node's state
        // then names CERT_UPLOAD as the source.
        Antwort hoch = admin.post("/api/v1/certificates/domains/" + id + "/upload", Map.of("certificatePem", cert,
                "privateKeyPem", CertificateUploadTest.pem(k.getPrivate())));
        assertEquals("Eigene CA", hoch.body().path("issuer").asText(), String.valueOf(hoch.body()));
        zustand(z -> vhostIm(z, host).path("certificate").path("source").asText().equals("CERT_UPLOAD"));

        // Issuing in staging replaces the upload. The stored row says letsencrypt with the staging
        // flag set.
        Antwort aus = admin.post("/api/v1/certificates/domains/" + id + "/issue", Map.of("staging", true));
        assertEquals(200, aus.status(), String.valueOf(aus.body()));
        assertTrue(aus.body().path("result").asText().contains("Kastra Ersatz-Agent (Staging)"));
        JsonNode zeile = admin.get("/api/v1/certificates?vhostId=" + id).body().get(0);
        assertEquals("letsencrypt", zeile.path("source").asText());
        assertTrue(zeile.path("staging").asBoolean());
        // The node's certificate switches to CERT_LETSENCRYPT and carries neither certificatePem
        // nor privateKeyPem, so the PEMs from the earlier upload are no longer sent.
        JsonNode c = vhostIm(zustand(z -> vhostIm(z, host).path("certificate").path("source").asText()
                .equals("CERT_LETSENCRYPT")), host).path("certificate");
        assertFalse(c.has("certificatePem") || c.has("privateKeyPem"), c.toString());
        assertTrue(admin.get("/api/v1/certificates/nodes/" + node().serverId).body().toString().contains(host));
        // Within a 100-day window the fresh certificate is listed among those expiring.
        assertTrue(admin.get("/api/v1/certificates/expiring?days=100").body().toString().contains(host));
        // Seit zwölf Stunden abgelaufen zählt als abgelaufen, nicht als Warnung.
        jdbc.update("UPDATE certificate SET not_after = now() - interval '12 hours' WHERE vhost_id = ?", id);
        JsonNode abgelaufen = null;
        // The list without a days parameter is searched for this host's entry; if the host were
        // missing, the next line would fail on the null.
        for (JsonNode e : admin.get("/api/v1/certificates/expiring").body()) if (e.toString().contains(host)) abgelaufen = e;
        assertEquals("abgelaufen", abgelaufen.path("severity").asText(), String.valueOf(abgelaufen));

        // A self-signed certificate can still be requested for the same domain and is reported
        // with source selfsigned.
        assertEquals("selfsigned", admin.post("/api/v1/certificates/domains/" + id + "/selfsigned", null).body()
                .path("source").asText());
    }

    @Test
    void panelFtpUndMailZertifikat() throws Exception {
        long node = node().serverId;
        Sitzung admin = admin();

        // Issuing for the panel on this node gives a letsencrypt certificate whose first name on
        // the node is localhost. Switching to intern is then reported as source intern.
        JsonNode panel = admin.post("/api/v1/panel/certificate/issue", Map.of("serverId", node)).body();
        assertEquals("letsencrypt", panel.path("source").asText(), panel.toString());
        assertEquals("localhost", panel.path("aufDemNode").path("namen").get(0).asText());
        assertEquals("intern", admin.post("/api/v1/panel/certificate/intern", Map.of("serverId", node)).body().path("source").asText());
        JsonNode uebersicht = admin.get("/api/v1/panel/certificate").body();
        // The panel overview's issuer must match the issuer the node itself reports, so the record
        // and the node agree.
        assertEquals(uebersicht.path("issuer").asText(), uebersicht.path("aufDemNode").path("issuer").asText());

        String ftpName = "ftp" + kurz() + ".kastra.test";
        // An FTP certificate for its own hostname is marked eigenes, shows that name on the node
        // and reaches the node state as tlsCertHostname. Falling back to the panel's certificate
        // clears eigenes.
        JsonNode ftp = admin.post("/api/v1/nodes/" + node + "/ftp-certificate/issue", Map.of("hostname", ftpName)).body();
        assertTrue(ftp.path("eigenes").asBoolean(), ftp.toString());
        assertEquals(ftpName, admin.get("/api/v1/nodes/" + node + "/ftp-certificate").body().path("aufDemNode").path("namen").get(0).asText());
        zustand(z -> ftpName.equals(z.path("ftp").path("tlsCertHostname").asText()));
        assertFalse(admin.post("/api/v1/nodes/" + node + "/ftp-certificate/panel", null).body().path("eigenes").asBoolean());

        // The mail hostname is read first so the first SAN of the issued certificate can be
        // compared with it.
        String mailName = admin.get("/api/v1/mail/nodes/" + node + "/certificate").body().path("hostname").asText();
        JsonNode mail = admin.post("/api/v1/mail/nodes/" + node + "/certificate/issue", Map.of()).body();
        assertTrue(mail.path("eigenes").asBoolean(), mail.toString());
        assertEquals(mailName, mail.path("sans").get(0).asText());
        assertFalse(admin.post("/api/v1/mail/nodes/" + node + "/certificate/panel", null).body().path("eigenes").asBoolean());
    }

    @Test
    void mailserverNimmtNichtDenNamenDesPanels() {
        // Ein Node ohne Agent genügt: der Name wird geprüft, bevor der Node gefragt wird.
        long node = jdbc.queryForObject("INSERT INTO server (hostname, mail_hostname, status, facts, av_enabled,"
                + " av_extra_signatures, av_mail_scan, crowdsec_enabled, firewall_enabled, ftp_enabled, job_keep_days,"
                + " kastra_update_enabled, log_keep_days, mail_enabled, updates_enabled, applied_generation,"
                + " desired_generation) VALUES (?, 'LOCALHOST.', 'OFFLINE', '{}'::jsonb, false, false, false, false, false,"
                + " false, 30, false, 30, true, false, 0, 0) RETURNING id", Long.class, "mail-" + kurz() + ".kastra.test");
        // The stored mail name 'LOCALHOST.' differs from the panel's localhost only in case and a
        // trailing dot, yet issuing is refused with MAIL_NAME_WIE_PANEL, and the status flags
        // wiePanel.
        assertEquals("MAIL_NAME_WIE_PANEL", admin().post("/api/v1/mail/nodes/" + node + "/certificate/issue", Map.of())
                .body().path("code").asText());
        assertTrue(admin().get("/api/v1/mail/nodes/" + node + "/certificate").body().path("wiePanel").asBoolean());
    }

    @Test
    void taeglicheErneuerungUndIhrAlarm() throws Exception {
        Sitzung admin = admin();
        JsonNode abo = abo();
        JsonNode gut = domain(abo, "static");
        JsonNode schlecht = domain(abo, "static");
        // Both domains first get a real certificate. Their expiry is then moved to five days out,
        // inside the 30-day renewal window.
        for (JsonNode d : List.of(gut, schlecht)) {
            assertEquals(200, admin.post("/api/v1/certificates/domains/" + d.path("id").asLong() + "/issue", null).status());
        }
        jdbc.update("UPDATE certificate SET not_after = now() + interval '5 days' WHERE vhost_id IN (?, ?)",
                gut.path("id").asLong(), schlecht.path("id").asLong());
        // Wo der Node das Zertifikat der zweiten Domain ablegt, liegt eine Datei: ihre Erneuerung scheitert.
        Path ordner = aufKnoten("/etc/kastra/tls/domains/" + schlecht.path("hostname").asText());
        // Deletes the folder tree deepest entries first, so every file goes before its folder. The
        // next line then puts a plain file at that path.
        try (Stream<Path> alt = Files.walk(ordner)) {
            alt.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        Files.writeString(ordner, "im Weg");
        // The renewal is run on this instance as leader, so it bids for leadership unless it
        // already has it.
        if (!leadership.istFuehrung()) leadership.bewerben();

        // In the first run the good domain is renewed and leaves the expiring list. The blocked
        // one stays listed, and its alert stays unresolved.
        erneuerung.erneuern();
        String bald = admin.get("/api/v1/certificates/expiring").body().toString();
        assertFalse(bald.contains(gut.path("hostname").asText()), bald);
        assertTrue(bald.contains(schlecht.path("hostname").asText()), bald);
        // The alert key is CERT_RENEW_FAILED followed by the id of the certificate row, not the
        // vhost.
        String key = "CERT_RENEW_FAILED:" + admin.get("/api/v1/certificates?vhostId=" + schlecht.path("id").asLong())
                .body().get(0).path("id").asLong();
        assertFalse(meldungen(key).get(0).path("resolved").asBoolean());

        // Once the obstruction is removed, the second run succeeds and marks the same alert
        // resolved.
        Files.delete(ordner);
        erneuerung.erneuern();
        assertTrue(meldungen(key).get(0).path("resolved").asBoolean());
    }

    @Test
    void gescheitertesEinspielenBleibtAlsFehlerStehen() throws Exception {
        long node = node().serverId;
        // Wo der Node das Panel-Zertifikat ablegt, liegt eine Datei: das Schreiben scheitert.
        Path ordner = aufKnoten("/etc/kastra/tls/panel");
        // Any existing panel folder is moved to a sibling with a kurz() suffix. The finally block
        // deletes the blocking file and moves the folder back, so later tests find the path as
        // before.
        Path weg = ordner.resolveSibling("panel-" + kurz());
        if (Files.exists(ordner)) Files.move(ordner, weg);
        Files.createDirectories(ordner.getParent());
        Files.writeString(ordner, "im Weg");
        try {
            // Installing the internal panel certificate must fail with a status of at least 400.
            // The panel overview then keeps exactly that message as lastError.
            Antwort a = admin().post("/api/v1/panel/certificate/intern", Map.of("serverId", node));
            assertTrue(a.status() >= 400, String.valueOf(a.body()));
            String fehler = admin().get("/api/v1/panel/certificate").body().path("lastError").asText();
            assertEquals(a.body().path("message").asText(), fehler);
        } finally {
            Files.delete(ordner);
            if (Files.exists(weg)) Files.move(weg, ordner);
        }
    }
}
