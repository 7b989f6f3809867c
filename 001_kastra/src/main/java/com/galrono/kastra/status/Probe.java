/*
 * Runs reachability checks against nodes and turns each outcome into a Result with success,
 * elapsed milliseconds and a readable message. HTTP, SMTP and IMAP connect directly on ports 80,
 * 25 and 143. DNS sends a SOA query for a zone, first over UDP and then over TCP, and reads only
 * the answer header. ersteAntwort wraps any of these checks to try a node's addresses in order.
 * I/O failures become unreachable results without a latency instead of exceptions.
 */
package com.galrono.kastra.status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Netzwerk-Pruefungen gegen die Nodes: HTTP, SMTP, IMAP und DNS, jeweils mit
 * Zeitlimit.
 */
@Component
public class Probe {

    private static final Logger log = LoggerFactory.getLogger(Probe.class);

    /** Zeitlimit fuer Verbindungsaufbau und Lesen. */
    private static final int TIMEOUT_MS = 5000;

    /** Ausgang einer Pruefung. */
    public record Result(boolean ok, Integer latencyMs, String message) {

        /** Dieselbe Aussage, mit der Adresse vor der Meldung. */
        Result an(String adresse) {
            return new Result(ok, latencyMs, adresse + ": " + message);
        }

        static Result ok(long startedAt, String message) {
            return new Result(true, millis(startedAt), message);
        }

        static Result fail(long startedAt, String message) {
            return new Result(false, millis(startedAt), message);
        }

        static Result unreachable(String message) {
            return new Result(false, null, message);
        }

        private static Integer millis(long startedAt) {
            // The cap at Integer.MAX_VALUE keeps the cast to int from wrapping to a negative
            // number.
            return (int) Math.min(Integer.MAX_VALUE, System.currentTimeMillis() - startedAt);
        }
    }

    /**
     * Liefert das Ergebnis der ersten Adresse, die erfolgreich antwortet.
     * Antwortet keine, nennt die Meldung alle Adressen und die letzte Fehlermeldung.
     */
    public Result ersteAntwort(List<String> adressen, Function<String, Result> pruefung) {
        if (adressen == null || adressen.isEmpty()) {
            return Result.unreachable("Für diesen Node ist keine Adresse bekannt");
        }
        // With a single address the check's own message is kept and only prefixed; several
        // addresses get the combined failure message below.
        if (adressen.size() == 1) {
            return pruefung.apply(adressen.get(0)).an(adressen.get(0));
        }
        Result letzte = null;
        for (String adresse : adressen) {
            Result r = pruefung.apply(adresse);
            // Stops at the first success, so later addresses are never contacted.
            if (r.ok()) return r.an(adresse);
            letzte = r;
        }
        // letzte cannot be null here: this path needs at least two addresses, and the loop assigns
        // every result. Both a and b failing gives "Keine der Adressen a, b antwortet. Zuletzt: "
        // followed by b's message.
        return new Result(false, letzte.latencyMs(), "Keine der Adressen "
                + String.join(", ", adressen) + " antwortet. Zuletzt: " + letzte.message());
    }

    /** HTTP: jeder Statuscode unter 500 gilt als verfuegbar, ab 500 als Fehler. */
    public Result http(String host) {
        long begonnen = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            URL url = URI.create("http://" + host + "/").toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Redirects are not followed, so a 301 or 302 is the code judged here, and it counts
            // as available because it is below 500.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Kastra-Status/1.0");
            int code = conn.getResponseCode();
            return code < 500
                    ? Result.ok(begonnen, "HTTP " + code)
                    : Result.fail(begonnen, "HTTP " + code);
        } catch (IOException e) {
            // Failures are reported for port 80, except unknown host names, which get no port
            // prefix.
            return Result.unreachable(grund(80, e));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** SMTP: der Server meldet sich mit Code 220. */
    public Result smtp(String host) {
        return banner(host, 25, "220", "SMTP");
    }

    /** IMAP: der Server beantwortet die Verbindung mit "* OK". */
    public Result imap(String host) {
        return banner(host, 143, "* OK", "IMAP");
    }

    private Result banner(String host, int port, String erwartet, String was) {
        long begonnen = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            // Only the greeting line is read; nothing is ever sent to the server.
            String zeile = readLine(socket.getInputStream());
            if (zeile == null || zeile.isBlank()) {
                return Result.fail(begonnen, anPort(port, was + " hat sich nicht gemeldet"));
            }
            // The prefix match is exact and case-sensitive, so any other greeting, such as a 554
            // refusal, fails with the server's own text as its message.
            return zeile.startsWith(erwartet)
                    ? Result.ok(begonnen, zeile.trim())
                    : Result.fail(begonnen, zeile.trim());
        } catch (IOException e) {
            return Result.unreachable(grund(port, e));
        }
    }

    /**
     * DNS: fragt den Knoten nach dem SOA-Eintrag der Zone. Erfolgreich ist die
     * Pruefung nur bei RCODE 0 mit mindestens einer Antwort.
     *
     * <p>Es wird erst UDP versucht und bei Fehlschlag TCP.
     */
    public Result dns(String host, String zone) {
        // TCP is tried only after UDP failed, so a failing check can use up both time limits.
        Result ueberUdp = dnsUdp(host, zone);
        if (ueberUdp.ok()) return ueberUdp;

        Result ueberTcp = dnsTcp(host, zone);
        if (ueberTcp.ok()) return ueberTcp;

        // Beide Protokolle fehlgeschlagen: die Meldung nennt beide, gleiche
        // Meldungen nur einmal.
        String beide = ueberUdp.message().equals(ueberTcp.message())
                ? "UDP und TCP: " + ueberUdp.message()
                : "UDP: " + ueberUdp.message() + " / TCP: " + ueberTcp.message();
        return new Result(false, ueberTcp.latencyMs(), anPort(53, beide));
    }

