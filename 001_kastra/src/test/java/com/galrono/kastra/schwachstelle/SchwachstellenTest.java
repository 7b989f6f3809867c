/*
 * Die Schwachstellen-Abläufe gegen den gestarteten Panel: Der gemeinsame Ersatz-Agent meldet den
 * Debian-Beispielbestand, ein zweiter den Ubuntu-Bestand (beide aus stubs/feeds, abgelegt unter
 * var/lib/kastra/bestand.json), die Quellen kommen aus stubs/feeds über einen HttpServer dieses
 * Tests, der ETags setzt, damit ein zweiter Abruf 304 bekommt. Einstellungen, Lesen, Abruf und
 * Quittieren laufen über die Routen des Panels, der Takt des Bestandslesens über seine Bean; Befunde,
 * Plan und Alarme werden über die API und die Tabellen geprüft.
 */
package com.galrono.kastra.schwachstelle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.StandInAgent;
import com.galrono.kastra.cluster.Leadership;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Setup runs once for the whole class through static fields, so every test sees the same panel,
 * feeds and findings. Tests that change settings or files restore them in finally and then read or
 * fetch again.
 */
class SchwachstellenTest extends IntegrationsTest {

    /**
     * Relative to the working directory. The directory holds both the feed files and the inventory
     * samples copied onto the agents.
     */
    private static final Path FEEDS = Path.of("../stubs/feeds");

    /**
     * Static, so the one server survives across test instances. null means setup has not run yet.
     */
    private static HttpServer feeds;
    /** "pfad status" je Anfrage an die Feed-Attrappe. */
    private static final List<String> anfragen = new CopyOnWriteArrayList<>();
    private static StandInAgent ubuntu;
    private static long debianId;

    @Autowired
    SchwachstellenService service;

    @Autowired
    Leadership leadership;

    private Sitzung admin;

    /**
     * A fresh admin session for every test. The rest runs once, guarded by the class lock and the
     * null check on feeds.
     */
    @BeforeEach
    void vorbereiten() throws Exception {
        admin = admin();
        synchronized (SchwachstellenTest.class) {
            if (feeds != null) return;
            feeds = feedServer();
            // The sources must point at the local feed server before any read or fetch.
            assertEquals(200, admin.put("/api/v1/einstellungen/schwachstellen", quellen()).status());
            debianId = node().serverId;
            // Both inventories are in place and read before the first fetch. The later check on
            // the ubuntu source's bedarf expects the jammy codename and the kernel taken from
            // these inventories.
            bestandAblegen(node(), "bestand-beispiel.json");
            ubuntu = StandInAgent.starten(jdbc, enrollPort, grpcPort, "ubuntu1.schwachstellen.test");
            bestandAblegen(ubuntu, "bestand-ubuntu.json");
            lesen(debianId);
            lesen(ubuntu.serverId);
            abrufen();
        }
    }

    @AfterAll
    static void aufhoeren() {
        // Null checks, because setup may have failed before creating either one.
        if (feeds != null) feeds.stop(0);
        if (ubuntu != null) ubuntu.close();
    }

    @Test
    void abrufHoltJedeQuelleUndNimmtUnveraendertes() {
        // Setup already fetched once, so this fetch already sees a stored state for every source.
        JsonNode erst = abrufen();
        for (JsonNode q : erst.path("quellen")) {
            JsonNode s = q.path("stand");
            assertTrue(q.path("benoetigt").asBoolean(), q.path("name").asText());
            assertTrue(s.path("importId").asLong() > 0, q.toString());
            assertTrue(s.path("eintraege").asInt() > 0, q.toString());
            assertTrue(s.path("fehler").isNull(), q.toString());
        }
        // The ubuntu demand is expected to name the codename first and then ";kernel=" with a
        // linux source. The php demand names branch 8.3.
        assertTrue(stand(erst, "ubuntu").path("bedarf").asText().matches(".*jammy.*;kernel=.*linux.*"));
        assertTrue(stand(erst, "php").path("bedarf").asText().contains("8.3"));

        // Cleared so the 304 checks below see only the requests of the second fetch.
        anfragen.clear();
        JsonNode zweit = abrufen();
        // Unverändert (304): dieselbe Übernahme gilt weiter, ihr Stand ist aber frisch.
        for (String name : List.of("debian", "ubuntu", "kev", "php", "nodejs", "nodejsfassungen", "packagist",
                "maven", "go")) {
            // Unchanged content keeps the same importId, while standAm still moves forward, since
            // the check itself happened.
            assertEquals(stand(erst, name).path("importId").asLong(), stand(zweit, name).path("importId").asLong(), name);
            assertTrue(Instant.parse(stand(zweit, name).path("standAm").asText())
                    .isAfter(Instant.parse(stand(erst, name).path("standAm").asText())), name);
        }
        // The second request sends back the ETag of the first, so the feed server answers 304.
        assertTrue(anfragen.contains("/debian-tracker.json 304"), anfragen.toString());
        assertTrue(anfragen.contains("/com.ubuntu.jammy.cve.oval.xml.bz2 304"), anfragen.toString());
    }

