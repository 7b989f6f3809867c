/*
 * Konten bei Git-Anbietern über die API gegen den Ersatz: Gerätecode (GitHub), Zugriffstoken und
 * Weiterleitung (Forgejo), Prüfen, Repositories und Branches durchsuchen, Trennen und das Umstellen
 * auf ein anderes Konto. Dazu die Regeln: ein abgelehntes Token verbindet nichts, ein fremder
 * Zustand beendet die Weiterleitung, eine gescheiterte Prüfung bleibt am Konto vermerkt, ein Konto
 * mit Repositories wird nicht getrennt, beim Umstellen desselben Repositorys bleibt sein Webhook,
 * und ein Ziel, das das Repository nicht kennt, stellt nichts um.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.util.Secrets;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Tests the Git account endpoints under /api/v1/git: device code and redirect sign-in, token
 * accounts, checks, browsing, disconnecting and moving repositories to another account.
 */
class GitKontenTest extends GitTestBasis {

    /**
     * Used to write an encrypted token straight into git_account, bypassing the API.
     */
    @Autowired
    Secrets secrets;

    /**
     * Returns the account with this id from the admin listing, or null when it is absent, which
     * the disconnect test relies on.
     */
    private JsonNode kontoAusListe(long id) {
        for (JsonNode k : admin().get("/api/v1/git/accounts").body().path("konten")) {
            if (k.path("id").asLong() == id) return k;
        }
        return null;
    }

    @Test
    void geraetecodeBeiGithub() throws Exception {
        // Starting the device flow needs no parameters; the verification address must lie under
        // the GitHub path of the base from ersatz().
        JsonNode start = admin().post("/api/v1/git/oauth/device", Map.of()).body();
        assertTrue(start.path("verificationUri").asText().startsWith(ersatz() + "/github/"), String.valueOf(start));
        // The same poll map is sent before and after approval, so the only difference between the
        // two calls is the approval itself.
        Map<String, Object> poll = Map.of("deviceCode", start.path("deviceCode").asText(), "installationsweit", true);
        // Before approval, polling reports GITHUB_AUTH_PENDING instead of creating an account.
        assertEquals("GITHUB_AUTH_PENDING", admin().post("/api/v1/git/oauth/device/poll", poll).body().path("code").asText());

        // Approves the user code from the start response as login "anna" directly at the device
        // endpoint, which lets the next poll complete.
        HttpResponse<String> freigabe = amErsatz("POST", "/github/login/device",
                Map.of("user_code", start.path("userCode").asText(), "login", "anna"), null);
        assertEquals(200, freigabe.statusCode(), freigabe.body());
        JsonNode konto = admin().post("/api/v1/git/oauth/device/poll", poll).body();
        assertEquals("anna", konto.path("login").asText(), String.valueOf(konto));
        assertEquals("oauth", konto.path("art").asText());
        assertEquals("github", konto.path("anbieterTyp").asText());
    }

    @Test
    void zugriffstokenUndAbgelehntesToken() throws Exception {
        JsonNode konto = konto(forgejo(), CARLA);
        assertEquals("carla", konto.path("login").asText());
        assertEquals("Carla Beispiel", konto.path("anzeigename").asText());
        // The account count is taken after CARLA's account exists, so a rejected token must leave
        // it unchanged.
        int vorher = admin().get("/api/v1/git/accounts").body().path("konten").size();

        Antwort falsch = admin().post("/api/v1/git/accounts/token",
                Map.of("anbieterId", forgejo(), "token", "fj_falsch", "installationsweit", true));
        // A token the provider rejects yields GIT_PROVIDER_AUTH_FAILED and creates no account.
        assertEquals("GIT_PROVIDER_AUTH_FAILED", falsch.body().path("code").asText(), String.valueOf(falsch.body()));
        assertEquals(vorher, admin().get("/api/v1/git/accounts").body().path("konten").size());
    }

    @Test
    void weiterleitungBeiForgejoUndFremderZustand() throws Exception {
        JsonNode auftrag = admin().get("/api/v1/git/oauth/authorize-url?installationsweit=true&anbieterId=" + forgejo()).body();
        String url = auftrag.path("url").asText();
        assertTrue(url.startsWith(ersatz() + "/forgejo/login/oauth/authorize?"), url);
        // A default HttpClient does not follow redirects, so the 302 and its Location header are
        // visible here; the extra login parameter picks the user who approves.
        HttpResponse<Void> weiter = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(url + "&login=carla")).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(302, weiter.statusCode());
        var rueck = UriComponentsBuilder.fromUriString(weiter.headers().firstValue("Location").orElseThrow()).build();
        // The redirect must go back to the redirectUri announced together with the authorization
        // URL.
        assertTrue(weiter.headers().firstValue("Location").get().startsWith(auftrag.path("redirectUri").asText()));
        String code = rueck.getQueryParams().getFirst("code");
        // State is URL-decoded, because the query parameters from UriComponentsBuilder.build()
        // stay encoded.
        String zustand = java.net.URLDecoder.decode(rueck.getQueryParams().getFirst("state"), java.nio.charset.StandardCharsets.UTF_8);

