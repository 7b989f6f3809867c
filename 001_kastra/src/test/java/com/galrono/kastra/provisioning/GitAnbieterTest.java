/*
 * Git-Anbieter über die API gegen den Ersatz: auflisten, einen Forgejo anlegen, ändern, prüfen
 * (Control Plane und der Node mit einem Repository des Anbieters) und löschen; dazu die Regeln:
 * nur https, nur Forgejo anlegbar, keine doppelte Webadresse, GitHub bleibt, kein Löschen mit
 * verbundenem Konto, kein Abschalten mit Repositories, und was die Prüfung bei totem Port meldet.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Exercises the Git provider administration under /api/v1/git/anbieter, using GitTestBasis helpers
 * for the provider base address, the preconfigured Forgejo entry, accounts and domains.
 */
class GitAnbieterTest extends GitTestBasis {

    /**
     * Scans the "anbieter" array of a listing response for the id; a response without that array
     * yields an empty iteration and therefore false.
     */
    private static boolean gelistet(JsonNode liste, long id) {
        for (JsonNode a : liste.path("anbieter")) if (a.path("id").asLong() == id) return true;
        return false;
    }

    @Test
    void anlegenAendernPruefenUndLoeschen() throws Exception {
        // The web address is unique per run through kurz(), so the duplicate-address rule never
        // hits an entry left by an earlier run.
        String web = ersatz() + "/forgejo-" + kurz();
        // webBase is sent with a trailing slash; the stored value checked below has it removed.
        Antwort neu = admin().post("/api/v1/git/anbieter", Map.of("name", "Probe", "webBase", web + "/",
                "apiBase", ersatz() + "/forgejo/api/v1"));
        assertEquals(200, neu.status(), String.valueOf(neu.body()));
        long id = neu.body().path("id").asLong();
        assertEquals(web, neu.body().path("webBase").asText());
        assertTrue(gelistet(admin().get("/api/v1/git/anbieter").body(), id));

        Antwort geaendert = admin().put("/api/v1/git/anbieter/" + id, Map.of("name", "Probe neu"));
        assertEquals("Probe neu", geaendert.body().path("name").asText());

        // The check posts no body and answers with a controlPlane section holding ok and the
        // version string reported by the provider at apiBase.
        JsonNode pruefung = admin().post("/api/v1/git/anbieter/" + id + "/pruefen", null).body();
        assertTrue(pruefung.path("controlPlane").path("ok").asBoolean(), String.valueOf(pruefung));
        assertEquals("11.0.1+gitea-1.22.0", pruefung.path("controlPlane").path("fassung").asText());

        // A provider with no accounts or repositories can be deleted, after which the listing no
        // longer contains it.
        assertEquals(200, admin().delete("/api/v1/git/anbieter/" + id).status());
        assertFalse(gelistet(admin().get("/api/v1/git/anbieter").body(), id));
    }

    @Test
    void pruefungFragtAuchDenNodeMitEinemRepository() throws Exception {
        JsonNode konto = konto(forgejo(), CARLA);
        long vhost = domain().path("id").asLong();
        // Binding a repository of this provider to a domain is what makes the check also query the
        // nodes.
        assertEquals(200, admin().post("/api/v1/domains/" + vhost + "/repositories", Map.of(
                "accountId", konto.path("id").asLong(), "fullName", "team/intranet",
                "cloneUrl", ersatz() + "/forgejo/team/intranet.git")).status());
        JsonNode pruefung = admin().post("/api/v1/git/anbieter/" + forgejo() + "/pruefen", null).body();
        boolean gefunden = false;
        // Only the entry for this test's node is checked, since other nodes may appear in the
        // list.
        for (JsonNode n : pruefung.path("nodes")) {
            if (n.path("serverId").asLong() != node().serverId) continue;
            gefunden = true;
            assertTrue(n.path("ok").asBoolean(), String.valueOf(n));
            assertFalse(n.path("fassung").asText().isEmpty());
        }
        // gefunden catches the case of this node missing entirely, which the loop alone would let
        // pass silently.
        assertTrue(gefunden, String.valueOf(pruefung));
    }

