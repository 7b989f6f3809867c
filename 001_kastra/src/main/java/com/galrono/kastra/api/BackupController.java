/*
 * Admin-only read of the latest restore tests under /api/v1/backups. restoreTests lists the twenty
 * most recently started tests, newest first, as insertion-ordered maps with subscription and node
 * named by id and name, the restored and expected counts, duration and outcome. The dashboard
 * (UebersichtController) calls it directly for admins. Per subscription: the backup policy with its
 * latest runs and restore tests, switching the policy on or off, and starting a backup run or a
 * restore test (both answer at once with the new row and go on in the background); per node: its
 * latest runs with the subscription of each.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.BackupPolicy;
import com.galrono.kastra.domain.BackupRun;
import com.galrono.kastra.domain.RestoreTest;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.BackupService;
import com.galrono.kastra.provisioning.SubscriptionService;
import com.galrono.kastra.repo.BackupRunRepository;
import com.galrono.kastra.repo.RestoreTestRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Limit;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sicherungen: Regel, Läufe und Restore-Tests je Subscription, Läufe je Node, die jüngsten
 * Restore-Tests.
 */
@RestController
@RequestMapping("/api/v1/backups")
@PreAuthorize("hasRole('ADMIN')")
public class BackupController {

    private final RestoreTestRepository restoreTests;
    private final BackupRunRepository runs;
    private final BackupService service;
    private final SubscriptionService subService;

    public BackupController(RestoreTestRepository restoreTests, BackupRunRepository runs, BackupService service,
                            SubscriptionService subService) {
        this.restoreTests = restoreTests;
        this.runs = runs;
        this.service = service;
        this.subService = subService;
    }

    /** Schaltet die nächtliche Sicherung ein oder aus. */
    public record PolicyRequest(boolean enabled) {
    }

    /** Regel der Subscription mit ihren jüngsten Läufen und Restore-Tests; ohne Regel ausgeschaltet. */
    @Transactional(readOnly = true)
    @GetMapping("/subscriptions/{subscriptionId}")
    public Map<String, Object> policy(@PathVariable long subscriptionId) {
        subService.requireVisible(subscriptionId);
        BackupPolicy policy = service.policy(subscriptionId).orElse(null);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("configured", policy != null);
        m.put("enabled", policy != null && policy.isEnabled());
        m.put("runs", policy == null ? List.of() : runs.findByPolicyIdOrderByIdDesc(policy.getId(), Limit.of(20))
                .stream().map(BackupController::runOf).toList());
        m.put("restoreTests", restoreTests.findBySubscriptionIdOrderByStartedAtDesc(subscriptionId).stream()
                .limit(20).map(BackupController::describe).toList());
        return m;
    }

    @PutMapping("/subscriptions/{subscriptionId}")
    public Map<String, Object> savePolicy(@PathVariable long subscriptionId, @RequestBody PolicyRequest body) {
        subService.requireVisible(subscriptionId);
        service.schalten(subscriptionId, body.enabled());
        return policy(subscriptionId);
    }

    /** Sichert die Subscription jetzt; die Antwort ist der laufende Lauf. */
    @PostMapping("/subscriptions/{subscriptionId}/run")
    public Map<String, Object> run(@PathVariable long subscriptionId) {
        subService.requireVisible(subscriptionId);
        return runOf(runs.findById(service.sichern(subscriptionId)).orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Der Sicherungslauf ist verschwunden.")));
    }

    /** Holt den jüngsten Snapshot probeweise zurück; die Antwort ist der laufende Test. */
    @PostMapping("/subscriptions/{subscriptionId}/restore-test")
    public Map<String, Object> restoreTest(@PathVariable long subscriptionId) {
        subService.requireVisible(subscriptionId);
        return describe(restoreTests.findById(service.restoreTest(subscriptionId)).orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Der Restore-Test ist verschwunden.")));
    }

    /** Die jüngsten Läufe eines Nodes, je mit ihrer Subscription. */
    @Transactional(readOnly = true)
    @GetMapping("/servers/{serverId}/runs")
    public List<Map<String, Object>> serverRuns(@PathVariable long serverId) {
        return runs.findByServer(serverId, PageRequest.of(0, 50)).stream().map(r -> {
            Map<String, Object> m = runOf((BackupRun) r[0]);
            m.put("subscriptionId", r[1]);
            m.put("subscription", r[2]);
            return m;
        }).toList();
    }

    /** Die zwanzig jüngsten Restore-Tests, neueste zuerst. */
    @Transactional(readOnly = true)
    @GetMapping("/restore-tests")
    public List<Map<String, Object>> restoreTests() {
        return restoreTests.findTop20ByOrderByStartedAtDesc().stream().map(BackupController::describe).toList();
    }

    private static Map<String, Object> runOf(BackupRun r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.getId());
        m.put("serverId", r.getServerId());
        m.put("status", r.getStatus());
        m.put("progress", r.getProgress());
        m.put("snapshotId", r.getSnapshotId());
        m.put("files", r.getFiles());
        m.put("bytes", r.getBytes());
        m.put("error", r.getError());
        m.put("startedAt", r.getStartedAt());
        m.put("finishedAt", r.getFinishedAt());
        return m;
    }

    /** Subscription and node are optional on a test and come out as null when absent. */
    private static Map<String, Object> describe(RestoreTest t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.getId());
        m.put("subscriptionId", t.getSubscription() == null ? null : t.getSubscription().getId());
        m.put("subscription", t.getSubscription() == null ? null : t.getSubscription().getName());
        m.put("serverId", t.getServer() == null ? null : t.getServer().getId());
        m.put("server", t.getServer() == null ? null : t.getServer().getHostname());
        m.put("snapshotId", t.getSnapshotId());
        m.put("status", t.getStatus());
        m.put("files", t.getFiles());
        m.put("bytes", t.getBytes());
        m.put("expectedFiles", t.getExpectedFiles());
        m.put("expectedBytes", t.getExpectedBytes());
        m.put("durationSeconds", t.getDurationSeconds());
        m.put("triggeredBy", t.getTriggeredBy());
        m.put("error", t.getError());
        m.put("startedAt", t.getStartedAt());
        m.put("finishedAt", t.getFinishedAt());
        return m;
    }
}
