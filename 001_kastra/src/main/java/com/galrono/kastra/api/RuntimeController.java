/*
 * Manages the PHP versions, PHP extensions, Node.js versions and the container runtime on one
 * node. Reads go synchronously to the node through vomNode, which turns the node's JSON payload
 * into a map and reports failures inside the map rather than throwing. Installs and removals
 * become background jobs through aufgabe, which returns only the job id. Before any removal, the
 * version counts from phpBelegung or nodeBelegung, taken from the vhosts of that server, must show
 * no use. Version strings are always normalised by phpVersion or majorVersion before they reach a
 * check, the audit log or a command argument, and the class-level PreAuthorize limits every
 * endpoint to ADMIN.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.NodeSettings;
import com.galrono.kastra.domain.PhpSettings;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.NodePorts;
import com.galrono.kastra.repo.PhpSettingsRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die Verwaltung der Anwendungslaufzeiten eines Nodes: PHP- und Node.js-Fassungen einspielen
 * oder entfernen, PHP-Erweiterungen, die Standardfassung setzen und die Container-Laufzeit.
 *
 * <p>Nur fuer den Admin. Einspielen und Entfernen laufen als <b>Auftraege</b> im Hintergrund;
 * Lesen geht synchron an den Node.</p>
 */
@RestController
@RequestMapping("/api/v1/nodes/{serverId}/laufzeiten")
@PreAuthorize("hasRole('ADMIN')")
public class RuntimeController {

    /** Zeitgrenze fuer Auftraege wie Einspielen und Entfernen, in Sekunden. */
    private static final int INSTALL_TIMEOUT = 1800;

    /** Zeitgrenze fuer das synchrone Lesen vom Node, in Sekunden. */
    private static final int LESEN_TIMEOUT = 120;

    private final ServerRepository servers;
    private final VhostRepository vhosts;
    private final PhpSettingsRepository phpSettings;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final NodePorts nodePorts;
    /**
     * This is a private instance used only to parse the node payloads into plain maps.
     */
    private final ObjectMapper json = new ObjectMapper();

    public RuntimeController(ServerRepository servers, VhostRepository vhosts,
                             PhpSettingsRepository phpSettings, ApplyService apply,
                             AuditService audit, CurrentUser currentUser, NodePorts nodePorts) {
        this.servers = servers;
        this.vhosts = vhosts;
        this.phpSettings = phpSettings;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.nodePorts = nodePorts;
    }

    // -------------------------------------------------------------------------------------
    // PHP
    // -------------------------------------------------------------------------------------

    /** Was der Node ueber seine PHP-Fassungen meldet, dazu Standardfassung und Belegung. */
    @Transactional(readOnly = true)
    @GetMapping("/php")
    public Map<String, Object> php(@PathVariable long serverId) {
        Server server = server(serverId);
        // The node's report is copied into a LinkedHashMap because vomNode can return an immutable
        // Map.of. The keys standard and belegung are added last, so they replace any keys of the
        // same name from the node. If the node fails, the response still carries the stored
        // default version and the usage counts next to nodeFehler.
        var m = new LinkedHashMap<String, Object>(vomNode(serverId, CommandType.COMMAND_PHP_VERSIONS, Map.of(), LESEN_TIMEOUT));
        m.put("standard", server.getDefaultPhpVersion());
        m.put("belegung", phpBelegung(serverId));
        return m;
    }

    /** version etwa "8.3", erweiterungen die gewaehlten Namen. */
    public record PhpRequest(String version, List<String> erweiterungen) {}

