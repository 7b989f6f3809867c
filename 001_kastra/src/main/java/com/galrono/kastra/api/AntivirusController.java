/*
 * Exposes virus-scanner endpoints in two groups: per-node scanner switches and live node status
 * for admins, and per-subscription scan policy, scan history and findings for any caller allowed
 * to see that subscription. Node switches are written to the server row, audited, then pushed to
 * the node asynchronously. Node status is fetched live and parsed as JSON. Subscription endpoints
 * check visibility first, then delegate to the antivirus service and render the entities into
 * ordered maps.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.AntivirusPolicy;
import com.galrono.kastra.domain.MalwareFinding;
import com.galrono.kastra.domain.MalwareScan;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.AntivirusService;
import com.galrono.kastra.provisioning.SubscriptionService;
import com.galrono.kastra.repo.MalwareFindingRepository;
import com.galrono.kastra.repo.MalwareScanRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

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
 * Virenscan. Scanner-Einstellungen stehen pro Node, Policy, Scans und Befunde pro Abo.
 * Befunde sieht nur, wer das zugehörige Abo sehen darf.
 */
@RestController
@RequestMapping("/api/v1/antivirus")
public class AntivirusController {

    private final AntivirusService service;
    private final SubscriptionService subService;
    private final AccessScope scope;
    private final MalwareFindingRepository findings;
    private final MalwareScanRepository scans;
    private final ServerRepository servers;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public AntivirusController(AntivirusService service, SubscriptionService subService,
                               AccessScope scope, MalwareFindingRepository findings,
                               MalwareScanRepository scans, ServerRepository servers,
                               ApplyService apply, AuditService audit, CurrentUser currentUser) {
        this.service = service;
        this.subService = subService;
        this.scope = scope;
        this.findings = findings;
        this.scans = scans;
        this.servers = servers;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    /** Einstellungen des Scanners auf einem Node. Jede ist optional; null heißt: so lassen. */
    public record NodeRequest(Boolean enabled, Boolean extraSignatures, Boolean mailScan) {
    }

    @PreAuthorize("hasRole('ADMIN')")
    @Transactional
    @PutMapping("/servers/{serverId}")
    public Map<String, Object> setServer(@PathVariable long serverId,
                                         @RequestBody NodeRequest body) {
        var server = servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // Each switch is applied only when sent, so a body with just mailScan leaves enabled and
        // extraSignatures as stored.
        if (body.enabled() != null) server.setAvEnabled(body.enabled());
        if (body.extraSignatures() != null) server.setAvExtraSignatures(body.extraSignatures());
        if (body.mailScan() != null) server.setAvMailScan(body.mailScan());
        servers.save(server);
        // The audit detail reflects the resulting enabled state, whether or not the request
        // touched it.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "AV_SETTINGS", "server",
                String.valueOf(serverId), "OK",
                server.isAvEnabled() ? "Virenscanner an" : "Virenscanner aus");
        // Sofort angleichen, damit der Schalter nicht nur in der Datenbank steht.
        apply.applyAsync(serverId, null, null, "Virenscanner geändert");
        return serverOf(server);
    }

    @PreAuthorize("hasRole('ADMIN')")
    @GetMapping("/servers/{serverId}")
    public Map<String, Object> server(@PathVariable long serverId) {
        var server = servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // A mutable copy is needed because the node status is added under "node" after the stored
        // switches.
        var m = new LinkedHashMap<String, Object>(serverOf(server));
        try {
            // A blank payload is read as "{}", so the node entry becomes an empty map rather than
            // a parse error.
            var payload = service.nodeStatus(serverId);
            m.put("node", new ObjectMapper()
                    .readValue(payload.isBlank() ? "{}" : payload, Map.class));
        } catch (Exception e) {
            // Any failure, whether fetching the status or parsing it as JSON, is rendered into the
            // "node" entry. The endpoint therefore still answers with the stored switches.
            m.put("node", nodeFehler(e));
        }
        return m;
    }

    private static Map<String, Object> serverOf(Server server) {
        var m = new LinkedHashMap<String, Object>();
        m.put("serverId", server.getId());
        m.put("hostname", server.getHostname());
        m.put("enabled", server.isAvEnabled());
        m.put("extraSignatures", server.isAvExtraSignatures());
        m.put("mailScan", server.isAvMailScan());
        return m;
    }

    /**
     * The fields are handed to the antivirus service as they are, nulls included.
     */
    public record PolicyRequest(String schedule, Boolean quarantine, Boolean enabled) {
    }

