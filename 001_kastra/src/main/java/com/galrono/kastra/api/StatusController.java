/*
 * Serves the status page: it counts failing checks and running incidents, builds per-server node
 * lists with their 90-day daily history, and lets an admin mark a running incident as resolved.
 * The public entry point `uebersicht` reaches `stand` through the Spring proxy held in `self`, so
 * the read-only transaction applies. It then adds the inventory on top of the returned map.
 * Incidents, nodes and inventory go only to callers for whom `AccessScope.seesEverything()` is
 * true; everyone else gets the counts and an empty incident list.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.StatusCheck;
import com.galrono.kastra.domain.StatusDay;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.StatusCheckRepository;
import com.galrono.kastra.repo.StatusDayRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.status.IncidentService;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Status und Verfügbarkeit der Dienste.
 *
 * <p>Datenbasis: der aktuelle Stand der Prüfungen, ihr Verlauf über 90 Tage und die Störungen
 * daraus. Vorfälle, Bestand und Knotenliste gehen nur an Nutzer, die alles sehen.
 */
@RestController
@RequestMapping("/api/v1/status")
public class StatusController {

    private final StatusCheckRepository checks;
    private final StatusDayRepository days;
    private final ServerRepository servers;
    private final IncidentService incidents;
    private final AccessScope scope;
    private final AlertService alerts;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final BestandJeNode bestand;
    private final ObjectProvider<StatusController> self;

    public StatusController(StatusCheckRepository checks, StatusDayRepository days,
                            ServerRepository servers, IncidentService incidents, AccessScope scope,
                            AlertService alerts,
                            AuditService audit,
                            CurrentUser currentUser, BestandJeNode bestand,
                            ObjectProvider<StatusController> self) {
        this.bestand = bestand;
        this.self = self;
        this.checks = checks;
        this.days = days;
        this.servers = servers;
        this.incidents = incidents;
        this.scope = scope;
        this.alerts = alerts;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    @GetMapping
    public Map<String, Object> uebersicht() {
        // Über den Proxy aufrufen, damit die Transaktion von stand() greift.
        Map<String, Object> m = self.getObject().stand();
        // Bestand nur für Admins.
        if (scope.seesEverything()) {
            // Added after `stand()` has returned, so `bestand.alle()` runs outside that read-only
            // transaction. This works because `stand` hands back a mutable `LinkedHashMap`.
            m.put("bestand", bestand.alle());
        }
        return m;
    }

    /** Der Status-Stand — Prüfungen, Vorfälle der letzten 90 Tage, für Admins auch die Knoten. */
    @Transactional(readOnly = true)
    public Map<String, Object> stand() {
        // Read once so that incidents and nodes follow the same visibility decision within one
        // response.
        boolean alles = scope.seesEverything();
        List<StatusCheck> alle = checks.findAll();
        // Counts the checks whose current state is not ok; an empty check table gives 0.
        long gestoert = alle.stream().filter(c -> !c.isOk()).count();
        List<IncidentService.Incident> vorfaelle = incidents.letzteTage(90);
        // Only incidents still running count here; resolved ones within the 90 days still appear
        // in `vorfaelle` for admins.
        long laufend = vorfaelle.stream().filter(IncidentService.Incident::laeuft).count();

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tage", 90);
        m.put("pruefungen", alle.size());
        m.put("gestoert", gestoert);
        m.put("laufendeVorfaelle", laufend);
        // Gives "ok" only when both counts are zero, and "gestoert" as soon as either is positive.
        // For example, 0 failing checks and 1 running incident gives "gestoert".
        m.put("gesamt", gestoert == 0 && laufend == 0 ? "ok" : laufend > 0 || gestoert > 0 ? "gestoert" : "ok");
        // Vorfälle nur für Admins.
        m.put("vorfaelle", alles ? vorfaelle : List.of());
        if (alles) {
            m.put("nodes", nodes());
        }
        return m;
    }

    /**
     * Vermerkt eine laufende Störung von Hand als erledigt: sendet die Entwarnung und hält die
     * Entscheidung im Audit mit dem Namen des Admins fest.
     */
    @Transactional
    @PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/vorfaelle/{key}/erledigt")
    public Map<String, Object> erledigt(@PathVariable String key) {
        // Matches only an incident that is still running and was found within the last 90 days. An
        // unknown or already finished key ends in NOT_FOUND before any alert or audit entry is
        // written.
        var vorfall = incidents.letzteTage(90).stream()
                .filter(i -> i.laeuft() && i.key().equals(key))
                .findFirst()
                .orElseThrow(() -> KastraException.of(
                        ErrorCode.NOT_FOUND,
                        "Zu \"" + key + "\" läuft keine Störung. Es wurde nichts geändert.")
                        .hint("Vermutlich hat sie sich zwischenzeitlich von selbst erledigt. Lade die Seite neu."));

        // The all-clear is sent first and the audit entry second. The audit entry stores the
        // current user's id, or null, and the user's name, or the system name.
        alerts.entwarnung(vorfall.kind(), key, vorfall.subject() + " — von Hand als erledigt vermerkt");
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "INCIDENT_RESOLVED", "incident", key, "OK", vorfall.subject());
        // Reports `laeuft` as false from the request itself; nothing is read back afterwards.
        return Map.of("key", key, "laeuft", false);
    }