    /** Spielt eine Fassung samt Erweiterungen als Auftrag ein. */
    @Transactional
    @PostMapping("/php")
    public Map<String, Object> phpInstallieren(@PathVariable long serverId, @RequestBody PhpRequest body) {
        Server server = server(serverId);
        // The version must be in the form major.minor. The extension list may be empty and is then
        // passed as an empty string, so a bare version can be installed. The audit entry is
        // written when the job is queued, not when it finishes.
        String version = phpVersion(body.version());
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_INSTALL", "server", String.valueOf(serverId), "OK", "PHP " + version);
        return aufgabe(server, CommandType.COMMAND_PHP_INSTALL,
                Map.of("version", version, "erweiterungen", liste(body.erweiterungen())),
                "PHP " + version + " einspielen");
    }

    /**
     * Entfernt eine Fassung -- nur eine, auf die keine Domain mehr zeigt und die weder
     * Standardfassung noch Fassung des Webmails ist.
     */
    @Transactional
    @DeleteMapping("/php/{version}")
    public Map<String, Object> phpEntfernen(@PathVariable long serverId, @PathVariable String version) {
        Server server = server(serverId);
        String v = phpVersion(version);
        // Looks up the normalised version in the usage map. For example, with usage {8.2=2,
        // 8.3=1}, removing 8.2 gives belegt = 2 and is refused, while a version missing from the
        // map counts as 0.
        long belegt = phpBelegung(serverId).getOrDefault(v, 0L);
        // The three checks run in order: domain usage, then the node default, then the webmail
        // version. Each one throws RUNTIME_IN_USE before the audit entry and the job, so a refused
        // removal leaves no trace and queues nothing.
        if (belegt > 0) {
            throw KastraException.of(ErrorCode.RUNTIME_IN_USE,
                    "Auf PHP " + v + " zeigen noch " + belegt + " Domain(s). Die Fassung wurde nicht entfernt.")
                    .hint("Stelle die Domains vorher auf eine andere Fassung um (Node, Bereich Distribution).");
        }
        if (v.equals(server.getDefaultPhpVersion())) {
            throw KastraException.of(ErrorCode.RUNTIME_IN_USE,
                    "PHP " + v + " ist die Standardfassung dieses Nodes. Sie wurde nicht entfernt.")
                    .hint("Setze zuerst eine andere Fassung als Standard.");
        }
        if (v.equals(server.getWebmailPhpVersion())) {
            throw KastraException.of(ErrorCode.RUNTIME_IN_USE,
                    "Das Webmail dieses Nodes läuft auf PHP " + v + ". Die Fassung wurde nicht entfernt.")
                    .hint("Stelle das Webmail vorher um (Node › Mailserver, Abschnitt Webmail).");
        }
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_REMOVE", "server", String.valueOf(serverId), "OK", "PHP " + v);
        return aufgabe(server, CommandType.COMMAND_PHP_REMOVE, Map.of("version", v), "PHP " + v + " entfernen");
    }

    /** Erweiterungen einer Fassung nachruesten oder entfernen. */
    public record ErweiterungRequest(String version, List<String> erweiterungen) {}

    @Transactional
    @PostMapping("/php/erweiterungen")
    public Map<String, Object> erweiterungInstallieren(@PathVariable long serverId, @RequestBody ErweiterungRequest body) {
        Server server = server(serverId);
        String v = phpVersion(body.version());
        // Null names and names that are blank after trimming are dropped before the emptiness
        // check. A list such as [" ", null] is therefore rejected just like a missing list.
        String namen = liste(body.erweiterungen());
        if (namen.isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Es wurde keine Erweiterung gewählt. Es wurde nichts geändert.");
        }
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_EXT_INSTALL", "server", String.valueOf(serverId), "OK", "PHP " + v + ": " + namen);
        return aufgabe(server, CommandType.COMMAND_PHP_EXT_INSTALL,
                Map.of("version", v, "erweiterungen", namen),
                "Erweiterungen für PHP " + v + " einspielen");
    }

