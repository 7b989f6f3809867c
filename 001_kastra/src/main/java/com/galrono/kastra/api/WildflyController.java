/*
 * Administers the WildFly instance of a node. A stored WildflyInstance row holds the desired
 * state: version, ports, heap, console user and whether it should be running. Each changing
 * endpoint saves or deletes that row, writes an audit entry, starts an asynchronous apply for the
 * node and then queues a node command, returning its job id. lesen combines the stored row, or the
 * configured default ports when there is none, with a live status query through vomNode. benutzer
 * instead runs its node command directly and stores only the user name. konsoleOeffnen sets a
 * cookie that names the node and returns the console URL built from the request host.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.WildflyInstance;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.WildflyInstanceRepository;
import com.galrono.kastra.security.CurrentUser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Der WildFly eines Nodes: einrichten, entfernen, steuern, den Konsolenbenutzer
 * setzen und die Verwaltungskonsole öffnen.
 *
 * <p>Die Konsole selbst wird über {@link WildflyKonsoleController} erreicht.</p>
 */
@RestController
@RequestMapping("/api/v1/nodes/{serverId}/wildfly")
@PreAuthorize("hasRole('ADMIN')")
public class WildflyController {

    /** Zeitgrenze für Einrichten und Entfernen. */
    private static final int INSTALL_TIMEOUT = 2400;
    /**
     * Timeout argument for the synchronous status query in vomNode.
     */
    private static final int LESEN_TIMEOUT = 60;
    /**
     * Timeout argument for control commands and for setting the console user.
     */
    private static final int AKTION_TIMEOUT = 300;

    /** Cookie, das der Konsole den gewählten Node mitteilt. */
    static final String KONSOLE_COOKIE = "kastra_wildfly_node";

    private final ServerRepository servers;
    private final WildflyInstanceRepository instanzen;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    /**
     * Supplies the default WildFly ports, both for new rows and for status queries when no row
     * exists.
     */
    private final KastraProperties props;
    /**
     * Parses the status payload into a plain map.
     */
    private final ObjectMapper json = new ObjectMapper();

    public WildflyController(ServerRepository servers,
                             WildflyInstanceRepository instanzen,
                             ApplyService apply,
                             AuditService audit,
                             CurrentUser currentUser,
                             KastraProperties props) {
        this.servers = servers;
        this.instanzen = instanzen;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.props = props;
    }

    /** Was Kastra über den WildFly weiß und was der Node gerade meldet; die Antwort wird gemerkt. */
    @Transactional
    @GetMapping
    public Map<String, Object> lesen(@PathVariable long serverId) {
        // Called only for its NOT_FOUND check; the Server object is not needed here.
        server(serverId);
        Map<String, Object> m = new LinkedHashMap<>();

        // Without a row, eingerichtet is false and only the default ports from props are shown,
        // with no version, heap, user or laufenSoll.
        WildflyInstance instanz = instanzen.findByServerId(serverId).orElse(null);
        m.put("eingerichtet", instanz != null);
        if (instanz != null) {
            m.put("version", instanz.getVersion());
            m.put("httpPort", instanz.getHttpPort());
            m.put("httpsPort", instanz.getHttpsPort());
            m.put("managementPort", instanz.getManagementPort());
            m.put("heap", instanz.getHeap());
            m.put("adminUser", instanz.getAdminUser());
            m.put("laufenSoll", instanz.isLaufenSoll());
        } else {
            m.put("httpPort", props.getPorts().getWildflyHttp());
            m.put("httpsPort", props.getPorts().getWildflyHttps());
            m.put("managementPort", props.getPorts().getWildflyManagement());
        }

        // Either the node's status map or a map holding only nodeFehler, so the stored part is
        // returned even when the node cannot be reached.
        m.put("node", vomNode(serverId, instanz));
        return m;
    }

    public record InstallRequest(String version, String heap) {
    }

