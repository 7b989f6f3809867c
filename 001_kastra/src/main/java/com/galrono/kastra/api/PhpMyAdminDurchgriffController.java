/*
 * Forwards browser requests under /phpmyadmin-node/{serverId}/ to that server's node as one
 * COMMAND_PMA_PROXY command and turns the node's JSON answer back into an HTTP response.
 * durchreichen checks access through requireDurchgriff and cuts the path below the server's base.
 * It then packs method, path with query, filtered headers, body and caller address into a JSON
 * object that is sent as the command payload. Request headers are filtered by NICHT_HIN and
 * cookies separately by kekse, so only phpMyAdmin cookies are passed on; response headers are
 * filtered by NICHT_ZURUECK. basis is shared with PhpMyAdminController, which builds its signon
 * URL from it.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.DatabaseService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * phpMyAdmin durch das Panel.
 *
 * Anfragen unter {@link #PRAEFIX} werden als {@code COMMAND_PMA_PROXY} an den
 * Node des Servers gereicht, und dessen Antwort geht an den Browser zurück.
 */
@RestController
public class PhpMyAdminDurchgriffController {

    /** Der Pfad unter dem Panel, unter dem phpMyAdmin eines Servers durchgereicht wird. */
    public static final String PRAEFIX = "/phpmyadmin-node/";

    /** So lange darf der Node für eine Anfrage brauchen, in Sekunden. */
    private static final int TIMEOUT = 600;

    /** Höchstgröße des Anfragerumpfs; darüber geht nichts an den Node. */
    static final int MAX_RUMPF = 32 * 1024 * 1024;

    /** Präfix von Keksen, die nur über HTTPS gesetzt werden. */
    private static final String SECURE = "__Secure-";

    /**
     * Ob ein Keks zu phpMyAdmin oder zur Panel-Anmeldung gehört.
     *
     * @return true, wenn der Keks zu phpMyAdmin gehört
     */
    static boolean pmaKeks(String name) {
        // The __Secure- prefix is stripped before the check, so __Secure-pmaUser counts like
        // pmaUser. The comparison is case-sensitive: kastra_pma, phpMyAdmin_https and pmaUser-1
        // match, PMA_x and any other name do not.
        String n = name.startsWith(SECURE) ? name.substring(SECURE.length()) : name;
        return n.equals("kastra_pma") || n.startsWith("phpMyAdmin") || n.startsWith("pma");
    }

    /** Kopfzeilen, die nicht an den Node gehen. Kekse werden gesondert gefiltert. */
    private static final Set<String> NICHT_HIN = Set.of(
        "connection", "keep-alive", "transfer-encoding", "upgrade",
        "te", "trailer", "proxy-authenticate", "proxy-authorization",
        "content-length",
        "authorization",
        "x-real-ip", "x-forwarded-for", "x-forwarded-proto", "x-forwarded-host", "x-forwarded-port",
        "cookie");

    /** Kopfzeilen aus der Antwort des Nodes, die nicht an den Browser gehen. */
    private static final Set<String> NICHT_ZURUECK = Set.of(
        "connection", "keep-alive", "transfer-encoding", "upgrade",
        "te", "trailer", "proxy-authenticate", "proxy-authorization", "content-length");

    private final ApplyService apply;
    private final DatabaseService databases;
    private final ObjectMapper json = new ObjectMapper();

    public PhpMyAdminDurchgriffController(ApplyService apply, DatabaseService databases) {
        this.apply = apply;
        this.databases = databases;
    }

    /** Die Adresse, unter der phpMyAdmin dieses Servers am Panel liegt. */
    public static String basis(long serverId) {
        // No trailing slash, which pfadUnterBasis relies on to check the segment boundary.
        // Example: server 12 gives /phpmyadmin-node/12.
        return PRAEFIX + serverId;
    }

