/*
 * Der Mailserver eines Node, über die Node-Verwaltung ein- und ausgeschaltet: erst mit ihm fragt die
 * Mailstatistik des Node beim Ersatz-Agent nach (Sendungen aus /var/log/kastra/mailstatistik).
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NodeMailSchalterTest extends MailTestBasis {

    /** Die Zahl der Sendungen der Domain in der Statistik des Node. */
    private long anzahl(JsonNode statistik, long domainId) {
        // path() returns a missing node instead of null, so a response without "domains" simply
        // gives an empty loop.
        for (JsonNode x : statistik.path("domains")) {
            // The first entry whose mailDomainId matches decides, and its "anzahl" is read as a
            // long.
            if (x.path("mailDomainId").asLong() == domainId) return x.path("anzahl").asLong();
        }
        // A domain missing from the list counts as zero, so the first assertion passes whether the
        // node leaves the domain out or lists it with 0.
        return 0;
    }

    @Test
    void mailEinschaltenUndStatistikVomNode() throws Exception {
        // The kurz() suffix keeps the domain name unique, because runs share one database.
        String d = "nm" + kurz() + ".test";
        long id = maildomain(d);
        long sid = node().serverId;
        Sitzung admin = admin();
        // Wie in AnwendungsTestBasis: der Rollout der neuen Subscription läuft erst zu Ende.
        for (int i = 0; i < 200 && !jdbc.queryForObject("SELECT applied_generation >= desired_generation FROM server"
                + " WHERE id = ?", Boolean.class, sid); i++) {
            // Polls the server row up to 200 times at 100 ms, about 20 seconds at most. Running
            // out of attempts ends the loop without failing.
            Thread.sleep(100);
        }
        // The default of true in asBoolean(true) makes a response without "mailEnabled" fail,
        // since only an explicit false matches.
        assertEquals(false, admin.put("/api/v1/nodes/" + sid, Map.of("mailEnabled", false)).body()
                .path("mailEnabled").asBoolean(true));
        String jetzt = Instant.now().toString();
        Path dir = Files.createDirectories(node().root.resolve("var/log/kastra/mailstatistik"));
        // CREATE plus APPEND keeps lines from earlier runs. Filtering by domain id in anzahl keeps
        // those old lines from skewing the count.
        Files.writeString(dir.resolve("sendungen.jsonl"), JSON.writeValueAsString(Map.ofEntries(
                Map.entry("domain", d), Map.entry("kennung", "NM" + kurz().toUpperCase()), Map.entry("richtung", "ausgang"),
                Map.entry("adresse", "info@" + d), Map.entry("gegenstelle", "x@y.test"), Map.entry("status", "zugestellt"),
                Map.entry("versuche", 1), Map.entry("dsn", "2.0.0"), Map.entry("grund", ""),
                Map.entry("ersteZeit", jetzt), Map.entry("letzteZeit", jetzt))) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        // While mail is off, the record already on disk must not show up in the node's statistics.
        assertEquals(0, anzahl(admin.get("/api/v1/mail/nodes/" + sid + "/statistik").body(), id));
        assertEquals(true, admin.put("/api/v1/nodes/" + sid, Map.of("mailEnabled", true)).body()
                .path("mailEnabled").asBoolean());
        // After switching mail on, the same file must yield exactly one sending for this domain.
        assertEquals(1, anzahl(admin.get("/api/v1/mail/nodes/" + sid + "/statistik").body(), id));
    }
}