    /** Richtet WildFly ein oder stellt ihn auf eine neue Version um. */
    @Transactional
    @PostMapping
    public Map<String, Object> einrichten(@PathVariable long serverId,
                                          @RequestBody InstallRequest body) {
        Server server = server(serverId);
        // Both values are checked before any row is touched, so an invalid version or heap leaves
        // the stored instance as it was.
        String version = version(body.version());
        String heap = heap(body.heap());

        // Reuses the existing row for this server, so calling again switches version and heap but
        // keeps any ports already set.
        WildflyInstance instanz = instanzen.findByServerId(serverId)
                .orElseGet(WildflyInstance::new);
        instanz.setServer(server);
        instanz.setVersion(version);
        instanz.setHeap(heap);
        // A port of zero or below counts as unset and takes the configured default; for example, a
        // new row with httpPort 0 gets the value from props.
        if (instanz.getHttpPort() <= 0) {
            instanz.setHttpPort(props.getPorts().getWildflyHttp());
        }
        if (instanz.getManagementPort() <= 0) {
            instanz.setManagementPort(props.getPorts().getWildflyManagement());
        }
        if (instanz.getHttpsPort() <= 0) {
            instanz.setHttpsPort(props.getPorts().getWildflyHttps());
        }
        // Installing or changing the version always marks the instance as meant to run, even if it
        // was stopped before.
        instanz.setLaufenSoll(true);
        instanzen.save(instanz);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "WILDFLY_INSTALL", "server", String.valueOf(serverId), "OK", version);
        // applyAsync receives no subscription or vhost id, only the node.
        apply.applyAsync(serverId, null, null, "WildFly " + version + " einrichten");