        // A state with one extra character is rejected with GITHUB_AUTH_FAILED, also for Forgejo.
        assertEquals("GITHUB_AUTH_FAILED", admin().post("/api/v1/git/oauth/callback",
                Map.of("code", code, "state", zustand + "x")).body().path("code").asText());
        // The same code still works with the right state, so the rejected attempt did not spoil
        // it.
        JsonNode konto = admin().post("/api/v1/git/oauth/callback", Map.of("code", code, "state", zustand)).body();
        assertEquals("carla", konto.path("login").asText(), String.valueOf(konto));
        assertEquals("oauth", konto.path("art").asText());
    }

    @Test
    void pruefenUndEineGescheitertePruefungBleibtVermerkt() throws Exception {
        // The account is created from the BEN token with no provider id given.
        long id = konto(null, BEN).path("id").asLong();
        Antwort gut = admin().post("/api/v1/git/accounts/" + id + "/pruefen", null);
        assertEquals(200, gut.status(), String.valueOf(gut.body()));
        // A successful check leaves the account's fehler field null.
        assertTrue(gut.body().path("fehler").isNull());

        // Replaces the stored token with a different encrypted one, so the next check runs against
        // the new token.
        jdbc.update("UPDATE git_account SET token_cipher = ? WHERE id = ?", secrets.encrypt("ghp_zurueckgezogen"), id);
        Antwort schlecht = admin().post("/api/v1/git/accounts/" + id + "/pruefen", null);
        // The check fails with GITHUB_TOKEN_EXPIRED, and the account in the listing keeps an error
        // text containing "HTTP 401".
        assertEquals("GITHUB_TOKEN_EXPIRED", schlecht.body().path("code").asText());
        assertTrue(kontoAusListe(id).path("fehler").asText().contains("HTTP 401"), String.valueOf(kontoAusListe(id)));
        konto(null, BEN);
    }

    @Test
    void repositoriesUndBranchesDurchsuchen() throws Exception {
        long carla = konto(forgejo(), CARLA).path("id").asLong();
        // Without q, the listing contains repositories of both the user and the team.
        JsonNode alle = admin().get("/api/v1/git/accounts/" + carla + "/repos").body().path("repos");
        assertTrue(alle.toString().contains("\"carla/blog\"") && alle.toString().contains("\"team/intranet\""), alle.toString());
        // q=intra narrows the result to the single team repository, whose cloneUrl is checked
        // exactly.
        JsonNode treffer = admin().get("/api/v1/git/accounts/" + carla + "/repos?q=intra").body().path("repos");
        assertEquals(1, treffer.size());
        assertEquals(ersatz() + "/forgejo/team/intranet.git", treffer.get(0).path("cloneUrl").asText());
        JsonNode zweige = admin().get("/api/v1/git/accounts/" + carla + "/branches?repo=carla/blog").body().path("branches");
        assertTrue(zweige.toString().contains("\"feature/kommentare\""), zweige.toString());

        long anna = konto(null, ANNA).path("id").asLong();
        // For the GitHub account, the search result also carries the private flag.
        JsonNode github = admin().get("/api/v1/git/accounts/" + anna + "/repos?q=shop").body().path("repos");
        assertEquals("anna/shop", github.get(0).path("fullName").asText());
        assertTrue(github.get(0).path("privat").asBoolean());
    }

    @Test
    void trennenNurOhneRepositories() throws Exception {
        JsonNode domain = domain();
        long sub = domain.path("subscriptionId").asLong();
        // This account is bound to one subscription via subscriptionId rather than being
        // installation-wide.
        long konto = admin().post("/api/v1/git/accounts/token", Map.of("token", BEN, "subscriptionId", sub))
                .body().path("id").asLong();
        String repos = "/api/v1/domains/" + domain.path("id").asLong() + "/repositories";
        long repo = admin().post(repos, Map.of("accountId", konto, "fullName", "ben/notizen",
                "cloneUrl", ersatz() + "/github/ben/notizen.git")).body().path("id").asLong();
        // While a repository uses the account, disconnecting fails with GITHUB_ACCOUNT_IN_USE.
        assertEquals("GITHUB_ACCOUNT_IN_USE", admin().delete("/api/v1/git/accounts/" + konto).body().path("code").asText());

        // The repository must be deleted first; only then does disconnecting succeed and the
        // account drop out of the listing.
        assertEquals(200, admin().delete(repos + "/" + repo).status());
        assertEquals(200, admin().delete("/api/v1/git/accounts/" + konto).status());
        assertEquals(null, kontoAusListe(konto));
    }

    @Test
    void umstellenAufEinAnderesKontoBehaeltDenWebhook() throws Exception {
        long anna = konto(null, ANNA).path("id").asLong();
        long ben = konto(null, BEN).path("id").asLong();
        long vhost = domain().path("id").asLong();
        // A private repository with pullMode webhook, so a hook exists before the switch.
        JsonNode repo = admin().post("/api/v1/domains/" + vhost + "/repositories", Map.of("accountId", anna,
                "fullName", "anna/shop", "cloneUrl", ersatz() + "/github/anna/shop.git", "privateRepo", true,
                "pullMode", "webhook")).body();
        long id = repo.path("id").asLong();
        assertTrue(repo.path("webhookAktiv").asBoolean(), String.valueOf(repo));
        // zuordnung maps owner "anna" to "anna", so the repository keeps the name anna/shop under
        // the target account.
        Map<String, Object> anfrage = Map.of("zielKontoId", ben, "zuordnung", Map.of("anna", "anna"),
                "repositoryIds", List.of(id));

        // The preview takes the same request as the real switch and predicts "bleibt" for the
        // webhook.
        JsonNode vorschau = admin().post("/api/v1/git/accounts/" + anna + "/umstellen/vorschau", anfrage).body();
        assertEquals("bleibt", vorschau.path("repositories").get(0).path("webhookNeu").asText(), String.valueOf(vorschau));
        JsonNode zeile = admin().post("/api/v1/git/accounts/" + anna + "/umstellen", anfrage).body().path("repositories").get(0);
        assertTrue(zeile.path("umgestellt").asBoolean(), String.valueOf(zeile));
        // A successful switch brings no notes at all for this repository.
        assertEquals(0, zeile.path("hinweise").size(), String.valueOf(zeile));

        JsonNode danach = repository(vhost, id);
        assertEquals("ben", danach.path("accountLogin").asText());
        assertTrue(danach.path("webhookAktiv").asBoolean());
        // Counts hooks on anna/shop whose URL ends with this repository's slug; exactly one means
        // the hook was neither dropped nor duplicated.
        long eigene = 0;
        for (JsonNode h : hooks("/github/api", "anna/shop", ANNA)) {
            if (h.path("config").path("url").asText().endsWith(repoSlug(id))) eigene++;
        }
        assertEquals(1, eigene);
    }

    @Test
    void umstellenAufEinZielOhneDasRepositoryStelltNichtsUm() throws Exception {
        long carla = konto(forgejo(), CARLA).path("id").asLong();
        long ben = konto(null, BEN).path("id").asLong();
        long vhost = domain().path("id").asLong();
        long id = admin().post("/api/v1/domains/" + vhost + "/repositories", Map.of("accountId", carla,
                "fullName", "carla/blog", "cloneUrl", ersatz() + "/forgejo/carla/blog.git", "privateRepo", true))
                .body().path("id").asLong();
        // Without a zuordnung, the owner part is replaced by the target login, so carla/blog
        // becomes ben/blog.
        JsonNode zeile = admin().post("/api/v1/domains/" + vhost + "/repositories/" + id + "/quelle",
                Map.of("zielKontoId", ben)).body().path("repositories").get(0);
        assertEquals("ben/blog", zeile.path("neu").asText());
        // The target account does not have ben/blog, so the row reports GIT_SWITCH_TARGET_MISSING,
        // is not switched, and the repository stays with carla.
        assertEquals("GIT_SWITCH_TARGET_MISSING", zeile.path("code").asText());
        assertFalse(zeile.path("umgestellt").asBoolean());
        assertEquals("carla", repository(vhost, id).path("accountLogin").asText());
    }

    /**
     * Reads the webhook slug straight from git_repository, the value the hook URL ends with.
     */
    private String repoSlug(long id) {
        return jdbc.queryForObject("SELECT webhook_slug FROM git_repository WHERE id = ?", String.class, id);
    }
}
