/*
 * Meldewege über die API: anlegen, Probemeldung an eine Mail-Senke (ein kleiner SMTP-Empfänger auf
 * einem freien Port) und an einen Webhook-Empfänger (JDK-HttpServer), die Meldungen auflisten und
 * die Versandeinstellungen. Dazu: ein Webhook mit Geheimnis ist signiert, ein Empfänger mit Fehler
 * ergibt FAILED, ungültige Ziele und Arten werden abgewiesen, eine ungültige Einstellung ändert
 * nichts, und derselbe Alarm innerhalb der Sperrfrist wird nicht noch einmal zugestellt.
 */
package com.galrono.kastra.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The tests talk to real local receivers on free ports, so delivery is checked end to end rather
 * than through mocks.
 */
class AlarmierungTest extends IntegrationsTest {

    @Autowired
    AlertService alerts;

    /** Nimmt Mails an wie ein SMTP-Server und hebt jede Sitzung als Text auf. */
    static final class MailSenke implements AutoCloseable {
        /**
         * Port 0 lets the operating system pick a free port; tests read it back with
         * getLocalPort().
         */
        final ServerSocket server = new ServerSocket(0);
        /**
         * A copy-on-write list, because the accept thread appends while the test thread reads.
         */
        final List<String> sitzungen = new CopyOnWriteArrayList<>();

