/*
 * Gemeinsames für die Mail-Tests: Maildomains und Postfächer auf dem gemeinsamen Ersatz-Agent (die
 * Subscription über die API, Maildomain und Postfach kurz per SQL; deren API prüft MailPostfachTest),
 * ein Archiv je Test, Mails im Ablageordner des Ersatz-Agents (neu/<richtung>/*.eml, Eingang = Zeit
 * der Datei), das Abholen wie der Zeitplan es tut und Abrufe roher Bytes (.eml, Anhang, ZIP).
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.security.SessionService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

abstract class MailTestBasis extends IntegrationsTest {

    @Autowired
    protected MailArchivService archivDienst;

    /** Ein Archiv mit seiner Maildomain und seinem Ordner auf dem Ersatz-Agent. */
    protected record Archiv(long id, long domainId, String domain, Path ordner) {
        String pfad() {
            return "/api/v1/mail/archive/" + id;
        }
    }


    /** Eine Maildomain in einer neuen Subscription des Standardkunden auf dem gemeinsamen Node. */
    protected long maildomain(String name) throws Exception {
        long sid = node().serverId;
        jdbc.update("UPDATE server SET mail_enabled = true WHERE id = ?", sid);
        Antwort sub = admin().post("/api/v1/subscriptions", Map.of("name", "mail" + kurz(), "serverId", sid));
        assertEquals(200, sub.status(), String.valueOf(sub.body()));
        return jdbc.queryForObject("INSERT INTO mail_domain (active, rate_limit_per_hour, spam_im_posteingang,"
                + " server_id, subscription_id, dkim_selector, mode, name, spam_immer, spam_nie)"
                + " VALUES (true, 100, false, ?, ?, 'kastra', 'lokal', ?, '{}', '{}') RETURNING id",
                Long.class, sid, sub.body().path("id").asLong(), name);
    }

    protected long postfach(long domainId, String localPart) {
        return jdbc.queryForObject("INSERT INTO mailbox (active, archiv, autoresponder_active, mail_domain_id,"
                + " local_part) VALUES (true, false, false, ?, ?) RETURNING id", Long.class, domainId, localPart);
    }

    /** Der Kunde, dem die Subscriptions der Tests gehören. */
    protected long standardkunde() {
        return jdbc.queryForObject("SELECT id FROM customer ORDER BY id LIMIT 1", Long.class);
    }

    /** Legt ein Benutzerkonto an (Rolle, Kunde oder null) und gibt den Namen zurück. */
    protected String benutzer(String rolle, Long kunde) {
        String name = rolle.toLowerCase() + kurz();
        Map<String, Object> body = new HashMap<>(Map.of("username", name, "roles", List.of(rolle)));
        if (kunde != null) body.put("customerId", kunde);
        Antwort a = admin().post("/api/v1/users", body);
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return name;
    }

    /** Eine neue Maildomain mit Archiv: ein Jahr ab Eingang, Löschen nach Freigabe. */
    protected Archiv archiv() throws Exception {
        String domain = "a" + kurz() + ".test";
        long domainId = maildomain(domain);
        Antwort a = admin().put("/api/v1/mail/domains/" + domainId + "/archiv", Map.of("umfang", "domain",
                "fristJahre", 1, "fristbeginn", "eingang", "loeschen", "freigabe"));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        long id = a.body().path("archivId").asLong();
        return new Archiv(id, domainId, domain, node().root.resolve("var/lib/kastra/mailarchiv/" + id));
    }

    /** Legt eine Mail in den Ablageordner; der Ersatz-Agent nimmt sie beim nächsten Journal-Abruf auf. */
    protected void einwerfen(Archiv a, String richtung, String eml, Instant eingang) throws Exception {
        Path d = Files.createDirectories(a.ordner().resolve("neu").resolve(richtung));
        Path f = d.resolve(kurz() + ".eml");
        Files.writeString(f, eml);
        Files.setLastModifiedTime(f, FileTime.from(eingang));
    }

    /** Eine einfache Mail; {@code kopf} sind weitere Kopfzeilen. */
    protected static String mail(String von, String an, String betreff, String kopf, String text) {
        return "From: " + von + "\r\nTo: " + an + "\r\nSubject: " + betreff + "\r\nMessage-ID: <" + kurz()
                + "@test>\r\n" + kopf + "\r\n" + text + "\r\n";
    }

    /**
     * Holt das Journal wie der Zeitplan. Läuft der Zeitplan gerade mit, scheitert einer der beiden
     * an der eindeutigen Nummer; dann genügt ein zweiter Versuch.
     */
    protected void abholen(Archiv a) {
        try {
            archivDienst.abholen(a.id());
        } catch (RuntimeException e) {
            archivDienst.abholen(a.id());
        }
    }

    /** Die Treffer einer Suche (Nummern, neueste zuerst). */
    protected static List<Long> nummern(JsonNode suche) {
        List<Long> out = new ArrayList<>();
        suche.path("treffer").forEach(t -> out.add(t.path("nr").asLong()));
        return out;
    }

    /** GET mit roher Antwort, angemeldet als {@code wer}. */
    protected HttpResponse<byte[]> roh(String wer, String pfad) throws Exception {
        String cookie = gast().post("/api/v1/auth/login/emergency", Map.of("token", auth.createEmergencyToken(wer)))
                .cookie();
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + pfad))
                .header("Cookie", SessionService.COOKIE + "=" + cookie).build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
