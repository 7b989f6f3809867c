/*
 * Das Web-Terminal über den WebSocket /api/v1/terminal mit dem Sitzungs-Cookie: eine Shell auf dem
 * Node der Subscription führt getippte Zeilen aus, jede Zeile steht im Audit, und das Ende der
 * Shell oder ein close schließt die Sitzung. Ohne Anmeldung, als Beobachter oder für eine fremde
 * Subscription öffnet sich nichts.
 */
package com.galrono.kastra.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.security.SessionService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TerminalTest extends IntegrationsTest {

    /** Eine Verbindung zum Terminal: was als Bytes und als Text ankommt, und ob sie zu ist. */
    private final class Terminal implements WebSocket.Listener {
        /**
         * StringBuffer because the WebSocket callbacks run on client threads while the test thread
         * reads and polls.
         */
        final StringBuffer ausgabe = new StringBuffer();
        final StringBuffer texte = new StringBuffer();
        /**
         * Released by onClose so the tests can wait for the server to close the socket.
         */
        final CountDownLatch zu = new CountDownLatch(1);
        WebSocket ws;
        /** Der zuletzt vollständig empfangene Textrahmen. */
        volatile String letzter;
        /**
         * Collects the parts of one text message until last is true; used only in onText.
         */
        private final StringBuilder rahmen = new StringBuilder();

        Terminal(String cookie) {
            var b = HttpClient.newHttpClient().newWebSocketBuilder();
            if (cookie != null) b.header("Cookie", SessionService.COOKIE + "=" + cookie);
            // join waits for the handshake; a refused handshake surfaces as CompletionException
            // wrapping WebSocketHandshakeException.
            ws = b.buildAsync(URI.create("ws://localhost:" + port + "/api/v1/terminal"), this).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
            texte.append(data);
            rahmen.append(data);
            if (last) {
                letzter = rahmen.toString();
                rahmen.setLength(0);
            }
            // The listener must request the next message, or the client delivers no more of them.
            w.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last) {
            byte[] b = new byte[data.remaining()];
            data.get(b);
            ausgabe.append(new String(b, StandardCharsets.UTF_8));
            w.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket w, int code, String reason) {
            zu.countDown();
            return null;
        }

        /**
         * Control messages such as open, resize and close go as JSON text frames.
         */
        void text(Object nachricht) throws Exception {
            ws.sendText(JSON.writeValueAsString(nachricht), true).join();
        }

        void tippen(String zeile) {
            // Typed input goes as a binary frame ending in CR, like an Enter key in a terminal.
            ws.sendBinary(ByteBuffer.wrap((zeile + "\r").getBytes(StandardCharsets.UTF_8)), true).join();
        }

        /**
         * Polls every 100 ms up to 100 times, about 10 seconds, then checks once more for the
         * result.
         */
        boolean warteAuf(StringBuffer wo, String was) throws InterruptedException {
            for (int i = 0; i < 100 && !wo.toString().contains(was); i++) Thread.sleep(100);
            return wo.toString().contains(was);
        }

        JsonNode letzterText() throws Exception {
            return JSON.readTree(letzter);
        }
    }

    private String cookie(String benutzer) {
        // An emergency token login gives a session cookie for the user without a password.
        return gast().post("/api/v1/auth/login/emergency", Map.of("token", auth.createEmergencyToken(benutzer))).cookie();
    }

    private long subscription() throws Exception {
        // The random eight-character suffix keeps subscription names distinct across tests and
        // runs.
        return admin().post("/api/v1/subscriptions", Map.of("name", "terminal-" + UUID.randomUUID().toString().substring(0, 8),
                "serverId", node().serverId)).body().path("id").asLong();
    }

    @Test
    void shellFuehrtZeilenAusUndProtokolliertSie() throws Exception {
        long sub = subscription();
        Terminal t = new Terminal(cookie("admin"));
        t.text(Map.of("type", "open", "subscriptionId", sub, "cols", 100, "rows", 30));
        t.text(Map.of("type", "resize", "cols", 120, "rows", 40));
        // "kastra-42" appears only if the shell evaluated $((6*7)), while the audit detail holds
        // the line as typed.
        t.tippen("echo kastra-$((6*7))");
        assertTrue(t.warteAuf(t.ausgabe, "kastra-42"), t.ausgabe.toString());
        assertEquals(1, audit(sub, "TERMINAL_COMMAND", "echo kastra-$((6*7))"));

        t.text(Map.of("type", "close"));
        // After close the server sends a final "closed" text frame and then closes the socket.
        assertTrue(t.zu.await(10, TimeUnit.SECONDS));
        assertEquals("closed", t.letzterText().path("type").asText());
        assertEquals(1, audit(sub, "TERMINAL_CLOSE", null));
    }

    @Test
    void endeDerShellSchliesstDieSitzungMitRuecksprungwert() throws Exception {
        long sub = subscription();
        Terminal t = new Terminal(cookie("admin"));
        t.text(Map.of("type", "open", "subscriptionId", sub));
        // The shell's exit code 3 appears in the reason of the last text frame.
        t.tippen("exit 3");
        assertTrue(t.zu.await(10, TimeUnit.SECONDS), t.ausgabe.toString());
        assertEquals("Die Sitzung wurde beendet (Rücksprungwert 3).", t.letzterText().path("reason").asText());
    }

    @Test
    void ohneAnmeldungAlsBeobachterOderFremdKeinTerminal() throws Exception {
        var ohne = assertThrows(CompletionException.class, () -> new Terminal(null));
        // Without a cookie the handshake is refused with 401.
        assertEquals(401, ((WebSocketHandshakeException) ohne.getCause()).getResponse().statusCode());

        long kunde = jdbc.queryForObject("SELECT min(id) FROM customer", Long.class);
        String name = "leser-" + UUID.randomUUID().toString().substring(0, 8);
        // A READONLY user of the lowest customer id may log in, but its handshake is refused with
        // 403.
        assertEquals(200, admin().post("/api/v1/users", Map.of("username", name, "roles", List.of("READONLY"),
                "customerId", kunde)).status());
        var leser = assertThrows(CompletionException.class, () -> new Terminal(cookie(name)));
        assertEquals(403, ((WebSocketHandshakeException) leser.getCause()).getResponse().statusCode());

        Terminal t = new Terminal(cookie("admin"));
        // No subscription has id Long.MAX_VALUE, so the server answers with an error frame
        // NOT_FOUND and closes.
        t.text(Map.of("type", "open", "subscriptionId", Long.MAX_VALUE));
        assertTrue(t.zu.await(10, TimeUnit.SECONDS));
        assertEquals("error", t.letzterText().path("type").asText());
        assertEquals("NOT_FOUND", t.letzterText().path("code").asText());
    }

    /** Audit-Einträge der Subscription mit der Aktion (und dem Text); wartet kurz auf den ersten. */
    private int audit(long sub, String aktion, String detail) throws InterruptedException {
        int n = 0;
        // Audit entries may be written after the shell output arrives, so it retries up to 50
        // times 100 ms apart and stops at the first nonzero count.
        for (int i = 0; i < 50 && n == 0; i++) {
            if (i > 0) Thread.sleep(100);
            // The detail is bound twice; if it is null, the IS NULL test matches any detail.
            n = jdbc.queryForObject("SELECT count(*) FROM audit_log WHERE action = ? AND target_id = ?"
                    + " AND (CAST(? AS text) IS NULL OR detail = ?)", Integer.class, aktion, String.valueOf(sub), detail, detail);
        }
        return n;
    }
}
