/*
 * Admin-only REST endpoints for moving a domain (vhost) to another subscription: listing possible
 * targets, running a dry check, starting a move, reading a domain's or subscription's move
 * history, undoing a move and cleaning up its source. Each endpoint hands the work to
 * DomainMoveService and turns the result records into insertion-ordered maps, so the JSON fields
 * keep a fixed order. For the dry check, the mapping text is parsed by zuordnung first, and the
 * service's result is then rendered by beschreiben. Every stored move is rendered through
 * describe, which also asks the service for that move's plan. The controller holds no state
 * besides its three injected collaborators.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.DomainMove;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.DomainMoveLage;
import com.galrono.kastra.provisioning.DomainMovePlan;
import com.galrono.kastra.provisioning.DomainMoveService;
import com.galrono.kastra.provisioning.UmzugPfade;
import com.galrono.kastra.provisioning.Umzugsgruppe;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
 * Service-Calls rund um den Domain-Umzug ({@link com.galrono.kastra.provisioning.DomainMoveService}).
 * Nur Admins verschieben Domains.
 */
@RestController
@RequestMapping("/api/v1")
@PreAuthorize("hasRole('ADMIN')")
public class DomainMoveController {

    private final DomainMoveService service;
    private final SubscriptionRepository subscriptions;
    private final VhostRepository vhosts;

    public DomainMoveController(DomainMoveService service, SubscriptionRepository subscriptions,
                                VhostRepository vhosts) {
        this.service = service;
        this.subscriptions = subscriptions;
        this.vhosts = vhosts;
    }

    // --- Ziele ---------------------------------------------------------------------