    private Result dnsUdp(String host, String zone) {
        long begonnen = System.currentTimeMillis();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] frage = query(zone);
            InetAddress ziel = InetAddress.getByName(host);
            socket.send(new DatagramPacket(frage, frage.length, ziel, 53));

            // A datagram longer than 512 bytes is cut to the buffer, which still leaves the
            // 12-byte header for deuten.
            byte[] puffer = new byte[512];
            DatagramPacket antwort = new DatagramPacket(puffer, puffer.length);
            socket.receive(antwort);

            return deuten(begonnen, puffer, antwort.getLength(), zone);
        } catch (IOException e) {
            return Result.unreachable(reason(e));
        }
    }

    private Result dnsTcp(String host, String zone) {
        long begonnen = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, 53), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);

            byte[] frage = query(zone);
            // DNS transportiert sich ueber TCP mit vorangestellter Laenge.
            OutputStream out = socket.getOutputStream();
            // The length goes first as two big-endian bytes. A query for example.org is 29 bytes,
            // sent as 0x00 and then 0x1d.
            out.write((frage.length >> 8) & 0xff);
            out.write(frage.length & 0xff);
            out.write(frage);
            out.flush();

            InputStream in = socket.getInputStream();
            int hoch = in.read();
            int tief = in.read();
            if (hoch < 0 || tief < 0) return Result.fail(begonnen, "keine Antwort");
            int laenge = (hoch << 8) | tief;
            // readNBytes returns fewer bytes if the stream ends early, and deuten is given that
            // actual length.
            byte[] antwort = in.readNBytes(laenge);
            return deuten(begonnen, antwort, antwort.length, zone);
        } catch (IOException e) {
            return Result.unreachable(reason(e));
        }
    }

    private static Result deuten(long begonnen, byte[] antwort, int laenge, String zone) {
        // 12 bytes is the DNS header; anything shorter cannot hold the fields read below.
        if (laenge < 12) return Result.fail(begonnen, "Antwort zu kurz");
        // RCODE is the low four bits of the fourth header byte. Bytes 6 and 7 hold the answer
        // count, high byte first.
        int rcode = antwort[3] & 0x0f;
        int answers = ((antwort[6] & 0xff) << 8) | (antwort[7] & 0xff);
        // RCODE 0 mit Treffer: der Server ist fuer die Zone zustaendig. Jeder
        // andere RCODE heisst: der Server antwortet, aber nicht fuer diese Zone.
        if (rcode != 0) {
            return Result.fail(begonnen, rcodeText(rcode));
        }
        return answers > 0
                ? Result.ok(begonnen, "zuständig für " + zone)
                : Result.fail(begonnen, "nicht zuständig für " + zone);
    }

    private static String rcodeText(int rcode) {
        return switch (rcode) {
            case 1 -> "der Server versteht die Anfrage nicht (FORMERR)";
            case 2 -> "der Server meldet einen eigenen Fehler (SERVFAIL)";
            case 3 -> "diese Zone gibt es dort nicht (NXDOMAIN)";
            case 4 -> "der Server beantwortet solche Anfragen nicht (NOTIMP)";
            case 5 -> "der Server lehnt die Auskunft ab (REFUSED) — er hält sich für diese Zone nicht für zuständig";
            case 9 -> "der Server ist für diese Zone nicht autoritativ (NOTAUTH)";
            default -> "DNS antwortet mit RCODE " + rcode;
        };
    }

    /** Ein minimales DNS-Paket: eine SOA-Frage nach der Zone. */
    private static byte[] query(String zone) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: ID 0x4b53, keine Flags (ohne Rekursion), 1 Frage
        out.write(new byte[] { 0x4b, 0x53, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });
        // Each dot-separated label is written as a length byte followed by its ASCII bytes. For
        // example.org this gives 7, seven letters, 3, three letters, then the zero byte below.
        // Empty labels and labels longer than 63 bytes are skipped.
        for (String teil : zone.split("\\.")) {
            byte[] roh = teil.getBytes(StandardCharsets.US_ASCII);
            if (roh.length == 0 || roh.length > 63) continue;
            out.write(roh.length);
            out.write(roh);
        }
        out.write(0); // Ende des Namens
        out.write(new byte[] { 0x00, 0x06, 0x00, 0x01 }); // TYPE SOA, CLASS IN
        return out.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // Reads byte by byte up to a newline, drops carriage returns and stops after 512
        // characters. End of stream returns what was read so far, possibly an empty string.
        while (sb.length() < 512 && (c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** Stellt der Meldung den gepruefte Port voran. */
    private static String anPort(int port, String meldung) {
        return "Port " + port + ": " + meldung;
    }

    private static String grund(int port, IOException e) {
        // An unknown host already names itself in its message, so it gets no port prefix.
        return e instanceof UnknownHostException
                ? reason(e)
                : anPort(port, reason(e));
    }

    private static String reason(IOException e) {
        if (e instanceof UnknownHostException) {
            return "Der Name " + e.getMessage() + " ist nicht auflösbar";
        }
        String text = e.getMessage();
        // Exceptions without a message fall back to their class name, so the result text is never
        // empty.
        if (text == null || text.isBlank()) text = e.getClass().getSimpleName();
        log.debug("Pruefung fehlgeschlagen: {}", text);
        return text;
    }
}
