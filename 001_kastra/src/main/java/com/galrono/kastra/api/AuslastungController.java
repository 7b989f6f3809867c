/*
 * Admin-only REST endpoints that evaluate utilisation, either as an overall summary or for a
 * single server id, over an optional window in days. Both endpoints check the window the same way
 * before handing it to AuslastungService.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.auslastung.AuslastungService;
import com.galrono.kastra.auslastung.Befund;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Auswertung der Auslastung, nur für Admins.
 */
@RestController
@RequestMapping("/api/v1/auslastung")
@PreAuthorize("hasRole('ADMIN')")
public class AuslastungController {

  private final AuslastungService service;

  public AuslastungController(AuslastungService service) {
    this.service = service;
  }

  @GetMapping
  public Befund.Gesamt uebersicht(@RequestParam(required = false) Integer tage) {
    // Without the parameter the service receives 0, and pruefe rejects an explicit 0, so 0 can
    // only reach the service this way.
    int fenster = tage != null ? pruefe(tage) : 0;
    return service.auswerten(fenster);
  }

  @GetMapping("/{serverId}")
  public Befund.Node node(@PathVariable long serverId, @RequestParam(required = false) Integer tage) {
    // Same window handling as the overview, applied to the one server id.
    int fenster = tage != null ? pruefe(tage) : 0;
    return service.node(serverId, fenster);
  }

  /** Erlaubt sind 1 bis 400 Tage. */
  private static int pruefe(int tage) {
    // Both bounds are inclusive: 1 and 400 pass, 0 and 401 fail, and the error is raised before
    // any evaluation runs.
    if (tage < 1 || tage > 400) {
      throw KastraException.of(ErrorCode.VALIDATION_FAILED,
              "Der Zeitraum muss zwischen 1 und 400 Tagen liegen. Es wurde nichts ausgewertet.")
          .hint("Üblich sind 7, 30 oder 90 Tage.");
    }
    return tage;
  }
}
