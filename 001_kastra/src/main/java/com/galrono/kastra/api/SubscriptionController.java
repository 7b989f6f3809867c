/*
 * Exposes subscriptions to admins and resellers: listing, reading, creating, server assignment,
 * suspension, deletion, and the maintenance switch and custom error pages. Maintenance and
 * error-page calls delegate to `WartungService` and `FehlerseitenService`, reuse
 * `VhostController`'s request records and response helpers, and return the job id those services
 * hand back. Reads filter through `AccessScope`: the list query takes the caller's view, and a
 * single read checks the loaded object. Every subscription response is built by `describe`, which
 * needs a domain count, either batched for a whole page or queried one at a time.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.config.Betrieb;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.provisioning.FehlerseitenService;
import com.galrono.kastra.provisioning.SubscriptionService;
import com.galrono.kastra.provisioning.WartungService;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.constraints.NotBlank;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Subscriptions — listing, creation, server assignment, suspension, maintenance and error pages.
 * Listing and reading are scoped through AccessScope.
 */
@RestController
@RequestMapping("/api/v1/subscriptions")
@PreAuthorize("hasAnyRole('ADMIN','RESELLER')")
public class SubscriptionController {

    private final SubscriptionService service;
    private final Betrieb betrieb;
    private final SubscriptionRepository repo;
    private final VhostRepository vhosts;
    private final AccessScope scope;
    private final FehlerseitenService seiten;
    private final WartungService wartung;

    public SubscriptionController(SubscriptionService service, SubscriptionRepository repo, VhostRepository vhosts,
                                  AccessScope scope, Betrieb betrieb,
                                  FehlerseitenService seiten,
                                  WartungService wartung) {
        this.betrieb = betrieb;
        this.service = service;
        this.repo = repo;
        this.vhosts = vhosts;
        this.scope = scope;
        this.seiten = seiten;
        this.wartung = wartung;
    }

    /** Der Wartungs-Schalter einer Subscription. */
    @GetMapping("/{id}/wartung")
    public Map<String, Object> wartung(@PathVariable long id,
                                       HttpServletRequest request) {
        // Builds the response with the same helper `VhostController` uses for a single vhost,
        // passing along the caller's client address taken from the request.
        return VhostController.wartungAntwort(wartung.fuerSubscription(id),
                VhostController.clientAddress(request));
    }

