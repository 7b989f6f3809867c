/*
 * Counts which dot files of a domain were requested and blocked, by reading filtered lines of the
 * domain's error.log from the node. befunde first gets a Ziel from ziel in a read-only
 * transaction. It then asks the node through COMMAND_LOG_READ for the last lines containing
 * MELDUNG, takes the request path from each line, groups the hits by the first dot segment and
 * sorts them by count. Each entry is marked if its name is among the vhost's dotfile exceptions,
 * and the answer also tells whether dot files are open for the vhost.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.WebserverSettings;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.Protokollpfad;
import com.galrono.kastra.provisioning.VhostService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die Punktdateien einer Domain.
 *
 * Der Webserver sperrt Anfragen auf Punktdateien und meldet sie im error.log
 * mit "access forbidden by rule". Aus diesen Zeilen wird gezählt, welche
 * Punktdateien angefragt wurden.
 */
@RestController
@RequestMapping("/api/v1/domains/{vhostId}/punktdateien")
public class PunktdateiController {

    /** Der Satz, der aus einer Zeile eine Punktdatei-Meldung macht. */
    private static final String MELDUNG = "access forbidden by rule";
    /**
     * Group 2 is the path after the method in the quoted request field of a log line; \S+ stops at
     * the first space.
     */
    private static final Pattern ANFRAGE = Pattern.compile("request: \"(\\S+) (\\S+)");

    private final VhostService vhostService;
    private final ApplyService apply;
    /**
     * The controller's own Spring proxy, so that calling ziel from befunde goes through the proxy
     * and gets ziel's transaction.
     */
    private final ObjectProvider<PunktdateiController> self;
    private final ObjectMapper json = new ObjectMapper();

    public PunktdateiController(VhostService vhostService, ApplyService apply,
                                ObjectProvider<PunktdateiController> self) {
        this.vhostService = vhostService;
        this.apply = apply;
        this.self = self;
    }

    /** Was zum Abfragen gebraucht wird, in einer lesenden Transaktion ermittelt. */
    record Ziel(long serverId, String logPfad, Set<String> ausgenommen, boolean offen) {}

    @Transactional(readOnly = true)
    public Ziel ziel(long vhostId) {
        // All database reads happen in here, so befunde holds no transaction while it waits up to
        // 60 seconds for the node.
        Vhost vhost = vhostService.requireVisible(vhostId);
        Server server = vhost.getSubscription().getServer();
        if (server == null) throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);

        WebserverSettings w = vhost.getWebserver();
        var ausgenommen = new LinkedHashSet<String>();
        // The exceptions are copied into a set, which drops duplicates and gives befunde a direct
        // lookup; missing settings or exceptions give an empty set.
        if (w != null && w.getDotfileExceptions() != null) {
            ausgenommen.addAll(Arrays.asList(w.getDotfileExceptions()));
        }

        // offen is false when the vhost has no webserver settings.
        return new Ziel(server.getId(),
            Protokollpfad.datei(vhost, "error.log"),
            ausgenommen,
            w != null && w.isDotfilesOpen());
    }

    /**
     * Die gesperrten Anfragen auf Punktdateien dieser Domain, nach Häufigkeit
     * geordnet, aus den letzten Zeilen des error.log.
     */
    @GetMapping("/befunde")
    public Map<String, Object> befunde(@PathVariable long vhostId,
                                       @RequestParam(defaultValue = "500") int lines) {
        // Über den Proxy, damit die Transaktion von ziel() greift.
        Ziel ziel = self.getObject().ziel(vhostId);

        // lines is clamped to 1..5000: 0 becomes 1, 10000 becomes 5000, and the default is 500.
        // MELDUNG also goes to the node as the filter.
        String payload = apply.run(ziel.serverId(), CommandType.COMMAND_LOG_READ,
            Map.of("path", ziel.logPfad(),
                   "lines", String.valueOf(Math.min(Math.max(lines, 1), 5000)),
                   "filter", MELDUNG),
            60).getPayload().toString(StandardCharsets.UTF_8);

        JsonNode zeilen;
        // An empty payload counts as an empty array and yields no findings.
        try { zeilen = json.readTree(payload.isEmpty() ? "[]" : payload); }
        catch (IOException e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Antwort des Nodes war nicht lesbar.")
                .detail(payload);
        }

        var befunde = new LinkedHashMap<String, Befund>();
        for (JsonNode zeile : zeilen) {
            // asText("") turns a missing text field into an empty string, which then fails the
            // check below and is skipped.
            String text = zeile.path("text").asText("");
            // Nur Zeilen mit der Sperrmeldung zählen.
            if (!text.contains(MELDUNG)) continue;

            // A line without a matching request field gives an empty path, for which punktdateiIn
            // returns null, so the line is skipped.
            String pfad = pfadAus(text);
            String datei = punktdateiIn(pfad);
            if (datei == null) continue;

            // The first path creates the entry, but every later hit overwrites beispiel, so it
            // ends as the path of the last hit.
            Befund b = befunde.computeIfAbsent(datei, d -> new Befund(d, pfad));
            b.anzahl++;
            // A line without ts keeps the previous timestamp; the first entry starts with "".
            b.zuletzt = zeile.path("ts").asText(b.zuletzt);
            b.beispiel = pfad;
        }

        List<Map<String, Object>> liste = new ArrayList<>();
        // Sorting an ordered stream is stable, so names with equal counts keep the order of their
        // first hit.
        befunde.values().stream()
            .sorted(Comparator.comparingInt((Befund b) -> b.anzahl).reversed())
            .forEach(b -> {
                var m = new LinkedHashMap<String, Object>();
                m.put("name", b.name);
                m.put("anzahl", b.anzahl);
                m.put("zuletzt", b.zuletzt);
                m.put("beispiel", b.beispiel);
                // The match against the exceptions is exact: .env in the exceptions marks only
                // .env, not .env.local.
                m.put("ausgenommen", ziel.ausgenommen().contains(b.name));
                liste.add(m);
            });

        var antwort = new LinkedHashMap<String, Object>();
        antwort.put("vhostId", vhostId);
        antwort.put("offen", ziel.offen());
        antwort.put("befunde", liste);
        return antwort;
    }

    /** Gesammelte Treffer zu einer Punktdatei. */
    private static final class Befund {
        private final String name;
        /**
         * Starts at 0 and is raised for every hit, including the one that created the entry.
         */
        private int anzahl;
        private String zuletzt = "";
        private String beispiel;

        private Befund(String name, String beispiel) { this.name = name; this.beispiel = beispiel; }
    }

    /** Der angefragte Pfad aus der Fehlerzeile, sonst leer. */
    private static String pfadAus(String text) {
        // find searches anywhere in the line. Example: a line containing request: "GET
        // /.git/config HTTP/1.1" gives /.git/config.
        Matcher m = ANFRAGE.matcher(text);
        return m.find() ? m.group(2) : "";
    }

    /** Das erste Pfadsegment, das mit einem Punkt beginnt, ohne Abfrageteil; sonst null. */
    private static String punktdateiIn(String pfad) {
        String k = pfad;
        // The query is cut off first, so a path like /x?a=.b reports no dot file.
        int frage = k.indexOf('?');
        if (frage >= 0) k = k.substring(0, frage);

        for (String teil : k.split("/")) {
            // Empty segments and a lone dot are skipped, so /./x gives nothing, while ".." counts.
            // Example: /app/.env/x gives .env and /.well-known/y gives .well-known.
            if (teil.length() <= 1 || teil.charAt(0) != '.') continue;
            return teil;
        }
        return null;
    }
}