    /**
     * The ** pattern and the missing method restriction send every HTTP method and every path
     * below the server's base to this one method.
     */
    @RequestMapping(PRAEFIX + "{serverId}/**")
    public ResponseEntity<byte[]> durchreichen(@PathVariable long serverId, HttpServletRequest request)
        throws java.io.IOException {

        // The access check comes first; if it throws, nothing of the request is read or sent to
        // the node.
        databases.requireDurchgriff(serverId);

        // getRequestURI holds the path without the query string, so the query is added separately
        // below.
        String pfad = pfadUnterBasis(request.getRequestURI(), serverId);

        // Basis ohne abschließenden Schrägstrich: auf die Basis mit Schrägstrich umleiten.
        if (pfad.isEmpty()) {
            // A 301 without body; the browser repeats the request with the slash, which then
            // reaches the code below with pfad "/".
            return ResponseEntity.status(301)
                .header(HttpHeaders.LOCATION, basis(serverId) + "/").build();
        }

        String abfrage = request.getQueryString();
        var anfrage = new LinkedHashMap<String, Object>();
        anfrage.put("methode", request.getMethod());
        // The path for the node starts at the slash after the base. Example:
        // /phpmyadmin-node/7/index.php with query route=/ gives pfad /index.php?route=/.
        anfrage.put("pfad", abfrage == null || abfrage.isEmpty() ? pfad : pfad + "?" + abfrage);
        anfrage.put("kopf", koepfe(request));
        // The whole body is read into memory here and placed as bytes in the JSON object, which
        // Jackson writes as a Base64 string.
        anfrage.put("rumpf", rumpf(request));
        anfrage.put("adresse", adresse(request));

        // The base travels as a separate argument next to the JSON request; the timeout is
        // TIMEOUT, 600 seconds, instead of the 60 used for open and close.
        CommandResult ergebnis = apply.run(serverId, CommandType.COMMAND_PMA_PROXY,
            Map.of("basis", basis(serverId)),
            ByteString.copyFrom(json.writeValueAsBytes(anfrage)),
            TIMEOUT);

        String payload = ergebnis.getPayload().toString(StandardCharsets.UTF_8);
        Antwort antwort;
        try {
            // A blank payload counts as {}, which gives status 0, no headers and no body, and so
            // ends as an empty 502.
            antwort = json.readValue(payload.isBlank() ? "{}" : payload, Antwort.class);
        } catch (java.io.IOException e) {
            throw KastraException.of(ErrorCode.PMA_UNREACHABLE,
                    "Die Antwort des Nodes war nicht lesbar. In der Datenbank wurde nichts geändert.")
                .detail(payload);
        }

        var ausgang = new HttpHeaders();
        // Headers are copied with all their values, so repeated headers such as several Set-Cookie
        // lines stay separate lines. Names are lowercased only for the comparison with
        // NICHT_ZURUECK; entries with null name or values are skipped.
        if (antwort.kopf() != null) {
            antwort.kopf().forEach((name, werte) -> {
                if (name == null || werte == null || NICHT_ZURUECK.contains(name.toLowerCase(Locale.ROOT))) {
                    return;
                }
                werte.forEach(wert -> ausgang.add(name, wert));
            });
        }

        // A missing or empty body field gives an empty body; text that is not valid Base64 makes
        // decode throw an IllegalArgumentException, which is not caught here.
        byte[] rumpf = antwort.rumpfBase64() == null || antwort.rumpfBase64().isEmpty()
            ? new byte[0] : Base64.getDecoder().decode(antwort.rumpfBase64());

        // Ein ungültiger Status des Nodes wird als 502 gemeldet.
        int status = antwort.status() >= 100 && antwort.status() <= 999 ? antwort.status() : 502;
        // Example: a node status of 0 or 1000 reaches the browser as 502, while 200 or 404 pass
        // through unchanged.
        return ResponseEntity.status(status).headers(ausgang).body(rumpf);
    }

    /** Die Antwort des Nodes. */
    record Antwort(int status, java.util.Map<String, List<String>> kopf, String rumpfBase64) {}

