/*
 * Builds the dashboard response as one ordered map. `uebersicht` calls `stand` through the Spring
 * proxy held in `self`, so `stand` runs in a read-only transaction. `stand` fetches the most
 * recent jobs once. It uses them for the failure count and for the short job list, counts what the
 * caller's `Sicht` may see, and lists certificates that expire within `ABLAUF_TAGE` days. Server
 * and restore-test data go to admins only. After the transaction, `uebersicht` adds the
 * contradiction report for callers who see everything.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Das Dashboard-Bündel: Zähler, ablaufende Zertifikate, jüngste Aufgaben und –
 * je nach Sicht – Server, Restore-Tests und Widersprüche.
 */
@RestController
@RequestMapping("/api/v1/uebersicht")
public class UebersichtController {

  /** Wie viele der jüngsten Aufgaben das Bündel zeigt. */
  private static final int AUFGABEN = 8;
  /** Wie viele Aufgaben es zählt, um Fehlgeschlagene herauszuholen. */
  private static final int AUFGABEN_GEZAEHLT = 25;
  /** Wie viele Tage ein Zertifikat noch halten darf, bevor es gelistet wird. */
  private static final int ABLAUF_TAGE = 21;

  private final AccessScope scope;
  private final SubscriptionRepository subscriptions;
  private final VhostRepository vhosts;
  private final ServerRepository servers;
  private final CertificateController zertifikate;
  private final ServerController serverController;
  private final BackupController sicherungen;
  private final JobController aufgaben;
  private final BestandJeNode bestand;
  private final ObjectProvider<UebersichtController> self;

  public UebersichtController(AccessScope scope, SubscriptionRepository subscriptions, VhostRepository vhosts,
                              ServerRepository servers, CertificateController zertifikate,
                              ServerController serverController, BackupController sicherungen,
                              JobController aufgaben, BestandJeNode bestand,
                              ObjectProvider<UebersichtController> self) {
    this.scope = scope;
    this.subscriptions = subscriptions;
    this.vhosts = vhosts;
    this.servers = servers;
    this.zertifikate = zertifikate;
    this.serverController = serverController;
    this.sicherungen = sicherungen;
    this.aufgaben = aufgaben;
    this.bestand = bestand;
    this.self = self;
  }

  @GetMapping
  public Map<String, Object> uebersicht() {
    // Über den Proxy aufrufen, damit die Lese-Transaktion von stand() greift.
    Map<String, Object> m = self.getObject().stand();
    // Den Widerspruchsbericht bekommt nur, wer alles sieht; er läuft außerhalb
    // der Lese-Transaktion.
    if (scope.seesEverything()) {
      // Works because `stand` returns a mutable `LinkedHashMap`, so the report key is appended
      // after all keys that `stand` wrote.
      m.put("widersprueche", bestand.widersprueche());
    }
    return m;
  }

  @Transactional(readOnly = true)
  public Map<String, Object> stand() {
    AccessScope.Sicht sicht = scope.sicht();
    // One fetch of up to `AUFGABEN_GEZAEHLT` (25) jobs serves both the failure count and the
    // displayed list.
    List<Map<String, Object>> juengste = aufgaben.list(0, AUFGABEN_GEZAEHLT);
    // The constant is compared first, so a job map without a "status" entry counts as not failed
    // instead of throwing.
    long fehlgeschlagen = juengste.stream().filter(j -> "FAILED".equals(j.get("status"))).count();

    Map<String, Object> anzahl = new LinkedHashMap<>();
    anzahl.put("subscriptions",
        subscriptions.zaehleSichtbar(sicht.admin(), sicht.resellerId(), sicht.customerId()));
    anzahl.put("domains",
        vhosts.zaehleSichtbar(sicht.admin(), sicht.resellerId(), sicht.customerId()));
    // Non-admins always get the key with 0, so the response keeps the same set of counters for
    // every caller.
    anzahl.put("nodes", sicht.admin() ? servers.count() : 0L);
    // Fehlgeschlagene unter den zuletzt gezählten Aufgaben.
    anzahl.put("aufgaben", fehlgeschlagen);

    Map<String, Object> m = new LinkedHashMap<>();
    m.put("anzahl", anzahl);
    m.put("zertifikate", zertifikate.expiring(ABLAUF_TAGE));
    if (sicht.admin()) {
      m.put("server", serverController.list());
      m.put("restoreTests", sicherungen.restoreTests());
    }
    // `Math.min` keeps `subList` in range. With 25 jobs fetched, 8 are shown, while the failure
    // count above still covers all 25. With 5 fetched, all 5 are shown.
    m.put("aufgaben", juengste.subList(0, Math.min(AUFGABEN, juengste.size())));
    return m;
  }
}
