/*
 * Reports DNS warning counts for the domain list. The service computes the warnings for every
 * zone, and the controller keeps only zones whose main domain the caller may see, summing their
 * counts into a total. The findings of one domain are read after the same visibility check on it.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.DnsBefund;
import com.galrono.kastra.provisioning.DnsBefundService;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.repo.DnsBefundRepository;
import com.galrono.kastra.security.AccessScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * DNS-Befunde der Domain-Liste; gezeigt werden nur die Zonen, die der Aufrufer sehen darf.
 */
@RestController
@RequestMapping("/api/v1/dns")
public class DnsBefundController {

    private final DnsBefundService befunde;
    private final AccessScope scope;
    private final DnsBefundRepository befundListe;
    private final VhostService vhosts;

    public DnsBefundController(DnsBefundService befunde, AccessScope scope, DnsBefundRepository befundListe,
                               VhostService vhosts) {
        this.befunde = befunde;
        this.scope = scope;
        this.befundListe = befundListe;
        this.vhosts = vhosts;
    }

    /** {@code GET /api/v1/dns/befunde} — Anzahl der Warnungen je sichtbarer Zone und gesamt. */
    @Transactional(readOnly = true)
    @GetMapping("/befunde")
    public Map<String, Object> uebersicht() {
        List<Map<String, Object>> zonen = new ArrayList<>();
        int gesamt = 0;
        // Filtering happens after the service has produced every zone, so the total covers only
        // visible zones. For example, visible zones with 2 and 3 warnings plus a hidden one with 4
        // give a total of 5.
        for (DnsBefundService.ZonenWarnungen z : befunde.warnungenJeZone()) {
            if (!scope.maySee(z.haupt())) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("vhostId", z.haupt().getId());
            m.put("zone", z.zone());
            m.put("warnungen", z.warnungen());
            zonen.add(m);
            gesamt += z.warnungen();
        }
        // The total is inserted first, so it comes before the zone list in the JSON.
        Map<String, Object> antwort = new LinkedHashMap<>();
        antwort.put("warnungen", gesamt);
        antwort.put("zonen", zonen);
        return antwort;
    }

    /** {@code GET /api/v1/dns/befunde/{vhostId}} — die Befunde einer sichtbaren Domain, nach Zweck und Name. */
    @Transactional(readOnly = true)
    @GetMapping("/befunde/{vhostId}")
    public List<Map<String, Object>> befundeDerDomain(@PathVariable long vhostId) {
        vhosts.requireVisible(vhostId);
        return befundListe.findByVhostIdOrderByZweckAscNameAsc(vhostId).stream()
                .map(DnsBefundController::befundOf).toList();
    }

    private static Map<String, Object> befundOf(DnsBefund b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("zweck", b.getZweck());
        m.put("name", b.getName());
        m.put("soll", b.getSoll());
        m.put("ist", b.getIst());
        m.put("stand", b.getStand());
        m.put("geprueft", b.getGeprueft());
        return m;
    }
}
