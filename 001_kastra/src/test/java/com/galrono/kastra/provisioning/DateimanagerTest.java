/*
 * Der Dateimanager einer Domain über die API mit dem Ersatz-Agent: Liste, Schreiben und Lesen,
 * Hochladen in Teilen und Herunterladen, Papierkorb mit Zurückholen und Leeren, Archiv als Aufgabe
 * und Auspacken (ein Archiv mit einem Eintrag, der das Ziel verließe, wird abgewiesen);
 * dazu der Ordnerbaum und die gesperrten Punktdateien aus dem error.log. Eine gesperrte
 * Subscription schließt den Dateimanager.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.security.SessionService;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class DateimanagerTest extends HostingTestBasis {

    private final HttpClient http = HttpClient.newHttpClient();

    private String cookie() {
        return gast().post("/api/v1/auth/login/emergency", Map.of("token", auth.createEmergencyToken("admin"))).cookie();
    }

    /** Ein Teil eines Uploads als multipart/form-data. */
    private int hochladen(String cookie, String pfad, String datei, String uploadId, long offset, boolean fertig,
                          byte[] inhalt) throws Exception {
        String grenze = "grenze" + kurz();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + grenze + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"teil\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(inhalt);
        body.write(("\r\n--" + grenze + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String url = "http://localhost:" + port + pfad + "/upload?path=" + URLEncoder.encode(datei, StandardCharsets.UTF_8)
                + "&uploadId=" + uploadId + "&offset=" + offset + "&final=" + fertig;
        return http.send(HttpRequest.newBuilder(URI.create(url))
                .header("Cookie", SessionService.COOKIE + "=" + cookie)
                .header("Content-Type", "multipart/form-data; boundary=" + grenze)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private static boolean hat(JsonNode liste, String name) {
        return StreamSupport.stream(liste.spliterator(), false).anyMatch(e -> name.equals(e.path("name").asText()));
    }

    @Test
    void schreibenLesenHochladenPapierkorbUndArchiv() throws Exception {
        JsonNode abo = abo();
        JsonNode d = domain(abo, "php");
        String host = d.path("hostname").asText();
        String pfad = "/api/v1/domains/" + d.path("id").asLong() + "/files";
        Sitzung admin = admin();
        Path docroot = aufKnoten(d.path("documentRoot").asText());
        zustand(z -> !vhostIm(z, host).isMissingNode() && Files.isDirectory(docroot));

        assertEquals(200, admin.put(pfad + "/content", Map.of("path", "/httpdocs/index.php", "content", "<?php echo 1;")).status());
        assertTrue(hat(admin.get(pfad + "?path=/httpdocs").body().path("entries"), "index.php"));
        assertEquals("<?php echo 1;", admin.get(pfad + "/content?path=/httpdocs/index.php").body().path("content").asText());

        String cookie = cookie();
        String id = "u" + kurz();
        assertEquals(200, hochladen(cookie, pfad, "/httpdocs/daten.txt", id, 0, false, "erster-".getBytes()));
        assertEquals(200, hochladen(cookie, pfad, "/httpdocs/daten.txt", id, 7, true, "zweiter".getBytes()));
        HttpResponse<String> geladen = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + pfad
                        + "/download?path=/httpdocs/daten.txt")).header("Cookie", SessionService.COOKIE + "=" + cookie).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("erster-zweiter", geladen.body());
        assertTrue(geladen.headers().firstValue("Content-Disposition").orElse("").contains("daten.txt"));

        assertEquals(200, admin.delete(pfad + "?path=/httpdocs/daten.txt").status());
        JsonNode korb = admin.get(pfad + "/trash").body();
        String eintrag = StreamSupport.stream(korb.spliterator(), false)
                .filter(e -> e.path("originalPath").asText().endsWith(host + "/httpdocs/daten.txt"))
                .findFirst().orElseThrow().path("id").asText();
        assertEquals(200, admin.post(pfad + "/trash/" + eintrag + "/restore", null).status());
        assertTrue(hat(admin.get(pfad + "?path=/httpdocs").body().path("entries"), "daten.txt"));
        admin.delete(pfad + "?path=/httpdocs/daten.txt");
        assertEquals(200, admin.delete(pfad + "/trash").status());
        assertEquals(0, admin.get(pfad + "/trash").body().size());

        Antwort archiv = admin.post(pfad + "/archive", Map.of("path", "/httpdocs", "paths", List.of("index.php"),
                "target", "/httpdocs/paket.zip"));
        assertEquals("SUCCEEDED", aufgabe(archiv.body().path("jobId").asLong()).path("status").asText());
        try (ZipFile zip = new ZipFile(docroot.resolve("paket.zip").toFile())) {
            assertTrue(zip.getEntry("index.php") != null);
        }
        assertEquals(200, admin.post(pfad + "/extract", Map.of("path", "/httpdocs/paket.zip", "target", "/entpackt")).status());
        assertEquals("<?php echo 1;", Files.readString(docroot.resolveSibling("entpackt/index.php")));
        try (var zip = new ZipOutputStream(Files.newOutputStream(docroot.resolve("boese.zip")))) {
            zip.putNextEntry(new ZipEntry("gut.txt"));
            zip.putNextEntry(new ZipEntry("../../../../boese.txt"));
        }
        assertEquals("FILE_PATH_OUTSIDE_HOME", admin.post(pfad + "/extract", Map.of("path", "/httpdocs/boese.zip",
                "target", "/entpackt")).body().path("code").asText());
        assertFalse(Files.exists(docroot.resolveSibling("entpackt/gut.txt")), "nichts wird ausgepackt");

        admin.post("/api/v1/subscriptions/" + abo.path("id").asLong() + "/suspend", null);
        assertEquals("FORBIDDEN", admin.get(pfad).body().path("code").asText());
    }

    @Test
    void ordnerbaumUndGesperrtePunktdateien() throws Exception {
        JsonNode abo = abo();
        JsonNode d = domain(abo, "static");
        String host = d.path("hostname").asText();
        String pfad = "/api/v1/domains/" + d.path("id").asLong();
        Sitzung admin = admin();
        Path verzeichnis = aufKnoten(d.path("directory").asText());
        zustand(z -> !vhostIm(z, host).isMissingNode() && Files.isDirectory(verzeichnis));

        JsonNode baum = admin.get(pfad + "/pfade?path=" + abo.path("homeDir").asText()).body();
        assertEquals(abo.path("unixUser").asText(), baum.path("benutzer").asText());
        assertTrue(StreamSupport.stream(baum.path("eintraege").spliterator(), false)
                .anyMatch(e -> host.equals(e.path("name").asText()) && e.path("verzeichnis").asBoolean()), baum.toString());

        Path log = aufKnoten(Protokollpfad.WURZEL + "/" + abo.path("unixUser").asText() + "/" + host + "/error.log");
        Files.createDirectories(log.getParent());
        Files.writeString(log, String.join("\n",
                "2026/01/01 10:00:00 [error] 1#1: *1 access forbidden by rule, client: 198.51.100.7, request: \"GET /.env HTTP/1.1\"",
                "2026/01/01 10:00:01 [error] 1#1: *2 access forbidden by rule, client: 198.51.100.7, request: \"GET /.env?x=1 HTTP/1.1\"",
                "2026/01/01 10:00:02 [error] 1#1: *3 access forbidden by rule, client: 198.51.100.7, request: \"GET /app/.git/config HTTP/1.1\"",
                "2026/01/01 10:00:03 [error] 1#1: *4 open() failed, request: \"GET /.htaccess HTTP/1.1\"") + "\n");
        admin.put(pfad + "/webserver", Map.of("dotfileExceptions", List.of(".git")));
        JsonNode befunde = admin.get(pfad + "/punktdateien/befunde").body().path("befunde");
        assertEquals(2, befunde.size(), befunde.toString());
        assertEquals(".env", befunde.get(0).path("name").asText());
        assertEquals(2, befunde.get(0).path("anzahl").asInt());
        assertFalse(befunde.get(0).path("ausgenommen").asBoolean());
        assertTrue(befunde.get(1).path("ausgenommen").asBoolean());
    }
}
