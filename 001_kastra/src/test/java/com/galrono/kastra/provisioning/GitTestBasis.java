/*
 * Gemeinsames für die Git-Tests: der Ersatz für die Anbieter (GitAnbieterErsatz, GitHub unter
 * /github, Forgejo unter /forgejo), ein Forgejo-Anbieter im Panel, der einmal je Lauf über die API
 * angelegt wird, Konten per Zugriffstoken, Domains auf dem gemeinsamen Ersatz-Agent (der dem
 * Zertifikat des Ersatzes vertraut, damit git dort klonen kann) und Aufrufe an den Ersatz selbst.
 * Während eines Tests ist die Panel-Adresse (kastra.github.panel-url) die dieses Laufs, damit die
 * Webhooks beim Ersatz hierher zustellen.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.GitAnbieterErsatz;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.config.KastraProperties;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;

abstract class GitTestBasis extends IntegrationsTest {

    /** Die Zugriffstoken aus stubs/git/standin.json. */
    static final String ANNA = "ghp_standin_anna";
    static final String BEN = "ghp_standin_ben";
    static final String CARLA = "fj_standin_carla";

    private static Long forgejo;

    @Autowired
    KastraProperties props;

    private String panelUrlVorher;

    @BeforeEach
    void panelAdresse() {
        panelUrlVorher = props.getGithub().getPanelUrl();
        props.getGithub().setPanelUrl("http://localhost:" + port);
    }

    @AfterEach
    void panelAdresseZurueck() {
        props.getGithub().setPanelUrl(panelUrlVorher);
    }


    /** https://localhost:PORT des laufenden Ersatzes. */
    protected static String ersatz() throws Exception {
        return GitAnbieterErsatz.basis();
    }

    /** Der Forgejo-Anbieter auf dem Ersatz, mit OAuth-Anwendung; einmal je Lauf angelegt. */
    protected synchronized long forgejo() throws Exception {
        if (forgejo == null) {
            Antwort a = admin().post("/api/v1/git/anbieter", Map.of("name", "Forgejo-Ersatz",
                    "webBase", ersatz() + "/forgejo", "oauthClientId", "standin-forgejo",
                    "oauthSecret", "standin-forgejo-secret"));
            assertEquals(200, a.status(), String.valueOf(a.body()));
            forgejo = a.body().path("id").asLong();
        }
        return forgejo;
    }

    /** Ein installationsweites Konto per Zugriffstoken; {@code anbieterId} null heißt GitHub. */
    protected JsonNode konto(Long anbieterId, String token) {
        Map<String, Object> body = new LinkedHashMap<>(Map.of("token", token, "installationsweit", true));
        if (anbieterId != null) body.put("anbieterId", anbieterId);
        Antwort a = admin().post("/api/v1/git/accounts/token", body);
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body();
    }

    /** Eine neue Domain auf dem gemeinsamen Node, dessen git dem Ersatz vertraut. */
    protected JsonNode domain() throws Exception {
        Path ca = node().root.resolve("etc/ssl/certs/ca-certificates.crt");
        Files.createDirectories(ca.getParent());
        Files.copy(GitAnbieterErsatz.ZERTIFIKAT, ca, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Antwort sub = admin().post("/api/v1/subscriptions", Map.of("name", "git" + kurz(), "serverId", node().serverId));
        assertEquals(200, sub.status(), String.valueOf(sub.body()));
        Antwort d = admin().post("/api/v1/domains", Map.of("subscriptionId", sub.body().path("id").asLong(),
                "hostname", "g" + kurz() + ".test"));
        assertEquals(200, d.status(), String.valueOf(d.body()));
        return d.body();
    }

    /** Die Datei auf der Platte des Node unter einem Knotenpfad. */
    protected Path aufKnoten(String pfad) throws Exception {
        return node().root.resolve(pfad.replaceFirst("^/+", ""));
    }

    /** Der Eintrag eines Repositorys aus der Liste seiner Domain. */
    protected JsonNode repository(long vhostId, long repoId) {
        for (JsonNode r : admin().get("/api/v1/domains/" + vhostId + "/repositories").body().path("repositories")) {
            if (r.path("id").asLong() == repoId) return r;
        }
        return fail("Repository " + repoId + " fehlt");
    }

    /** Wartet, bis das Holen durch ist (Status nicht mehr LAEUFT und ein Holen nach {@code seit}). */
    protected JsonNode geholt(long vhostId, long repoId, String seit) throws Exception {
        JsonNode r = null;
        for (int i = 0; i < 300; i++) {
            r = repository(vhostId, repoId);
            String pull = r.path("lastPull").asText("");
            if (!"LAEUFT".equals(r.path("lastStatus").asText()) && !pull.isEmpty() && !pull.equals(seit)) return r;
            Thread.sleep(100);
        }
        return fail("Das Holen endet nicht: " + r);
    }

    /** Ein Aufruf am Ersatz; {@code formular} geht als application/x-www-form-urlencoded mit. */
    protected static HttpResponse<String> amErsatz(String methode, String pfad, Map<String, String> formular,
                                                  String token) throws Exception {
        String rumpf = formular == null ? "" : formular.entrySet().stream()
                .map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(ersatz() + pfad))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(methode, formular == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(rumpf));
        if (token != null) b.header("Authorization", "token " + token);
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Ein Commit beim Ersatz, der an die Push-Hooks des Repositorys geht; liefert seine Kennung. */
    protected static String push(String anbieter, String repo, String branch, String meldung) throws Exception {
        HttpResponse<String> r = amErsatz("POST", "/" + anbieter + "/_standin/push",
                Map.of("repo", repo, "branch", branch, "message", meldung), null);
        assertEquals(200, r.statusCode(), r.body());
        return JSON.readTree(r.body()).path("commit").asText();
    }

    /** Die Hooks eines Repositorys beim Ersatz, gelesen mit dem Token eines Berechtigten. */
    protected static JsonNode hooks(String apiPfad, String repo, String token) throws Exception {
        return JSON.readTree(amErsatz("GET", apiPfad + "/repos/" + repo + "/hooks", null, token).body());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
