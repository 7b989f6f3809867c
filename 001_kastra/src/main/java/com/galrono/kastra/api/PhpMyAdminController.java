/*
 * Opens and closes a phpMyAdmin session for a visible database by sending commands to the node of
 * the database's server. open first checks that a server is assigned and that the subscription is
 * not suspended. It then asks the node through COMMAND_PMA_OPEN for a session lasting TTL_SECONDS,
 * writes an audit entry and builds a signon URL from the returned token. The base of that URL
 * depends on whether the server is the panel host itself or must be reached through
 * PhpMyAdminDurchgriffController. close sends COMMAND_PMA_CLOSE with the token the browser got
 * from open, and both commands go through call, which turns the node's payload into a JSON tree.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.DatabaseService;
import com.galrono.kastra.schwachstelle.PanelHost;
import com.galrono.kastra.security.CurrentUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * phpMyAdmin im Browser öffnen und schließen.
 *
 * Der Node legt mit {@code COMMAND_PMA_OPEN} eine Sitzung an und liefert
 * einen Schlüssel, mit dem das signon-Skript die Anmeldung übernimmt.
 * {@code COMMAND_PMA_CLOSE} beendet die Sitzung vor Ablauf der Frist.
 */
@RestController
@RequestMapping("/api/v1/databases/{databaseId}/phpmyadmin")
public class PhpMyAdminController {

    /** So lange dauert eine phpMyAdmin-Sitzung. */
    private static final int TTL_SECONDS = 1800;

    private final DatabaseService databases;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    /**
     * Used only by call to parse node payloads; a plain mapper with default settings.
     */
    private final ObjectMapper json = new ObjectMapper();

    public PhpMyAdminController(DatabaseService databases, ApplyService apply,
                                AuditService audit, CurrentUser currentUser) {
        this.databases = databases;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    /** Öffnet phpMyAdmin. Die Antwort enthält die Adresse, unter der es läuft. */
    @Transactional
    @PostMapping
    public Map<String, Object> open(@PathVariable long databaseId) {
        // requireVisible decides whether the caller may see this database; nothing below runs
        // unless it returns normally.
        DbInstance database = databases.requireVisible(databaseId);
        // Without a server there is no node to send the command to, so the request stops before
        // any call or audit entry.
        if (database.getServer() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        // This check comes before the node call, so a suspended subscription never gets a session
        // and no PMA_OPEN audit entry is written.
        if (database.getSubscription().isSuspended()) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                    "Die Subscription ist gesperrt. Es wurde keine Sitzung geöffnet.")
                .hint("Hebe die Sperre auf, um die Datenbank zu öffnen.");
        }

        // Ob die Sitzung mit SET USER arbeiten darf, entscheidet der DatabaseService.
        boolean setzeNutzer = databases.setUserErlaubt(database);

        // All command arguments are strings, so the TTL and the SET USER flag go as text, for
        // example "1800" and "true".
        JsonNode result = call(database.getServer().getId(),
            CommandType.COMMAND_PMA_OPEN,
            Map.of("database", database.getName(),
                   "ttlSeconds", String.valueOf(TTL_SECONDS),
                   "comment", currentUser.usernameOrSystem(),
                   "setUser", String.valueOf(setzeNutzer)));

        // The audit detail names the database user the node reported; path() yields empty text if
        // username is missing, so a missing field does not throw.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "PMA_OPEN",
            "database", String.valueOf(databaseId), "OK",
            database.getName() + " als " + result.path("username").asText()
                + (setzeNutzer ? " (mit SET USER)" : ""));

        // LinkedHashMap keeps the keys in insert order in the JSON response.
        Map<String, Object> out = new LinkedHashMap<>();
        // Example: on the panel host with token abc the url is
        // /phpmyadmin/kastra-signon.php?token=abc, for server 7 elsewhere
        // /phpmyadmin-node/7/kastra-signon.php?token=abc. The token is appended as returned,
        // without URL encoding.
        out.put("url", basis(database.getServer())
            + "/kastra-signon.php?token=" + result.path("token").asText());
        out.put("database", database.getName());
        // asLong gives 0 when the node sent no expiresAt.
        out.put("expiresAt", result.path("expiresAt").asLong());
        out.put("ttlSeconds", TTL_SECONDS);
        return out;
    }

    /** Der Pfad, unter dem phpMyAdmin bei diesem Server am Panel liegt. */
    static String basis(Server server) {
        // Läuft der Server auf dem Panel-Host selbst, liegt phpMyAdmin direkt
        // unter /phpmyadmin, sonst wird es über den Durchgriff erreicht.
        var wo = PanelHost.lesen();
        // Hostname, IPv4 and IPv6 of the server go together as one candidate, which istDieserHost
        // compares with what PanelHost.lesen returned.
        boolean hierAmPanel = PanelHost.istDieserHost(
            wo, new PanelHost.Kandidat(
                server.getHostname(),
                server.getIpv4(),
                server.getIpv6()));
        // Both bases end without a slash, so the "/kastra-signon.php" appended in open supplies
        // the separator.
        return hierAmPanel
            ? "/phpmyadmin"
            : PhpMyAdminDurchgriffController.basis(server.getId());
    }

    /** Die Sitzung endet jetzt, nicht erst nach der Frist. */
    @Transactional
    @DeleteMapping
    public Map<String, Object> close(@PathVariable long databaseId, @RequestParam String token) {
        DbInstance database = databases.requireVisible(databaseId);
        if (database.getServer() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        // If call throws, for example on an unreadable payload, no PMA_CLOSE audit entry is
        // written and the client never gets the closed status.
        call(database.getServer().getId(), CommandType.COMMAND_PMA_CLOSE, Map.of("token", token));
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "PMA_CLOSE",
            "database", String.valueOf(databaseId), "OK", database.getName());
        return Map.of("status", "closed");
    }

    /**
     * Sends one command with a 60 second timeout and parses the UTF-8 payload as JSON. An empty
     * payload becomes an empty object, so path() lookups in the callers yield defaults instead of
     * failing; unreadable JSON becomes INTERNAL_ERROR with the raw payload as detail.
     */
    private JsonNode call(long serverId, CommandType type, Map<String, String> args) {
        String payload = apply.run(serverId, type, args, 60)
            .getPayload().toString(StandardCharsets.UTF_8);
        try {
            return json.readTree(payload.isEmpty() ? "{}" : payload);
        } catch (IOException e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Antwort des Nodes war nicht lesbar.")
                .detail(payload);
        }
    }
}