    /** Entfernt die gewaehlten Erweiterungen einer Fassung als Auftrag. */
    @Transactional
    @PostMapping("/php/erweiterungen/entfernen")
    public Map<String, Object> erweiterungEntfernen(@PathVariable long serverId, @RequestBody ErweiterungRequest body) {
        Server server = server(serverId);
        String v = phpVersion(body.version());
        String namen = liste(body.erweiterungen());
        // Applies the same rule as the install path: nothing is queued unless at least one
        // non-blank extension name remains.
        if (namen.isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Es wurde keine Erweiterung gewählt. Es wurde nichts geändert.");
        }
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_EXT_REMOVE", "server", String.valueOf(serverId), "OK", "PHP " + v + ": " + namen);
        return aufgabe(server, CommandType.COMMAND_PHP_EXT_REMOVE,
                Map.of("version", v, "erweiterungen", namen),
                "Erweiterungen von PHP " + v + " entfernen");
    }

    /** Richtet auf dem Node die Paketquelle fuer weitere PHP-Fassungen ein. */
    @Transactional
    @PostMapping("/php/paketquelle")
    public Map<String, Object> paketquelle(@PathVariable long serverId) {
        // Sends no arguments. The node decides what setting up the package source involves, and
        // the call returns only the job id.
        Server server = server(serverId);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_SOURCE", "server", String.valueOf(serverId), "OK", "Paketquelle für PHP");
        return aufgabe(server, CommandType.COMMAND_PHP_SOURCE, Map.of(), "Paketquelle für weitere PHP-Fassungen einrichten");
    }

    /** Die Fassung, die als Standard gesetzt oder eingespielt werden soll. */
    public record StandardRequest(String version) {}

    @Transactional
    @PutMapping("/php/standard")
    public Map<String, Object> phpStandard(@PathVariable long serverId, @RequestBody StandardRequest body) {
        // Only the stored default version changes. No command is sent to the node, so the call
        // completes synchronously and returns the normalised value.
        Server server = server(serverId);
        String v = phpVersion(body.version());
        server.setDefaultPhpVersion(v);
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_DEFAULT", "server", String.valueOf(serverId), "OK", "PHP " + v);
        return Map.of("standard", v);
    }

    // -------------------------------------------------------------------------------------
    // Node.js
    // -------------------------------------------------------------------------------------

    @Transactional(readOnly = true)
    @GetMapping("/nodejs")
    public Map<String, Object> nodejs(@PathVariable long serverId) {
        Server server = server(serverId);
        // Follows the same pattern as the PHP read. The node report is copied so that the stored
        // default version and the usage counts can be added.
        var m = new LinkedHashMap<String, Object>(vomNode(serverId, CommandType.COMMAND_NODE_VERSIONS, Map.of(), LESEN_TIMEOUT));
        m.put("standard", server.getDefaultNodeVersion());
        m.put("belegung", nodeBelegung(serverId));
        return m;
    }

    @Transactional
    @PostMapping("/nodejs")
    public Map<String, Object> nodeInstallieren(@PathVariable long serverId, @RequestBody StandardRequest body) {
        // Reuses StandardRequest for the version. majorVersion accepts only a major number such as
        // "22".
        Server server = server(serverId);
        String v = majorVersion(body.version());
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_INSTALL", "server", String.valueOf(serverId), "OK", "Node.js " + v);
        return aufgabe(server, CommandType.COMMAND_NODE_INSTALL, Map.of("version", v), "Node.js " + v + " einspielen");
    }

