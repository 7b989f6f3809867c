/*
 * Die Repositories einer Domain über die API, mit dem Ersatz als Anbieter und git auf dem
 * Ersatz-Agent: Zeitplan vorrechnen, anlegen (mit Webhook beim Anbieter und erstem Holen bis auf
 * die Platte des Node, bei einer Container-Domain mit Neustart), Branch wechseln, Stand lesen, holen,
 * löschen (der Webhook geht mit); der
 * Empfänger (ein signierter Push holt, eine falsche Signatur oder ein anderer Branch nicht), die
 * Übersicht der Subscription und der Zeitplan. Dazu die Regeln beim Anlegen.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.cluster.Leadership;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tests repositories bound to domains: schedule preview, creating with first pull, branch change,
 * deletion, webhook delivery, the subscription overview and scheduled pulls.
 */
class GitRepositoryTest extends GitTestBasis {

    /**
     * Lets the test call the scheduled pull directly instead of waiting for the scheduler.
     */
    @Autowired
    GitService git;

    /**
     * Makes this instance the leader, the only one that pulls on schedule.
     */
    @Autowired
    Leadership leadership;

    /**
     * Holds the domain id, the repository id and the repository's API path for follow-up calls.
     */
    private record Angelegt(long vhost, long id, String pfad) {}

    /** carla/blog beim Forgejo-Ersatz über das installationsweite Konto, und sein erstes Holen. */
    private Angelegt blog(String modus) throws Exception {
        return blog(modus, domain(), konto(forgejo(), CARLA).path("id").asLong());
    }

    /**
     * Creates carla/blog as a private repository with the given pullMode on this domain and
     * account.
     */
    private Angelegt blog(String modus, JsonNode domain, long konto) throws Exception {
        long vhost = domain.path("id").asLong();
        Antwort a = admin().post("/api/v1/domains/" + vhost + "/repositories", Map.of("accountId", konto,
                "fullName", "carla/blog", "cloneUrl", ersatz() + "/forgejo/carla/blog.git", "privateRepo", true,
                "pullMode", modus));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        long id = a.body().path("id").asLong();
        // The first pull must finish with lastStatus OK before the helper returns.
        assertEquals("OK", geholt(vhost, id, "").path("lastStatus").asText());
        return new Angelegt(vhost, id, "/api/v1/domains/" + vhost + "/repositories/" + id);
    }

    /**
     * Reads the head commit of a branch from the provider's API; "/" becomes "%2F" so
     * "feature/kommentare" stays a single path segment.
     */
    private String kopf(String branch) throws Exception {
        return JSON.readTree(amErsatz("GET", "/forgejo/api/v1/repos/carla/blog/branches/" + branch.replace("/", "%2F"),
                null, CARLA).body()).path("commit").path("id").asText();
    }

