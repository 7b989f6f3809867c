/*
 * Manages one vhost's web application firewall, meaning its mode and excluded rule ids, and reads
 * its recent hits from the node. The excluded ids live on the Vhost as a Long array. Adding or
 * removing an exclusion copies that array into an ordered set through currentIds, changes the set
 * and writes it back, then audits the change, starts an asynchronous rollout to the vhost's server
 * and answers with the same view as get. hits resolves node and hostname through ziel, reached
 * through the self provider so its read-only transaction applies, and flattens the node's JSON
 * reply into maps. Every vhost lookup goes through require.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.CurrentUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die Web Application Firewall eines Dienstes: Modus, ausgenommene Regeln
 * und die letzten Treffer.
 */
@RestController
@RequestMapping("/api/v1/domains/{vhostId}/waf")
public class WafController {

    private final VhostRepository vhosts;
    private final ObjectProvider<WafController> self;
    private final VhostService vhostService;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    /**
     * A separate mapper with default settings that is used only to parse the hits payload, not an
     * injected one.
     */
    private final ObjectMapper json = new ObjectMapper();

    public WafController(VhostRepository vhosts,
                         VhostService vhostService,
                         ApplyService apply,
                         AuditService audit,
                         CurrentUser currentUser,
                         ObjectProvider<WafController> self) {
        this.vhosts = vhosts;
        this.self = self;
        this.vhostService = vhostService;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> get(@PathVariable long vhostId) {
        Vhost vhost = require(vhostId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("vhostId", vhostId);
        m.put("hostname", vhost.getHostname());
        m.put("mode", vhost.getWafMode());
        // Ohne gespeicherte Ausnahmen ist das Feld null; dann leere Liste.
        m.put("excludedRuleIds",
                vhost.getWafExcludedRules() == null
                        ? java.util.List.of()
                        : Arrays.asList(vhost.getWafExcludedRules()));
        return m;
    }

    /**
     * The reason goes only into the audit text and is never stored with the exclusion.
     */
    public record ExclusionRequest(long ruleId, String reason) {
    }

    @Transactional
    @PostMapping("/exclusions")
    public Map<String, Object> addExclusion(@PathVariable long vhostId,
                                            @RequestBody ExclusionRequest body) {
        Vhost vhost = require(vhostId);
        // Rule ids of zero or below are rejected before the stored list is read; the hint points
        // to the id that is shown with each hit.
        if (body.ruleId() <= 0) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Regel-ID " + body.ruleId() + " ist nicht gültig.")
                    .hint("Die ID steht bei jedem Treffer im Protokoll.");
        }
        Set<Long> ids = currentIds(vhost);
        // The set keeps the stored order and reports duplicates through add. With stored ids
        // [942100, 920350], adding 920350 returns false and ends in CONFLICT, while adding 941100
        // appends it as the third entry.
        if (!ids.add(body.ruleId())) {
            throw KastraException.of(ErrorCode.CONFLICT,
                    "Die Regel " + body.ruleId() + " ist bereits ausgenommen.");
        }
        // The whole array is replaced with a new one built from the set rather than changed in
        // place.
        vhost.setWafExcludedRules(ids.toArray(Long[]::new));
        vhosts.save(vhost);

        // A missing or blank reason is logged as "(ohne Begründung)". For example, rule 920350
        // with reason "false positive" is logged as "Regel 920350: false positive".
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "WAF_EXCLUSION_ADD", "vhost", String.valueOf(vhostId), "OK",
                "Regel " + body.ruleId()
                        + (body.reason() != null && !body.reason().isBlank()
                        ? ": " + body.reason() : " (ohne Begründung)"));

        // A vhost whose subscription has no server keeps the saved change, but no rollout is
        // started.
        rollout(vhost, "WAF-Ausnahme für Regel " + body.ruleId());
        // A direct call on this instance that runs inside the current transaction, so the response
        // shows the array that was just set.
        return get(vhostId);
    }

