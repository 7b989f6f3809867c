/*
 * Basis der Integrationstests: startet das Panel einmal je Testlauf gegen die Datenbank kastra_test
 * (geleert, dann legt Flyway das Schema neu an) und ruft es über HTTP auf, mit dem Sitzungs-Cookie
 * einer Anmeldung per Notfall-Token.
 */
package com.galrono.kastra;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.schwachstelle.SchwachstellenEinstellungen;
import com.galrono.kastra.security.AuthService;
import com.galrono.kastra.security.SessionService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.flyway.autoconfigure.FlywayMigrationStrategy;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Subclasses that add no configuration of their own reuse one cached Spring context for the whole
 * run. The server listens on a random port, which is injected into port. The test profile supplies
 * the two gRPC ports read below.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@Import(IntegrationsTest.LeereDatenbank.class)
public abstract class IntegrationsTest {

    /**
     * This one mapper writes the request bodies and parses the response bodies in Sitzung.senden.
     */
    protected static final ObjectMapper JSON = new ObjectMapper();

    @LocalServerPort
    protected int port;

    @Autowired
    protected AuthService auth;

    @Autowired
    protected JdbcTemplate jdbc;

    /**
     * node() passes this port to StandInAgent.starten for the run phase; enrollPort is used only
     * for the enroll step before it.
     */
    @Value("${kastra.grpc.port}")
    protected int grpcPort;

    @Value("${kastra.grpc.enroll-port}")
    protected int enrollPort;

    /** Der Ersatz-Agent, den sich alle Tests eines Laufs teilen (der Kontext und seine Datenbank leben so lange). */
    private static StandInAgent gemeinsam;

    /**
     * Replaces the default migration, so each start of the context drops every object with clean
     * and rebuilds the schema with migrate.
     */
    @TestConfiguration
    static class LeereDatenbank {
        @Bean
        FlywayMigrationStrategy neuAnlegen() {
            return flyway -> {
                // The settings inserts must come after migrate, because clean has removed every
                // table until migrate creates the schema again.
                flyway.clean();
                flyway.migrate();
                // Die Schwachstellen-Quellen ohne Adresse, also abgeschaltet: kein Lauf holt von draußen.
                var jdbc = new JdbcTemplate(flyway.getConfiguration().getDataSource());
                for (var q : SchwachstellenEinstellungen.QUELLEN) {
                    // Each entry gets the key schwachstellen.quelle. followed by its name(), with
                    // an empty value; an entry named X gives the key schwachstellen.quelle.X.
                    jdbc.update("INSERT INTO setting (key, value) VALUES (?, '')", "schwachstellen.quelle." + q.name());
                }
            };
        }
    }

    /** Ein verbundener Node mit dem Ersatz-Agent, einmal je Testlauf angemeldet. */
    protected synchronized StandInAgent node() throws Exception {
        // The field is static, so only the first call enrolls a node, and every later test in the
        // run gets the same agent back.
        if (gemeinsam == null) {
            gemeinsam = StandInAgent.starten(jdbc, enrollPort, grpcPort, "node1.kastra.test");
            // No test closes the shared agent, so a shutdown hook stops its process when the JVM
            // exits.
            Runtime.getRuntime().addShutdownHook(new Thread(gemeinsam::close));
        }
        return gemeinsam;
    }

    /** Eine Sitzung des Administrators, angemeldet mit einem frischen Notfall-Token. */
    protected Sitzung admin() {
        return anmelden("admin");
    }

    protected Sitzung anmelden(String benutzer) {
        Sitzung s = new Sitzung(null);
        // The login request goes out without a cookie and uses a fresh emergency token for the
        // given user; any status other than 200 aborts the test setup.
        Antwort a = s.post("/api/v1/auth/login/emergency", Map.of("token", auth.createEmergencyToken(benutzer)));
        if (a.status() != 200) throw new IllegalStateException("Anmeldung fehlgeschlagen: " + a);
        // If the response set no matching cookie, a.cookie() is null and the returned session
        // sends no cookie, just like a guest.
        return new Sitzung(a.cookie());
    }

    /** Die Meldungen zu einem Alarmschlüssel unter den 50 jüngsten, die jüngste zuerst. */
    protected List<JsonNode> meldungen(String key) {
        List<JsonNode> treffer = new ArrayList<>();
        // Each call logs in as admin again. The entries are filtered by their key field and keep
        // the order of the response array.
        for (JsonNode e : admin().get("/api/v1/alerts/events").body()) {
            if (key.equals(e.path("key").asText())) treffer.add(e);
        }
        return treffer;
    }

    /** Ein kurzer, eindeutiger Namensteil für Testdaten. */
    protected static String kurz() {
        // The first 8 hex characters of a random UUID, for example "3f2a9c1e"; two calls can
        // collide, but it is unlikely.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** Ohne Anmeldung. */
    protected Sitzung gast() {
        return new Sitzung(null);
    }

    /** Mit dem Sitzungs-Cookie einer Anmeldung, die der Test selbst vorgenommen hat. */
    protected Sitzung mitCookie(String cookie) {
        return new Sitzung(cookie);
    }

    /**
     * body is null when the response body is blank; cookie holds the session cookie value only if
     * the response set one, otherwise null.
     */
    public record Antwort(int status, JsonNode body, String cookie) {}

    public class Sitzung {
        /**
         * Each session has its own client, and the cookie is sent by hand, not through a cookie
         * handler. A Set-Cookie in a response therefore never changes this session; callers build
         * a new Sitzung from Antwort.cookie.
         */
        private final HttpClient client = HttpClient.newHttpClient();
        private final String cookie;

        Sitzung(String cookie) {
            this.cookie = cookie;
        }

        public Antwort get(String pfad) {
            return senden("GET", pfad, null);
        }

        public Antwort post(String pfad, Object body) {
            return senden("POST", pfad, body);
        }

        public Antwort put(String pfad, Object body) {
            return senden("PUT", pfad, body);
        }

        public Antwort delete(String pfad) {
            return senden("DELETE", pfad, null);
        }

        public Antwort senden(String methode, String pfad, Object body) {
            try {
                // Requests always go over plain http to localhost on the random port, and they
                // send a JSON content type even when there is no body.
                var req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + pfad))
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .method(methode, body == null ? HttpRequest.BodyPublishers.noBody()
                                : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
                // The Cookie header is added only when the session holds a cookie, so guest
                // requests carry none.
                if (cookie != null) req.header("Cookie", SessionService.COOKIE + "=" + cookie);
                HttpResponse<String> res = client.send(req.build(), HttpResponse.BodyHandlers.ofString());
                // Only the first Set-Cookie header with the session cookie's name counts. Its
                // value runs up to the first semicolon or to the end. For example, "NAME=abc;
                // Path=/" yields "abc", and "NAME=abc" also yields "abc".
                String neu = res.headers().allValues("Set-Cookie").stream()
                        .filter(c -> c.startsWith(SessionService.COOKIE + "="))
                        .map(c -> c.substring(SessionService.COOKIE.length() + 1, c.indexOf(';') < 0 ? c.length() : c.indexOf(';')))
                        .findFirst().orElse(null);
                // A blank body, for example on 204, gives a null body. A body that is not JSON
                // throws here and is wrapped below.
                JsonNode json = res.body().isBlank() ? null : JSON.readTree(res.body());
                return new Antwort(res.statusCode(), json, neu);
            } catch (Exception e) {
                // Any failure, such as a connection error, an interruption or a parse error,
                // becomes an unchecked exception naming the method and path, so tests do not need
                // to declare checked exceptions.
                throw new IllegalStateException(methode + " " + pfad, e);
            }
        }
    }
}