    /**
     * Der Pfad hinter der Basis des Servers.
     *
     * Geprüft wird die Grenze, nicht nur der Anfang: /phpmyadmin-node/12 beginnt
     * mit der Basis von Server 1, gehört aber nicht zu ihm.
     */
    static String pfadUnterBasis(String uri, long serverId) {
        String basis = basis(serverId);
        // Both checks give the same NOT_FOUND answer, so a wrong server number and a foreign
        // prefix look alike to the caller.
        if (!uri.startsWith(basis)) {
            throw KastraException.of(ErrorCode.NOT_FOUND,
                    "Diese Adresse führt zu keinem phpMyAdmin. Es wurde nichts geöffnet.")
                .hint("Öffne phpMyAdmin über die Datenbank im Panel.");
        }
        String rest = uri.substring(basis.length());
        // Example for server 1 with base /phpmyadmin-node/1: /phpmyadmin-node/12/x leaves "2/x"
        // and is rejected, /phpmyadmin-node/1/x leaves "/x", and /phpmyadmin-node/1 leaves "",
        // which durchreichen answers with a redirect.
        if (!rest.isEmpty() && !rest.startsWith("/")) {
            throw KastraException.of(ErrorCode.NOT_FOUND,
                    "Diese Adresse führt zu keinem phpMyAdmin. Es wurde nichts geöffnet.")
                .hint("Öffne phpMyAdmin über die Datenbank im Panel.");
        }
        return rest;
    }

    /**
     * Die Kopfzeilen für den Node. Von den Keksen gehen nur die von phpMyAdmin
     * mit, zusammengefasst in einer Cookie-Zeile.
     */
    static Map<String, List<String>> koepfe(HttpServletRequest request) {
        // LinkedHashMap keeps the header order of the request.
        var out = new LinkedHashMap<String, List<String>>();
        for (String name : Collections.list(request.getHeaderNames())) {
            // The name is lowercased because NICHT_HIN holds only lowercase names; the Cookie
            // header is skipped here and rebuilt from the filtered cookies below.
            if (NICHT_HIN.contains(name.toLowerCase(Locale.ROOT))) continue;
            out.put(name, Collections.list(request.getHeaders(name)));
        }
        String kekse = kekse(Collections.list(request.getHeaders(HttpHeaders.COOKIE)));
        // If no phpMyAdmin cookie is left, no Cookie header goes to the node at all.
        if (!kekse.isEmpty()) out.put(HttpHeaders.COOKIE, List.of(kekse));
        return out;
    }

    /** Jede Kekszeile spalten, einzeln prüfen und die passenden neu zusammensetzen. */
    static String kekse(List<String> zeilen) {
        var behalten = new ArrayList<String>();
        for (String zeile : zeilen) {
            // Splitting on ";" treats several Cookie lines alike. Example: lines "session=a;
            // pmaUser-1=b" and "phpMyAdmin=c" give "pmaUser-1=b; phpMyAdmin=c".
            for (String k : zeile.split(";")) {
                k = k.trim();
                int gleich = k.indexOf('=');
                // gleich > 0 drops pieces without "=" and pieces starting with it, such as "=x";
                // duplicate cookies are kept in their order.
                if (gleich > 0 && pmaKeks(k.substring(0, gleich).trim())) behalten.add(k);
            }
        }
        return String.join("; ", behalten);
    }

    /** Die Adresse des Aufrufers, bevorzugt aus X-Real-IP, sonst die der Verbindung. */
    private static String adresse(HttpServletRequest request) {
        String echt = request.getHeader("X-Real-IP");
        // A missing or blank X-Real-IP counts as absent, and then the address of the connection is
        // used.
        return echt == null || echt.isBlank() ? request.getRemoteAddr() : echt.trim();
    }

    /** Liest höchstens ein Byte mehr als erlaubt, um eine Überschreitung zu erkennen. */
    private static byte[] rumpf(HttpServletRequest request) throws java.io.IOException {
        // Example: with 33554432 bytes allowed, at most 33554433 are read; getting that many means
        // the body is too large, and the rest of the stream is never read.
        byte[] daten = request.getInputStream().readNBytes(MAX_RUMPF + 1);
        if (daten.length > MAX_RUMPF) {
            throw KastraException.of(ErrorCode.PMA_TOO_LARGE,
                    "Die Datei ist größer als 32 MiB. Sie wurde nicht an den Node geschickt, "
                        + "in der Datenbank wurde nichts geändert.")
                .hint("Lege größere Abzüge über den Dateimanager oder SFTP ab und spiele sie im Terminal mit mariadb ein.");
        }
        // An empty body gives an empty array, which is sent to the node like any other body.
        return daten;
    }
}
