/*
 * Die IMAP-Übernahme über die API: Zugang speichern (ohne Passwort in der Antwort, mit den Grenzen
 * für Nicht-Admins), Probe, Start als Job mit dem Stand im Zugang, ein gescheiterter Lauf und
 * Entfernen. Der Ersatz-Agent spielt den Quellserver aus seinem Ordner
 * /var/lib/kastra-ersatz/imap/<host>/<benutzer> und legt ins Maildir des Postfachs.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each test makes a new mailbox and a source under a unique host from kurz(), so no test sees
 * another test's source messages or stored access.
 */
class MailImportTest extends MailTestBasis {

    /**
     * pfad is the mailbox's uebernahme endpoint; /probe and /start are appended to it.
     */
    private record Postfach(long id, String domain, String pfad) {}

    /** Ein Postfach info@… und eine Quelle mit INBOX (2 Mails) und Gesendet (1 Mail), Passwort "geheim". */
    private Postfach mitQuelle(String host) throws Exception {
        String domain = "i" + kurz() + ".test";
        long id = postfach(maildomain(domain), "info");
        Path q = node().root.resolve("var/lib/kastra-ersatz/imap/" + host + "/alt@" + host);
        Files.createDirectories(q.resolve("INBOX"));
        Files.createDirectories(q.resolve("Gesendet"));
        Files.writeString(q.resolve("passwort"), "geheim\n");
        Files.writeString(q.resolve("INBOX/1.eml"), mail("a@b.test", "alt@" + host, "eins", "", "1"));
        Files.writeString(q.resolve("INBOX/2.eml"), mail("a@b.test", "alt@" + host, "zwei", "", "2"));
        Files.writeString(q.resolve("Gesendet/3.eml"), mail("alt@" + host, "a@b.test", "drei", "", "3"));
        return new Postfach(id, domain, "/api/v1/mail/mailboxes/" + id + "/uebernahme");
    }

    private static Map<String, Object> zugang(String host, String passwort) {
        // Copied into a HashMap because Map.of cannot be changed and callers add security or port.
        // A null password leaves the key out, so the server keeps the password it already has.
        Map<String, Object> m = new HashMap<>(Map.of("host", host, "remoteUser", "alt@" + host));
        if (passwort != null) m.put("remotePassword", passwort);
        return m;
    }

    /** Wartet, bis der Zugang nicht mehr RUNNING ist, und gibt ihn zurück. */
    private JsonNode fertig(Postfach p) throws Exception {
        JsonNode z = null;
        // Polls up to 100 times, 100 ms apart, about ten seconds in all. If the status is still
        // RUNNING it returns the last state, and the caller's status assertion fails on that
        // state.
        for (int i = 0; i < 100; i++) {
            z = admin().get(p.pfad()).body();
            if (!"RUNNING".equals(z.path("status").asText())) return z;
            Thread.sleep(100);
        }
        return z;
    }

    @Test
    void zugangSpeichernOhnePasswortInDerAntwort() throws Exception {
        String host = "imap" + kurz() + ".test";
        Postfach p = mitQuelle(host);
        assertFalse(admin().get(p.pfad()).body().path("configured").asBoolean());
        // The server fills in port 993 and security imaps when they are not given. The password
        // must appear nowhere in the returned JSON.
        JsonNode z = admin().put(p.pfad(), zugang(host, "geheim")).body();
        assertEquals("NEU", z.path("status").asText());
        assertEquals(993, z.path("port").asInt());
        assertEquals("imaps", z.path("security").asText());
        assertFalse(z.toString().contains("geheim"));
        // Ohne Passwort bleibt das gespeicherte: die Probe meldet sich weiter an.
        admin().put(p.pfad(), zugang(host, null));
        assertEquals(200, admin().post(p.pfad() + "/probe", null).status());
    }

    @Test
    void zugangWirdGeprueftUndNichtAdminsBleibenDraussen() throws Exception {
        Postfach p = mitQuelle("imap" + kurz() + ".test");
        assertEquals(400, admin().put(p.pfad(), zugang("kein host", "x")).status());
        // remoteUser is missing, so the request gives 400.
        assertEquals(400, admin().put(p.pfad(), Map.of("host", "imap.alt.test", "remotePassword", "x")).status());
        Map<String, Object> z = zugang("imap.alt.test", "x");
        // A security value the server does not accept, so the request gives 400.
        z.put("security", "ssl3");
        assertEquals(400, admin().put(p.pfad(), z).status());
        var kunde = anmelden(benutzer("CUSTOMER", standardkunde()));
        // For non-admins the loopback address, localhost and port 2525 are refused. The same port
        // 2525 is accepted for the admin.
        assertEquals(400, kunde.put(p.pfad(), zugang("127.0.0.1", "x")).status());
        assertEquals(400, kunde.put(p.pfad(), zugang("localhost", "x")).status());
        Map<String, Object> port = zugang("imap.alt.test", "x");
        port.put("port", 2525);
        assertEquals(400, kunde.put(p.pfad(), port).status());
        assertEquals(200, admin().put(p.pfad(), port).status());
        var fremd = anmelden(benutzer("RESELLER", null));
        // A RESELLER with no customer gets 403 on another customer's mailbox.
        assertEquals(403, fremd.get(p.pfad()).status());
    }

