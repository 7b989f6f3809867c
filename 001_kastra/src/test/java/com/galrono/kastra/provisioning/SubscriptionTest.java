/*
 * Subscriptions über die API mit dem Ersatz-Agent: Anlegen, Liste, Sperren, Wartung und
 * Fehlerseiten bis in den Zustand des Node, Löschen samt Domains; ihre Ressourcen (SFTP-Benutzer,
 * Cronjobs, Laufzeiten). Dazu die Regel, dass ein Kunde nur die eigenen Subscriptions sieht.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/**
 * Exercises subscriptions through the API and checks their effects in the node state, using
 * zustand with a predicate and vhostIm to pick out one host's entry. The first test walks one
 * subscription through suspend, resume, maintenance mode, a custom 503 page and deletion. The
 * second covers its SFTP users, cronjobs and runtime info. The third covers how access is split
 * between the admin and customers. enthaelt is the shared lookup for list entries by field value.
 */
class SubscriptionTest extends HostingTestBasis {

    /**
     * True when the field text of any element equals the value; a missing field reads as an empty
     * string, so an empty value also matches elements that lack the field.
     */
    private static boolean enthaelt(JsonNode liste, String feld, String wert) {
        return StreamSupport.stream(liste.spliterator(), false).anyMatch(x -> wert.equals(x.path(feld).asText()));
    }

    @Test
    void anlegenSperrenWartungFehlerseitenUndLoeschen() throws Exception {
        JsonNode abo = abo();
        String pfad = "/api/v1/subscriptions/" + abo.path("id").asLong();
        String name = abo.path("name").asText();
        Sitzung admin = admin();
        // The home directory is derived from the subscription id.
        assertEquals("/var/www/vhosts/sub-" + abo.path("id").asLong(), abo.path("homeDir").asText());
        assertTrue(enthaelt(admin.get("/api/v1/subscriptions").body(), "name", name));
        JsonNode domain = domain(abo, "static");
        String host = domain.path("hostname").asText();

        assertTrue(admin.post(pfad + "/suspend", null).body().path("suspended").asBoolean());
        // Waits until the node state lists this subscription as suspended.
        zustand(z -> enthaelt(z.path("subscriptions"), "name", name)
                && StreamSupport.stream(z.path("subscriptions").spliterator(), false)
                        .anyMatch(s -> name.equals(s.path("name").asText()) && s.path("suspended").asBoolean()));
        assertFalse(admin.post(pfad + "/resume", null).body().path("suspended").asBoolean());

        assertEquals(200, admin.put(pfad + "/wartung", Map.of("aktiv", true, "ausnahmen", List.of("192.0.2.1"))).status());
        assertEquals(200, admin.put(pfad + "/fehlerseiten/503", Map.of("html", "<h1>gleich zurück</h1>")).status());
        // Waits until the host's vhost in the node state has maintenance on and carries the 503
        // page text, then checks the allowed address on that same entry.
        JsonNode v = vhostIm(zustand(z -> {
            JsonNode x = vhostIm(z, host);
            return x.path("maintenance").asBoolean() && x.path("errorPages").toString().contains("gleich zurück");
        }), host);
        assertTrue(v.path("maintenanceAllow").toString().contains("192.0.2.1"), v.toString());
        assertEquals(200, admin.delete(pfad + "/fehlerseiten/503").status());
        // The page list is still not empty after the custom 503 page is deleted.
        assertTrue(admin.get(pfad + "/fehlerseiten").body().path("seiten").size() > 0);

        assertEquals(200, admin.delete(pfad).status());
        assertEquals(404, admin.get(pfad).status());
        // Deleting the subscription also removes its domain, and the node state then drops the
        // subscription.
        assertEquals(404, admin.get("/api/v1/domains/" + domain.path("id").asLong()).status());
        zustand(z -> !enthaelt(z.path("subscriptions"), "name", name));
    }