    @PutMapping("/{id}/wartung")
    public Map<String, Object> setzeWartung(@PathVariable long id,
                                            @RequestBody VhostController.WartungRequest body) {
        // The job id comes from the service and goes unchanged into the response; `aktiv` is
        // echoed from the request body, not read back.
        Long jobId = wartung.setzeFuerSubscription(id, body.aktiv(), body.ausnahmen());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "saved");
        m.put("id", id);
        m.put("aktiv", body.aktiv());
        m.put("jobId", jobId);
        return m;
    }

    /** Eigene Fehlerseiten der Subscription. */
    @GetMapping("/{id}/fehlerseiten")
    public Map<String, Object> fehlerseiten(@PathVariable long id) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Each stored page is mapped with `VhostController.seite`, so vhost and subscription error
        // pages share one JSON shape.
        m.put("seiten", seiten.fuerSubscription(id).stream().map(VhostController::seite).toList());
        return m;
    }

    /** {@code PUT …/fehlerseiten/{code}} schreibt eine einzelne Fehlerseite der Subscription (Body: {@code {"html":"…"}}). */
    public record FehlerseiteRequest(String html) {}

    /** Speichert und entfernt mehrere Fehlerseiten der Subscription auf einmal. */
    @PutMapping("/{id}/fehlerseiten")
    public Map<String, Object> sammleFehlerseiten(
            @PathVariable long id, @RequestBody VhostController.FehlerseitenSammlung body) {
        // Saves and removes pages in a single service call, so the caller gets back one job id for
        // the whole batch.
        Long jobId = seiten.sammleFuerSubscription(id, body.alsMap(), body.entfernen());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "saved");
        m.put("id", id);
        m.put("jobId", jobId);
        return m;
    }

    /** Speichert eine einzelne Subscription-Fehlerseite. */
    @PutMapping("/{id}/fehlerseiten/{code}")
    public Map<String, Object> speichereFehlerseite(
            @PathVariable long id, @PathVariable int code, @RequestBody FehlerseiteRequest body) {
        // The status code comes straight from the path and is passed to the service without checks
        // here.
        Long jobId = seiten.speichereFuerSubscription(id, code, body.html());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "saved");
        m.put("id", id);
        m.put("code", code);
        m.put("jobId", jobId);
        return m;
    }

    /** Entfernt eine Subscription-Fehlerseite. */
    @DeleteMapping("/{id}/fehlerseiten/{code}")
    public Map<String, Object> entferneFehlerseite(@PathVariable long id, @PathVariable int code) {
        // Answers "deleted" together with whatever job id the service returns for the removal.
        Long jobId = seiten.entferneFuerSubscription(id, code);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "deleted");
        m.put("id", id);
        m.put("code", code);
        m.put("jobId", jobId);
        return m;
    }

    /**
     * List the subscriptions visible to the caller. Paged (default 500, hard cap 500).
     *
     * <p>Jede Zeile trägt ihre Domainanzahl, und die rechnet EINE Abfrage
     * ({@code zaehleDomainsJeSubscription}) für die ganze Seite.
     */
    @Transactional(readOnly = true)
    @GetMapping
    public List<Map<String, Object>> list(@RequestParam(defaultValue = "0") int page,
                                          @RequestParam(defaultValue = "500") int size) {
        AccessScope.Sicht sicht = scope.sicht();
        int p = Math.max(page, 0);
        // Clamps the paging values. For example, page -3 becomes 0, size 0 becomes 1, and size
        // 1000 becomes 500.
        int s = Math.min(Math.max(size, 1), 500); // hard cap
        List<Subscription> seite = repo.findSichtbar(
                sicht.admin(), sicht.resellerId(), sicht.customerId(),
                PageRequest.of(p, s,
                        Sort.by("id"))).getContent();

        Map<Long, Long> domains = new LinkedHashMap<>();
        // An empty page skips the count query, which would otherwise run with an empty id list.
        if (!seite.isEmpty()) {
            for (Object[] zeile : vhosts.zaehleDomainsJeSubscription(
                    seite.stream().map(Subscription::getId).toList())) {
                // Each row holds the subscription id and its domain count. Going through `Number`
                // accepts whatever numeric type the query returns.
                domains.put(((Number) zeile[0]).longValue(), ((Number) zeile[1]).longValue());
            }
        }

        // Subscriptions with no row in the count result, meaning no domains, get 0.
        return seite.stream()
                .map(x -> describe(x, domains.getOrDefault(x.getId(), 0L)))
                .toList();
    }

    @Transactional(readOnly = true)
    @GetMapping("/{id}")
    public Map<String, Object> get(@PathVariable long id) {
        Subscription s = service.require(id);
        // Loading comes before the scope check, so the check works on the real object.
        scope.require(s); // object-level: customer A must not read customer B's subscription
        return describe(s);
    }

    /**
     * Customer, plan and server ids are boxed and may be null; they are handed to `service.create`
     * as they are.
     */
    public record CreateRequest(@NotBlank String name, Long customerId, Long planId, Long serverId) {}

    /** Create a subscription. */
    @Transactional
    @PostMapping
    public Map<String, Object> create(@RequestBody CreateRequest body) {
        // Checked before anything is created, so a refused operation leaves no subscription
        // behind.
        betrieb.require("subscriptions");
        Subscription s = service.create(body.name(), body.customerId(), body.planId(), body.serverId());
        return describe(s);
    }

    /** Target server of an assignment. */
    public record AssignRequest(long serverId) {}

    /** Assign (or move) a subscription to a server. */
    @Transactional
    @PostMapping("/{id}/server")
    public Map<String, Object> assign(@PathVariable long id, @RequestBody AssignRequest body) {
        // The response is built from the subscription the service returns, with its domain count
        // queried afresh.
        return describe(service.assignServer(id, body.serverId()));
    }

    @Transactional
    @PostMapping("/{id}/suspend")
    public Map<String, Object> suspend(@PathVariable long id) {
        // Suspend and resume share `setSuspended` and differ only in the flag.
        return describe(service.setSuspended(id, true));
    }

    @Transactional
    @PostMapping("/{id}/resume")
    public Map<String, Object> resume(@PathVariable long id) {
        return describe(service.setSuspended(id, false));
    }

    @DeleteMapping("/{id}")
    public Map<String, Object> delete(@PathVariable long id) {
        // Only the path id is echoed back; the deleted subscription is not described.
        service.delete(id);
        return Map.of("status", "deleted", "id", id);
    }

    /**
     * Describe one subscription for the API. Resilient to nulls (unassigned server/plan). The
     * domain count comes from a query over the vhosts without a parent.
     */
    private Map<String, Object> describe(Subscription s) {
        // Runs one count query per call, which suits single-object responses; `list` uses the
        // batched query instead.
        return describe(s, vhosts.countBySubscriptionIdAndParentIsNull(s.getId()));
    }

    /**
     * Flattens the subscription into an ordered map. Customer, plan and server each become a null
     * id and name when missing, so no nested object is ever dereferenced.
     */
    private Map<String, Object> describe(Subscription s, long domainCount) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.getId());
        m.put("name", s.getName());
        m.put("unixUser", s.getUnixUser());
        m.put("homeDir", s.getHomeDir());
        m.put("suspended", s.isSuspended());
        m.put("wartung", s.isMaintenance());
        m.put("diskQuotaBytes", s.getDiskQuotaBytes());
        m.put("memoryMax", s.getMemoryMax());
        m.put("cpuQuota", s.getCpuQuota());

        // Customer — optional.
        m.put("customerId", s.getCustomer() == null ? null : s.getCustomer().getId());
        m.put("customerName", s.getCustomer() == null ? null : s.getCustomer().getName());

        // Plan — optional.
        m.put("planId", s.getPlan() == null ? null : s.getPlan().getId());
        m.put("planName", s.getPlan() == null ? null : s.getPlan().getName());

        // Server — optional (an unassigned subscription has none yet).
        m.put("serverId", s.getServer() == null ? null : s.getServer().getId());
        m.put("serverHostname", s.getServer() == null ? null : s.getServer().getHostname());

        // Domain count — passed in by the caller.
        m.put("domainCount", domainCount);

        m.put("createdAt", s.getCreatedAt());
        return m;
    }
}