    @Test
    void fehlerUndAbschaltenBleibenVermerkt() {
        JsonNode vorher = abrufen();
        // The feed server listens on an ephemeral port, so the URL is built from its bound
        // address.
        String basis = "http://127.0.0.1:" + feeds.getAddress().getPort();
        try {
            // kev points at a file that does not exist (HTTP 404), and an empty value switches
            // maven off.
            admin.put("/api/v1/einstellungen/schwachstellen",
                    Map.of("quelle.kev", basis + "/fehlt.json", "quelle.maven", ""));
            JsonNode e = abrufen();
            JsonNode kev = stand(e, "kev");
            assertEquals("Die Quelle antwortete mit HTTP 404.", kev.path("fehler").asText());
            assertTrue(kev.path("fehlerDetail").asText().contains("/fehlt.json"));
            // Der bisherige Stand gilt weiter.
            assertEquals(stand(vorher, "kev").path("importId").asLong(), kev.path("importId").asLong());
            // Despite the error, the earlier import with its one KEV entry stays in force.
            assertEquals(1, kev.path("eintraege").asInt());

            JsonNode maven = stand(e, "maven");
            // A disabled source reports an error starting with "Abgeschaltet", has no entries, and
            // its maven findings disappear from the node.
            assertTrue(maven.path("fehler").asText().startsWith("Abgeschaltet"), maven.toString());
            assertEquals(0, maven.path("eintraege").asInt());
            assertFalse(befunde(debianId).stream().anyMatch(b -> "maven".equals(b.path("quelle").asText())));
        } finally {
            // Restoring the URLs and fetching again must bring back the maven finding
            // CVE-2024-90031, which is checked after the finally block.
            admin.put("/api/v1/einstellungen/schwachstellen", quellen());
            abrufen();
        }
        assertTrue(befunde(debianId).stream().anyMatch(b -> "CVE-2024-90031".equals(b.path("kennung").asText())));
    }

    @Test
    void bestandWirdAbgeglichenUndGemeldet() {
        // Keys have the form "kategorie paket kennung". The nicht_erfasst entry ends in a space
        // because its kennung is empty.
        var debian = schluessel(befunde(debianId));
        for (String s : List.of("behebbar openssl CVE-2024-90001", "offen openssl CVE-2024-90002",
                "geringfuegig openssl CVE-2024-90003", "behebbar linux CVE-2024-90010",
                "behebbar php8.3 PHP-8.3.9", "behebbar nodejs-20 CVE-2024-90020",
                "behebbar nodejs-20 NODE-20.11.1", "behebbar golang.org/x/net (crowdsec) CVE-2024-90032",
                "behebbar guzzlehttp/guzzle CVE-2024-90030", "behebbar org.apache.commons:commons-text CVE-2024-90031",
                "nicht_erfasst /usr/local/bin/backup-helper ")) {
            assertTrue(debian.containsKey(s), s + " fehlt in " + debian.keySet());
        }
        // Vor der installierten Fassung behoben: kein Befund.
        assertFalse(debian.keySet().stream().anyMatch(s -> s.endsWith("CVE-2023-90004")));
        // The KEV flag comes from the known-exploited feed, and the nodejs finding keeps its own
        // quelle and the branch's fixed version.
        assertTrue(debian.get("behebbar openssl CVE-2024-90001").path("kev").asBoolean());
        assertEquals("nodejs", debian.get("behebbar nodejs-20 CVE-2024-90020").path("quelle").asText());
        assertEquals("20.11.1", debian.get("behebbar nodejs-20 CVE-2024-90020").path("fixFassung").asText());

        var jammy = schluessel(befunde(ubuntu.serverId));
        // On jammy the fixed version comes from the Ubuntu data, with the distribution's version
        // scheme.
        assertEquals("3.0.2-0ubuntu1.15", jammy.get("behebbar openssl CVE-2024-90001").path("fixFassung").asText());
        assertTrue(jammy.containsKey("offen openssl CVE-2024-90005"), jammy.keySet().toString());
        assertTrue(jammy.containsKey("behebbar linux CVE-2024-90011"), jammy.keySet().toString());
        // CVE-2024-90006 is expected to produce no jammy finding at all.
        assertFalse(jammy.keySet().stream().anyMatch(s -> s.endsWith("CVE-2024-90006")));

        // Die aktiv ausgenutzte Lücke macht den Alarm kritisch.
        var alarm = letzterAlarm("SCHWACHSTELLE:" + debianId);
        // The alert key is "SCHWACHSTELLE:" plus the server id.
        assertEquals("critical", alarm.get("severity"));
        assertEquals(false, alarm.get("resolved"));
        assertTrue(((String) alarm.get("subject")).contains("OpenSSL"), alarm.toString());
    }

