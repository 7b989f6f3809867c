/*
 * Downloads one source's data over HTTP into a local file, using a conditional request when a
 * .meta file records an earlier download from the same address. holen checks the address, loads
 * the stored ETag and Last-Modified, and sends a GET that asks for gzip. A 304 leaves the existing
 * file as it is. A 200 is streamed into a .teil file under a size limit, moved over the target,
 * and only then recorded in a fresh .meta file. Failures surface as IOException; Fehlgeschlagen
 * adds a short message, technical detail and, for HTTP errors, the status.
 */
package com.galrono.kastra.schwachstelle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lädt die Daten einer Quelle per HTTP in eine Datei. Eine {@code .meta}-Datei daneben hält
 * Adresse, ETag und Last-Modified fest, damit der nächste Abruf bedingt erfolgen kann.
 */
public final class QuellenAbruf {

    private static final Logger log = LoggerFactory.getLogger(QuellenAbruf.class);

    /** Obergrenze je Datei in Bytes (512 MiB). */
    static final long HOECHSTENS = 512L * 1024 * 1024;

    /**
     * One client per instance, reused by every holen call: 15 seconds to connect, while each
     * request separately allows five minutes. Redirect.NORMAL follows redirects except from HTTPS
     * to HTTP.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Sent as the User-Agent header of every request.
     */
    private final String kennung;

    public QuellenAbruf(String kennung) {
        this.kennung = kennung;
    }

    /** {@code neu} false heißt: Die Quelle meldet keinen neuen Stand (304), die vorhandene Datei gilt weiter. */
    public record Ergebnis(Path datei, boolean neu) {
    }

    /**
     * Lädt {@code adresse} nach {@code ziel} oder bestätigt, dass {@code ziel} schon aktuell ist.
     * Bei einem Fehler während des Ladens bleibt keine halbe Datei zurück.
     */
    public Ergebnis holen(String adresse, Path ziel) throws IOException, InterruptedException {
        final URI uri;
        try {
            uri = URI.create(adresse);
        } catch (IllegalArgumentException e) {
            throw new Fehlgeschlagen("Die Adresse " + adresse + " ist ungültig.", e.getMessage());
        }
        // A relative address has no scheme and is rejected here too, as are schemes such as file
        // or ftp.
        if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) {
            throw new Fehlgeschlagen("Die Adresse " + adresse + " ist keine http(s)-Adresse.", "");
        }
        Files.createDirectories(ziel.getParent());
        Path meta = ziel.resolveSibling(ziel.getFileName() + ".meta");
        Properties vorher = new Properties();
        // Stored validators count only while the target file still exists; otherwise a 304 would
        // leave nothing to use, so the request goes out unconditionally.
        if (Files.exists(ziel) && Files.exists(meta)) {
            try (InputStream in = Files.newInputStream(meta)) {
                vorher.load(in);
            }
        }

        HttpRequest.Builder req = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMinutes(5))
                .header("User-Agent", kennung)
                .header("Accept-Encoding", "gzip")
                .GET();
        // Bedingter Abruf nur, wenn der gespeicherte Stand zur selben Adresse gehört.
        if (!vorher.getProperty("adresse", "").equals(adresse)) {
            vorher.clear();
        }
        if (!vorher.getProperty("etag", "").isEmpty()) {
            req.header("If-None-Match", vorher.getProperty("etag"));
        }
        if (!vorher.getProperty("lastModified", "").isEmpty()) {
            req.header("If-Modified-Since", vorher.getProperty("lastModified"));
        }

        HttpResponse<InputStream> res = http.send(req.build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream rumpf = res.body()) {
            // On 304 neither the file nor the .meta file is touched.
            if (res.statusCode() == 304) {
                return new Ergebnis(ziel, false);
            }
            if (res.statusCode() != 200) {
                // At most 2000 bytes of the error body go into the detail; the message itself only
                // names the status.
                var text = new String(rumpf.readNBytes(2000), StandardCharsets.UTF_8);
                throw new Fehlgeschlagen("Die Quelle antwortete mit HTTP " + res.statusCode() + ".",
                        "GET " + adresse + "\nHTTP " + res.statusCode() + "\n" + text, res.statusCode());
            }
            // HttpClient does not decode gzip itself, so the body is unwrapped here when
            // Content-Encoding says gzip.
            boolean gzip = res.headers().firstValue("Content-Encoding").orElse("")
                    .toLowerCase(Locale.ROOT).contains("gzip");
            Path teil = ziel.resolveSibling(ziel.getFileName() + ".teil");
            try (InputStream in = gzip ? new GZIPInputStream(rumpf) : rumpf;
                 OutputStream out = Files.newOutputStream(teil)) {
                byte[] puffer = new byte[65536];
                long summe = 0;
                // The limit counts bytes after decompression, so a small gzip body that expands
                // past 536,870,912 bytes is refused as well.
                for (int n; (n = in.read(puffer)) > 0;) {
                    summe += n;
                    if (summe > HOECHSTENS) {
                        throw new Fehlgeschlagen("Die Datei ist größer als erlaubt und wurde verworfen.",
                                "GET " + adresse + ": mehr als " + HOECHSTENS + " Bytes");
                    }
                    out.write(puffer, 0, n);
                }
            } catch (IOException e) {
                Files.deleteIfExists(teil);
                throw e;
            }
            // The atomic replace means readers see either the old file or the complete new one,
            // never a partial file.
            Files.move(teil, ziel, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

            Properties neu = new Properties();
            neu.setProperty("adresse", adresse);
            List<String> etag = res.headers().allValues("ETag");
            // A missing ETag or Last-Modified is stored as an empty string, which the next call
            // treats as absent and sends no matching header.
            neu.setProperty("etag", etag.isEmpty() ? "" : etag.get(0));
            neu.setProperty("lastModified", res.headers().firstValue("Last-Modified").orElse(""));
            try (OutputStream out = Files.newOutputStream(meta)) {
                neu.store(out, "Stand der Datei daneben");
            }
            log.info("Schwachstellendaten {} geladen ({} Bytes)", adresse, Files.size(ziel));
            return new Ergebnis(ziel, true);
        }
    }

    /** Ein beschriebener Fehlschlag: die Meldung für den Aufrufer, {@code detail} für die Fehlersuche. */
    public static final class Fehlgeschlagen extends IOException {

        private final String detail;
        /**
         * 0 when no HTTP status applies, otherwise the status the source returned, e.g. 404.
         */
        private final int status;

        Fehlgeschlagen(String meldung, String detail) {
            this(meldung, detail, 0);
        }

        /** {@code status} 0: kein HTTP-Status im Spiel, sonst der Status der Quelle. */
        Fehlgeschlagen(String meldung, String detail, int status) {
            super(meldung);
            this.detail = detail;
            this.status = status;
        }

        public String detail() {
            return detail;
        }

        public int status() {
            return status;
        }
    }
}
