/*
 * Gemeinsame Handgriffe der Tests zu Anmeldung und Konten: Konten über die Benutzerverwaltung des
 * Administrators anlegen, Kunden per SQL, Einmalcodes zum gespeicherten TOTP-Geheimnis, und Anfragen
 * mit Bearer-Token oder eigener Kopfzeile. Anmeldungen ohne Cookie gehen je Testmethode von einer
 * eigenen Loopback-Adresse aus, damit ihre Fehlversuche nicht die Panel-Sperre (PanelBan, fünf je
 * Adresse) für 127.0.0.1 auslösen, die alle Tests des Laufs teilen.
 */
package com.galrono.kastra.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galrono.kastra.IntegrationsTest;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AnmeldeTestBasis extends IntegrationsTest {

    private static final AtomicInteger NAECHSTE_ADRESSE = new AtomicInteger(20);

    /** Die Loopback-Adresse dieser Testmethode (JUnit legt je Methode eine Instanz an). */
    protected final String adresse = "127.0.0." + NAECHSTE_ADRESSE.incrementAndGet();

    /** Legt ein Konto über POST /api/v1/users an und liefert seine Id. */
    protected long konto(String name, String rolle, Long kundeId) {
        Map<String, Object> body = new HashMap<>();
        body.put("username", name);
        body.put("roles", List.of(rolle));
        body.put("customerId", kundeId);
        Antwort a = admin().post("/api/v1/users", body);
        assertEquals(200, a.status(), a.toString());
        return a.body().path("benutzer").path("id").asLong();
    }

    /** Ein Kunde der Standard-Organisation. */
    protected long kunde(String name) {
        return jdbc.queryForObject("INSERT INTO customer (organization_id, name)"
                + " SELECT id, ? FROM organization WHERE slug = 'default' RETURNING id", Long.class, name);
    }

    /**
     * Ein Code, den der Panel für das Konto noch annimmt: der früheste Schritt im Fenster (±1), der
     * nach dem zuletzt verbrauchten liegt; kurz vor einem Schrittwechsel nicht mehr der vorige.
     */
    protected String naechsterCode(String benutzer) throws InterruptedException {
        Map<String, Object> r = jdbc.queryForMap(
                "SELECT totp_secret, totp_last_step FROM app_user WHERE username = ?", benutzer);
        long verbraucht = r.get("totp_last_step") == null ? Long.MIN_VALUE : ((Number) r.get("totp_last_step")).longValue();
        for (int i = 0; i < 160; i++) {
            long jetzt = Einmalcode.schritt();
            long frueh = System.currentTimeMillis() / 1000 % 30 < 25 ? jetzt - 1 : jetzt;
            long s = Math.max(frueh, verbraucht + 1);
            if (s <= jetzt + 1) return Einmalcode.code((String) r.get("totp_secret"), s);
            Thread.sleep(250);
        }
        throw new IllegalStateException("Kein freier Zeitschritt für " + benutzer);
    }

    /** Richtet für die Sitzung TOTP ein (setup und confirm) und liefert das Geheimnis. */
    protected String totpEinrichten(Sitzung s) {
        Antwort setup = s.post("/api/v1/auth/totp/setup", Map.of());
        assertEquals(200, setup.status(), setup.toString());
        String geheimnis = setup.body().path("secret").asText();
        Antwort ok = s.post("/api/v1/auth/totp/confirm", Map.of("code", Einmalcode.code(geheimnis, Einmalcode.schritt())));
        assertEquals(200, ok.status(), ok.toString());
        return geheimnis;
    }

    /** POST ohne Cookie von der Adresse dieser Testmethode. */
    protected Antwort anonym(String pfad, Object body) {
        return anfrage("POST", pfad, body, Map.of());
    }

    /** Anfrage ohne Cookie, mit den gegebenen Kopfzeilen, von der Adresse dieser Testmethode. */
    protected Antwort anfrage(String methode, String pfad, Object body, Map<String, String> kopf) {
        try {
            HttpClient client = HttpClient.newBuilder().localAddress(InetAddress.getByName(adresse)).build();
            var req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pfad))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .method(methode, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
            kopf.forEach(req::header);
            HttpResponse<String> res = client.send(req.build(), HttpResponse.BodyHandlers.ofString());
            String cookie = res.headers().allValues("Set-Cookie").stream()
                    .filter(c -> c.startsWith(SessionService.COOKIE + "="))
                    .map(c -> c.substring(SessionService.COOKIE.length() + 1, c.indexOf(';')))
                    .findFirst().orElse(null);
            return new Antwort(res.statusCode(), res.body().isBlank() ? null : JSON.readTree(res.body()), cookie);
        } catch (Exception e) {
            throw new IllegalStateException(methode + " " + pfad, e);
        }
    }
}