    @Test
    void alarmModusAusGibtEntwarnung() {
        try {
            // The new mode only takes effect at the next evaluation, so the node is read again and
            // the resolution is awaited.
            admin.put("/api/v1/einstellungen/schwachstellen", Map.of("alarm", "aus"));
            lesen(ubuntu.serverId);
            warten("Entwarnung", () -> !offen("SCHWACHSTELLE:" + ubuntu.serverId));
        } finally {
            admin.put("/api/v1/einstellungen/schwachstellen", Map.of("alarm", "behebbar"));
        }
        // After the mode is restored, another read must raise the alarm again.
        lesen(ubuntu.serverId);
        warten("neuer Alarm", () -> offen("SCHWACHSTELLE:" + ubuntu.serverId));
    }

    @Test
    void derTaktHoltNurFaelligeBestaende() throws Exception {
        // Tries to make this instance the leader first, up to 100 attempts 300 ms apart, before
        // faelligeHolen is called.
        for (int i = 0; i < 100 && !leadership.istFuehrung(); i++) {
            leadership.bewerben();
            Thread.sleep(300);
        }
        String sql = "SELECT gelesen_am FROM schwachstellen_bestand WHERE server_id = ?";
        // Both inventories were just read in setup, so a first pass is expected to leave
        // gelesen_am untouched.
        var vorher = jdbc.queryForObject(sql, java.sql.Timestamp.class, ubuntu.serverId);
        service.faelligeHolen();
        assertEquals(vorher, jdbc.queryForObject(sql, java.sql.Timestamp.class, ubuntu.serverId));

        // Eine andere gemeldete Bestandskennung macht den Node fällig, ebenso ein Stand von vor 20 Stunden.
        jdbc.update("UPDATE schwachstellen_bestand SET kennung_gemeldet = 'k2' WHERE server_id = ?", ubuntu.serverId);
        service.faelligeHolen();
        var neu = jdbc.queryForObject(sql, java.sql.Timestamp.class, ubuntu.serverId);
        assertTrue(neu.after(vorher));
        // After the re-read, kennung has taken over the reported value 'k2'.
        assertEquals("k2", jdbc.queryForObject("SELECT kennung FROM schwachstellen_bestand WHERE server_id = ?",
                String.class, ubuntu.serverId));

        // Backdating gelesen_am by 21 hours makes the node due again without any change in the
        // reported kennung.
        jdbc.update("UPDATE schwachstellen_bestand SET gelesen_am = now() - interval '21 hours' WHERE server_id = ?",
                ubuntu.serverId);
        service.faelligeHolen();
        assertTrue(jdbc.queryForObject(sql, java.sql.Timestamp.class, ubuntu.serverId).after(neu));
    }

