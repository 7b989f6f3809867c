/*
 * Der erste Start (Bootstrap auf der leeren Datenbank des Testlaufs): Organisation, Plan und der
 * Administrator ohne Passwortanmeldung, dazu sein Notfall-Token; ein weiterer Lauf legt nichts an.
 */
package com.galrono.kastra.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galrono.kastra.IntegrationsTest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs after the application has started on the test database, so the first test only reads what
 * the bootstrap already created, while the second calls the bootstrap again and compares row
 * counts before and after.
 */
class BootstrapTest extends IntegrationsTest {

    @Autowired
    private Bootstrap bootstrap;

    @Test
    void ersterStartLegtAdministratorUndNotfallTokenAn() {
        // One row joins the admin account with its organization; the alias handle carries the
        // database length of the stored user handle, which must be 32.
        Map<String, Object> admin = jdbc.queryForMap("SELECT u.id, u.password_login_enabled, length(u.user_handle) AS handle,"
                + " o.slug, o.name FROM app_user u JOIN organization o ON o.id = u.organization_id WHERE u.username = 'admin'");
        // The bootstrap admin cannot log in with a password, which is why the emergency token
        // checked below is its only way in.
        assertEquals(false, admin.get("password_login_enabled"));
        assertEquals(32, ((Number) admin.get("handle")).intValue());
        assertEquals("Musterbetrieb", admin.get("name"));
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM app_user_role r JOIN app_user u ON u.id = r.user_id"
                + " WHERE u.username = 'admin' AND r.role = 'ADMIN'", Integer.class));
        assertFalse(jdbc.queryForList("SELECT 1 FROM plan p JOIN organization o ON o.id = p.organization_id"
                + " WHERE p.name = 'Standard' AND o.slug = 'default'").isEmpty());

        // Das erste Notfall-Token gehört dem Administrator und gilt 15 Minuten ab dem Start.
        Map<String, Object> token = jdbc.queryForMap("SELECT user_id,"
                + " extract(epoch FROM t.expires_at - u.created_at) AS sekunden"
                + " FROM emergency_token t JOIN app_user u ON u.id = t.user_id ORDER BY t.id LIMIT 1");
        assertEquals(admin.get("id"), token.get("user_id"));
        // The expiry minus the admin's creation time must be 900 seconds, with a tolerance of 60,
        // so any value from 840 to 960 passes; this absorbs the time between creating the user and
        // creating the token.
        assertEquals(15 * 60, ((Number) token.get("sekunden")).doubleValue(), 60);
        // The token creation is audited under the name console rather than under a user account.
        assertFalse(jdbc.queryForList("SELECT 1 FROM audit_log WHERE action = 'AUTH_EMERGENCY_TOKEN_CREATED' AND username = 'console'").isEmpty());
    }

    @Test
    void weitererStartLegtNichtsAn() throws Exception {
        long benutzer = jdbc.queryForObject("SELECT count(*) FROM app_user", Long.class);
        long organisationen = jdbc.queryForObject("SELECT count(*) FROM organization", Long.class);
        // A null argument array is passed; the counts taken just before must be unchanged
        // afterwards.
        bootstrap.run(null);
        assertEquals(benutzer, jdbc.queryForObject("SELECT count(*) FROM app_user", Long.class));
        assertEquals(organisationen, jdbc.queryForObject("SELECT count(*) FROM organization", Long.class));
    }
}
