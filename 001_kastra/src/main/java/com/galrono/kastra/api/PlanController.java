/*
 * Admin endpoints for the plans, the presets a subscription is created with: list them, create one
 * in the administrator's organization, change its values and delete it. A name is required and
 * unique within the organization; counts and sizes are never below zero; a field left out keeps
 * its value (on creation the plan's default). A change reaches no node: a subscription keeps the
 * disk, memory, CPU, IO and task values SubscriptionService copied from its plan when it was
 * created; the counts and the traffic are read from the plan where they are checked. A plan still
 * referenced by a subscription is not deleted. Every change is audited.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Plan;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.PlanRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.security.CurrentUser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;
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
 * Die Tarife: auflisten, anlegen, ändern, löschen.
 */
@RestController
@RequestMapping("/api/v1/plans")
@PreAuthorize("hasRole('ADMIN')")
public class PlanController {

    private final PlanRepository plans;
    private final SubscriptionRepository subscriptions;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public PlanController(PlanRepository plans, SubscriptionRepository subscriptions,
                          AuditService audit, CurrentUser currentUser) {
        this.plans = plans;
        this.subscriptions = subscriptions;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    /** Die Werte eines Tarifs; ein fehlendes Feld bleibt, wie es ist. */
    public record PlanRequest(String name, Long diskQuotaBytes, String memoryMax, String cpuQuota,
                              Integer ioWeight, Integer tasksMax, Long trafficBytes,
                              Integer maxDomains, Integer maxDatabases, Integer maxMailboxes) {}

    /** Alle Tarife nach Name. */
    @Transactional(readOnly = true)
    @GetMapping
    public List<Map<String, Object>> list() {
        return plans.findAll(Sort.by("name")).stream().map(PlanController::zeile).toList();
    }

    /** Legt einen Tarif in der Organisation des Administrators an. */
    @Transactional
    @PostMapping
    public Map<String, Object> anlegen(@RequestBody PlanRequest body) {
        Plan p = new Plan();
        p.setOrganization(currentUser.require().getOrganization());
        setzen(p, body);
        p = plans.save(p);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "PLAN_CREATE", "plan", String.valueOf(p.getId()), "OK", p.getName());
        return zeile(p);
    }

    /** Ändert die Werte eines Tarifs; bestehende Subscriptions behalten ihre kopierten Ressourcengrenzen. */
    @Transactional
    @PutMapping("/{id}")
    public Map<String, Object> aendern(@PathVariable long id, @RequestBody PlanRequest body) {
        Plan p = plan(id);
        setzen(p, body);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "PLAN_UPDATE", "plan", String.valueOf(id), "OK", p.getName());
        return zeile(p);
    }

    /** Löscht einen Tarif, den keine Subscription mehr nutzt. */
    @Transactional
    @DeleteMapping("/{id}")
    public Map<String, Object> loeschen(@PathVariable long id) {
        Plan p = plan(id);
        long genutzt = subscriptions.countByPlanId(id);
        if (genutzt > 0) {
            throw KastraException.of(ErrorCode.CONFLICT, "Der Tarif \"" + p.getName() + "\" wird von " + genutzt
                            + " Subscriptions genutzt. Es wurde nichts gelöscht.")
                    .hint("Lösche zuerst die Subscriptions des Tarifs.");
        }
        plans.delete(p);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "PLAN_DELETE", "plan", String.valueOf(id), "OK", p.getName());
        return Map.of("geloescht", true, "name", p.getName());
    }

    private Plan plan(long id) {
        return plans.findById(id).orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Tarif gibt es nicht."));
    }

    /** Prüft alle Angaben, bevor es die gegebenen setzt; ein neuer Tarif braucht einen Namen. */
    private void setzen(Plan p, PlanRequest b) {
        String name = b.name() == null ? null : b.name().trim();
        if (name == null ? p.getName() == null : name.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Der Name des Tarifs fehlt. Es wurde nichts gespeichert.")
                    .field("name", "Pflichtfeld");
        }
        if (name != null) {
            plans.findByOrganizationIdAndName(p.getOrganization().getId(), name)
                    .filter(anderer -> !anderer.getId().equals(p.getId()))
                    .ifPresent(anderer -> {
                        throw KastraException.of(ErrorCode.CONFLICT,
                                        "Den Tarif \"" + name + "\" gibt es schon. Es wurde nichts gespeichert.")
                                .field("name", "schon vergeben");
                    });
        }
        nichtNegativ(b.diskQuotaBytes(), "diskQuotaBytes");
        nichtNegativ(b.ioWeight(), "ioWeight");
        nichtNegativ(b.tasksMax(), "tasksMax");
        nichtNegativ(b.trafficBytes(), "trafficBytes");
        nichtNegativ(b.maxDomains(), "maxDomains");
        nichtNegativ(b.maxDatabases(), "maxDatabases");
        nichtNegativ(b.maxMailboxes(), "maxMailboxes");
        if (name != null) p.setName(name);
        if (b.diskQuotaBytes() != null) p.setDiskQuotaBytes(b.diskQuotaBytes());
        if (b.memoryMax() != null) p.setMemoryMax(b.memoryMax());
        if (b.cpuQuota() != null) p.setCpuQuota(b.cpuQuota());
        if (b.ioWeight() != null) p.setIoWeight(b.ioWeight());
        if (b.tasksMax() != null) p.setTasksMax(b.tasksMax());
        if (b.trafficBytes() != null) p.setTrafficBytes(b.trafficBytes());
        if (b.maxDomains() != null) p.setMaxDomains(b.maxDomains());
        if (b.maxDatabases() != null) p.setMaxDatabases(b.maxDatabases());
        if (b.maxMailboxes() != null) p.setMaxMailboxes(b.maxMailboxes());
    }

    private static void nichtNegativ(Number wert, String feld) {
        if (wert != null && wert.longValue() < 0) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Der Wert " + feld + " kann nicht negativ sein. Es wurde nichts gespeichert.")
                    .field(feld, "nicht negativ");
        }
    }

    private static Map<String, Object> zeile(Plan p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.getId());
        m.put("name", p.getName());
        m.put("diskQuotaBytes", p.getDiskQuotaBytes());
        m.put("memoryMax", p.getMemoryMax());
        m.put("cpuQuota", p.getCpuQuota());
        m.put("ioWeight", p.getIoWeight());
        m.put("tasksMax", p.getTasksMax());
        m.put("trafficBytes", p.getTrafficBytes());
        m.put("maxDomains", p.getMaxDomains());
        m.put("maxDatabases", p.getMaxDatabases());
        m.put("maxMailboxes", p.getMaxMailboxes());
        return m;
    }
}