    /**
     * Wohin kann die Domain umziehen: alle anderen Subscriptions, die einen Server haben,
     * nach Namen sortiert.
     */
    @Transactional(readOnly = true)
    @GetMapping("/vhosts/{id}/move/ziele")
    public List<Map<String, Object>> ziele(@PathVariable long id) {
        // An unknown vhost id fails with NOT_FOUND before any subscription is loaded.
        Vhost v = vhosts.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Domain gibt es nicht."));
        long eigene = v.getSubscription().getId();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Subscription s : subscriptions.findAll()) {
            // This skips the domain's own subscription and every subscription without a server, so
            // only subscriptions that have a server are offered. The customer may be absent, and
            // then it is sent as null.
            if (s.getId().longValue() == eigene || s.getServer() == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s.getId());
            m.put("name", s.getName());
            m.put("kunde", s.getCustomer() == null ? null : s.getCustomer().getName());
            m.put("serverId", s.getServer().getId());
            m.put("server", s.getServer().getHostname());
            m.put("gesperrt", s.isSuspended());
            out.add(m);
        }
        // Names are sorted ignoring case, so "beta" comes before "Gamma". String.valueOf turns a
        // null name into the text "null", so a missing name cannot throw here.
        out.sort((a, b) -> String.valueOf(a.get("name")).compareToIgnoreCase(String.valueOf(b.get("name"))));
        return out;
    }

    // --- Vorpruefung ---------------------------------------------------------------

    /**
     * Prueft, was gehen wuerde, ohne etwas anzufassen.
     *
     * Ohne {@code zuordnung} (oder ohne {@code herausloesen}) antwortet der Endpunkt trotzdem.
     */
    @GetMapping("/vhosts/{id}/move/preflight")
    public Map<String, Object> preflight(@PathVariable long id,
                                         @RequestParam long targetSubscriptionId,
                                         @RequestParam(required = false) String zuordnung,
                                         @RequestParam(defaultValue = "false") boolean herausloesen) {
        // The mapping text is parsed before the service runs, so a malformed number rejects the
        // whole request without any check being made. The herausloesen flag is both passed to the
        // service and echoed back in the answer.
        return beschreiben(service.vorpruefen(id, targetSubscriptionId, zuordnung(zuordnung), herausloesen),
                herausloesen);
    }

    // --- Start ---------------------------------------------------------------------

    /**
     * Auftrag fuer einen Umzug. Fehlende Schalter gelten als false, eine fehlende Zuordnung als leer.
     */
    public record StartRequest(
        Long targetSubscriptionId,
        Map<Long, Long> zuordnung,
        List<Long> domains,
        List<Long> datenbanken,
        Boolean wildfly,
        Boolean wildflyBestaetigt,
        Boolean force,
        Boolean herausloesen
    ) {}

    /** Zieht die Domain um und antwortet mit dem angelegten Umzug. */
    @PostMapping("/vhosts/{id}/move")
    public Map<String, Object> start(@PathVariable long id, @RequestBody StartRequest body) {
        // A missing body or a missing target becomes a field-level VALIDATION_FAILED on
        // targetSubscriptionId, and the service is never called.
        if (body == null || body.targetSubscriptionId() == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED)
                    .field("targetSubscriptionId", "Bitte eine Ziel-Subscription w\u00e4hlen.");
        }
        // Boolean.TRUE.equals turns both null and false into false. A missing mapping becomes an
        // empty map. The domains and datenbanken lists are passed on as they arrive, which may be
        // null.
        DomainMove m = service.starten(id, new DomainMoveService.StartAuftrag(
                body.targetSubscriptionId(),
                body.zuordnung() == null ? Map.of() : body.zuordnung(),
                body.domains(),
                body.datenbanken(),
                Boolean.TRUE.equals(body.wildfly()),
                Boolean.TRUE.equals(body.wildflyBestaetigt()),
                Boolean.TRUE.equals(body.force()),
                Boolean.TRUE.equals(body.herausloesen())));
        // The response is the stored move in its short form, without the full plan.
        return describe(m, false);
    }

    // --- Verlauf -------------------------------------------------------------------

    /** Umzuege dieser Domain. */
    @GetMapping("/vhosts/{id}/domain-moves")
    public List<Map<String, Object>> verlaufDomain(@PathVariable long id) {
        // Each entry is rendered through describe, which asks the service for a plan once per
        // move.
        return service.verlaufDomain(id).stream().map(m -> describe(m, false)).toList();
    }

    /** Umzuege rund um eine Subscription. */
    @GetMapping("/subscriptions/{id}/domain-moves")
    public List<Map<String, Object>> verlaufSubscription(@PathVariable long id) {
        return service.verlaufSubscription(id).stream().map(m -> describe(m, false)).toList();
    }

    /** Ein Umzug, samt Plan. */
    @GetMapping("/domain-moves/{moveId}")
    public Map<String, Object> umzug(@PathVariable long moveId) {
        // Only this single-move view adds the complete plan object to the response.
        return describe(service.umzug(moveId), true);
    }

    // --- Aufraeumen & Zuruecknahme -------------------------------------------------

    /** Nimmt einen Umzug zurück. */
    @PostMapping("/domain-moves/{moveId}/zuruecknehmen")
    public Map<String, Object> zuruecknehmen(@PathVariable long moveId) {
        return describe(service.zuruecknehmen(moveId), false);
    }

    /** Räumt die Quelle eines Umzugs auf. */
    @PostMapping("/domain-moves/{moveId}/cleanup-source")
    public Map<String, Object> quelleFreigeben(@PathVariable long moveId) {
        return describe(service.quelleFreigeben(moveId), false);
    }

    // --- Zuordnung -----------------------------------------------------------------

    /**
     * Liest die Zuordnung aus dem Formular: {@code 12:9, 15:4} — Quell-Subscription auf
     * Ziel-Subscription. Eine Angabe, die nicht genau aus zwei Teilen besteht, wird uebersprungen;
     * nicht lesbare Zahlen werden abgelehnt.
     */
    private static Map<Long, Long> zuordnung(String text) {
        // A TreeMap keeps the entries sorted by source subscription id. A repeated source id
        // overwrites the earlier one, so "12:9, 12:4" yields {12=4}.
        Map<Long, Long> out = new TreeMap<>();
        if (text == null || text.isBlank()) return out;
        for (String paar : text.split(",")) {
            String[] t = paar.trim().split(":");
            // A piece without exactly two parts is dropped silently. This covers "12", "1:2:3" and
            // the empty piece in "12:9,,15:4".
            if (t.length != 2) continue;
            try {
                // Both parts are trimmed, so " 12 : 9 " yields 12→9. "a:9" throws.
                out.put(Long.parseLong(t[0].trim()), Long.parseLong(t[1].trim()));
            } catch (NumberFormatException nof) {
                // One unreadable number aborts the whole parse, and pairs already read are
                // discarded. The message quotes the untrimmed piece.
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Zuordnung \"" + paar + "\" ist keine Angabe der Form quelle:ziel. Es wurde nichts gepr\u00fcft.");
            }
        }
        return out;
    }

    // --- Ansicht -------------------------------------------------------------------

    /**
     * Was der Umzug anfassen wuerde — die Antwort des {@code preflight}-Aufrufs.
     */
    private Map<String, Object> beschreiben(DomainMoveService.Vorpruefung v, boolean herausloesen) {
        DomainMoveLage lage = v.lage();
        Umzugsgruppe.Ergebnis g = v.gruppe();

        Map<String, Object> m = new LinkedHashMap<>();

        // start is the domain the request was made for. lage is expected to contain it.
        DomainMoveLage.DomainInfo start = lage.domain(lage.startId());
        DomainMoveLage.DomainInfo haupt = start;
        // This walks up the parent chain until it reaches a domain with no parent, or one whose
        // parent is not in lage. For shop.a.example → a.example → example, haupt ends up as
        // example.
        while (haupt.parentId() != null && lage.domain(haupt.parentId()) != null) {
            haupt = lage.domain(haupt.parentId());
        }
        m.put("herausloesen", herausloesen);
        // This is true whenever start has a parent id, even if that parent is not in lage and
        // haupt is therefore start itself.
        m.put("subdomain", start.parentId() != null);
        m.put("hostname", start.hostname());
        m.put("hauptdomain", haupt.hostname());
        m.put("nodeWechsel", lage.nodeWechsel());
        m.put("quelle", lage.quelle().hostname());
        m.put("ziel", lage.ziel().hostname());
        m.put("zielSubscription", sub(lage.zielSub()));

        // Plan entries are indexed by domain id so each group member can look up its new folder.
        // Without a plan the index stays empty.
        Map<Long, DomainMovePlan.DomainPlan> geplant = new LinkedHashMap<>();
        if (v.plan() != null) {
            v.plan().domains().forEach(d -> geplant.put(d.id(), d));
        }

        List<Map<String, Object>> domains = new ArrayList<>();
        for (Umzugsgruppe.Mitglied d : g.domains()) {
            Map<String, Object> e = new LinkedHashMap<>();
            DomainMoveLage.DomainInfo info = lage.domain(d.id());
            DomainMoveLage.Sub s = lage.subs().get(d.subscriptionId());
            e.put("id", d.id());
            e.put("hostname", d.hostname());
            e.put("parentId", d.parentId());
            e.put("subscriptionId", d.subscriptionId());
            e.put("subscription", s == null ? null : s.name());
            e.put("kunde", s == null ? null : s.kunde());
            e.put("grund", d.grund());
            e.put("alterOrdner", info.directory());
            // neuerOrdner is null when there is no plan or the plan does not list this domain.
            DomainMovePlan.DomainPlan p = geplant.get(d.id());
            e.put("neuerOrdner", p == null ? null : p.neuerOrdner());
            // Bleibt die Elterndomain zurueck, wird diese Domain zur Hauptdomain.
            e.put("wirdHauptdomain", d.parentId() != null && !g.domainIds().contains(d.parentId()));
            domains.add(e);
        }

        List<Map<String, Object>> dbs = new ArrayList<>();
        for (Umzugsgruppe.DbMitglied d : g.datenbanken()) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("id", d.id());
            e.put("name", d.name());
            e.put("subscriptionId", d.subscriptionId());
            e.put("grund", d.grund());
            dbs.add(e);
        }

        Map<String, Object> wildfly = new LinkedHashMap<>();
        wildfly.put("mit", g.wildfly());
        // The version is null when lage has no WildFly source. The "mit" flag above comes from the
        // group independently.
        wildfly.put("version", lage.wildflyQuelle() == null ? null : lage.wildflyQuelle().version());
        wildfly.put("gruende", g.wildflyGruende());
        List<Map<String, Object>> quellen = new ArrayList<>();
        // Data sources are listed even when g.wildfly() is false.
        for (UmzugPfade.Datenquelle q : v.datenquellen()) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("name", q.name());
            e.put("host", q.host());
            e.put("datenbank", q.datenbank());
            e.put("lokal", q.lokal());
            quellen.add(e);
        }
        wildfly.put("datenquellen", quellen);

        Map<String, Object> gruppe = new LinkedHashMap<>();
        gruppe.put("domains", domains);
        gruppe.put("datenbanken", dbs);
        gruppe.put("wildfly", wildfly);
        m.put("gruppe", gruppe);

        // Je weitere betroffene Quell-Subscription ein Eintrag: welche ihrer Hauptdomains reisen,
        // und auf welches Ziel sie abgebildet werden.
        long startSub = lage.domain(lage.startId()).subscriptionId();
        // Each source subscription in the group gets one entry here, except the one the start
        // domain belongs to.
        List<Map<String, Object>> zuordnung = new ArrayList<>();
        for (Long q : g.subscriptions()) {
            if (q.longValue() == startSub) continue;
            Map<String, Object> e = new LinkedHashMap<>();
            DomainMoveLage.Sub s = lage.subs().get(q);
            e.put("quelle", sub(s));
            // zielId is null when the mapping has no entry for this source. For example, with
            // mapping {12=9} and source 15, zielId is null.
            e.put("zielId", v.zuordnung().get(q));
            // Only top-level domains of this source subscription are listed. q is unboxed once so
            // the comparison is by value.
            e.put("domains", g.hauptdomains().stream()
                    .filter(d -> d.subscriptionId() == q.longValue()).map(Umzugsgruppe.Mitglied::hostname).toList());
            zuordnung.add(e);
        }
        m.put("zuordnung", zuordnung);

        // kandidaten holds every subscription known to lage whose server is the target server, the
        // target subscription itself included.
        List<Map<String, Object>> kandidaten = new ArrayList<>();
        for (DomainMoveLage.Sub s : lage.subs().values()) {
            // The null check comes before longValue, so a subscription without a server is skipped
            // instead of causing an unboxing failure.
            if (s.serverId() != null && s.serverId().longValue() == lage.ziel().id()) {
                kandidaten.add(sub(s));
            }
        }
        m.put("kandidaten", kandidaten);

        m.put("checks", v.checks());
        m.put("errors", v.fehler());
        m.put("warnings", v.warnungen());
        return m;
    }

    /**
     * A null subscription yields an empty map rather than null, so an id missing from lage.subs()
     * shows up as {} in the JSON.
     */
    private static Map<String, Object> sub(DomainMoveLage.Sub s) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (s == null) return m;
        m.put("id", s.id());
        m.put("name", s.name());
        m.put("kunde", s.kunde());
        m.put("gesperrt", s.suspended());
        return m;
    }

    /**
     * describe copies the stored fields of the move, then uses service.plan(move) for the node
     * change, the hosts and the domain and database names. With mitPlan set, it also adds the
     * whole plan object.
     */
    private Map<String, Object> describe(DomainMove move, boolean mitPlan) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", move.getId());
        m.put("vhostId", move.getVhostId());
        m.put("hostname", move.getHostname());
        m.put("sourceSubscriptionId", move.getSourceSubscriptionId());
        m.put("targetSubscriptionId", move.getTargetSubscriptionId());
        m.put("status", move.getStatus());
        m.put("phase", move.getPhase());
        m.put("jobId", move.getJobId());
        m.put("wildfly", move.isWildfly());
        m.put("herausloesen", move.isHerausloesen());
        m.put("sourceCleaned", move.isSourceCleaned());
        m.put("error", move.getError());
        m.put("startedAt", move.getStartedAt());
        m.put("finishedAt", move.getFinishedAt());
        DomainMovePlan p = service.plan(move);
        m.put("nodeWechsel", p.nodeWechsel());
        m.put("quelle", p.quelleHost());
        m.put("ziel", p.zielHost());
        // Only hostnames and database names are sent here. Folders and other details appear only
        // through the full plan.
        m.put("domains", p.domains().stream().map(DomainMovePlan.DomainPlan::hostname).toList());
        m.put("datenbanken", p.datenbanken().stream().map(DomainMovePlan.DbPlan::name).toList());
        if (mitPlan) m.put("plan", p);
        return m;
    }
}
