/*
 * Reads CrowdSec alerts of a node for administrators. alerts lists the node's recent alerts and
 * ereignisse the events behind one alert; both ask the node's agent synchronously and flatten its
 * JSON reply into maps. Each alert map carries the domain the alert was raised for, so
 * VhostSperrenController can narrow the node-wide list to one vhost.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.ServerRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Die CrowdSec-Alarme eines Nodes. */
@RestController
@PreAuthorize("hasRole('ADMIN')")
@RequestMapping("/api/v1/nodes/{serverId}/crowdsec")
public class CrowdsecController {

    /** Zeitraum wie bei cscli: Zahl mit Einheit, etwa 168h oder 30m. */
    private static final Pattern ZEITRAUM = Pattern.compile("^[0-9]{1,5}[smhd]$");

    /** Höchstzahl der Alarme je Abfrage. */
    private static final int MAX_ALARME = 1000;

    private final ApplyService apply;
    private final ServerRepository servers;
    private final ObjectMapper json = new ObjectMapper();

    public CrowdsecController(ApplyService apply, ServerRepository servers) {
        this.apply = apply;
        this.servers = servers;
    }

    /**
     * Die Alarme des Nodes im Zeitraum, die jüngsten zuerst, höchstens {@code limit}. Jeder
     * Eintrag nennt unter {@code domain} den Hostnamen, für den der Alarm ausgelöst wurde.
     */
    @GetMapping("/alerts")
    public List<Map<String, Object>> alerts(@PathVariable long serverId,
                                            @RequestParam(defaultValue = "168h") String since,
                                            @RequestParam(defaultValue = "200") int limit) {
        String zeitraum = since == null ? "" : since.trim();
        if (!ZEITRAUM.matcher(zeitraum).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Zeitraum \"" + since + "\" ist nicht lesbar.")
                    .field("since", "Zahl mit Einheit s, m, h oder d")
                    .hint("Zum Beispiel 24h für einen Tag oder 7d für eine Woche.");
        }
        int n = Math.max(1, Math.min(limit, MAX_ALARME));
        JsonNode antwort = rufen(serverId, CommandType.COMMAND_CROWDSEC_ALERTS,
                Map.of("since", zeitraum, "limit", String.valueOf(n)));
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonNode a : antwort) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.path("id").asLong());
            m.put("scenario", a.path("scenario").asText());
            m.put("address", a.path("address").asText());
            m.put("country", a.path("country").asText());
            m.put("as", a.path("as").asText());
            m.put("domain", a.path("domain").asText());
            m.put("events", a.path("events").asInt());
            m.put("startedAt", a.path("startedAt").asText());
            m.put("stoppedAt", a.path("stoppedAt").asText());
            // A ban is active when the node reports a decision that has not yet run out.
            m.put("banned", a.path("banned").asBoolean(false));
            m.put("banUntil", a.path("banUntil").asText());
            out.add(m);
        }
        return out;
    }

    /** Die Ereignisse hinter einem Alarm: Zeitpunkt und die Angaben, die CrowdSec dazu führt. */
    @GetMapping("/alerts/{alertId}")
    public List<Map<String, Object>> ereignisse(@PathVariable long serverId, @PathVariable long alertId) {
        JsonNode antwort = rufen(serverId, CommandType.COMMAND_CROWDSEC_EREIGNISSE,
                Map.of("id", String.valueOf(alertId)));
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonNode e : antwort) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("timestamp", e.path("timestamp").asText());
            // The metadata is a flat object of text values (method, uri, status, user agent …);
            // it is passed on as it is.
            Map<String, Object> meta = new LinkedHashMap<>();
            e.path("meta").properties().forEach(f -> meta.put(f.getKey(), f.getValue().asText()));
            m.put("meta", meta);
            out.add(m);
        }
        return out;
    }

    private JsonNode rufen(long serverId, CommandType type, Map<String, String> args) {
        if (!servers.existsById(serverId)) {
            throw KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht.");
        }
        String payload = apply.run(serverId, type, args, 60).getPayload().toString(StandardCharsets.UTF_8);
        try {
            // An empty reply means nothing was found.
            return json.readTree(payload.isEmpty() ? "[]" : payload);
        } catch (IOException e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Antwort des Nodes war nicht lesbar.")
                    .detail(payload);
        }
    }
}