    @Test
    void bestandsfehlerWerdenVermerktUndDerAlteBestandBleibt() throws Exception {
        // The agent reads its inventory below its own root directory.
        Path datei = ubuntu.root.resolve("var/lib/kastra/bestand.json");
        try {
            // The agent reports only an error list. The node keeps the jammy codename and its
            // earlier findings, and the error text is stored in lesestand.
            Files.writeString(datei, "{\"fehler\":[\"dpkg-query: Datenbank gesperrt\"]}");
            JsonNode n = lesen(ubuntu.serverId);
            assertEquals("dpkg-query: Datenbank gesperrt", n.path("lesestand").path("fehler").asText());
            assertEquals("jammy", n.path("codename").asText());
            assertFalse(n.path("befunde").isEmpty());

            // Text that is not JSON gets the fixed message "Antwort nicht lesbar".
            Files.writeString(datei, "kein json");
            assertEquals("Antwort nicht lesbar", lesen(ubuntu.serverId).path("lesestand").path("fehler").asText());
        } finally {
            // Restore the sample and read again, so later tests see the normal ubuntu findings.
            bestandAblegen(ubuntu, "bestand-ubuntu.json");
            lesen(ubuntu.serverId);
        }
        // An unknown node id answers 404.
        assertEquals(404, admin.get("/api/v1/nodes/999999/schwachstellen").status());
    }

    @Test
    void veralteteDatenMeldenAlarmUndEntwarnung() {
        try {
            // A maximum age of zero hours makes every fetched source stale at once. go is switched
            // off to show that a disabled source gets no alarm.
            admin.put("/api/v1/einstellungen/schwachstellen", Map.of("datenHoechstalterStunden", "0", "quelle.go", ""));
            abrufen();
            // Die Quellen werden der Reihe nach geprüft, endoflife.date zuletzt.
            warten("Alarm", () -> offen("SCHWACHSTELLEN_DATEN:lebensende"));
            // Each source has its own key "SCHWACHSTELLEN_DATEN:" plus the source name, and the
            // subject names the source.
            assertTrue(offen("SCHWACHSTELLEN_DATEN:debian"));
            assertEquals("Schwachstellendaten veraltet: Debian Security Tracker",
                    letzterAlarm("SCHWACHSTELLEN_DATEN:debian").get("subject"));
            // Eine abgeschaltete Quelle veraltet nicht.
            assertFalse(offen("SCHWACHSTELLEN_DATEN:go"));
        } finally {
            // Two separate PUTs: quellen() resets every URL including go, but it does not touch
            // the maximum age.
            admin.put("/api/v1/einstellungen/schwachstellen", Map.of("datenHoechstalterStunden", "72"));
            admin.put("/api/v1/einstellungen/schwachstellen", quellen());
            abrufen();
        }
        // Once the sources are fresh again, every alarm is expected to be resolved by the
        // following fetch.
        warten("Entwarnung", () -> !offen("SCHWACHSTELLEN_DATEN:lebensende"));
        assertFalse(offen("SCHWACHSTELLEN_DATEN:debian"));
    }

    @Test
    void einstellungenWerdenGeprueftUndGespeichert() {
        try {
            var a = admin.put("/api/v1/einstellungen/schwachstellen", Map.of("alarm", "kev", "karenzStunden", "12"));
            // The PUT answers with the settings as stored, so the new values can be checked in the
            // response body.
            assertEquals(200, a.status());
            assertEquals("kev", a.body().path("alarm").asText());
            assertEquals(12, a.body().path("karenzStunden").asInt());

            // Ein ungültiger Wert: nichts wird gespeichert, auch der gültige nicht.
            var f = admin.put("/api/v1/einstellungen/schwachstellen", Map.of("alarm", "aus", "karenzStunden", "12h"));
            // One invalid field rejects the whole request, and the answer names the field with the
            // text "ganze Stunden".
            assertEquals(400, f.status());
            assertEquals("VALIDATION_FAILED", f.body().path("code").asText());
            assertEquals("ganze Stunden", f.body().path("fields").path("karenzStunden").asText());
            // An unknown source key is rejected too.
            assertEquals(400, admin.put("/api/v1/einstellungen/schwachstellen", Map.of("quelle.gibtsnicht", "x")).status());
            // alarm is still "kev", so the valid "aus" from the rejected request was not saved.
            assertEquals("kev", admin.get("/api/v1/einstellungen/schwachstellen").body().path("alarm").asText());

            // Was von Hand falsch in der Tabelle steht, gilt als Vorgabe.
            jdbc.update("INSERT INTO setting (key, value) VALUES ('schwachstellen.mindestdringlichkeit', 'HOCH')"
                    + " ON CONFLICT (key) DO UPDATE SET value = EXCLUDED.value");
            jdbc.update("UPDATE setting SET value = ' 24 ' WHERE key = 'schwachstellen.karenzStunden'");
            JsonNode e = admin.get("/api/v1/einstellungen/schwachstellen").body();
            assertEquals("hoch", e.path("mindestdringlichkeit").asText());
            assertEquals(24, e.path("karenzStunden").asInt());
        } finally {
            // Restores the values the other tests rely on: mode behebbar, 48 hours of grace,
            // minimum hoch.
            admin.put("/api/v1/einstellungen/schwachstellen",
                    Map.of("alarm", "behebbar", "karenzStunden", "48", "mindestdringlichkeit", "hoch"));
        }
    }