    /**
     * Knotenliste — Stand pro Prüfung plus ihr Verlauf über die 90 Tage.
     * Server ohne Prüfungen fallen weg.
     */
    private List<Map<String, Object>> nodes() {
        // The cutoff is inclusive and counted in UTC days. If today is day N, rows from day N-90
        // onward are loaded, so a check can have up to 91 daily entries.
        LocalDate ab = LocalDate.now(ZoneOffset.UTC).minusDays(90);
        Map<String, List<StatusDay>> verlauf = new LinkedHashMap<>();
        // Rows come sorted by day ascending, so each check key's list keeps chronological order
        // while being grouped.
        for (StatusDay d : days.findByDayGreaterThanEqualOrderByDayAsc(ab)) {
            verlauf.computeIfAbsent(d.getCheckKey(), k -> new ArrayList<>()).add(d);
        }

        List<Map<String, Object>> out = new ArrayList<>();
        List<Server> alle = new ArrayList<>(servers.findAll());
        // Sorts by hostname with null hostnames placed last. The copy into a new list keeps the
        // sort from touching what `findAll` returned.
        alle.sort(Comparator.comparing(Server::getHostname, Comparator.nullsLast(Comparator.naturalOrder())));
        for (Server s : alle) {
            // Issues one query per server; servers without checks are skipped and never appear in
            // the output.
            List<StatusCheck> eigene = checks.findByServerId(s.getId());
            if (eigene.isEmpty()) {
                continue;
            }
            // Sorting in place needs a modifiable list from the repository; checks are ordered by
            // kind within a server.
            eigene.sort(Comparator.comparing(StatusCheck::getKind));

            List<Map<String, Object>> pruefungen = new ArrayList<>();
            for (StatusCheck c : eigene) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("key", c.getCheckKey());
                p.put("kind", c.getKind());
                p.put("target", c.getTarget());
                p.put("ok", c.isOk());
                p.put("latencyMs", c.getLatencyMs());
                p.put("message", c.getMessage());
                p.put("checkedAt", c.getCheckedAt());
                p.put("since", c.getSince());
                // A check with no daily rows in the window yields null here, which `tage` turns
                // into an empty list.
                p.put("verlauf", tage(verlauf.get(c.getCheckKey())));
                pruefungen.add(p);
            }
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("serverId", s.getId());
            n.put("hostname", s.getHostname());
            n.put("status", s.getStatus());
            n.put("roles", s.getRoles());
            n.put("pruefungen", pruefungen);
            // Counts the failing checks of this server from the "ok" values just put into each
            // check map.
            n.put("gestoert", pruefungen.stream().filter(p -> !(Boolean) p.get("ok")).count());
            out.add(n);
        }
        return out;
    }

    /**
     * Flattens the daily rows of one check into maps with per-day ok and fail counts and the first
     * and last failure. A null list returns an empty one rather than null.
     */
    private List<Map<String, Object>> tage(List<StatusDay> liste) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (liste == null) {
            return out;
        }
        for (StatusDay d : liste) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tag", d.getDay());
            m.put("ok", d.getOkCount());
            m.put("fehler", d.getFailCount());
            m.put("ersterFehler", d.getFirstFail());
            m.put("letzterFehler", d.getLastFail());
            out.add(m);
        }
        return out;
    }
}