    /**
     * Hex HMAC-SHA256 of the body under the webhook secret, in lowercase hex from HexFormat.of(),
     * the form used for X-Forgejo-Signature.
     */
    private static String hmac(String secret, String rumpf) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(rumpf.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Posts a push event directly to this application's webhook endpoint for the slug, without
     * going through the provider.
     */
    private HttpResponse<String> zustellen(String slug, String rumpf, String signatur) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port
                        + "/api/v1/git/webhook/" + slug))
                .header("Content-Type", "application/json").header("X-Forgejo-Event", "push")
                .header("X-Forgejo-Signature", signatur)
                .POST(HttpRequest.BodyPublishers.ofString(rumpf)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void zeitplanVorrechnen() throws Exception {
        long vhost = domain().path("id").asLong();
        // The schedule "0 3 * * *" is URL-encoded; the preview returns five upcoming times, the
        // first ending at " 03:00".
        JsonNode v = admin().get("/api/v1/domains/" + vhost + "/repositories/preview?schedule=0%203%20*%20*%20*").body();
        assertEquals(5, v.path("next").size());
        assertTrue(v.path("next").get(0).asText().endsWith(" 03:00"), String.valueOf(v));
        // Free text is not a valid schedule and fails validation.
        assertEquals("VALIDATION_FAILED", admin().get("/api/v1/domains/" + vhost
                + "/repositories/preview?schedule=jede%20Stunde").body().path("code").asText());
    }

    @Test
    void anlegenHolenUndStandLesen() throws Exception {
        Angelegt r = blog("webhook");
        JsonNode repo = repository(r.vhost(), r.id());
        // The stored commit must equal the provider's current head of main.
        assertEquals(kopf("main"), repo.path("lastCommit").asText());
        assertTrue(repo.path("webhookAktiv").asBoolean());
        String docroot = admin().get("/api/v1/domains/" + r.vhost()).body().path("documentRoot").asText();
        // The first pull has written the repository files into the domain's document root on the
        // node.
        assertTrue(Files.readString(aufKnoten(docroot + "/README.md")).contains("carla/blog"));

        JsonNode stand = admin().get(r.pfad() + "/status").body();
        assertEquals("main", stand.path("branch").asText(), String.valueOf(stand));
        assertEquals(repo.path("lastCommit").asText(), stand.path("commit").asText());
        // Status reads the working tree: branch main, the stored commit, and no changed files.
        assertEquals(0, stand.path("geaendert").size());
    }

    @Test
    void holenStartetDieContainerNeu() throws Exception {
        JsonNode d = domain();
        long vhost = d.path("id").asLong();
        // The domain runtime is switched to docker and given a minimal compose file before the
        // repository is created.
        assertEquals(200, admin().senden("PATCH", "/api/v1/domains/" + vhost, Map.of("runtime", "docker")).status());
        assertEquals(200, admin().put("/api/v1/domains/" + vhost + "/docker", Map.of("composeYaml", "services: {}")).status());
        blog("manuell", d, konto(forgejo(), CARLA).path("id").asLong());
        // The unit name combines subscription and domain id: subscription 7 with domain 12 gives
        // "kastra-podman-sub7-12.service".
        String unit = "kastra-podman-sub" + d.path("subscriptionId").asLong() + "-" + vhost + ".service";
        // Waits at most 100 × 100 ms = 10 s for a successful CONTAINER_RESTART entry; target_id is
        // compared as text.
        for (int i = 0; i < 100 && jdbc.queryForObject("SELECT count(*) FROM audit_log WHERE action = 'CONTAINER_RESTART'"
                + " AND target_id = ? AND result = 'OK'", Integer.class, String.valueOf(vhost)) == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(aufKnoten("/var/lib/kastra-ersatz/units/" + unit + ".properties")).contains("restartedAt"));
        // Exactly one restart was logged for this domain, so a single pull restarts the containers
        // once.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM audit_log WHERE action = 'CONTAINER_RESTART'"
                + " AND target_id = ? AND result = 'OK'", Integer.class, String.valueOf(vhost)));
    }

    @Test
    void branchWechselnUndHolen() throws Exception {
        Angelegt r = blog("manuell");
        String vorher = repository(r.vhost(), r.id()).path("lastPull").asText();
        // A branch change answers with a jobId, the pull running afterwards.
        Antwort wechsel = admin().put(r.pfad(), Map.of("branch", "feature/kommentare"));
        assertTrue(wechsel.body().has("jobId"), String.valueOf(wechsel.body()));
        // Waiting against the previous lastPull ensures the result comes from the pull after the
        // change.
        JsonNode repo = geholt(r.vhost(), r.id(), vorher);
        assertEquals(kopf("feature/kommentare"), repo.path("lastCommit").asText());
        assertEquals("Kommentare", repo.path("lastCommitMsg").asText());

        // A new commit on the feature branch shows that a manual sync follows the new branch.
        String neu = push("forgejo", "carla/blog", "feature/kommentare", "Nach dem Wechsel " + kurz());
        vorher = repo.path("lastPull").asText();
        assertTrue(admin().post(r.pfad() + "/sync", null).body().has("jobId"));
        assertEquals(neu, geholt(r.vhost(), r.id(), vorher).path("lastCommit").asText());
    }

    @Test
    void loeschenNimmtDenWebhookMit() throws Exception {
        Angelegt r = blog("webhook");
        String slug = jdbc.queryForObject("SELECT webhook_slug FROM git_repository WHERE id = ?", String.class, r.id());
        // Creating the repository in webhook mode registered a hook at the provider whose
        // configuration contains the slug.
        assertTrue(hooks("/forgejo/api/v1", "carla/blog", CARLA).toString().contains(slug));
        assertEquals(200, admin().delete(r.pfad()).status());
        assertFalse(hooks("/forgejo/api/v1", "carla/blog", CARLA).toString().contains(slug));
        // After deletion, the repository's status endpoint answers 404.
        assertEquals(404, admin().get(r.pfad() + "/status").status());
    }

    @Test
    void einSignierterPushHoltEineFalscheSignaturNicht() throws Exception {
        Angelegt r = blog("webhook");
        String vorher = repository(r.vhost(), r.id()).path("lastPull").asText();
        String neu = push("forgejo", "carla/blog", "main", "Neuer Beitrag " + kurz());
        assertEquals(neu, geholt(r.vhost(), r.id(), vorher).path("lastCommit").asText());

        String slug = jdbc.queryForObject("SELECT webhook_slug FROM git_repository WHERE id = ?", String.class, r.id());
        String secret = jdbc.queryForObject("SELECT webhook_secret FROM git_repository WHERE id = ?", String.class, r.id());
        String rumpf = "{\"ref\":\"refs/heads/main\"}";
        String andererBranch = "{\"ref\":\"refs/heads/anderes\"}";
        vorher = repository(r.vhost(), r.id()).path("lastPull").asText();
        // Wrong signature (first two hex digits replaced), a push to another branch and an unknown
        // slug all get 204 like a valid delivery, so the effect is checked through lastPull
        // instead of the status code.
        assertEquals(204, zustellen(slug, rumpf, "00" + hmac(secret, rumpf).substring(2)).statusCode());
        assertEquals(204, zustellen(slug, andererBranch, hmac(secret, andererBranch)).statusCode());
        assertEquals(204, zustellen("unbekannt" + kurz(), rumpf, hmac(secret, rumpf)).statusCode());
        // Gives any wrongly started pull time to show up before lastPull is compared.
        Thread.sleep(500);
        JsonNode still = repository(r.vhost(), r.id());
        assertEquals(vorher, still.path("lastPull").asText());
        assertEquals("OK", still.path("lastStatus").asText());
        // The correctly signed push to main then starts a pull.
        assertEquals(204, zustellen(slug, rumpf, hmac(secret, rumpf)).statusCode());
        geholt(r.vhost(), r.id(), vorher);
    }

    /**
     * Finds this repository's row in the subscription overview, or null when it is absent.
     */
    private JsonNode zeile(long sub, long repoId) {
        for (JsonNode z : admin().get("/api/v1/subscriptions/" + sub + "/repositories").body().path("repositories")) {
            if (z.path("id").asLong() == repoId) return z;
        }
        return null;
    }

    @Test
    void uebersichtDerSubscriptionVergleichtMitDemAnbieter() throws Exception {
        // Ein Konto nur dieser Subscription: die Übersicht merkt sich die Köpfe je Konto 60 s lang.
        JsonNode domain = domain();
        long sub = domain.path("subscriptionId").asLong();
        long konto = admin().post("/api/v1/git/accounts/token", Map.of("anbieterId", forgejo(), "token", CARLA,
                "subscriptionId", sub)).body().path("id").asLong();
        Angelegt r = blog("manuell", domain, konto);
        // Ohne Konto findet die Übersicht den Anbieter über die Clone-Adresse, GitHub unter seiner eingestellten.
        long ohne = admin().post("/api/v1/domains/" + r.vhost() + "/repositories", Map.of("fullName", "ben/notizen",
                "cloneUrl", ersatz() + "/github/ben/notizen.git", "targetSubpath", "notizen")).body().path("id").asLong();
        // The push lands after the first pull, so the deployed commit lags behind the provider.
        String neu = push("forgejo", "carla/blog", "main", "Unterwegs " + kurz());

        JsonNode zeile = zeile(sub, r.id());
        // The overview marks the row VERALTET and shows the new remote commit.
        assertEquals("VERALTET", zeile.path("abgleich").asText(), String.valueOf(zeile));
        assertEquals(neu, zeile.path("entfernterCommit").asText());
        JsonNode github = zeile(sub, ohne);
        // Even without an account, the remote head is found and is a full 40-character commit id.
        assertEquals(40, github.path("entfernterCommit").asText().length(), String.valueOf(github));

        String vorher = repository(r.vhost(), r.id()).path("lastPull").asText();
        admin().post(r.pfad() + "/sync", null);
        geholt(r.vhost(), r.id(), vorher);
        // After a manual sync and pull, the same row reads AKTUELL.
        assertEquals("AKTUELL", zeile(sub, r.id()).path("abgleich").asText());
    }

    @Test
    void zeitplanHoltNurWasDranIst() throws Exception {
        Angelegt r = blog("manuell");
        String vorher = repository(r.vhost(), r.id()).path("lastPull").asText();
        // "* * * * *" makes the repository due every minute.
        assertEquals(200, admin().put(r.pfad(), Map.of("pullMode", "cron", "schedule", "* * * * *")).status());
        // Nach Zeitplan holt nur die führende Instanz; die Wahl läuft sonst erst nach 20 s.
        if (!leadership.istFuehrung()) leadership.bewerben();
        assertTrue(leadership.istFuehrung());
        // Triggers the scheduled pull directly; lastPull must then change.
        git.nachZeitplanHolen();
        assertFalse(geholt(r.vhost(), r.id(), vorher).path("lastPull").asText().equals(vorher));

        vorher = repository(r.vhost(), r.id()).path("lastPull").asText();
        // A disabled repository is skipped by the scheduled pull, so lastPull stays unchanged
        // after 500 ms.
        assertEquals(200, admin().put(r.pfad(), Map.of("enabled", false)).status());
        git.nachZeitplanHolen();
        Thread.sleep(500);
        assertEquals(vorher, repository(r.vhost(), r.id()).path("lastPull").asText());
    }

    @Test
    void regelnBeimAnlegen() throws Exception {
        long vhost = domain().path("id").asLong();
        String repos = "/api/v1/domains/" + vhost + "/repositories";
        String url = ersatz() + "/forgejo/carla/blog.git";
        // A private repository without an account is refused with GIT_ACCOUNT_MISSING.
        assertEquals("GIT_ACCOUNT_MISSING", admin().post(repos, Map.of("fullName", "carla/blog", "cloneUrl", url,
                "privateRepo", true)).body().path("code").asText());
        // An http clone address is refused with GIT_URL_INVALID.
        assertEquals("GIT_URL_INVALID", admin().post(repos, Map.of("fullName", "team/intranet",
                "cloneUrl", url.replace("https:", "http:"))).body().path("code").asText());
        // A public repository without an account is accepted, here under targetSubpath "web".
        assertEquals(200, admin().post(repos, Map.of("fullName", "team/intranet",
                "cloneUrl", ersatz() + "/forgejo/team/intranet.git", "targetSubpath", "web")).status());
        // "web/notizen" lies inside "web", so targets may not nest.
        assertEquals("GIT_TARGET_OVERLAP", admin().post(repos, Map.of("fullName", "ben/notizen",
                "cloneUrl", ersatz() + "/github/ben/notizen.git", "targetSubpath", "web/notizen")).body().path("code").asText());
        // Only the one accepted repository exists after the refused attempts.
        assertEquals(1, admin().get(repos).body().path("repositories").size());
    }
}