    @Test
    void quittierenPerListe() {
        JsonNode liste = admin.get("/api/v1/nodes/" + debianId + "/schwachstellen/pruefliste").body();
        assertEquals(Pruefliste.ART, liste.path("art").asText());
        JsonNode offen = null;
        for (JsonNode b : liste.path("befunde")) {
            // Among the listed findings, CVE-2024-90002 is the one to acknowledge below.
            if ("CVE-2024-90002".equals(b.path("kennung").asText())) offen = b;
            // Aktiv ausgenutzt oder per „Aktualisieren“ behebbar: nicht in der Liste.
            assertNotEquals("CVE-2024-90001", b.path("kennung").asText());
            assertNotEquals("CVE-2024-90010", b.path("kennung").asText());
        }
        assertNotNull(offen, liste.toString());
        // genutztVon comes from the usage the agent reports for the package and includes nginx.
        assertTrue(offen.path("genutztVon").toString().contains("nginx"));
        var grunde = new ArrayList<String>();
        // Skipped findings carry their reason as the Pruefliste.Ausschluss name.
        liste.path("ausgelassen").forEach(a -> grunde.add(a.path("grund").asText()));
        assertTrue(grunde.containsAll(List.of("AKTIV_AUSGENUTZT", "AKTUALISIERBAR")), grunde.toString());

        long kev = schluessel(befunde(debianId)).get("behebbar openssl CVE-2024-90001").path("id").asLong();
        long id = offen.path("id").asLong();
        // The header is lower case here, and the upper-case test in PrueflisteTest passes too. The
        // first row names the wrong package, the second the KEV finding, and only the third, with
        // '#' before the id, is valid.
        String text = """
                Einleitung, die nicht zählt
                kastra-quittierung v1
                # Kommentar
                CVE-2024-90002 | nginx | %d | falsches Paket
                CVE-2024-90001 | openssl | %d | aktiv ausgenutzt
                CVE-2024-90002 | openssl | #%d | Betrifft nur DH-Parameter, die Kastra nicht setzt.
                """.formatted(id, kev, id);
        JsonNode a = admin.post("/api/v1/nodes/" + debianId + "/schwachstellen/quittierung", Map.of("text", text)).body();
        // zeilen holds only the data rows, in text order, so index 0 is the row with the wrong
        // package.
        assertEquals(1, a.path("quittiert").asInt(), a.toString());
        assertTrue(a.path("zeilen").get(0).path("fehler").asText().contains("gehört nicht zu"));
        assertTrue(a.path("zeilen").get(1).path("fehler").asText().contains("aktiv ausgenutzt"));
        assertTrue(a.path("zeilen").get(2).path("fehler").isNull());

        JsonNode b = schluessel(befunde(debianId)).get("offen openssl CVE-2024-90002");
        assertEquals("Betrifft nur DH-Parameter, die Kastra nicht setzt.", b.path("quittiertGrund").asText());
        // Once acknowledged, the finding no longer appears in the checklist.
        assertFalse(admin.get("/api/v1/nodes/" + debianId + "/schwachstellen/pruefliste").body().path("befunde")
                .toString().contains("CVE-2024-90002"));
        // Exactly one audit entry. target_id is stored as text, so the id is passed as a string.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM audit_log WHERE action = 'SCHWACHSTELLE_QUITTIERT'"
                + " AND target_id = ? AND detail LIKE 'CVE-2024-90002%'", Integer.class, String.valueOf(debianId)));

        // Without the header the whole text is rejected with 400.
        var ohneKopf = admin.post("/api/v1/nodes/" + debianId + "/schwachstellen/quittierung", Map.of("text", "CVE-1 | x | 1 | y"));
        assertEquals(400, ohneKopf.status());
    }

    @Test
    void aktualisierungsplanNenntPaketeUndGruende() {
        JsonNode plan = admin.get("/api/v1/nodes/" + debianId + "/schwachstellen").body().path("plan");
        var pakete = new ArrayList<String>();
        plan.path("pakete").forEach(p -> pakete.add(p.asText()));
        // Binary packages appear with their architecture suffix, in this expected order. Node.js
        // majors are listed separately as strings.
        assertEquals(List.of("crowdsec:amd64", "libssl3:amd64", "linux-image-6.1.0-18-amd64:amd64", "openssl:amd64",
                "php8.3-fpm:amd64"), pakete);
        assertEquals("[\"20\"]", plan.path("nodejs").toString());
        var gruende = new HashMap<String, String>();
        plan.path("uebersprungen").forEach(u -> gruende.put(u.path("paket").asText(), u.path("grund").asText()));
        // Packages the plan does not update carry a reason. php8.3 is expected not among them.
        assertTrue(gruende.get("guzzlehttp/guzzle").startsWith("Kastra legt diese Fassung fest"));
        assertTrue(gruende.get("org.apache.commons:commons-text").contains("WildFly"));
        assertNull(gruende.get("php8.3"));
    }

    // --- Hilfen ---

    /** Die Quellen auf die Feed-Attrappe. */
    private static Map<String, String> quellen() {
        // The server binds to loopback, so the URL uses the same address and the port chosen at
        // start.
        String b = "http://127.0.0.1:" + feeds.getAddress().getPort();
        // {codename}, {zweig} and {produkt} are placeholders. The request log shows {codename}
        // arriving as jammy.
        return Map.of("quelle.debian", b + "/debian-tracker.json",
                "quelle.ubuntu", b + "/com.ubuntu.{codename}.cve.oval.xml.bz2",
                "quelle.kev", b + "/known_exploited_vulnerabilities.json",
                "quelle.php", b + "/php-{zweig}.json",
                "quelle.nodejs", b + "/nodejs-security-index.json",
                "quelle.nodejsfassungen", b + "/nodejs-dist-index.json",
                "quelle.packagist", b + "/osv/Packagist/all.zip",
                "quelle.maven", b + "/osv/Maven/all.zip",
                "quelle.go", b + "/osv/Go/all.zip",
                "quelle.lebensende", b + "/endoflife/{produkt}.json");
    }

    /**
     * Liefert die Dateien aus stubs/feeds mit ETag; eine passende If-None-Match-Anfrage bekommt 304.
     */
    private static HttpServer feedServer() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            String pfad = x.getRequestURI().getPath();
            // Meldet ein anderer Node des Laufs ein anderes Ubuntu, bekommt er die Datei von jammy.
            Path f = FEEDS.resolve(pfad.substring(1).replaceFirst("^com\\.ubuntu\\.[a-z]+\\.", "com.ubuntu.jammy.")).normalize();
            int status;
            byte[] rumpf = new byte[0];
            if (!f.startsWith(FEEDS) || !Files.isRegularFile(f)) {
                status = 404;
            } else {
                byte[] daten = Files.readAllBytes(f);
                // The ETag is a hash of the content, so unchanged files keep their tag and a
                // second fetch gets 304.
                String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(daten)) + "\"";
                x.getResponseHeaders().set("ETag", etag);
                status = etag.equals(x.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
                if (status == 200) rumpf = daten;
            }
            anfragen.add(pfad + " " + status);
            // Length -1 sends no body for 304 and 404. Writing the empty array afterwards adds
            // nothing.
            x.sendResponseHeaders(status, status == 200 ? rumpf.length : -1);
            x.getResponseBody().write(rumpf);
            x.close();
        });
        s.start();
        return s;
    }

    private static void bestandAblegen(StandInAgent agent, String beispiel) throws Exception {
        Path ziel = agent.root.resolve("var/lib/kastra/bestand.json");
        // The agent may not have the directory yet. REPLACE_EXISTING lets a test restore the
        // sample over an altered file.
        Files.createDirectories(ziel.getParent());
        Files.copy(FEEDS.resolve(beispiel), ziel, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Lässt den Node seinen Bestand neu lesen und wartet, bis Lesen oder Fehler vermerkt sind. */
    private JsonNode lesen(long serverId) {
        // Taken before the POST. A gelesenAm or fehlerAm not earlier than this time shows that
        // this read finished, successfully or not. Polls for up to 30 s.
        Instant vorher = Instant.now();
        assertEquals(200, admin.post("/api/v1/nodes/" + serverId + "/schwachstellen/lesen", Map.of()).status());
        for (int i = 0; i < 300; i++) {
            JsonNode n = admin.get("/api/v1/nodes/" + serverId + "/schwachstellen").body();
            JsonNode l = n.path("lesestand");
            for (String feld : List.of("gelesenAm", "fehlerAm")) {
                if (l.hasNonNull(feld) && !Instant.parse(l.get(feld).asText()).isBefore(vorher)) return n;
            }
            schlafen();
        }
        throw new AssertionError("Bestand von " + serverId + " nicht gelesen");
    }

    /** Stößt den Abruf an und wartet, bis jede benötigte Quelle danach abgerufen wurde. */
    private JsonNode abrufen() {
        // Polls for up to 60 s, and only while no fetch is running. It returns once each needed
        // source has abgerufenAm at or after vorher and this call has sent at least one trigger.
        Instant vorher = Instant.now();
        long angestossen = 0;
        for (int i = 0; i < 600; i++) {
            JsonNode e = admin.get("/api/v1/einstellungen/schwachstellen").body();
            if (!e.path("laeuft").asBoolean()) {
                boolean fertig = true;
                for (JsonNode q : e.path("quellen")) {
                    JsonNode am = q.path("stand").path("abgerufenAm");
                    if (q.path("benoetigt").asBoolean() && (am.isMissingNode() || am.isNull()
                            || Instant.parse(am.asText()).isBefore(vorher))) fertig = false;
                }
                if (fertig && angestossen > 0) return e;
                // Lief gerade ein anderer Abruf, verfällt der Anstoß: noch einmal.
                if (System.currentTimeMillis() - angestossen > 3000) {
                    admin.post("/api/v1/einstellungen/schwachstellen/abruf", Map.of());
                    angestossen = System.currentTimeMillis();
                }
            }
            schlafen();
        }
        throw new AssertionError("Abruf nicht fertig");
    }

    private static JsonNode stand(JsonNode einstellungen, String name) {
        for (JsonNode q : einstellungen.path("quellen")) {
            if (name.equals(q.path("name").asText())) return q.path("stand");
        }
        // An unknown source name fails the test instead of returning a missing node.
        throw new AssertionError(name);
    }

    private List<JsonNode> befunde(long serverId) {
        var out = new ArrayList<JsonNode>();
        admin.get("/api/v1/nodes/" + serverId + "/schwachstellen").body().path("befunde").forEach(out::add);
        return out;
    }

    /** Befunde nach "kategorie paket kennung". */
    private static Map<String, JsonNode> schluessel(List<JsonNode> befunde) {
        var out = new HashMap<String, JsonNode>();
        for (JsonNode b : befunde) {
            // If two findings share a key, the later one overwrites the earlier.
            out.put(b.path("kategorie").asText() + " " + b.path("paket").asText() + " " + b.path("kennung").asText(), b);
        }
        return out;
    }

    private Map<String, Object> letzterAlarm(String key) {
        var a = letzterAlarmOderNull(key);
        assertNotNull(a, key);
        return a;
    }

    private Map<String, Object> letzterAlarmOderNull(String key) {
        // The newest event wins, with id breaking ties between equal created_at values.
        return jdbc.queryForList("SELECT severity, resolved, subject, status FROM alert_event WHERE alert_key = ?"
                + " ORDER BY created_at DESC, id DESC LIMIT 1", key).stream().findFirst().orElse(null);
    }

    /** Steht der Alarm offen, ist sein letzter Eintrag also keine Entwarnung? */
    private boolean offen(String key) {
        var a = letzterAlarmOderNull(key);
        return a != null && !(Boolean) a.get("resolved");
    }

    /** Der Abgleich und die Prüfung der Daten laufen nach dem Lesen und dem Abruf weiter: bis zu 30 s warten. */
    private static void warten(String was, java.util.function.BooleanSupplier bedingung) {
        // Checks the condition up to 300 times at 100 ms intervals, then asserts it one last time
        // so the message names what was awaited.
        for (int i = 0; i < 300 && !bedingung.getAsBoolean(); i++) schlafen();
        assertTrue(bedingung.getAsBoolean(), was);
    }

    private static void schlafen() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the test fails.
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }
}
