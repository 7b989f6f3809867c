/*
 * FTP-Zugänge über die API mit dem Ersatz-Agent: für die Subscription und für eine Domain anlegen,
 * ändern, löschen, im Zustand des Node; das FTP-Protokoll aus dessen Journal, für einen Kunden auf
 * die eigenen Zugänge beschränkt. Dazu die Regeln für den Home-Pfad, eindeutige Namen und
 * Domains anderer Subscriptions.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Drives FTP account handling through the HTTP API, using helpers inherited from HostingTestBasis
 * for customers, subscriptions, domains, sessions and files on the node.
 */
class FtpTest extends HostingTestBasis {

    @Test
    void zugaengeAnlegenAendernLoeschenUndProtokoll() throws Exception {
        // The customer name is made unique per run with kurz(), so repeated runs do not collide on
        // customer names.
        long eigen = kunde("Kunde FTP " + kurz());
        JsonNode abo = abo(eigen);
        JsonNode d = domain(abo, "static");
        String host = d.path("hostname").asText();
        String subPfad = "/api/v1/subscriptions/" + abo.path("id").asLong();
        Sitzung admin = admin();

        // A subscription-wide account has its username qualified with the subscription id: for
        // subscription 42, "webmaster" comes back as "webmaster@sub-42".
        JsonNode ganz = admin.post(subPfad + "/ftp-users", Map.of("username", "webmaster", "password", "geheim-123")).body();
        assertEquals("webmaster@sub-" + abo.path("id").asLong(), ganz.path("username").asText());
        // A domain account is qualified with the domain hostname instead, and its homeSubpath is
        // stored relative to that host.
        JsonNode domainZugang = admin.post("/api/v1/domains/" + d.path("id").asLong() + "/ftp-users",
                Map.of("username", "web", "password", "geheim-123", "homeSubpath", "/httpdocs/")).body();
        assertEquals("web@" + host, domainZugang.path("username").asText());
        // The trailing slash of "/httpdocs/" is dropped and the hostname put in front, giving
        // "<host>/httpdocs".
        assertEquals(host + "/httpdocs", domainZugang.path("homeSubpath").asText());
        // The subscription listing counts both accounts (2), while the domain listing shows only
        // the one bound to that domain (1).
        assertEquals(2, admin.get(subPfad + "/ftp-users").body().size());
        assertEquals(1, admin.get("/api/v1/domains/" + d.path("id").asLong() + "/ftp-users").body().size());
        // A PUT carrying only enabled=false changes just that flag, and the response already
        // reflects the new value.
        assertFalse(admin.put("/api/v1/ftp-users/" + domainZugang.path("id").asLong(), Map.of("enabled", false))
                .body().path("enabled").asBoolean());
        // The quotes around the username make the node-state check match the whole name, not just
        // a prefix of a longer one; the account is expected there even though it is disabled.
        zustand(z -> z.path("subscriptions").toString().contains("\"web@" + host + "\""));

        // Das Journal gehört dem ganzen Node; ein Kunde sieht nur Zeilen seiner Zugänge.
        Path journal = aufKnoten("/var/log/kastra/ftp.log");
        // The log's directory may not exist yet on the node's file tree; CREATE and APPEND keep
        // any lines already in the file.
        Files.createDirectories(journal.getParent());
        // One line for this domain's account and one for an account of no subscription, so the
        // filter can be checked from both sides.
        Files.writeString(journal, "10:00:01 web@" + host + " Anmeldung ok\n10:00:02 fremd@x.test Anmeldung fehlgeschlagen\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Sitzung kunde = anmelden(kundenkonto(eigen));
        assertEquals(200, admin.put("/api/v1/nodes/" + node().serverId, Map.of("ftpEnabled", true)).status());
        JsonNode kundensicht = kunde.get("/api/v1/domains/" + d.path("id").asLong() + "/ftp-log").body();
        // The customer must see exactly one line, its own; the full body is the failure message
        // for diagnosis.
        assertEquals(1, kundensicht.size(), kundensicht.toString());
        assertTrue(kundensicht.get(0).path("text").asText().contains("web@" + host));
        // The admin reading the subscription log is not filtered and still sees the other
        // account's line.
        assertTrue(admin.get(subPfad + "/ftp-log").body().toString().contains("fremd@x.test"));

        // After the domain account is deleted, only the subscription-wide account remains.
        assertEquals(200, admin.delete("/api/v1/ftp-users/" + domainZugang.path("id").asLong()).status());
        assertEquals(1, admin.get(subPfad + "/ftp-users").body().size());
    }

    @Test
    void homePfadNamenUndFremdeDomains() throws Exception {
        JsonNode abo = abo();
        // This domain belongs to a second, separately created subscription, so binding an account
        // of the first subscription to it must fail.
        JsonNode fremd = domain(abo(), "static");
        String subPfad = "/api/v1/subscriptions/" + abo.path("id").asLong() + "/ftp-users";
        Sitzung admin = admin();
        // Each path escapes or malforms the home: "../anderes" climbs out directly, "a/../../b"
        // nets one level above the root (a, up, up), and "a//b" has an empty segment. A fresh
        // username per attempt keeps a duplicate-name error from masking the path error.
        for (String home : new String[] {"../anderes", "a/../../b", "a//b"}) {
            assertEquals("FTP_ROOT_OUTSIDE_HOME", admin.post(subPfad, Map.of("username", "home" + kurz(),
                    "password", "geheim-123", "homeSubpath", home)).body().path("code").asText(), home);
        }
        assertEquals(200, admin.post(subPfad, Map.of("username", "doppelt", "password", "geheim-123")).status());
        // Usernames compare case-insensitively: "Doppelt" after "doppelt" is a duplicate even with
        // a different password.
        assertEquals("FTP_USER_EXISTS", admin.post(subPfad, Map.of("username", "Doppelt", "password", "x-geheim-123"))
                .body().path("code").asText());
        // A request without a password fails validation instead of creating an account.
        assertEquals("VALIDATION_FAILED", admin.post(subPfad, Map.of("username", "ohne" + kurz())).body().path("code").asText());
        // A vhostId from another subscription is a validation failure, not a domain account.
        assertEquals("VALIDATION_FAILED", admin.post(subPfad, Map.of("username", "fremd" + kurz(), "password", "geheim-123",
                "vhostId", fremd.path("id").asLong())).body().path("code").asText());
    }
}