    @Test
    void sftpBenutzerCronjobsUndLaufzeiten() throws Exception {
        JsonNode abo = abo();
        String pfad = "/api/v1/subscriptions/" + abo.path("id").asLong();
        String benutzer = "s" + kurz();
        Sitzung admin = admin();
        Antwort sftp = admin.post(pfad + "/sftp-users", Map.of("username", benutzer, "password", "geheim-123",
                "sshPublicKeys", List.of("ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIBx test")));
        assertEquals(200, sftp.status(), String.valueOf(sftp.body()));
        assertEquals(1, sftp.body().path("keyCount").asInt());
        // A second user with the same name is refused as CONFLICT.
        assertEquals("CONFLICT", admin.post(pfad + "/sftp-users", Map.of("username", benutzer)).body().path("code").asText());

        JsonNode domain = domain(abo, "php");
        Antwort cron = admin.post(pfad + "/cronjobs", Map.of("schedule", "0 3 * * *", "command", "php cron.php",
                "vhostId", domain.path("id").asLong()));
        assertEquals(200, cron.status(), String.valueOf(cron.body()));
        // A schedule that is not cron syntax fails validation.
        assertEquals("VALIDATION_FAILED", admin.post(pfad + "/cronjobs", Map.of("schedule", "jeden Tag", "command", "x"))
                .body().path("code").asText());
        // A vhost that belongs to another, freshly created subscription is rejected as well.
        assertEquals("VALIDATION_FAILED", admin.post(pfad + "/cronjobs", Map.of("schedule", "0 3 * * *", "command", "x",
                "vhostId", domain(abo(), "php").path("id").asLong())).body().path("code").asText());
        String cronPfad = pfad + "/cronjobs/" + cron.body().path("id").asLong();
        // PATCH turns the cronjob off without deleting it, so the state check below still expects
        // exactly one cronjob.
        assertFalse(admin.senden("PATCH", cronPfad, Map.of("enabled", false)).body().path("enabled").asBoolean());
        // The schedule is URL-encoded, and the preview returns five upcoming run times.
        assertEquals(5, admin.get(pfad + "/cronjobs/preview?schedule=0%203%20*%20*%20*").body().path("next").size());

        // Waits until this subscription in the node state has the SFTP user and exactly one
        // cronjob, and returns that state.
        JsonNode z = zustand(x -> {
            for (JsonNode s : x.path("subscriptions")) {
                if (s.path("name").asText().equals(abo.path("name").asText())) {
                    return enthaelt(s.path("sftpUsers"), "username", benutzer) && s.path("cronjobs").size() == 1;
                }
            }
            return false;
        });
        assertTrue(z.toString().contains("php cron.php"));
        // Das Passwort geht gesalzen im crypt-Format an den Node.
        String hash = "";
        // Collects the user's hash from every subscription in the state; if the user is absent it
        // stays empty and the prefix check fails.
        for (JsonNode s : z.path("subscriptions")) {
            for (JsonNode u : s.path("sftpUsers")) {
                if (u.path("username").asText().equals(benutzer)) hash = u.path("passwordHash").asText();
            }
        }
        assertTrue(hash.startsWith("$6$"), hash);

        assertEquals(200, admin.delete(cronPfad).status());
        assertEquals(200, admin.delete(pfad + "/sftp-users/" + sftp.body().path("id").asLong()).status());
        // After both deletes, the resource lists are empty.
        assertEquals(0, admin.get(pfad + "/sftp-users").body().size());
        assertEquals(0, admin.get(pfad + "/cronjobs").body().size());
        assertEquals("node1.kastra.test", admin.get(pfad + "/laufzeiten").body().path("hostname").asText());
    }

    @Test
    void kundeSiehtNurEigeneSubscriptions() throws Exception {
        // Two customers each get a subscription, and the session logs in with the first customer's
        // account.
        long eigen = kunde("Kunde Abo " + kurz());
        JsonNode meine = abo(eigen);
        JsonNode fremde = abo(kunde("Fremd Abo " + kurz()));
        Sitzung kunde = anmelden(kundenkonto(eigen));
        String fremd = "/api/v1/subscriptions/" + fremde.path("id").asLong();

        String mein = "/api/v1/subscriptions/" + meine.path("id").asLong();
        // Die Verwaltung der Subscriptions gehört Administratoren und Resellern, ihre Ressourcen
        // sieht auch der Kunde, aber nur die eigenen.
        assertEquals(403, kunde.get("/api/v1/subscriptions").status());
        // Each resource path is checked for the own subscription, which must answer 200, and for
        // the foreign one, which must answer with code FORBIDDEN.
        for (String teil : List.of("/sftp-users", "/cronjobs", "/ftp-users", "/traffic")) {
            assertEquals(200, kunde.get(mein + teil).status(), teil);
            assertEquals("FORBIDDEN", kunde.get(fremd + teil).body().path("code").asText(), teil);
        }
    }
}