    @Transactional
    @DeleteMapping("/exclusions/{ruleId}")
    public Map<String, Object> removeExclusion(@PathVariable long vhostId,
                                               @PathVariable long ruleId) {
        Vhost vhost = require(vhostId);
        Set<Long> ids = currentIds(vhost);
        // remove returns false for an id that is not in the set, so removing the same id twice
        // gives NOT_FOUND the second time and nothing is saved.
        if (!ids.remove(ruleId)) {
            throw KastraException.of(ErrorCode.NOT_FOUND,
                    "Die Regel " + ruleId + " ist nicht ausgenommen.");
        }
        // Removing the last id stores an empty array rather than null; get shows an empty list in
        // both cases.
        vhost.setWafExcludedRules(ids.toArray(Long[]::new));
        vhosts.save(vhost);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "WAF_EXCLUSION_REMOVE", "vhost", String.valueOf(vhostId),
                "OK", "Regel " + ruleId);

        rollout(vhost, "WAF-Ausnahme für Regel " + ruleId + " entfernt");
        return get(vhostId);
    }

    /**
     * Node und Hostname eines Dienstes.
     *
     * <p>{@link #ziel(long)} wird über {@code self} aufgerufen, damit das
     * {@code @Transactional} über den Spring-Proxy greift.</p>
     */
    record Ziel(long serverId, String hostname) {}

    @Transactional(readOnly = true)
    public Ziel ziel(long vhostId) {
        Vhost vhost = require(vhostId);
        Server server = vhost.getSubscription().getServer();
        // As in the bans controller, a vhost without a server cannot be asked for hits, so
        // NO_SERVER_ASSIGNED is thrown before any command is sent.
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        return new Ziel(server.getId(), vhost.getHostname());
    }

    /**
     * Die letzten Treffer der Web Application Firewall, vom Node abgefragt.
     * Die Anzahl wird auf 1 bis 1000 begrenzt.
     */
    @GetMapping("/hits")
    public List<Map<String, Object>> hits(@PathVariable long vhostId,
                                          @RequestParam(defaultValue = "100") int limit) {
        Ziel ziel = self.getObject().ziel(vhostId);
        // Clamps the limit: 0 or a negative value becomes 1, 5000 becomes 1000, and 100 stays 100.
        int n = Math.min(Math.max(limit, 1), 1000);
        // The node is asked only for hits of this hostname, and the limit goes in as a string like
        // the other argument values.
        String payload = apply.run(ziel.serverId(), CommandType.COMMAND_WAF_HITS,
                        Map.of("hostname", ziel.hostname(), "limit", String.valueOf(n)), 60)
                .getPayload().toString(StandardCharsets.UTF_8);

        final JsonNode node;
        try {
            // An empty payload is read as an empty array, so a node with no hits gives an empty
            // list. Text that cannot be parsed becomes INTERNAL_ERROR with the raw payload
            // attached as detail.
            node = json.readTree(payload.isEmpty() ? "[]" : payload);
        } catch (IOException e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                    "Die Antwort des Nodes war nicht lesbar.").detail(payload);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        // Iterating a Jackson array yields its elements; an object yields its field values, and a
        // scalar yields nothing.
        for (JsonNode hit : node) {
            Map<String, Object> m = new LinkedHashMap<>();
            // path returns a missing node instead of null, so absent fields become empty strings
            // and blocked falls back to false. ruleId is returned as text even when the node sends
            // a number.
            m.put("timestamp", hit.path("timestamp").asText());
            m.put("clientIp", hit.path("clientIp").asText());
            m.put("uri", hit.path("uri").asText());
            m.put("ruleId", hit.path("ruleId").asText());
            m.put("message", hit.path("message").asText());
            m.put("severity", hit.path("severity").asText());
            m.put("blocked", hit.path("blocked").asBoolean(false));
            out.add(m);
        }
        return out;
    }

    /**
     * Returns a new mutable copy each time, so callers can change it freely before writing it
     * back. A null column gives an empty set, and duplicate stored ids collapse into one.
     */
    private Set<Long> currentIds(Vhost vhost) {
        Set<Long> ids = new LinkedHashSet<>();
        if (vhost.getWafExcludedRules() != null) {
            ids.addAll(Arrays.asList(vhost.getWafExcludedRules()));
        }
        return ids;
    }

    private Vhost require(long id) {
        // All vhost access in this controller goes through requireVisible, including the hits
        // query.
        return vhostService.requireVisible(id);
    }

    /**
     * Passes the server, subscription and vhost ids and the reason text to applyAsync; when there
     * is no server, it does nothing.
     */
    private void rollout(Vhost vhost, String reason) {
        Server server = vhost.getSubscription().getServer();
        if (server != null) {
            apply.applyAsync(server.getId(), vhost.getSubscription().getId(),
                    vhost.getId(), reason);
        }
    }
}