        MailSenke() throws Exception {
            // A single thread handles connections one after another. A session is recorded only
            // after its client quits or disconnects. Once close() shuts the socket, accept throws,
            // the catch swallows it, and isClosed() ends the loop.
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        sitzungen.add(sitzung(s));
                    } catch (Exception e) {
                        // geschlossen
                    }
                }
            });
            // As a daemon, the thread cannot keep the JVM alive if a test never closes the sink.
            t.setDaemon(true);
            t.start();
        }

        private static String sitzung(Socket s) throws Exception {
            var in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            var out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            StringBuilder alles = new StringBuilder();
            // SMTP clients wait for a 220 greeting before sending their first command.
            out.print("220 senke\r\n");
            out.flush();
            // daten is true between DATA and the lone "." line. Message lines inside it get no
            // reply; only the terminator is answered with 250.
            boolean daten = false;
            for (String z; (z = in.readLine()) != null; ) {
                alles.append(z).append('\n');
                // The command is the first four characters upper-cased, so "quit" or "QUIT" both
                // give "QUIT" and "MAIL FROM:<x>" gives "MAIL". Shorter lines are used as they
                // are, and anything not DATA or QUIT is answered with "250 gut".
                String befehl = z.length() >= 4 ? z.substring(0, 4).toUpperCase() : z;
                String antwort = daten ? (z.equals(".") ? "250 angenommen" : null)
                        : befehl.equals("DATA") ? "354 weiter" : befehl.equals("QUIT") ? "221 tschuess" : "250 gut";
                // The flag changes only after the reply was chosen, so the DATA line itself gets
                // 354 and the terminator gets 250.
                if (daten && z.equals(".")) daten = false;
                else if (!daten && befehl.equals("DATA")) daten = true;
                if (antwort != null) {
                    out.print(antwort + "\r\n");
                    out.flush();
                }
                // QUIT ends the session only outside DATA mode, so a message line starting with
                // "quit" does not cut the mail short.
                if (befehl.equals("QUIT") && !daten) break;
            }
            // The transcript includes the headers and the body, which is why the tests can look
            // for the Subject line.
            return alles.toString();
        }

        @Override
        public void close() throws Exception {
            server.close();
        }
    }

    /** Ein Webhook-Empfänger, der mit {@code status} antwortet und Kopfzeilen und Rumpf aufhebt. */
    static HttpServer empfaenger(int status, List<String[]> eingang) throws Exception {
        // The server binds to loopback only, on a free port, and serves the single path /hook.
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        h.createContext("/hook", ex -> {
            String rumpf = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each request is stored as a pair of the signature header (null if absent) and the
            // raw body.
            eingang.add(new String[]{ex.getRequestHeaders().getFirst("X-Kastra-Signature"), rumpf});
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        h.start();
        return h;
    }

    private long weg(Map<String, Object> body) {
        Antwort a = admin().post("/api/v1/alerts/channels", body);
        // The body is the assertion message, so a validation error shows why the channel was
        // refused.
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body().path("id").asLong();
    }

    private static String hmac(String secret, String rumpf) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // HexFormat.of() writes lower-case hex. The header is expected as "sha256=" followed by
        // the HMAC-SHA256 of the exact body, keyed with the UTF-8 bytes of the secret.
        return HexFormat.of().formatHex(mac.doFinal(rumpf.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void probemeldungPerMailAnDieSenke() throws Exception {
        try (MailSenke senke = new MailSenke()) {
            JsonNode e = admin().put("/api/v1/alerts/settings", Map.of("smtpHost", "127.0.0.1",
                    "smtpPort", senke.server.getLocalPort(), "from", "panel@kastra.test")).body();
            // The PUT answers with the stored settings, so the port must come back unchanged.
            assertEquals(senke.server.getLocalPort(), e.path("smtpPort").asInt());
            assertEquals("panel@kastra.test", admin().get("/api/v1/alerts/settings").body().path("from").asText());
            long id = weg(Map.of("kind", "email", "target", "bereitschaft@kastra.test"));

            JsonNode probe = admin().post("/api/v1/alerts/channels/" + id + "/test", null).body();
            assertEquals("SENT", probe.path("status").asText(), String.valueOf(probe));
            // Each test has its own sink, so index 0 is the probe mail.
            String mail = senke.sitzungen.get(0);
            assertTrue(mail.contains("MAIL FROM:<panel@kastra.test>") && mail.contains("RCPT TO:<bereitschaft@kastra.test>"), mail);
            assertTrue(mail.contains("Subject: [Kastra] Probemeldung von Kastra"), mail);

            // The test expects its probe event to be the first entry, keyed "TEST:" plus the
            // channel id.
            JsonNode meldung = admin().get("/api/v1/alerts/events").body().get(0);
            assertEquals("TEST:" + id, meldung.path("key").asText());
            assertEquals("SENT", meldung.path("status").asText());
            // The channel is deleted before the sink closes.
            admin().delete("/api/v1/alerts/channels/" + id);
        }
    }

    @Test
    void probemeldungAnEinenWebhookIstSigniert() throws Exception {
        List<String[]> eingang = new CopyOnWriteArrayList<>();
        HttpServer h = empfaenger(204, eingang);
        try {
            long id = weg(Map.of("kind", "webhook", "target", "http://127.0.0.1:" + h.getAddress().getPort() + "/hook",
                    "secret", "geheim"));
            // The secret itself is not listed; the channel only reports secretSet.
            assertTrue(admin().get("/api/v1/alerts/channels").body().toString().contains("\"secretSet\":true"));
            assertEquals("SENT", admin().post("/api/v1/alerts/channels/" + id + "/test", null).body().path("status").asText());
            String[] anfrage = eingang.get(0);
            // The signature is recomputed from the body as received, so any change to the body
            // between signing and sending would break the match.
            assertEquals("sha256=" + hmac("geheim", anfrage[1]), anfrage[0]);
            assertEquals("TEST:" + id, JSON.readTree(anfrage[1]).path("key").asText());
            admin().delete("/api/v1/alerts/channels/" + id);
        } finally {
            h.stop(0);
        }
    }

    @Test
    void einEmpfaengerMitFehlerErgibtFailed() throws Exception {
        HttpServer h = empfaenger(500, new CopyOnWriteArrayList<>());
        try {
            // This channel has no secret; only the 500 response matters here.
            long id = weg(Map.of("kind", "webhook", "target", "http://127.0.0.1:" + h.getAddress().getPort() + "/hook"));
            JsonNode probe = admin().post("/api/v1/alerts/channels/" + id + "/test", null).body();
            assertEquals("FAILED", probe.path("status").asText());
            // The delivery text carries the receiver's HTTP status.
            assertTrue(probe.path("delivery").asText().contains("HTTP 500"), String.valueOf(probe));
            admin().delete("/api/v1/alerts/channels/" + id);
        } finally {
            h.stop(0);
        }
    }

    @Test
    void ungueltigeWegeUndEinstellungenAendernNichts() {
        // Three rejections: a target that is not an address, a webhook with a non-HTTP scheme, and
        // an unknown kind.
        assertEquals("VALIDATION_FAILED", admin().post("/api/v1/alerts/channels",
                Map.of("kind", "email", "target", "keine-adresse")).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", admin().post("/api/v1/alerts/channels",
                Map.of("kind", "webhook", "target", "ftp://127.0.0.1/x")).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", admin().post("/api/v1/alerts/channels",
                Map.of("kind", "telegram", "target", "x")).body().path("code").asText());

        String host = admin().get("/api/v1/alerts/settings").body().path("smtpHost").asText();
        // 70000 is above the largest TCP port (65535), so the whole PUT is rejected. smtpHost must
        // stay as it was, meaning a valid field in the same request is not applied on its own.
        Antwort falsch = admin().put("/api/v1/alerts/settings", Map.of("smtpHost", "anders.kastra.test", "smtpPort", 70000));
        assertEquals(400, falsch.status());
        assertEquals(host, admin().get("/api/v1/alerts/settings").body().path("smtpHost").asText());
    }

    @Test
    void derselbeAlarmInDerSperrfristWirdNichtNochmalZugestellt() throws Exception {
        List<String[]> eingang = new CopyOnWriteArrayList<>();
        HttpServer h = empfaenger(204, eingang);
        try {
            long id = weg(Map.of("kind", "webhook", "target", "http://127.0.0.1:" + h.getAddress().getPort() + "/hook"));
            admin().put("/api/v1/alerts/settings", Map.of("cooldownMinutes", 30));
            // A random key keeps earlier runs and tests out of this key's 30-minute window.
            String schluessel = "PROBE:" + UUID.randomUUID();
            // The first alarm is only queued (PENDING). The identical second alarm within the
            // window is stored as SUPPRESSED, and its delivery text names the cooldown.
            assertEquals("PENDING", alerts.alarm("PROBE", AlertService.CRITICAL, schluessel, "Probe", null).getStatus());
            var zweiter = alerts.alarm("PROBE", AlertService.CRITICAL, schluessel, "Probe", null);
            assertEquals("SUPPRESSED", zweiter.getStatus());
            assertTrue(zweiter.getDelivery().contains("Sperrfrist"), zweiter.getDelivery());

            // The all-clear is not held back by the window and marks the alarm as resolved.
            var entwarnung = alerts.entwarnung("PROBE", schluessel, "Vorbei");
            assertTrue(entwarnung.isResolved());
            // Polls up to 100 × 100 ms = 10 s until two webhook bodies carry the key: the first
            // alarm and the all-clear. The suppressed alarm must not make a third.
            for (int i = 0; i < 100 && eingang.stream().filter(e -> e[1].contains(schluessel)).count() < 2; i++) Thread.sleep(100);
            assertEquals(2, eingang.stream().filter(e -> e[1].contains(schluessel)).count());
            admin().delete("/api/v1/alerts/channels/" + id);
        } finally {
            h.stop(0);
        }
    }
}
