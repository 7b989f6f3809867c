/*
 * Mail einer Domain über die API (/api/v1/mail): einschalten auf dem gemeinsamen Ersatz-Agent
 * (Rolle mail), ihre Einstellungen ändern, Postfächer, Weiterleitungen und SMTP-Benutzer anlegen,
 * ein Passwort ändern, ein Postfach löschen, ungültige Eingaben, eine IMAP-Übernahme in ein so
 * angelegtes Postfach und der SPF-Eintrag in einer Zone, die Kastra führt. Was ausgerollt wird,
 * steht im angewandten Zustand des Agents (state.json).
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Changes reach the node in the background. The tests therefore pass a condition on the applied
 * state.json to zustand and assert on the state it returns, instead of reading the state once.
 */
class MailPostfachTest extends HostingTestBasis {

    /** Schaltet Mail für eine neue Domain auf dem gemeinsamen Node ein und gibt die Antwort zurück. */
    private JsonNode mailAn() throws Exception {
        // A new static-site domain on a fresh subscription, with mail in full mode.
        return mailAn(domain(abo(), "static"), "full");
    }

    private JsonNode mailAn(JsonNode d, String modus) throws Exception {
        Antwort a = admin().post("/api/v1/mail/vhosts/" + d.path("id").asLong() + "/einschalten",
                Map.of("modus", modus, "serverId", node().serverId));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body();
    }

    private long postfach(long domainId, String lokal, String passwort) {
        Antwort a = admin().post("/api/v1/mail/domains/" + domainId + "/mailboxes",
                Map.of("localPart", lokal, "password", passwort));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body().path("id").asLong();
    }

    /** Die Maildomain im angewandten Zustand; fehlt sie, ein MissingNode. */
    private static JsonNode maildomainIm(JsonNode zustand, String name) {
        for (JsonNode md : zustand.path("mail").path("domains")) {
            if (name.equals(md.path("name").asText())) return md;
        }
        // Returns a MissingNode instead of null, so callers can keep chaining path() and test
        // isMissingNode().
        return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
    }

    private static JsonNode postfachIm(JsonNode zustand, String domain, String lokal) {
        for (JsonNode m : maildomainIm(zustand, domain).path("mailboxes")) {
            if (lokal.equals(m.path("localPart").asText())) return m;
        }
        return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
    }

    @Test
    void mailEinschaltenLegtDieMaildomainAufDemNodeAn() throws Exception {
        JsonNode r = mailAn();
        String name = r.path("domain").path("name").asText();
        assertEquals(node().serverId, r.path("domain").path("serverId").asLong());
        assertTrue(r.path("domain").path("dkimRecord").asText().startsWith("v=DKIM1"), r.toString());
        assertTrue(r.path("meldungen").toString().contains("DKIM"), r.toString());
        // Waits until the domain shows up in the applied state, then checks its mode.
        JsonNode md = maildomainIm(zustand(z -> !maildomainIm(z, name).isMissingNode()), name);
        assertEquals("full", md.path("mode").asText());
    }

    @Test
    void zweiPostfaecherUndEineWeiterleitung() throws Exception {
        JsonNode md = mailAn().path("domain");
        long id = md.path("id").asLong();
        String name = md.path("name").asText();
        // Created as "Info". The listing below returns "info", so local parts are stored in lower
        // case, and the listing is sorted.
        postfach(id, "Info", "geheim1");
        postfach(id, "max.muster", "geheim2");
        Antwort w = admin().post("/api/v1/mail/domains/" + id + "/aliases",
                Map.of("localPart", "team", "ziele", List.of("info@" + name + ", max.muster@" + name)));
        assertEquals(200, w.status(), String.valueOf(w.body()));
        assertEquals("team@" + name, w.body().path("source").asText());

        assertEquals(List.of("info", "max.muster"),
                admin().get("/api/v1/mail/domains/" + id + "/mailboxes").body().findValuesAsText("localPart"));
        JsonNode z = zustand(s -> maildomainIm(s, name).path("aliases").size() == 1);
        // Only a $6$ crypt hash reaches the node, never the plain password.
        assertTrue(postfachIm(z, name, "info").path("passwordHash").asText().startsWith("$6$"));
        assertEquals("info@" + name + ",max.muster@" + name,
                maildomainIm(z, name).path("aliases").get(0).path("destination").asText());
        // Eine Adresse gehört nur einem Postfach oder einer Weiterleitung.
        assertEquals(409, admin().post("/api/v1/mail/domains/" + id + "/mailboxes",
                Map.of("localPart", "team", "password", "x")).status());
    }

