/*
 * Enroll über den Enroll-Port mit dem Ersatz-Agent: ein gültiges Token legt den Node an und wird
 * verbraucht; verbrauchte (wie unbekannte) und auf einen anderen Namen gebundene Tokens, ungültige
 * Hostnamen und schon angemeldete Namen werden abgewiesen (Exit-Code 1, Grund in enroll.log). Ein
 * Token auf genau den Namen oder die Stilllegung des alten Nodes geben den Namen frei.
 */
package com.galrono.kastra.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.StandInAgent;
import com.galrono.kastra.util.Hashing;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Each test builds its own hostnames with name(), so repeated runs and the other tests never
 * compete for the same server row; only the rejection test reuses the existing name of the node
 * from node().
 */
class NodeAnmeldungTest extends IntegrationsTest {

    private static String name(String vorsilbe) {
        // The first 8 characters of a random UUID are hex digits, so "neu" becomes something like
        // "neu-1a2b3c4d.kastra.test", and the result stays a valid DNS name.
        return vorsilbe + "-" + UUID.randomUUID().toString().substring(0, 8) + ".kastra.test";
    }

    /** Enroll in einem eigenen Ordner; liefert den Ordner, wenn rc wie erwartet war. */
    private Path enroll(String token, String hostname, int rc) throws Exception {
        // A new temp directory per attempt keeps each attempt's agent.crt, agent.properties and
        // enroll.log apart, so two enrolls of the same host can have their certificates compared.
        Path dir = Files.createTempDirectory("kastra-enroll-");
        // The message is the agent's enroll.log, so a wrong exit code shows the reason the agent
        // wrote. The log is read before the comparison, so every enroll call must leave an
        // enroll.log, even a successful one.
        assertEquals(rc, StandInAgent.enroll(dir, enrollPort, token, hostname), log(dir));
        return dir;
    }

    private static String log(Path dir) throws Exception {
        return Files.readString(dir.resolve("enroll.log"));
    }

    private Map<String, Object> server(String hostname) {
        // queryForMap expects exactly one row, so this also asserts that exactly one server
        // carries this hostname.
        return jdbc.queryForMap("SELECT id, status, cert_fingerprint FROM server WHERE hostname = ?", hostname);
    }

    private Map<String, Object> token(String token) {
        // The token is looked up by its SHA-256 hex in token_hash, hashed here the same way as the
        // plain token the test holds.
        return jdbc.queryForMap("SELECT used_at, server_id FROM bootstrap_token WHERE token_hash = ?",
                Hashing.sha256Hex(token));
    }

    private static String fingerabdruck(Path dir) throws Exception {
        var cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("agent.crt"))));
        // The fingerprint is SHA-256 hex over the DER encoding of the certificate the agent saved.
        // It must equal server.cert_fingerprint for the enrolled node.
        return Hashing.sha256Hex(cert.getEncoded());
    }

    @Test
    void tokenLegtNodeAnUndIstDanachVerbraucht() throws Exception {
        String host = name("neu");
        String token = StandInAgent.token(jdbc, host);
        Path dir = enroll(token, host, 0);

        Map<String, Object> s = server(host);
        // A freshly enrolled node starts in PENDING, and the panel keeps the fingerprint of
        // exactly the certificate handed to this agent.
        assertEquals("PENDING", s.get("status"));
        assertEquals(fingerabdruck(dir), s.get("cert_fingerprint"));
        assertTrue(Files.readString(dir.resolve("agent.properties")).contains("serverId=" + s.get("id")));
        // The consumed token row points at the server it created.
        assertEquals(s.get("id"), token(token).get("server_id"));
        // A new node is expected to get exactly three server_role rows.
        assertEquals(3, jdbc.queryForObject("SELECT count(*) FROM server_role WHERE server_id = ?",
                Integer.class, s.get("id")));

        // The same token under a different, otherwise free name must now fail.
        Path zweiter = enroll(token, name("zweit"), 1);
        assertTrue(log(zweiter).contains("AGENT_ENROLL_FAILED"), log(zweiter));
    }

    @Test
    void abweisungenLassenTokenUndNodesUnberuehrt() throws Exception {
        // A null hostname makes the token unbound, so it would be accepted for any valid name.
        String offen = StandInAgent.token(jdbc, null);
        // The underscore makes the name invalid before the token is even considered.
        Path ungueltig = enroll(offen, "bad_name.kastra.test", 1);
        assertTrue(log(ungueltig).contains("kein gültiger Rechnername"), log(ungueltig));

        String gebunden = StandInAgent.token(jdbc, name("andere"));
        // The token is bound to one random name and presented with another.
        Path fremd = enroll(gebunden, name("dieser"), 1);
        assertTrue(log(fremd).contains("Das Token gilt nur für den Hostnamen"), log(fremd));

        // This hostname belongs to the node from node(), which is already enrolled.
        String belegt = jdbc.queryForObject("SELECT hostname FROM server WHERE id = ?", String.class, node().serverId);
        // The same unbound token is reused here, which only works because the invalid-name
        // rejection above did not consume it.
        Path doppelt = enroll(offen, belegt, 1);
        assertTrue(log(doppelt).contains("NODE_ALREADY_ENROLLED"), log(doppelt));
        // The case-insensitive count stays 1: the rejected enroll created no second row for the
        // name.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM server WHERE lower(hostname) = lower(?)",
                Integer.class, belegt));

        // used_at stays NULL for both tokens, so no rejected attempt consumed either of them.
        assertNull(token(offen).get("used_at"));
        assertNull(token(gebunden).get("used_at"));
    }

    @Test
    void gebundenesTokenUndStilllegungGebenDenNamenFrei() throws Exception {
        String host = name("ersatz");
        Path erst = enroll(StandInAgent.token(jdbc, host), host, 0);
        // The id comes back as a Number whose concrete class depends on the column type, so it is
        // widened through Number to compare as long.
        long id = ((Number) server(host).get("id")).longValue();

        // Ein Token auf genau diesen Namen übernimmt den Node: dieselbe Kennung, neues Zertifikat.
        Path zweit = enroll(StandInAgent.token(jdbc, host.toUpperCase()), host, 0);
        // This token was bound to the upper-cased name while the agent reports it in lower case,
        // so this step also exercises the case-insensitive binding.
        assertEquals(id, ((Number) server(host).get("id")).longValue());
        assertEquals(fingerabdruck(zweit), server(host).get("cert_fingerprint"));
        // Each enroll yields a new certificate, so the first agent's fingerprint no longer matches
        // the row.
        assertNotEquals(fingerabdruck(erst), fingerabdruck(zweit));

        // Ein ungebundenes Token, sobald der Node stillgelegt ist.
        assertEquals(200, admin().post("/api/v1/nodes/" + id + "/disable", null).status());
        // Once the node is disabled, even an unbound token may take the name. The existing row is
        // reused (same id) and set back to PENDING.
        enroll(StandInAgent.token(jdbc, null), host, 0);
        assertEquals("PENDING", server(host).get("status"));
        assertEquals(id, ((Number) server(host).get("id")).longValue());
    }
}
