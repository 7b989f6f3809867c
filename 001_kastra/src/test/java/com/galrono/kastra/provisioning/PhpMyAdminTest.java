/*
 * phpMyAdmin über das Panel: eine Sitzung öffnen, sich über den Durchgriff anmelden (der Ersatz-Agent
 * setzt den Keks), Seiten mit und ohne Keks, die Sitzung schließen; eine gesperrte Subscription
 * bekommt keine Sitzung.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * AnwendungsTestBasis supplies abo(), node() and roh(), a raw HTTP call whose second argument is
 * the Cookie header value.
 */
class PhpMyAdminTest extends AnwendungsTestBasis {

    @Test
    void oeffnenAnmeldenDurchreichenSchliessen() throws Exception {
        Antwort db = admin().post("/api/v1/databases", Map.of("subscriptionId", abo().path("id").asLong(), "name", "pma" + kurz()));
        String pfad = "/api/v1/databases/" + db.body().path("id").asLong() + "/phpmyadmin";
        // Opening a session answers with a sign-on URL under the node's phpMyAdmin path.
        JsonNode offen = admin().post(pfad, null).body();
        String basis = "/phpmyadmin-node/" + node().serverId;
        assertTrue(offen.path("url").asText().startsWith(basis + "/kastra-signon.php?token="), String.valueOf(offen));
        // The greedy ".*token=" strips everything up to the last "token=", leaving only the token
        // value.
        String token = offen.path("url").asText().replaceFirst(".*token=", "");

        HttpResponse<String> anmeldung = roh(offen.path("url").asText(), "");
        // Sign-on answers with a redirect to index.php and sets the phpMyAdmin cookie to the
        // token.
        assertEquals(302, anmeldung.statusCode());
        assertEquals(List.of(basis + "/index.php"), anmeldung.headers().allValues("Location"));
        assertTrue(anmeldung.headers().firstValue("Set-Cookie").orElse("").startsWith("phpMyAdmin=" + token));

        // An unrelated second cookie in the header must not stop the session cookie from being
        // recognised.
        HttpResponse<String> seite = roh(basis + "/index.php", "phpMyAdmin=" + token + "; fremd=x");
        assertEquals(200, seite.statusCode());
        // The page body must contain the database's name.
        assertTrue(seite.body().contains(db.body().path("name").asText()), seite.body());
        // Without the cookie the proxied page is refused with 401.
        assertEquals(401, roh(basis + "/index.php", "").statusCode());

        // Closing takes the token as a query parameter. Afterwards the same cookie is refused with
        // 401.
        assertEquals("closed", admin().delete(pfad + "?token=" + token).body().path("status").asText());
        assertEquals(401, roh(basis + "/index.php", "phpMyAdmin=" + token).statusCode());
    }

    @Test
    void gesperrteSubscriptionBekommtKeineSitzung() throws Exception {
        JsonNode abo = abo();
        Antwort db = admin().post("/api/v1/databases", Map.of("subscriptionId", abo.path("id").asLong(), "name", "pma" + kurz()));
        // Suspends the shared subscription before asking for a session.
        assertEquals(200, admin().post("/api/v1/subscriptions/" + abo.path("id").asLong() + "/suspend", null).status());
        Antwort offen = admin().post("/api/v1/databases/" + db.body().path("id").asLong() + "/phpmyadmin", null);
        // A suspended subscription gets FORBIDDEN instead of a sign-on URL.
        assertEquals("FORBIDDEN", offen.body().path("code").asText());
        // The bare base path without a trailing slash answers with 301.
        assertEquals(301, roh("/phpmyadmin-node/" + node().serverId, "").statusCode());
    }
}