        Map<String, String> args = new LinkedHashMap<>();
        args.put("version", version);
        // Ports are read back from the instance, so the command gets the effective values after
        // the defaults are filled in.
        args.put("httpPort", String.valueOf(instanz.getHttpPort()));
        args.put("httpsPort", String.valueOf(instanz.getHttpsPort()));
        args.put("managementPort", String.valueOf(instanz.getManagementPort()));
        // A missing heap, which heap() returns as null, is sent as an empty string.
        args.put("heap", heap == null ? "" : heap);
        return aufgabe(serverId, CommandType.COMMAND_WILDFLY_INSTALL, args,
                INSTALL_TIMEOUT, "WildFly " + version + " einrichten");
    }

    /** Entfernt WildFly. Ohne {@code fassungen} bleiben die Fassungen liegen. */
    @Transactional
    @DeleteMapping
    public Map<String, Object> entfernen(@PathVariable long serverId,
                                         @RequestParam(defaultValue = "false") boolean fassungen) {
        server(serverId);
        // Throws WILDFLY_NOT_INSTALLED before anything is deleted when there is no row.
        WildflyInstance instanz = instanz(serverId);

        // The row is deleted and audited regardless of fassungen; the flag changes only the audit
        // text and the command argument, which is sent as "true" or "false".
        instanzen.delete(instanz);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "WILDFLY_REMOVE", "server", String.valueOf(serverId), "OK",
                fassungen ? "samt Fassungen" : "Dienst und Konfiguration");
        apply.applyAsync(serverId, null, null, "WildFly entfernen");

        return aufgabe(serverId, CommandType.COMMAND_WILDFLY_REMOVE,
                Map.of("fassungen", String.valueOf(fassungen)), INSTALL_TIMEOUT, "WildFly entfernen");
    }

    public record SteuerungRequest(String aktion) {
    }

    /** Startet, stoppt oder startet WildFly neu — als eigene Aufgabe. */
    @Transactional
    @PostMapping("/steuerung")
    public Map<String, Object> steuern(@PathVariable long serverId,
                                       @RequestBody SteuerungRequest body) {
        server(serverId);
        WildflyInstance instanz = instanz(serverId);

        // Erst prüfen, damit laufenSoll bei einer ungültigen Aktion unverändert bleibt.
        String aktion = body.aktion() == null ? "" : body.aktion().trim();
        // The check runs on the trimmed value, so " stop " is accepted while "Stop" and an empty
        // or missing action are rejected.
        if (!aktion.equals("start") && !aktion.equals("stop") && !aktion.equals("restart")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Möglich sind start, stop und restart. Es wurde nichts getan.");
        }
        // Only stop clears laufenSoll. Start and restart both set it, so a restart on a stopped
        // instance marks it as meant to run.
        instanz.setLaufenSoll(!aktion.equals("stop"));
        instanzen.save(instanz);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "WILDFLY_CONTROL", "server", String.valueOf(serverId), "OK", aktion);
        apply.applyAsync(serverId, null, null, "WildFly " + aktion);

        // Runs as its own job with AKTION_TIMEOUT rather than INSTALL_TIMEOUT.
        return aufgabe(serverId, CommandType.COMMAND_WILDFLY_CONTROL,
                Map.of("aktion", aktion), AKTION_TIMEOUT, "WildFly " + aktion);
    }

    public record BenutzerRequest(String benutzer, String passwort) {
    }

    /** Setzt Benutzer und Passwort der Verwaltungskonsole. */
    @Transactional
    @PutMapping("/benutzer")
    public Map<String, Object> benutzer(@PathVariable long serverId,
                                        @RequestBody BenutzerRequest body) {
        server(serverId);
        WildflyInstance instanz = instanz(serverId);

        // The name is trimmed but the password is not, so leading or trailing spaces count as part
        // of the password.
        String name = body.benutzer() == null ? "" : body.benutzer().trim();
        String passwort = body.passwort() == null ? "" : body.passwort();
        // The name must be 2 to 64 letters, digits, dots, underscores or hyphens: "admin.ops"
        // passes, while "a" and "admin ops" fail.
        if (!name.matches("[A-Za-z0-9._-]{2,64}")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Benutzername darf nur Buchstaben, Ziffern, Punkt, "
                    + "Bindestrich und Unterstrich enthalten. Es wurde nichts geändert.")
                    .field("benutzer", "2 bis 64 Zeichen");
        }
        // Counts Java chars, so a null password, treated as empty, always fails, and a
        // 12-character password of spaces would pass.
        if (passwort.length() < 12) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Das Passwort muss mindestens 12 Zeichen haben. Es wurde nichts geändert.")
                    .field("passwort", "mindestens 12 Zeichen")
                    .hint("Die Konsole darf Anwendungen einspielen und Datenquellen anlegen; "
                            + "ein kurzes Passwort ist dafür zu wenig.");
        }

        // Only the name is stored and audited, and it is saved before the node command runs; the
        // password appears in neither the row nor the audit text.
        instanz.setAdminUser(name);
        instanzen.save(instanz);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "WILDFLY_USER", "server", String.valueOf(serverId), "OK", name);

        try {
            // Das Passwort wird nicht gespeichert, sondern nur an den Node geschickt.
            apply.run(serverId, CommandType.COMMAND_WILDFLY_USER,
                    Map.of("benutzer", name, "passwort", passwort), AKTION_TIMEOUT);
        } catch (KastraException e) {
            throw e;
        }
        // The reply echoes only the name.
        return Map.of("benutzer", name);
    }

    /**
     * Setzt das Cookie mit dem gewählten Node und liefert die Adresse der
     * Verwaltungskonsole.
     */
    @Transactional(readOnly = true)
    @PostMapping("/konsole")
    public Map<String, Object> konsoleOeffnen(@PathVariable long serverId,
                                              HttpServletRequest request,
                                              HttpServletResponse response) {
        server(serverId);
        // Called only so that the cookie is never set for a node without WildFly.
        instanz(serverId);

        // The cookie value is the node id. httpOnly hides it from scripts, secure limits it to
        // HTTPS, and path "/" sends it with every request to this host. With no max age set, it
        // lasts only for the browser session.
        ResponseCookie cookie = ResponseCookie.from(KONSOLE_COOKIE, String.valueOf(serverId))
                .httpOnly(true)
                .secure(true)
                .sameSite("Lax")
                .path("/")
                .build();
        response.addHeader(HttpHeaders.SET_COOKIE, cookie.toString());

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "WILDFLY_CONSOLE", "server", String.valueOf(serverId), "OK", null);

        // The URL uses this request's host without its port, so the browser reaches the console on
        // the same host name it used for this request, with the port fixed in the string.
        return Map.of("url", "https://" + konsolenWirt(request) + ":8447/console/index.html");
    }

    /** Der Host der Anfrage ohne Port; ohne Host-Header der Servername. */
    private static String konsolenWirt(HttpServletRequest request) {
        String wirt = request.getHeader(HttpHeaders.HOST);
        // A blank header is treated the same as a missing one before the fallback to the server
        // name.
        if (wirt == null || wirt.isBlank()) {
            wirt = request.getServerName();
        }
        return WildflyKonsoleController.ohnePort(wirt.trim());
    }

    /**
     * The first check of every endpoint; it fails with NOT_FOUND when no Server row has this id.
     */
    private Server server(long serverId) {
        return servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Der Node existiert nicht."));
    }

    /**
     * Used by every endpoint that needs an existing installation, always before anything is
     * changed, which is why the message says nothing was done.
     */
    private WildflyInstance instanz(long serverId) {
        return instanzen.findByServerId(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.WILDFLY_NOT_INSTALLED,
                        "Auf diesem Node ist kein WildFly eingerichtet. Es wurde nichts getan.")
                        .hint("Richte es unter Laufzeiten ein."));
    }

    /**
     * Fragt den Node nach dem Zustand des WildFly und merkt sich die Antwort
     * an der Instanz. Ist der Node nicht erreichbar, steht der Fehler unter
     * {@code nodeFehler}.
     */
    private Map<String, Object> vomNode(long serverId, WildflyInstance instanz) {
        // Without an instance, the default ports from props are sent, so a node can be probed
        // before anything is stored.
        int http = instanz == null ? props.getPorts().getWildflyHttp() : instanz.getHttpPort();
        int mgmt = instanz == null ? props.getPorts().getWildflyManagement() : instanz.getManagementPort();
        try {
            String payload = apply.run(serverId, CommandType.COMMAND_WILDFLY_STATUS,
                            Map.of("httpPort", String.valueOf(http),
                                    "managementPort", String.valueOf(mgmt)), LESEN_TIMEOUT)
                    .getPayload().toString(StandardCharsets.UTF_8);
            // A blank payload is read as an empty object, and the parsed map is returned
            // unchanged.
            Map<String, Object> m = json.readValue(payload.isBlank() ? "{}" : payload, Map.class);

            // Only an existing instance stores the raw payload with the current time; a parse
            // failure skips this because the exception leaves first.
            if (instanz != null) {
                instanz.setLastStatus(payload);
                instanz.setLastStatusAt(Instant.now());
                instanzen.save(instanz);
            }
            return m;
        } catch (Exception e) {
            return Map.of("nodeFehler", ServerController.nodeFehler(e));
        }
    }

    /** Hängt einen Auftrag an und liefert dessen Job-ID. */
    private Map<String, Object> aufgabe(long serverId, CommandType typ, Map<String, String> args,
                                        int timeout, String was) {
        // commandAsync returns a job id at once; the reply carries that id together with the same
        // description text that was given to the job.
        long jobId = apply.commandAsync(serverId, typ, args, timeout, was);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("jobId", jobId);
        m.put("meldung", was);
        return m;
    }

    private static String version(String version) {
        String v = version == null ? "" : version.trim();
        // The version must start with a digit, followed by up to 31 digits, letters or dots:
        // "36.0.1.Final" passes, while "Final-36" and "36.0.1-Final" fail.
        if (!v.matches("[0-9][0-9A-Za-z.]{0,31}")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Fassung muss so angegeben werden, wie WildFly sie nennt — "
                    + "etwa \"36.0.1.Final\". Es wurde nichts geändert.")
                    .field("version", "z. B. 36.0.1.Final");
        }
        return v;
    }

    private static String heap(String heap) {
        String h = heap == null ? "" : heap.trim();
        // An empty or missing heap returns null, which einrichten stores and sends to the node as
        // an empty string.
        if (h.isEmpty()) {
            return null;
        }
        // Requires 2 to 6 digits and one unit letter: "512m" and "16G" pass, while "1024" without
        // a unit and "1024mb" fail.
        if (!h.matches("\\d{2,6}[mMgG]")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Heap-Grenze wird wie \"1024m\" oder \"2g\" angegeben. "
                    + "Es wurde nichts geändert.")
                    .field("heap", "z. B. 1024m");
        }
        return h;
    }
}
