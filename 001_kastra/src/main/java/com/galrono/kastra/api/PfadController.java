/*
 * Lets the user browse folders on a node to pick a domain's document root. The request first
 * collects the node id, Unix user and home directory in a short read-only transaction through the
 * self proxy. It then sends a browse command to the agent outside that transaction and maps the
 * agent's JSON answer to maps with German keys. Missing fields in the answer fall back to defaults
 * instead of failing.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.VhostService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Ordnerbaum zum Anklicken für das Domain-Feld „Dokumenten-Root“.
 *
 * <p>Der Agent blättert mit Home-Ordner und Unix-Benutzer der Subscription.</p>
 */
@RestController
@RequestMapping("/api/v1/domains/{id}/pfade")
@PreAuthorize("hasRole('ADMIN')")
public class PfadController {

    /** Zeitlimit für einen Blätter-Befehl in Sekunden. */
    private static final int TIMEOUT_SECONDS = 30;

    private final VhostService vhosts;
    private final ApplyService apply;
    private final ObjectMapper json = new ObjectMapper();
    private final ObjectProvider<PfadController> selfProvider;

    public PfadController(VhostService vhosts, ApplyService apply, ObjectProvider<PfadController> selfProvider) {
        this.vhosts = vhosts;
        this.apply = apply;
        this.selfProvider = selfProvider;
    }

    @GetMapping
    public Map<String, Object> browse(@PathVariable long id,
                                      @RequestParam(defaultValue = "/") String path) {
        // Ziel in kurzer Transaktion sammeln; der Befehl selbst läuft außerhalb —
        // ein Blick in ein großes Verzeichnis darf keine Verbindung blockieren
        Ziel ziel = selfProvider.getObject().ziel(id);

        // Throws if the command fails or the answer is unreadable. In that case no partial listing
        // is returned.
        JsonNode antwort = frage(ziel, path);

        List<Map<String, Object>> eintraege = new ArrayList<>();
        // A missing "entries" field iterates as empty and gives an empty list.
        for (JsonNode n : antwort.path("entries")) {
            eintraege.add(eintrag(n));
        }

        Map<String, Object> m = new LinkedHashMap<>();
        // The agent may normalise the path. The client uses its version, and "/" if the agent
        // sends none.
        m.put("path", antwort.path("path").asText("/"));
        m.put("parent", antwort.path("parent").asText("/"));
        m.put("benutzer", ziel.user());
        m.put("gekuerzt", antwort.path("truncated").asBoolean(false));
        // "selbst" describes the folder itself and is null if the agent does not send it.
        m.put("selbst", eintrag(antwort.path("selbst")));
        m.put("eintraege", eintraege);
        return m;
    }

    /** Was der Agent für das Blättern braucht — gesammelt, damit die Verbindung frei wird. */
    record Ziel(long serverId, String user, String home) {}

    /**
     * Public so that the proxy call from browse runs it inside its read-only transaction.
     */
    @Transactional(readOnly = true)
    public Ziel ziel(long id) {
        Vhost vhost = vhosts.requireVisible(id);
        Subscription sub = vhost.getSubscription();
        Server server = sub.getServer();
        // A subscription without a server has no agent to ask, so the request stops before any
        // command is sent.
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        return new Ziel(server.getId(), sub.getUnixUser(), sub.getHomeDir());
    }

    private JsonNode frage(Ziel ziel, String path) {
        Map<String, String> args = new LinkedHashMap<>();
        // A blank path is sent as "/".
        args.put("path", path == null || path.isBlank() ? "/" : path);
        args.put("home", ziel.home());
        args.put("user", ziel.user());

        // Waits up to TIMEOUT_SECONDS for the agent's answer.
        String payload = apply.run(ziel.serverId(), CommandType.COMMAND_PATH_BROWSE, args, TIMEOUT_SECONDS)
                .getPayload().toString(StandardCharsets.UTF_8);
        try {
            // An empty payload is treated as an empty object, so every field below takes its
            // default.
            return json.readTree(payload.isEmpty() ? "{}" : payload);
        } catch (IOException e) {
            // The unreadable payload is attached as detail to the error.
            throw KastraException.of(ErrorCode.FILE_OPERATION_FAILED, "Die Antwort des Nodes war nicht lesbar.")
                    .detail(payload);
        }
    }

    private static Map<String, Object> eintrag(JsonNode n) {
        // Absent or null entries map to null rather than to an empty map.
        if (n == null || n.isMissingNode() || n.isNull()) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", n.path("name").asText(""));
        m.put("pfad", n.path("path").asText(""));
        m.put("verzeichnis", n.path("directory").asBoolean(false));
        m.put("symlink", n.path("symlink").asBoolean(false));
        m.put("linkZiel", n.path("linkTarget").asText(""));
        // Missing values become 0, false or "", so clients always receive every key.
        m.put("groesse", n.path("size").asLong(0));
        m.put("rechte", n.path("modeOctal").asText(""));
        m.put("besitzer", n.path("owner").asText(""));
        m.put("gruppe", n.path("group").asText(""));
        m.put("lesbar", n.path("readable").asBoolean(false));
        m.put("schreibbar", n.path("writable").asBoolean(false));
        return m;
    }
}
