/*
 * Serves read-only job views under /api/v1/jobs: a paged list, the currently open jobs, one job,
 * and a job's log. Every query is filtered by the caller's visibility (admin flag, reseller id,
 * customer id) from AccessScope. Single-job and log requests go through require, which loads the
 * job and checks the scope on its subscription before anything is returned. The describe map is
 * shared by the list and the detail view, and only callers with full visibility get the result
 * field. Admins also get a summary of the running platform update rollout.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.JobLog;
import com.galrono.kastra.domain.UpdateRolloutNode;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.UpdateService;
import com.galrono.kastra.repo.JobLogRepository;
import com.galrono.kastra.repo.JobRepository;
import com.galrono.kastra.security.AccessScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Limit;
import org.springframework.data.domain.PageRequest;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die Aufgaben: Liste, laufende Aufgaben, Einzelansicht und Protokoll.
 */
@RestController
@RequestMapping("/api/v1/jobs")
public class JobController {

    /** Hoechstzahl der Protokolleintraege pro Abfrage. */
    static final int LOG_GRENZE = 1000;

    private final JobRepository jobs;
    private final JobLogRepository logs;
    /**
     * Source of the caller's visibility; every query here is filtered by it or checked against it.
     */
    private final AccessScope scope;

    /**
     * Used only to build the rollout summary, which is requested only for admins.
     */
    private final UpdateService updates;

    public JobController(JobRepository jobs, JobLogRepository logs, AccessScope scope, UpdateService updates) {
        this.jobs = jobs;
        this.logs = logs;
        this.scope = scope;
        this.updates = updates;
    }

