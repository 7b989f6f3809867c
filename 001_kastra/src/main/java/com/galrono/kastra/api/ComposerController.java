/*
 * Lets a caller inspect and drive Composer for a PHP domain: read its state, write composer.json,
 * set the directory Composer uses, and start install or update. Every endpoint checks visibility
 * first and then the PHP runtime. Reading and saving go through frage: it builds the shared
 * arguments in argumente, adds the call-specific ones, runs a blocking node command and parses the
 * JSON answer into a map. A run is instead handed to commandAsync, and only the job id is
 * returned. The chosen directory lives only on the vhost, and pruefeVerzeichnis validates it.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Pfade;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Composer für eine Domain – Stand abfragen, composer.json speichern, das Verzeichnis
 * festlegen und einen Lauf starten.
 *
 * Jeder Aufruf prüft über {@link VhostService#requireVisible}, ob die Domain sichtbar ist,
 * und verlangt eine PHP-Domain mit zugewiesenem Server.
 */
@RestController
@RequestMapping("/api/v1/domains/{vhostId}/composer")
public class ComposerController {

    /** Lesen und Schreiben sind Sekunden; der Lauf selbst kann Minuten brauchen. */
    private static final int LESEN_TIMEOUT_SEKUNDEN = 60;
    /**
     * Saving waits as long as reading (60 s). A run may take 1800 s, that is 30 minutes, but it is
     * started asynchronously, so the HTTP request does not wait that long.
     */
    private static final int SCHREIBEN_TIMEOUT_SEKUNDEN = 60;
    private static final int LAUF_TIMEOUT_SEKUNDEN = 1800;

    /** Erlaubte Aktionen. */
    private static final Set<String> AKTIONEN = Set.of("install", "update");

    private final VhostService vhostService;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    /**
     * One mapper per controller, used only to turn node answers into maps.
     */
    private final ObjectMapper json = new ObjectMapper();

    public ComposerController(VhostService vhostService, ApplyService apply,
                              AuditService audit, CurrentUser currentUser) {
        this.vhostService = vhostService;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    @GetMapping
    @Transactional(readOnly = true)
    public Map<String, Object> stand(@PathVariable long vhostId) {
        Vhost vhost = vhostService.requireVisible(vhostId);
        requirePhp(vhost);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("vhostId", vhostId);
        out.put("composerDir", leerWennNull(vhost.getComposerDir()));
        out.put("phpVersion", phpFassung(vhost));
        out.put("arbeitsverzeichnis", vhost.getDirectory());
        out.put("docrootName", vhost.getDocrootName());

        // Scheitert die Abfrage am Node, kommt die Antwort trotzdem, nur ohne Stand und
        // mit dem Fehler als eigenem Feld.
        try {
            // frage throws for a missing server, for a directory outside the home directory and
            // for unreadable answers. Inside this try all of these become the "nodeFehler" field,
            // so the request still succeeds without "stand".
            out.put("stand", frage(vhost, CommandType.COMMAND_COMPOSER_STATUS, Map.of(),
                    LESEN_TIMEOUT_SEKUNDEN));
        } catch (Exception e) {
            out.put("nodeFehler", ServerController.nodeFehler(e));
        }
        return out;
    }

    public record DateiRequest(String inhalt) {}

    /** Schreibt die composer.json auf den Node. */
    @PutMapping("/datei")
    @Transactional
    public Map<String, Object> speichern(@PathVariable long vhostId,
                                         @RequestBody DateiRequest req) {
        Vhost vhost = vhostService.requireVisible(vhostId);
        requirePhp(vhost);
        // A null content is written as an empty file. The audit entry records its length in
        // characters.
        String inhalt = req.inhalt() == null ? "" : req.inhalt();

        // Unlike stand, errors from the node call propagate here. A failed save therefore returns
        // an error and writes no audit entry.
        Map<String, Object> stand = frage(vhost, CommandType.COMMAND_COMPOSER_SAVE,
                Map.of("inhalt", inhalt), SCHREIBEN_TIMEOUT_SEKUNDEN);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "COMPOSER_SAVE", "vhost", String.valueOf(vhostId), "OK",
                vhost.getHostname() + ": composer.json geschrieben (" + inhalt.length() + " Zeichen)");

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("stand", stand);
        out.put("meldung", "Gespeichert. Die bisherige Fassung liegt als composer.json.bak daneben.");
        return out;
    }

