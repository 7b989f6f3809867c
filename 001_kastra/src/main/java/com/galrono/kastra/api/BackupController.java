/*
 * Admin-only read of the latest restore tests under /api/v1/backups. restoreTests lists the twenty
 * most recently started tests, newest first, as insertion-ordered maps with subscription and node
 * named by id and name, the restored and expected counts, duration and outcome. The dashboard
 * (UebersichtController) calls it directly for admins.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.RestoreTest;
import com.galrono.kastra.repo.RestoreTestRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sicherungen: die jüngsten Restore-Tests.
 */
@RestController
@RequestMapping("/api/v1/backups")
@PreAuthorize("hasRole('ADMIN')")
public class BackupController {

    private final RestoreTestRepository restoreTests;

    public BackupController(RestoreTestRepository restoreTests) {
        this.restoreTests = restoreTests;
    }

    /** Die zwanzig jüngsten Restore-Tests, neueste zuerst. */
    @Transactional(readOnly = true)
    @GetMapping("/restore-tests")
    public List<Map<String, Object>> restoreTests() {
        return restoreTests.findTop20ByOrderByStartedAtDesc().stream().map(BackupController::describe).toList();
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