    @Transactional
    @DeleteMapping("/nodejs/{version}")
    public Map<String, Object> nodeEntfernen(@PathVariable long serverId, @PathVariable String version) {
        Server server = server(serverId);
        String v = majorVersion(version);
        // The guards match the PHP removal except for the webmail check. The version is compared
        // as a major number string against the usage keys and the stored default.
        long belegt = nodeBelegung(serverId).getOrDefault(v, 0L);
        if (belegt > 0) {
            throw KastraException.of(ErrorCode.RUNTIME_IN_USE,
                    "Auf Node.js " + v + " zeigen noch " + belegt + " Anwendung(en). Die Fassung wurde nicht entfernt.")
                    .hint("Stelle die Anwendungen vorher auf eine andere Fassung um.");
        }
        if (v.equals(server.getDefaultNodeVersion())) {
            throw KastraException.of(ErrorCode.RUNTIME_IN_USE,
                    "Node.js " + v + " ist die Standardfassung dieses Nodes. Sie wurde nicht entfernt.")
                    .hint("Setze zuerst eine andere Fassung als Standard.");
        }
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_REMOVE", "server", String.valueOf(serverId), "OK", "Node.js " + v);
        return aufgabe(server, CommandType.COMMAND_NODE_REMOVE, Map.of("version", v), "Node.js " + v + " entfernen");
    }

    @Transactional
    @PutMapping("/nodejs/standard")
    public Map<String, Object> nodeStandard(@PathVariable long serverId, @RequestBody StandardRequest body) {
        Server server = server(serverId);
        // Stores only the normalised major version as the node default and sends nothing to the
        // node.
        String v = majorVersion(body.version());
        server.setDefaultNodeVersion(v);
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_DEFAULT", "server", String.valueOf(serverId), "OK", "Node.js " + v);
        return Map.of("standard", v);
    }

    // -------------------------------------------------------------------------------------
    // docker
    // -------------------------------------------------------------------------------------

    /** Was der Node ueber seine Container-Laufzeit meldet, dazu die Zahl der Domains mit Laufzeit docker. */
    @Transactional(readOnly = true)
    @GetMapping("/container")
    public Map<String, Object> container(@PathVariable long serverId) {
        // Called only for its NOT_FOUND exception, so an unknown server id fails before the node
        // is contacted.
        server(serverId);
        var m = new LinkedHashMap<String, Object>(vomNode(serverId, CommandType.COMMAND_PODMAN_STATUS, Map.of(), LESEN_TIMEOUT));
        // Counts the vhosts of this server whose runtime equals docker, ignoring case.
        m.put("domains", vhostsAuf(serverId).stream()
                .filter(v -> "docker".equalsIgnoreCase(v.getRuntime()))
                .count());
        return m;
    }

    /** Spielt die Container-Laufzeit (Podman) als Auftrag ein. */
    @Transactional
    @PostMapping("/container")
    public Map<String, Object> containerEinrichten(@PathVariable long serverId) {
        Server server = server(serverId);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_INSTALL", "server", String.valueOf(serverId), "OK", "Container-Laufzeit (Podman)");
        return aufgabe(server, CommandType.COMMAND_PODMAN_INSTALL, Map.of(), "Container-Laufzeit einspielen");
    }

    // -------------------------------------------------------------------------------------
    // Mechanik
    // -------------------------------------------------------------------------------------

    private Server server(long serverId) {
        // Every endpoint resolves the node through this method first. An unknown id therefore
        // always ends in NOT_FOUND before any audit entry, node call or change.
        return servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
    }

    /**
     * Liest etwas synchron vom Node. Schlaegt das fehl, wird der Fehler nicht geworfen, sondern
     * unter "nodeFehler" gemeldet.
     */
    private Map<String, Object> vomNode(long serverId, CommandType type, Map<String, String> args, int timeout) {
        try {
            // An empty or blank payload becomes "{}", so it parses to an empty map rather than
            // failing. Any exception from the call or the parse is caught, and the caller receives
            // a one-entry map under nodeFehler with the text from ServerController.nodeFehler.
            String payload = apply.run(serverId, type, args, timeout).getPayload().toString(StandardCharsets.UTF_8);
            return json.readValue(payload.isBlank() ? "{}" : payload, Map.class);
        } catch (Exception e) {
            return Map.of("nodeFehler", ServerController.nodeFehler(e));
        }
    }