    @Test
    void passwortAendern() throws Exception {
        JsonNode md = mailAn().path("domain");
        String name = md.path("name").asText();
        long box = postfach(md.path("id").asLong(), "info", "alt");
        // The hash before the change is kept. The wait below succeeds only once a different $6$
        // hash has been applied.
        String vorher = postfachIm(zustand(z -> !postfachIm(z, name, "info").isMissingNode()), name, "info")
                .path("passwordHash").asText();
        assertEquals(200, admin().put("/api/v1/mail/mailboxes/" + box, Map.of("password", "neu")).status());
        zustand(s -> {
            String neu = postfachIm(s, name, "info").path("passwordHash").asText();
            return neu.startsWith("$6$") && !neu.equals(vorher);
        });
    }

    @Test
    void postfachLoeschen() throws Exception {
        JsonNode md = mailAn().path("domain");
        long id = md.path("id").asLong();
        String name = md.path("name").asText();
        long weg = postfach(id, "weg", "x1");
        postfach(id, "bleibt", "x2");
        zustand(z -> maildomainIm(z, name).path("mailboxes").size() == 2);
        assertEquals(200, admin().delete("/api/v1/mail/mailboxes/" + weg).status());
        zustand(z -> postfachIm(z, name, "weg").isMissingNode() && !postfachIm(z, name, "bleibt").isMissingNode());
        assertEquals(1, admin().get("/api/v1/mail/domains/" + id + "/mailboxes").body().size());
        // Deleting the same mailbox a second time gives 404.
        assertEquals(404, admin().delete("/api/v1/mail/mailboxes/" + weg).status());
    }

    @Test
    void ungueltigerLokalerTeilUndUngueltigesZielWerdenAbgelehnt() throws Exception {
        long id = mailAn().path("domain").path("id").asLong();
        // A local part with path characters fails general validation. A target without @ fails
        // with the alias-specific code. Neither request leaves anything behind.
        Antwort p = admin().post("/api/v1/mail/domains/" + id + "/mailboxes",
                Map.of("localPart", "../info", "password", "x"));
        assertEquals("VALIDATION_FAILED", p.body().path("code").asText(), String.valueOf(p.body()));
        Antwort w = admin().post("/api/v1/mail/domains/" + id + "/aliases",
                Map.of("localPart", "team", "ziele", List.of("kein-ziel")));
        assertEquals("MAIL_ALIAS_ZIEL_UNGUELTIG", w.body().path("code").asText(), String.valueOf(w.body()));
        assertEquals(0, admin().get("/api/v1/mail/domains/" + id + "/mailboxes").body().size());
        assertEquals(0, admin().get("/api/v1/mail/domains/" + id + "/aliases").body().size());
    }

    @Test
    void einstellungenDerMaildomain() throws Exception {
        JsonNode md = mailAn().path("domain");
        String name = md.path("name").asText();
        String pfad = "/api/v1/mail/domains/" + md.path("id").asLong();
        // The three spellings of one domain are reduced to the single stored entry "@example.com".
        List<String> liste = List.of("Example.COM", "@example.com", "*@example.com");
        Antwort a = admin().put(pfad, Map.of("spamNie", liste, "spamImmer", List.of("x@werbung.test"),
                "spamImPosteingang", true, "rateLimitPerHour", 50, "nachrichtMaxMb", 20,
                "catchAllTarget", "Sammel@" + name));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        JsonNode g = admin().get(pfad).body();
        assertEquals("[\"@example.com\"]", g.path("spamNie").toString());
        assertEquals(50, g.path("rateLimitPerHour").asInt());
        // The catch-all target is stored in lower case.
        assertEquals("sammel@" + name, g.path("catchAllTarget").asText());
        JsonNode z = maildomainIm(zustand(s -> maildomainIm(s, name).path("rateLimitPerHour").asInt() == 50), name);
        assertEquals("[\"x@werbung.test\"]", z.path("spamImmer").toString());
        assertTrue(z.path("spamImPosteingang").asBoolean());
        // nachrichtMaxMb 20 reaches the node as bytes: 20 × 1024 × 1024 = 20971520.
        assertEquals(20L * 1024 * 1024, z.path("nachrichtMaxBytes").asLong());
        assertEquals("sammel@" + name, z.path("catchAllTarget").asText());

        // Both requests are invalid. The check that follows shows that a rejected PUT leaves the
        // earlier rate of 50 in place.
        assertEquals(400, admin().put(pfad, Map.of("spamImmer", List.of("kein absender"))).status());
        assertEquals(400, admin().put(pfad, Map.of("rateLimitPerHour", 0)).status());
        assertEquals(50, admin().get(pfad).body().path("rateLimitPerHour").asInt());
    }