    public record VerzeichnisRequest(String composerDir) {}

    /** Merkt oder löscht das Verzeichnis, in dem Composer nach der Datei sucht. */
    @PutMapping("/verzeichnis")
    @Transactional
    public Map<String, Object> verzeichnis(@PathVariable long vhostId,
                                           @RequestBody VerzeichnisRequest req) {
        Vhost vhost = vhostService.requireVisible(vhostId);
        requirePhp(vhost);

        // An empty result clears the stored directory (null), which means "search automatically".
        // No server is required, because nothing is sent to a node.
        String pfad = pruefeVerzeichnis(req.composerDir());
        vhost.setComposerDir(pfad.isEmpty() ? null : pfad);
        // Kein apply-async: das Feld erzeugt keine Datei, und der nächste Aufruf übergibt es
        // ohnehin frisch.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "COMPOSER_DIR", "vhost", String.valueOf(vhostId), "OK",
                vhost.getHostname() + ": " + (pfad.isEmpty() ? "automatisch suchen" : pfad));
        return Map.of("composerDir", pfad);
    }

    public record LaufRequest(String aktion, Boolean keineDev, Boolean optimieren) {}

    /**
     * Startet einen Composer-Lauf. Kehrt sofort mit der Aufgaben-Nummer zurück.
     */
    @PostMapping("/lauf")
    @Transactional
    public Map<String, Object> lauf(@PathVariable long vhostId, @RequestBody LaufRequest req) {
        Vhost vhost = vhostService.requireVisible(vhostId);
        requirePhp(vhost);

        // The action is trimmed but compared case-sensitively: " install " is accepted, while
        // "Install" is rejected with COMPOSER_ACTION_UNKNOWN.
        String aktion = req.aktion() == null ? "" : req.aktion().trim();
        if (!AKTIONEN.contains(aktion)) {
            throw KastraException.of(ErrorCode.COMPOSER_ACTION_UNKNOWN)
                    .hint("Erlaubt sind install und update.")
                    .field("aktion", aktion);
        }
        Server server = server(vhost);

        // The shared arguments come first, then the action and the two flags. A missing flag is
        // sent as "false".
        Map<String, String> args = new LinkedHashMap<>(argumente(vhost));
        args.put("aktion", aktion);
        args.put("keineDev", String.valueOf(Boolean.TRUE.equals(req.keineDev())));
        args.put("optimieren", String.valueOf(Boolean.TRUE.equals(req.optimieren())));

        // The audit entry is written before the job is queued, so it exists even when commandAsync
        // throws.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "COMPOSER_RUN", "vhost", String.valueOf(vhostId), "OK",
                vhost.getHostname() + ": composer " + aktion);

        long jobId = apply.commandAsync(server.getId(), CommandType.COMMAND_COMPOSER_RUN, args,
                LAUF_TIMEOUT_SEKUNDEN, "composer " + aktion + " für " + vhost.getHostname());

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jobId", jobId);
        out.put("meldung", "composer " + aktion + " läuft. Der Verlauf steht unter Aufgaben.");
        return out;
    }

    /**
     * Prüft einen Pfad unterhalb des Arbeitsverzeichnisses. Leer heißt: automatisch suchen.
     */
    static String pruefeVerzeichnis(String eingabe) {
        // A null or blank input returns "", which the caller stores as null.
        if (eingabe == null || eingabe.isBlank()) {
            return "";
        }
        // Absolute Pfade sind nicht erlaubt.
        String roh = eingabe.trim().replace('\\', '/');
        // Backslashes become slashes before the check, so a path like "\var\www" also counts as
        // absolute. The check runs on the trimmed text.
        if (roh.startsWith("/")) {
            throw KastraException.of(ErrorCode.COMPOSER_DIR_INVALID)
                    .hint("Gib einen Pfad unterhalb des Arbeitsverzeichnisses an, zum Beispiel httpdocs oder src.")
                    .field("composerDir", "Der Pfad ist absolut: " + roh);
        }
        // Alle übrigen Prüfungen des relativen Pfads übernimmt Pfade.
        Pfade.Befund befund = Pfade.relativ(eingabe);
        // Pfade.relativ receives the original input, not the normalised one. Its problem text goes
        // into the field error.
        if (!befund.istGut()) {
            throw KastraException.of(ErrorCode.COMPOSER_DIR_INVALID)
                    .hint("Gib einen Pfad unterhalb des Arbeitsverzeichnisses an, zum Beispiel httpdocs oder src.")
                    .field("composerDir", befund.problem());
        }
        // Returns the path in the form produced by Pfade, and that form is what gets stored.
        return befund.pfad();
    }

    /** Composer gibt es nur für Domains mit PHP als Laufzeit. */
    private void requirePhp(Vhost vhost) {
        // The runtime must equal "php" exactly; a null runtime fails as well.
        if (!"php".equals(vhost.getRuntime())) {
            throw KastraException.of(ErrorCode.PHP_NICHT_DIE_LAUFZEIT,
                    "Die Domain " + vhost.getHostname() + " läuft nicht mit PHP. Composer gibt es nur dort.")
                    .hint("Stelle die Laufzeitumgebung im Bereich \"Anwendung\" auf PHP.");
        }
    }

    private Map<String, Object> frage(Vhost vhost, CommandType typ, Map<String, String> zusatz,
                                      int timeout) {
        // Arguments from zusatz override shared keys of the same name. A blank payload becomes an
        // empty map. An answer that is not JSON raises COMPOSER_READ_FAILED with the raw payload
        // as detail.
        Server server = server(vhost);
        Map<String, String> args = new LinkedHashMap<>(argumente(vhost));
        args.putAll(zusatz);
        String payload = apply.run(server.getId(), typ, args, timeout)
                .getPayload().toString(StandardCharsets.UTF_8);
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = json.readValue(payload.isBlank() ? "{}" : payload, Map.class);
            return m;
        } catch (Exception e) {
            // Eine Antwort, die kein JSON ist, wird als Fehler gemeldet.
            throw KastraException.of(ErrorCode.COMPOSER_READ_FAILED,
                    "Die Antwort des Nodes war nicht lesbar. Es wurde nichts geändert.").detail(payload);
        }
    }

    private Map<String, String> argumente(Vhost vhost) {
        // Paths are joined from the home directory. For example, homeDir "/home/u1", relative
        // directory "sites/shop" and docroot "httpdocs" give basis "/home/u1/sites/shop" and
        // docroot "/home/u1/sites/shop/httpdocs". A composerDir of "src" adds dir
        // "/home/u1/sites/shop/src", while an empty one sends "".
        Subscription sub = vhost.getSubscription();
        String verzeichnis = VhostService.verzeichnisRelativ(vhost);
        // An empty relative directory means the domain is not below the subscription's home. The
        // call is rejected before anything reaches the node.
        if (verzeichnis.isEmpty()) {
            // Ohne Verzeichnis im Heimatverzeichnis der Subscription wird nichts an den Node
            // geschickt.
            throw KastraException.of(ErrorCode.COMPOSER_DIR_INVALID,
                    "Das Verzeichnis von " + vhost.getHostname() + " liegt nicht im Heimatverzeichnis der Subscription. Es wurde nichts getan.")
                    .detail(vhost.getDirectory());
        }
        String basis = sub.getHomeDir() + "/" + verzeichnis;
        String eigenes = leerWennNull(vhost.getComposerDir());
        Map<String, String> args = new LinkedHashMap<>();
        args.put("unixUser", sub.getUnixUser());
        args.put("basis", basis);
        args.put("docroot", basis + "/" + vhost.getDocrootName());
        args.put("dir", eigenes.isEmpty() ? "" : basis + "/" + eigenes);
        args.put("phpVersion", phpFassung(vhost));
        return args;
    }

    private Server server(Vhost vhost) {
        Server server = vhost.getSubscription().getServer();
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        return server;
    }

    private static String phpFassung(Vhost vhost) {
        // A domain without a PHP setting yields ""; otherwise the version is trimmed.
        return vhost.getPhp() == null ? "" : leerWennNull(vhost.getPhp().getVersion());
    }

    private static String leerWennNull(String s) {
        // Also trims, so whitespace-only values come out as "".
        return s == null ? "" : s.trim();
    }
}
