/*
 * Reports DNS warning counts for the domain list. The service computes the warnings for every
 * zone, and the controller keeps only zones whose main domain the caller may see, summing their
 * counts into a total.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.provisioning.DnsBefundService;
import com.galrono.kastra.security.AccessScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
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

    public DnsBefundController(DnsBefundService befunde, AccessScope scope) {
        this.befunde = befunde;
        this.scope = scope;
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
}