    @Test
    void smtpBenutzerImModusSendOnly() throws Exception {
        JsonNode md = mailAn(domain(abo(), "static"), "send_only").path("domain");
        long id = md.path("id").asLong();
        String name = md.path("name").asText();
        String pfad = "/api/v1/mail/domains/" + id + "/smtp-users";
        Antwort a = admin().post(pfad, Map.of("username", "shop-" + name, "password", "alt",
                "allowedSenders", List.of("Shop@" + name)));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        // Allowed senders are stored in lower case.
        assertEquals("shop@" + name, a.body().path("allowedSenders").get(0).asText());
        long weg = admin().post(pfad, Map.of("username", "crm-" + name, "password", "x")).body().path("id").asLong();
        assertEquals(409, admin().post(pfad, Map.of("username", "shop-" + name, "password", "y")).status());
        // The listing is sorted by username, so crm- comes before shop-.
        assertEquals(List.of("crm-" + name, "shop-" + name), admin().get(pfad).body().findValuesAsText("username"));

        // A snapshot of the applied state with both users. Later it proves that the new password
        // hash was not there before.
        String vorher = zustand(z -> maildomainIm(z, name).path("smtpUsers").size() == 2).toString();
        assertEquals(200, admin().put("/api/v1/mail/smtp-users/" + a.body().path("id").asLong(),
                Map.of("password", "neu")).status());
        assertEquals(200, admin().delete("/api/v1/mail/smtp-users/" + weg).status());
        JsonNode u = maildomainIm(zustand(z -> maildomainIm(z, name).path("smtpUsers").size() == 1), name)
                .path("smtpUsers").get(0);
        assertEquals("shop-" + name, u.path("username").asText());
        assertTrue(u.path("passwordHash").asText().startsWith("$6$") && !vorher.contains(u.path("passwordHash").asText()));
    }

    @Test
    void handgemachterSpfEintragGewinntUndVerliertNurDenNode() throws Exception {
        JsonNode d = domain(abo(), "static");
        String name = d.path("hostname").asText();
        // The zone name carries a trailing dot and the record name does not.
        long zone = jdbc.queryForObject("INSERT INTO dns_zone (dnssec_enabled, kind, name) VALUES (false, 'Master', ?)"
                + " RETURNING id", Long.class, name + ".");
        String hand = "v=spf1 include:_spf.example.net ~all";
        long spf = jdbc.queryForObject("INSERT INTO dns_record (disabled, ttl, zone_id, content, name, quelle, type)"
                + " VALUES (false, 3600, ?, ?, ?, 'hand', 'TXT') RETURNING id", Long.class, zone, hand, name);
        String inhalt = "SELECT content FROM dns_record WHERE id = ?";

        mailAn(d, "full");
        // Switching mail on inserts an a: mechanism for the node before ~all. Switching it off
        // restores the exact original text.
        assertTrue(jdbc.queryForObject(inhalt, String.class, spf).matches("v=spf1 include:_spf.example.net a:\\S+ ~all"));
        String aus = "/api/v1/mail/vhosts/" + d.path("id").asLong() + "/ausschalten";
        assertEquals(200, admin().post(aus, null).status());
        assertEquals(hand, jdbc.queryForObject(inhalt, String.class, spf));

        // Mit dem Node braucht der Eintrag mehr als zehn Abfragen: das meldet das Einschalten.
        jdbc.update("UPDATE dns_record SET content = ? WHERE id = ?",
                "v=spf1 " + "include:_spf.example.net ".repeat(10) + "~all", spf);
        assertTrue(mailAn(d, "full").path("meldungen").toString().contains("11 DNS-Abfragen"));
    }

    @Test
    void uebernahmeInEinAngelegtesPostfach() throws Exception {
        JsonNode md = mailAn().path("domain");
        String name = md.path("name").asText();
        long box = postfach(md.path("id").asLong(), "info", "geheim");
        String host = "imap" + kurz() + ".test";
        Path q = aufKnoten("/var/lib/kastra-ersatz/imap/" + host + "/alt@" + host);
        Files.createDirectories(q.resolve("INBOX"));
        Files.writeString(q.resolve("passwort"), "alt\n");
        Files.writeString(q.resolve("INBOX/1.eml"), "From: a@b.test\r\nSubject: eins\r\n\r\n1\r\n");
        String pfad = "/api/v1/mail/mailboxes/" + box + "/uebernahme";
        assertEquals(200, admin().put(pfad, Map.of("host", host, "remoteUser", "alt@" + host,
                "remotePassword", "alt")).status());
        JsonNode start = admin().post(pfad + "/start", null).body();
        assertEquals("SUCCEEDED", aufgabe(start.path("jobId").asLong()).path("status").asText());
        assertTrue(Files.exists(aufKnoten("/var/vmail/" + name + "/info/Maildir/cur/1.eml")));
    }
}