    @Transactional(readOnly = true)
    @GetMapping("/subscriptions/{subscriptionId}")
    public Map<String, Object> policy(@PathVariable long subscriptionId) {
        // Visibility is checked before the policy or any scan data is loaded.
        subService.requireVisible(subscriptionId);
        AntivirusPolicy policy = service.policy(subscriptionId);
        var m = new LinkedHashMap<String, Object>();
        // Without a stored policy the response shows defaults instead of nulls: schedule "0 3 * *
        // 0", quarantine on and scanning off. configured=false tells this case apart from a stored
        // policy.
        m.put("configured", policy != null);
        m.put("schedule", policy == null ? "0 3 * * 0" : policy.getSchedule());
        m.put("quarantine", policy == null || policy.isQuarantine());
        m.put("enabled", policy != null && policy.isEnabled());
        // Both lists are loaded in full, newest first by the repository ordering, then cut in
        // memory to 10 scans and 50 findings.
        m.put("scans", scans.findBySubscriptionIdOrderByStartedAtDesc(subscriptionId).stream()
                .limit(10).map(AntivirusController::scanOf).toList());
        m.put("findings", findings.findBySubscriptionIdOrderByDetectedAtDesc(subscriptionId).stream()
                .limit(50).map(AntivirusController::findingOf).toList());
        return m;
    }

    @Transactional
    @PutMapping("/subscriptions/{subscriptionId}")
    public Map<String, Object> savePolicy(@PathVariable long subscriptionId,
                                          @RequestBody PolicyRequest body) {
        // Visibility is checked here, and policy checks it once more before reading back the saved
        // state.
        subService.requireVisible(subscriptionId);
        service.savePolicy(subscriptionId, body.schedule(), body.quarantine(), body.enabled());
        // Reading back through policy returns the stored values plus the current scan and finding
        // lists, rather than echoing the request.
        return policy(subscriptionId);
    }

    @PostMapping("/subscriptions/{subscriptionId}/scan")
    public Map<String, Object> scan(@PathVariable long subscriptionId) {
        subService.requireVisible(subscriptionId);
        // Starts a scan through the service and returns the scan record it hands back, rendered
        // like the entries in the scan history.
        return scanOf(service.scanNow(subscriptionId));
    }

    /**
     * Offene Befunde quer über alle Kunden, beschränkt auf die Abos, die der Aufrufer sehen darf.
     */
    @Transactional(readOnly = true)
    @GetMapping("/findings")
    public List<Map<String, Object>> open() {
        // The service returns open findings across all subscriptions. Each is kept only when the
        // caller's scope may see its subscription, so the filtering happens after loading.
        return service.open().stream()
                .filter(f -> scope.maySee(f.getSubscription()))
                .map(AntivirusController::findingOf).toList();
    }

    @Transactional
    @PostMapping("/findings/{id}/restore")
    public Map<String, Object> restore(@PathVariable long id) {
        // The finding returned by the service is rendered as in the lists, so the client sees its
        // new status and resolution fields.
        return findingOf(service.restore(id));
    }

    @Transactional
    @DeleteMapping("/findings/{id}")
    public Map<String, Object> delete(@PathVariable long id) {
        // Deletion also answers with the finding rather than a flag, using the state the service
        // returns.
        return findingOf(service.delete(id));
    }

    private static Map<String, Object> findingOf(MalwareFinding f) {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", f.getId());
        m.put("path", f.getPath());
        m.put("virus", f.getVirus());
        m.put("sha256", f.getSha256());
        m.put("status", f.getStatus());
        m.put("quarantineId", f.getQuarantineId());
        m.put("detectedAt", f.getDetectedAt());
        m.put("resolvedAt", f.getResolvedAt());
        m.put("resolvedBy", f.getResolvedBy());
        // Subscription and server are read null-safely, and only the subscription name and the
        // server id are exposed.
        m.put("subscription", f.getSubscription() == null ? null : f.getSubscription().getName());
        m.put("serverId", f.getServer() == null ? null : f.getServer().getId());
        return m;
    }

    private static Map<String, Object> scanOf(MalwareScan s) {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", s.getId());
        m.put("startedAt", s.getStartedAt());
        m.put("finishedAt", s.getFinishedAt());
        m.put("status", s.getStatus());
        m.put("findings", s.getFindings());
        m.put("error", s.getError());
        return m;
    }

    /** Formt einen fehlgeschlagenen Node-Aufruf in eine tragbare Antwort um. */
    static Map<String, Object> nodeFehler(Exception e) {
        var m = new LinkedHashMap<String, Object>();
        // Some exceptions carry no message; toString then supplies at least the class name.
        m.put("fehler", e.getMessage() == null ? e.toString() : e.getMessage());
        // For a KastraException, the error code name and any non-blank hint are added to the map.
        if (e instanceof KastraException k) {
            if (k.code() != null) m.put("code", k.code().name());
            if (k.hint() != null && !k.hint().isBlank()) m.put("hinweis", k.hint());
        }
        return m;
    }
}