    @Test
    void probeListetDieOrdnerDerQuelle() throws Exception {
        String host = "imap" + kurz() + ".test";
        Postfach p = mitQuelle(host);
        admin().put(p.pfad(), zugang(host, "geheim"));
        JsonNode r = admin().post(p.pfad() + "/probe", null).body();
        // The folders are sorted by name, so Gesendet comes before INBOX.
        assertEquals("[\"Gesendet\",\"INBOX\"]", r.path("folders").toString());
        // With a wrong stored password the probe fails with the login error code. The body is
        // shown if the assertion fails.
        admin().put(p.pfad(), zugang(host, "falsch"));
        Antwort f = admin().post(p.pfad() + "/probe", null);
        assertEquals("MAIL_IMPORT_LOGIN_FAILED", f.body().path("code").asText(), String.valueOf(f.body()));
    }

    @Test
    void uebernahmeLaeuftAlsJobUndHoltNichtsDoppelt() throws Exception {
        String host = "imap" + kurz() + ".test";
        Postfach p = mitQuelle(host);
        admin().put(p.pfad(), zugang(host, "geheim"));
        // start returns the jobId right away and the job runs in the background, hence the wait in
        // fertig.
        JsonNode start = admin().post(p.pfad() + "/start", null).body();
        JsonNode z = fertig(p);
        assertEquals("SUCCEEDED", z.path("status").asText(), z.toString());
        // 3 = 2 messages from INBOX plus 1 from Gesendet.
        assertEquals(3, z.path("messagesAfter").asInt());
        // The access stores the same jobId that start returned, and the job itself must also end
        // SUCCEEDED.
        assertEquals(start.path("jobId").asLong(), z.path("jobId").asLong());
        assertEquals("SUCCEEDED", admin().get("/api/v1/jobs/" + z.path("jobId").asLong()).body().path("status").asText());
        Path maildir = node().root.resolve("var/vmail/" + p.domain() + "/info/Maildir");
        // INBOX goes into Maildir/cur, and other folders go into a .<folder> subfolder. The
        // message file names keep their source numbers.
        assertTrue(Files.exists(maildir.resolve("cur/2.eml")));
        assertTrue(Files.exists(maildir.resolve(".Gesendet/cur/3.eml")));

        // A second run finds nothing new and reports that, and the count stays at 3.
        admin().post(p.pfad() + "/start", null);
        z = fertig(p);
        assertTrue(z.path("message").asText().contains("nichts Neues"), z.toString());
        assertEquals(3, z.path("messagesAfter").asInt());
    }

    @Test
    void gescheiterterLaufSchliesstDenJob() throws Exception {
        String host = "imap" + kurz() + ".test";
        Postfach p = mitQuelle(host);
        // A wrong password makes the run fail. Both the access status and the job it opened must
        // show FAILED.
        admin().put(p.pfad(), zugang(host, "falsch"));
        admin().post(p.pfad() + "/start", null);
        JsonNode z = fertig(p);
        assertEquals("FAILED", z.path("status").asText());
        JsonNode job = admin().get("/api/v1/jobs/" + z.path("jobId").asLong()).body();
        assertEquals("FAILED", job.path("status").asText(), job.toString());
    }

    @Test
    void ohneZugangKeineProbeUndKeinStart() throws Exception {
        Postfach p = mitQuelle("imap" + kurz() + ".test");
        assertEquals("MAIL_IMPORT_NOT_CONFIGURED", admin().post(p.pfad() + "/probe", null).body().path("code").asText());
        admin().put(p.pfad(), zugang("imap.alt.test", "x"));
        // Deleting the access makes start answer as if nothing had ever been configured.
        assertEquals(200, admin().delete(p.pfad()).status());
        assertEquals("MAIL_IMPORT_NOT_CONFIGURED", admin().post(p.pfad() + "/start", null).body().path("code").asText());
        // An unknown mailbox gives 404.
        assertEquals(404, admin().get("/api/v1/mail/mailboxes/999999/uebernahme").status());
    }
}