    @Test
    void adressenUndTypWerdenGeprueft() throws Exception {
        String web = ersatz() + "/forgejo-" + kurz();
        // Turning https: into http: breaks the https-only rule for the web address.
        Antwort http = admin().post("/api/v1/git/anbieter", Map.of("name", "x", "webBase", web.replace("https:", "http:")));
        assertEquals("VALIDATION_FAILED", http.body().path("code").asText());
        // Providers of type github cannot be created through the API.
        Antwort github = admin().post("/api/v1/git/anbieter", Map.of("typ", "github", "name", "x", "webBase", web));
        assertEquals("VALIDATION_FAILED", github.body().path("code").asText());
        assertEquals(200, admin().post("/api/v1/git/anbieter", Map.of("name", "a", "webBase", web)).status());
        // The same webBase under a different name is a conflict, so uniqueness is keyed on the
        // address, not the name.
        Antwort doppelt = admin().post("/api/v1/git/anbieter", Map.of("name", "b", "webBase", web));
        assertEquals("CONFLICT", doppelt.body().path("code").asText());

        // githubId stays 0 if the listing contains no github entry.
        long githubId = 0;
        for (JsonNode a : admin().get("/api/v1/git/anbieter").body().path("anbieter")) {
            if (a.path("typ").asText().equals("github")) githubId = a.path("id").asLong();
        }
        // The built-in GitHub entry cannot be deleted; the refusal comes back as a validation
        // error.
        assertEquals("VALIDATION_FAILED", admin().delete("/api/v1/git/anbieter/" + githubId).body().path("code").asText());
    }

    @Test
    void verbundeneKontenUndRepositoriesHaltenDenAnbieter() throws Exception {
        JsonNode konto = konto(forgejo(), CARLA);
        // A single connected account is enough to block deletion, answered with status 409.
        Antwort loeschen = admin().delete("/api/v1/git/anbieter/" + forgejo());
        assertEquals(409, loeschen.status());
        assertEquals("GIT_PROVIDER_IN_USE", loeschen.body().path("code").asText());

        long vhost = domain().path("id").asLong();
        assertEquals(200, admin().post("/api/v1/domains/" + vhost + "/repositories", Map.of(
                "accountId", konto.path("id").asLong(), "fullName", "team/intranet",
                "cloneUrl", ersatz() + "/forgejo/team/intranet.git", "targetSubpath", "intranet")).status());
        // Once a repository uses the provider, disabling it is refused as well.
        Antwort abschalten = admin().put("/api/v1/git/anbieter/" + forgejo(), Map.of("enabled", false));
        assertEquals("GIT_PROVIDER_IN_USE", abschalten.body().path("code").asText());
        // The refused PUT must leave the stored flag untouched, so the listing still shows the
        // provider enabled.
        for (JsonNode a : admin().get("/api/v1/git/anbieter").body().path("anbieter")) {
            if (a.path("id").asLong() == forgejo()) assertTrue(a.path("enabled").asBoolean());
        }
    }

    @Test
    void pruefungMeldetEinenAnbieterOhneDienst() throws Exception {
        int frei;
        // Port 0 lets the system pick a free port; the socket is closed before use, so this test
        // leaves nothing listening there.
        try (ServerSocket s = new ServerSocket(0)) {
            frei = s.getLocalPort();
        }
        Antwort neu = admin().post("/api/v1/git/anbieter", Map.of("name", "tot", "webBase", "https://localhost:" + frei + "/x" + kurz()));
        JsonNode cp = admin().post("/api/v1/git/anbieter/" + neu.body().path("id").asLong() + "/pruefen", null)
                .body().path("controlPlane");
        // An unreachable provider does not fail the request; the check reports ok false with
        // GIT_PROVIDER_UNREACHABLE inside controlPlane.
        assertFalse(cp.path("ok").asBoolean());
        assertEquals("GIT_PROVIDER_UNREACHABLE", cp.path("code").asText());
    }
}