    /**
     * Die sichtbaren Aufgaben, seitenweise (hoechstens 200 pro Seite).
     */
    @Transactional(readOnly = true)
    @GetMapping
    public List<Map<String, Object>> list(@RequestParam(defaultValue = "0") int page,
                                          @RequestParam(defaultValue = "50") int size) {
        // Page and size are clamped before querying: page -3 becomes 0, size 0 becomes 1, size 500
        // becomes 200.
        var sicht = scope.sicht();
        // The admin flag is passed to describe as mitDiff, so only admins see the result field in
        // the list.
        return jobs.findSichtbar(sicht.admin(), sicht.resellerId(), sicht.customerId(),
                        PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 200)))
                .getContent().stream()
                .map(j -> describe(j, sicht.admin()))
                .toList();
    }

    /**
     * Was gerade laeuft: wartende und laufende Aufgaben.
     * {update} ist fuer Nicht-Admins null: Plattform-Updates gehen nur Admins an.
     */
    @Transactional(readOnly = true)
    @GetMapping("/laufend")
    public Map<String, Object> laufend() {
        var sicht = scope.sicht();
        // Only jobs in status QUEUED or RUNNING are returned, in the short form without error
        // details or result.
        List<Map<String, Object>> offen = jobs
                .findSichtbarLaufend(sicht.admin(), sicht.resellerId(), sicht.customerId(),
                        List.of("QUEUED", "RUNNING"))
                .stream().map(JobController::kurz).toList();
        var m = new LinkedHashMap<String, Object>();
        m.put("aufgaben", offen);
        m.put("anzahl", offen.size());
        // The update key is always present; it holds null for non-admins and when no rollout is
        // running.
        m.put("update", sicht.admin() ? updateLauf() : null);
        return m;
    }

    /** Der laufende Update-Rollout; null wenn keiner laeuft. */
    private Map<String, Object> updateLauf() {
        // Builds the summary only when a rollout is present; otherwise the Optional maps to null.
        return updates.laufender().map(r -> {
            var schritte = updates.schritte(r.getId());
            // Progress comes from step statuses: with 5 steps and 3 of them DONE, fertig is 3 and
            // gesamt is 5.
            long fertig = schritte.stream().filter(n -> "DONE".equals(n.getStatus())).count();
            var m = new LinkedHashMap<String, Object>();
            m.put("id", r.getId());
            m.put("version", r.getVersion());
            m.put("startedAt", r.getStartedAt());
            m.put("fertig", fertig);
            m.put("gesamt", schritte.size());
            // Der Node, dessen Schritt gerade laeuft.
            m.put("aktuell", schritte.stream()
                    .filter(n -> "RUNNING".equals(n.getStatus()))
                    .map(UpdateRolloutNode::getServerId).findFirst().orElse(null));
            return m;
        }).orElse(null);
    }

    /** Kurzform einer Aufgabe - ohne Fehlerdetails und Ergebnis. */
    private static Map<String, Object> kurz(Job j) {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", j.getId());
        m.put("type", j.getType());
        m.put("status", j.getStatus());
        m.put("progress", j.getProgress());
        m.put("message", j.getMessage());
        m.put("warnungen", j.getWarnungen());
        m.put("startedAt", j.getStartedAt());
        m.put("createdAt", j.getCreatedAt());
        // Server and subscription may be absent on a job; their fields are then null rather than
        // failing.
        m.put("hostname", j.getServer() == null ? null : j.getServer().getHostname());
        m.put("subscription", j.getSubscription() == null ? null : j.getSubscription().getName());
        return m;
    }

    /**
     * require throws before describe runs if the job is missing or outside the caller's scope; the
     * result is shown only when the caller sees everything.
     */
    @Transactional(readOnly = true)
    @GetMapping("/{id}")
    public Map<String, Object> get(@PathVariable long id) {
        return describe(require(id), scope.seesEverything());
    }

    /**
     * Das Protokoll einer Aufgabe.
     * Mit afterId nur die Eintraege nach dieser Id.
     */
    @Transactional(readOnly = true)
    @GetMapping("/{id}/log")
    public List<Map<String, Object>> log(@PathVariable long id,
                                         @RequestParam(defaultValue = "0") long afterId) {
        // Called only for its checks, so an unknown or out-of-scope job fails before any log is
        // read.
        require(id);
        List<JobLog> entries;
        if (afterId == 0) {
            // Nur die letzten Eintraege zaehlen; sortiert wird zurueck in
            // Aufschrieb-Reihenfolge gedreht.
            entries = new ArrayList<>(logs.findByJobIdOrderByIdDesc(id, Limit.of(LOG_GRENZE)));
            // Example: with 1500 entries, the descending query returns ids 1500 down to 501, and
            // reversing yields 501 up to 1500.
            Collections.reverse(entries);
        } else {
            // A client polls by passing the last id it has; at most LOG_GRENZE newer entries come
            // back in ascending order. A negative afterId lands here and is raised to 0, which
            // returns the oldest entries instead of the newest.
            entries = logs.findByJobIdAndIdGreaterThanOrderById(id, Math.max(afterId, 0), Limit.of(LOG_GRENZE));
        }
        return entries.stream().map(e -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", e.getId());
            m.put("ts", e.getTs());
            m.put("severity", e.getSeverity());
            m.put("text", e.getText());
            return m;
        }).toList();
    }

    /**
     * Throws NOT_FOUND for an unknown id; otherwise the scope check on the job's subscription
     * decides whether the caller may see it.
     */
    private Job require(long id) {
        Job job = jobs.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Aufgabe gibt es nicht."));
        scope.require(job.getSubscription());
        return job;
    }

    /**
     * Full job view shared by list and get; mitDiff only controls whether the result field is
     * included.
     */
    static Map<String, Object> describe(Job j, boolean mitDiff) {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", j.getId());
        m.put("type", j.getType());
        m.put("status", j.getStatus());
        m.put("progress", j.getProgress());
        m.put("message", j.getMessage());
        m.put("warnungen", j.getWarnungen());
        m.put("correlationId", j.getCorrelationId());
        m.put("serverId", j.getServer() == null ? null : j.getServer().getId());
        m.put("subscriptionId", j.getSubscription() == null ? null : j.getSubscription().getId());
        m.put("vhostId", j.getVhost() == null ? null : j.getVhost().getId());
        m.put("createdAt", j.getCreatedAt());
        m.put("startedAt", j.getStartedAt());
        m.put("finishedAt", j.getFinishedAt());
        // Fehlerangaben nur, wenn ein Fehlercode gesetzt ist.
        if (j.getErrorCode() != null) {
            // The correlation id is repeated inside the error map, so the error block carries
            // everything needed to reference it.
            var err = new LinkedHashMap<String, Object>();
            err.put("code", j.getErrorCode());
            err.put("message", j.getErrorMessage());
            err.put("hint", j.getErrorHint());
            err.put("detail", j.getErrorDetail());
            err.put("correlationId", j.getCorrelationId());
            m.put("error", err);
        }
        // Das Ergebnis nur fuer den, der mitDiff sehen darf.
        if (mitDiff) {
            m.put("result", j.getResult());
        }
        return m;
    }
}
