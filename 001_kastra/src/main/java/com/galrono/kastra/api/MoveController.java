/*
 * Lets admins move a subscription between nodes: run a preflight, start a move, list past moves
 * and clean up the source node. MoveService does all the work, and the controller only shapes its
 * results into ordered maps. Start and cleanup run in read-write transactions and history in a
 * read-only one, so the associations that describe reads can still be loaded. Preflight has no
 * transaction here and never calls describe.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.SubscriptionMove;
import com.galrono.kastra.provisioning.MoveService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Umzug einer Subscription zwischen zwei Nodes: Vorpruefung, Start, Verlauf und
 * Aufraeumen der Quelle.
 */
@RestController
@RequestMapping("/api/v1")
@PreAuthorize("hasRole('ADMIN')")
public class MoveController {

    private final MoveService moves;

    public MoveController(MoveService moves) {
        this.moves = moves;
    }

    @GetMapping("/subscriptions/{id}/move/preflight")
    public Map<String, Object> preflight(@PathVariable long id, @RequestParam long targetServerId) {
        // Counts are taken by severity text. For example, checks with ERROR, WARN, WARN and INFO
        // give errors 1 and warnings 2, and any other severity counts toward neither.
        List<MoveService.Check> checks = moves.preflight(id, targetServerId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("checks", checks);
        m.put("errors", checks.stream().filter(c -> "ERROR".equals(c.severity())).count());
        m.put("warnings", checks.stream().filter(c -> "WARN".equals(c.severity())).count());
        return m;
    }

    /**
     * Boxed fields let a missing JSON property arrive as null. A null force counts as false, and a
     * null target id is passed to the service as is.
     */
    public record MoveRequest(Long targetServerId, Boolean force) {}

    @Transactional
    @PostMapping("/subscriptions/{id}/move")
    public Map<String, Object> start(@PathVariable long id, @RequestBody MoveRequest body) {
        // Only an explicit true forces the move.
        var move = moves.start(id, body.targetServerId(), Boolean.TRUE.equals(body.force()));
        return describe(move);
    }

    @Transactional(readOnly = true)
    @GetMapping("/subscriptions/{id}/moves")
    public List<Map<String, Object>> history(@PathVariable long id) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Keeps the order in which the service returns the moves.
        for (SubscriptionMove move : moves.history(id)) {
            out.add(describe(move));
        }
        return out;
    }

    @Transactional
    @PostMapping("/moves/{moveId}/cleanup-source")
    public Map<String, Object> cleanupSource(@PathVariable long moveId) {
        return describe(moves.cleanupSource(moveId));
    }

    /**
     * Every association is null-checked. Source and target are reported by hostname rather than
     * id, and the subscription only by its id.
     */
    private Map<String, Object> describe(SubscriptionMove move) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", move.getId());
        m.put("subscriptionId", move.getSubscription() == null ? null : move.getSubscription().getId());
        m.put("sourceServer", move.getSourceServer() == null ? null : move.getSourceServer().getHostname());
        m.put("targetServer", move.getTargetServer() == null ? null : move.getTargetServer().getHostname());
        m.put("status", move.getStatus());
        m.put("phase", move.getPhase());
        m.put("jobId", move.getJobId());
        m.put("snapshotId", move.getSnapshotId());
        m.put("databases", move.getDatabases());
        m.put("sourceCleaned", move.isSourceCleaned());
        m.put("error", move.getError());
        m.put("startedAt", move.getStartedAt());
        m.put("finishedAt", move.getFinishedAt());
        return m;
    }
}