    /** Stellt etwas Langsames als Auftrag ein und gibt dessen Nummer zurueck. */
    private Map<String, Object> aufgabe(Server server, CommandType type, Map<String, String> args, String beschreibung) {
        // Queues the command with the 1800-second INSTALL_TIMEOUT and the description as the job
        // label. The same description goes back as meldung together with the job id.
        long jobId = apply.commandAsync(server.getId(), type, args, INSTALL_TIMEOUT, beschreibung);
        var m = new LinkedHashMap<String, Object>();
        m.put("jobId", jobId);
        m.put("meldung", beschreibung);
        return m;
    }

    /** Wie viele PHP-Domains dieses Nodes auf welche Fassung zeigen. */
    private Map<String, Long> phpBelegung(long serverId) {
        // Only vhosts with the runtime php, ignoring case, are considered, and each one adds 1 to
        // the count of the version in its PhpSettings, which is found by the vhost id. A vhost
        // without settings, or with a null or blank version, is not counted. For example, vhosts
        // on 8.2, 8.2 and 8.3 give {8.2=2, 8.3=1}.
        var belegung = new LinkedHashMap<String, Long>();
        for (Vhost v : vhostsAuf(serverId)) {
            if (!"php".equalsIgnoreCase(v.getRuntime())) continue;
            phpSettings.findById(v.getId())
                    .map(PhpSettings::getVersion)
                    .filter(x -> x != null && !x.isBlank())
                    .ifPresent(x -> belegung.merge(x, 1L, Long::sum));
        }
        return belegung;
    }

    /** Wie viele Node.js-Anwendungen dieses Nodes auf welche Fassung zeigen. */
    private Map<String, Long> nodeBelegung(long serverId) {
        // Vhosts with the runtime node, ignoring case, are counted, and every other vhost for which
        // a Node.js unit exists (docker or mixed routing with a route to the application), using
        // the version stored in their NodeSettings. Missing settings or a blank version are
        // skipped, so such an application never blocks a removal.
        var belegung = new LinkedHashMap<String, Long>();
        for (Vhost v : vhostsAuf(serverId)) {
            if (!"node".equalsIgnoreCase(v.getRuntime()) && !nodePorts.unitEntsteht(v)) continue;
            NodeSettings n = v.getNodeSettings();
            if (n != null && n.getVersion() != null && !n.getVersion().isBlank()) {
                belegung.merge(n.getVersion(), 1L, Long::sum);
            }
        }
        return belegung;
    }

    private List<Vhost> vhostsAuf(long serverId) {
        // This is the single source of vhosts for both usage counts and the docker count.
        return vhosts.findByServerId(serverId);
    }

    private static String phpVersion(String version) {
        // A null version is treated as an empty string and then rejected. The value is trimmed
        // first, so " 8.3 " becomes "8.3", while "8" and "8.3.1" fail the pattern.
        String v = version == null ? "" : version.trim();
        if (!v.matches("\\d+\\.\\d+")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Die Fassung muss als \"8.3\" angegeben werden. Es wurde nichts geändert.")
                    .field("version", "z. B. 8.3");
        }
        return v;
    }

    private static String majorVersion(String version) {
        // Accepts one to three digits after trimming. For example, "22" passes, while "22.1" and
        // "v22" are rejected with a field hint.
        String v = version == null ? "" : version.trim();
        if (!v.matches("\\d{1,3}")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Die Fassung muss als Major angegeben werden, etwa \"22\". Es wurde nichts geändert.")
                    .field("version", "z. B. 22");
        }
        return v;
    }

    private static String liste(List<String> werte) {
        // Trims every name and drops null and empty entries before joining with commas. For
        // example, [" gd", null, "", "intl "] becomes "gd,intl", and a null or empty list gives
        // "".
        if (werte == null || werte.isEmpty()) return "";
        return String.join(",", werte.stream().map(s -> s == null ? "" : s.trim()).filter(s -> !s.isEmpty()).toList());
    }
}
