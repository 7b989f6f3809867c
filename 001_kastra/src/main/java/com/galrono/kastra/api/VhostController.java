/*
 * Serves the REST endpoints under /api/v1/domains: list, read, create, change and delete domains
 * and their aliases, plus per-domain settings for custom webserver snippets, PHP, PHP-FPM
 * processes, webserver options, error pages, maintenance, open_basedir paths and process start.
 * Handlers mostly map the request records onto service inputs, delegate to the injected services
 * and turn the result into ordered maps for JSON. Every domain description goes through describe,
 * which takes the www name, Apache port and stored aliases from a Vorab record. list and tree
 * build one Vorab for the whole page, while single-domain endpoints build one for just that
 * domain. Paging is clamped by seite and ausschnitt to pages starting at 0 with 1 to 500 entries.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.PhpSettings;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostAlias;
import com.galrono.kastra.provisioning.FehlerseitenService;
import com.galrono.kastra.provisioning.PhpService;
import com.galrono.kastra.provisioning.PortService;
import com.galrono.kastra.provisioning.SubscriptionService;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.provisioning.WartungService;
import com.galrono.kastra.provisioning.WwwName;
import com.galrono.kastra.repo.PortAllocationRepository;
import com.galrono.kastra.repo.VhostAliasRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.data.domain.Sort;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Domain-Endpunkte. */
@RestController
@RequestMapping("/api/v1/domains")
public class VhostController {

  /**
   * Collaborators, all set by the single constructor; vhosts, aliases, portAllocations and www are
   * read directly only in list, tree and vorab, while the services handle writes and per-domain
   * lookups.
   */
  private final VhostService service;
  private final SubscriptionService subService;
  private final VhostRepository vhosts;
  private final VhostAliasRepository aliases;
  private final PortService ports;
  /**
   * Source of the caller's visibility: sicht() supplies the admin flag and the reseller and
   * customer ids passed to findSichtbar, and maySee judges a single domain.
   */
  private final AccessScope scope;
  private final PortAllocationRepository portAllocations;
  private final FehlerseitenService seiten;
  private final WartungService wartung;
  private final WwwName www;
  private final PhpService phpService;

  /**
   * Spring injects every collaborator through this constructor; the order of the assignments has
   * no effect.
   */
  public VhostController(
      VhostService service,
      SubscriptionService subService,
      VhostRepository vhosts,
      VhostAliasRepository aliases,
      PortService ports,
      AccessScope scope,
      FehlerseitenService seiten,
      WartungService wartung,
      WwwName www,
      PortAllocationRepository portAllocations,
      PhpService phpService) {
    this.phpService = phpService;
    this.portAllocations = portAllocations;
    this.service = service;
    this.www = www;
    this.subService = subService;
    this.vhosts = vhosts;
    this.aliases = aliases;
    this.ports = ports;
    this.scope = scope;
    this.seiten = seiten;
    this.wartung = wartung;
  }

  /**
   * Domain-Liste — seitenweise. Den Seiteninhalt ergänzt ein Lauf je Anreicherung (Vorab), nicht
   * je Zeile.
   *
   * <p>Rückgabe bleibt ein Array; die Seite steckt in {@code ?page}/{@code ?size}
   * (Standard <b>{@code page=0&size=500}</b>, maximal 500 je Seite).
   */
  @Transactional(readOnly = true)
  @GetMapping
  public List<Map<String, Object>> list(
      @RequestParam(required = false) Long subscriptionId,
      @RequestParam(defaultValue = "0") int page,
      @RequestParam(defaultValue = "500") int size) {
    // Without a subscription filter the database pages the result through findSichtbar and a
    // PageRequest; with one, all domains of the subscription are loaded and cut in memory by
    // ausschnitt.
    List<Vhost> seite;
    if (subscriptionId == null) {
      var sicht = scope.sicht();
      seite =
          vhosts
              .findSichtbar(sicht.admin(), sicht.resellerId(), sicht.customerId(), seite(page, size))
              .getContent();
    } else {
      // Die Sichtbarkeit des Vertrags wird am ersten Treffer geprüft.
      List<Vhost> alle = vhosts.findBySubscriptionIdMitVerweisen(subscriptionId);
      // Only the first domain is checked, so all domains of one subscription share its visibility;
      // an empty subscription yields an empty page without calling maySee. Example: 1200 domains,
      // page=2, size=500 gives entries 1000 to 1199.
      seite = (!alle.isEmpty() && scope.maySee(alle.get(0))) ? ausschnitt(alle, page, size) : List.of();
    }
    // One Vorab for the whole page, so each enrichment costs one query regardless of the page
    // size.
    Vorab vorab = vorab(seite);
    return seite.stream().map(v -> describe(v, vorab)).toList();
  }

  /**
   * Domain-Baum: Hauptdomains, darunter ihre Subdomains gruppiert. {@code ?page}/{@code ?size}
   * begrenzen die Zahl der Hauptdomains je Seite (Standard 500); sortiert wird nach id.
   */
  @Transactional(readOnly = true)
  @GetMapping("/tree")
  public List<Map<String, Object>> tree(
      @RequestParam(required = false) Long subscriptionId,
      @RequestParam(defaultValue = "0") int page,
      @RequestParam(defaultValue = "500") int size) {
    List<Vhost> alle;
    if (subscriptionId == null) {
      var sicht = scope.sicht();
      // Loaded unpaged because the page limit counts main domains only, and subdomains must land
      // on the same page as their parent.
      alle = vhosts.findSichtbar(sicht.admin(), sicht.resellerId(), sicht.customerId());
    } else {
      alle = vhosts.findBySubscriptionIdMitVerweisen(subscriptionId);
      // Same first-hit visibility rule as in list: a subscription the caller cannot see gives an
      // empty tree.
      if (!alle.isEmpty() && !scope.maySee(alle.get(0))) {
        alle = List.of();
      }
    }
    Map<Long, List<Vhost>> kinder = new LinkedHashMap<>();
    List<Vhost> haupt = new ArrayList<>();
    // Sorts every domain into main domains or children grouped by parent id; a non-primary domain
    // without a parent lands in neither, and a child whose parent is not among the main domains is
    // never output.
    for (Vhost v : alle) {
      if (v.isPrimary()) {
        haupt.add(v);
      } else if (v.getParent() != null) {
        kinder.computeIfAbsent(v.getParent().getId(), k -> new ArrayList<>()).add(v);
      }
    }
    // Sorting by id before cutting keeps the page boundaries the same between calls.
    haupt.sort(Comparator.comparing(Vhost::getId));
    // Die Seitengrenzen zählen Hauptdomains; Subdomains hängen am Eintrag ihrer Hauptdomain.
    List<Vhost> seite = ausschnitt(haupt, page, size);
    // Vorab über ALLE zu beschreibenden Einträge: Hauptdomains und ihre Subdomains.
    List<Vhost> beschrieben = new ArrayList<>(seite);
    // Adds only the children of main domains on this page, so the Vorab covers exactly the rows
    // describe will render.
    seite.forEach(v -> beschrieben.addAll(kinder.getOrDefault(v.getId(), List.of())));
    Vorab vorab = vorab(beschrieben);
    return seite.stream()
        .map(
            v -> {
              // Each main domain gets a 'subdomains' list, sorted by id and described with the
              // same Vorab; a main domain without children gets an empty list.
              Map<String, Object> m = describe(v, vorab);
              m.put(
                  "subdomains",
                  kinder.getOrDefault(v.getId(), List.of()).stream()
                      .sorted(Comparator.comparing(Vhost::getId))
                      .map(k -> describe(k, vorab))
                      .toList());
              return m;
            })
        .toList();
  }

  /** Seitenanfrage der Liste: Seite ab 0, 1 bis 500 Einträge, nach id sortiert. */
  static org.springframework.data.domain.PageRequest seite(int page, int size) {
    // Clamps the input: a page below 0 becomes 0 and the size is forced into 1 to 500. Example:
    // page=-3, size=0 gives page 0 with 1 entry; size=2000 gives 500.
    return org.springframework.data.domain.PageRequest.of(
        Math.max(page, 0), Math.min(Math.max(size, 1), 500), Sort.by("id"));
  }

  /** Schneidet eine geladene Liste seitenweise zu (1 bis 500 Einträge je Seite). */
  static <T> List<T> ausschnitt(List<T> alle, int page, int size) {
    // Same clamp as seite, so the database path and the in-memory path page alike.
    int breite = Math.min(Math.max(size, 1), 500);
    // The offset is computed as a long so a very large page times the width cannot overflow int;
    // page=3 at width 500 gives 1500.
    long von = (long) Math.max(page, 0) * breite;
    // A start at or past the end gives an empty list instead of an index exception, e.g. 1200
    // entries at page 3 with width 500.
    if (von >= alle.size()) {
      return List.of();
    }
    // Returns a subList view of the given list, not a copy; the end is capped at the list size, so
    // the last page may be shorter.
    return alle.subList((int) von, (int) Math.min(alle.size(), von + breite));
  }

  @Transactional(readOnly = true)
  @GetMapping("/{id}")
  public Map<String, Object> get(@PathVariable long id) {
    // The domain comes from requireVisible, then describe builds a one-domain Vorab for it.
    return describe(service.requireVisible(id));
  }

  /** forceHttps, hsts und wwwAlias: null → Standard an. */
  public record CreateRequest(
      Long subscriptionId,
      Long parentId,
      @NotBlank String hostname,
      String docrootName,
      String runtime,
      String vhostMode,
      String phpVersion,
      String proxyUpstream,
      Boolean forceHttps,
      Boolean hsts,
      Boolean wwwAlias) {}

  /**
   * The subscription check, the creation and the description of the result run in one transaction.
   */
  @Transactional
  @PostMapping
  public Map<String, Object> create(@RequestBody CreateRequest body) {
    // In einen bestehenden Vertrag wird nicht ohne Sicht darauf angelegt.
    if (body.subscriptionId() != null) {
      // Only an explicit subscriptionId is checked here; without one, no subscription check
      // happens in this method.
      subService.requireVisible(body.subscriptionId());
    }
    // Null Booleans map to true, so forceHttps, hsts and wwwAlias are off only when the client
    // explicitly sends false.
    return describe(
        service.create(
            new VhostService.CreateRequest(
                body.subscriptionId(),
                body.parentId(),
                body.hostname(),
                body.docrootName(),
                body.runtime(),
                body.vhostMode(),
                body.phpVersion(),
                body.proxyUpstream(),
                body.forceHttps() == null || body.forceHttps(),
                body.hsts() == null || body.hsts(),
                // null → Standard an
                body.wwwAlias() == null || body.wwwAlias())));
  }

  /**
   * All fields are boxed so a client can omit any of them; they reach VhostService.update
   * unchanged, nulls included.
   */
  public record UpdateRequest(
      String runtime,
      String vhostMode,
      String phpVersion,
      Boolean forceHttps,
      Boolean hsts,
      Boolean enabled,
      String wafMode,
      String docrootName,
      Boolean mixedRouting,
      Boolean redisEnabled,
      Boolean crowdsecExempt,
      Boolean wildflyAccess,
      Boolean wwwAlias,
      Boolean healthcheckExempt) {}

  @Transactional
  @PatchMapping("/{id}")
  public Map<String, Object> update(@PathVariable long id, @RequestBody UpdateRequest body) {
    // Positional arguments of equal types (several Booleans and Strings) must keep the order of
    // the update signature, or values silently swap.
    return describe(
        service.update(
            id,
            body.runtime(),
            body.vhostMode(),
            body.phpVersion(),
            body.forceHttps(),
            body.hsts(),
            body.enabled(),
            body.wafMode(),
            body.docrootName(),
            body.mixedRouting(),
            body.redisEnabled(),
            body.crowdsecExempt(),
            body.wildflyAccess(),
            body.wwwAlias(),
            body.healthcheckExempt()));
  }

  @DeleteMapping("/{id}")
  public Map<String, Object> delete(@PathVariable long id) {
    // Map.of rejects null values, which cannot occur here because the id is a primitive long.
    service.delete(id);
    return Map.of("status", "deleted", "id", id);
  }

  /** redirect: null → Standard an. */
  public record AliasRequest(@NotBlank String name, Boolean redirect) {}

  @PostMapping("/{id}/aliases")
  public Map<String, Object> addAlias(@PathVariable long id, @RequestBody AliasRequest body) {
    // The domain is looked up through requireVisible before the alias is added; redirect defaults
    // to true when omitted.
    service.requireVisible(id);
    var a = service.addAlias(id, body.name(), body.redirect() == null || body.redirect());
    // Map.of rejects nulls, so the returned alias must carry an id and a name.
    return Map.of("id", a.getId(), "name", a.getName(), "redirect", a.isRedirect());
  }

  @DeleteMapping("/aliases/{aliasId}")
  public Map<String, Object> removeAlias(@PathVariable long aliasId) {
    // Addressed by alias id alone, without the owning domain in the path.
    service.removeAlias(aliasId);
    return Map.of("status", "deleted", "id", aliasId);
  }

  // ---------- Webserver-Einstellungen ----------

  /** Eigene nginx- und Apache-Schnipsel der Domain. */
  @Transactional(readOnly = true)
  @GetMapping("/{id}/custom-config")
  public Map<String, Object> customConfig(@PathVariable long id) {
    // A domain without a custom configuration still answers with all five keys, each set to null.
    var cc = service.requireVisible(id).getCustomConfig();
    // LinkedHashMap keeps the key order in the JSON and, unlike Map.of, accepts null values.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("nginxHttp", cc == null ? null : cc.getNginxHttp());
    m.put("nginxServer", cc == null ? null : cc.getNginxServer());
    m.put("nginxLocation", cc == null ? null : cc.getNginxLocation());
    m.put("apacheVhost", cc == null ? null : cc.getApacheVhost());
    m.put("apacheDirectory", cc == null ? null : cc.getApacheDirectory());
    return m;
  }

  public record CustomConfigRequest(
      String nginxHttp,
      String nginxServer,
      String nginxLocation,
      String apacheVhost,
      String apacheDirectory) {}

  @PutMapping("/{id}/custom-config")
  public Map<String, Object> updateCustomConfig(
      @PathVariable long id, @RequestBody CustomConfigRequest body) {
    // The job id returned by the service is echoed in the answer next to the domain id.
    Long jobId =
        service.updateCustomConfig(
            id,
            body.nginxHttp(),
            body.nginxServer(),
            body.nginxLocation(),
            body.apacheVhost(),
            body.apacheDirectory());
    // Same answer shape as the other settings endpoints: status, id and jobId.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("status", "saved");
    m.put("id", id);
    m.put("jobId", jobId);
    return m;
  }

  // ---------- PHP-Einstellungen (für den Dialog) ----------

  /** PHP-Einstellungen der Domain, aufbereitet von {@link PhpService}. */
  @GetMapping("/{id}/php")
  public Map<String, Object> php(@PathVariable long id) {
    // The whole answer, including the lookup of the domain, is built by PhpService.domainAntwort.
    return phpService.domainAntwort(id);
  }

  /**
   * Boxed numbers and flags allow null for settings the client leaves out; values go to
   * PhpService.DomainEingabe in this order.
   */
  public record PhpRequest(
      String memoryLimit,
      Integer maxExecutionTime,
      Integer maxInputTime,
      Integer maxInputVars,
      String uploadMaxFilesize,
      String postMaxSize,
      Integer maxFileUploads,
      Boolean displayErrors,
      String errorReporting,
      String timezone,
      String defaultCharset,
      Boolean sessionCookieSecure,
      Boolean sessionCookieHttponly,
      String sessionCookieSamesite,
      Boolean sessionUseStrictMode,
      Boolean opcacheValidateTimestamps,
      Integer opcacheRevalidateFreq,
      String extraIni) {}

  /**
   * Nur die <b>Grunddaten</b> der PHP-Einstellungen; der FPM-Block hat den eigenen Endpunkt
   * {@link #updatePhpProzesse}.
   */
  @PutMapping("/{id}/php")
  public Map<String, Object> updatePhp(@PathVariable long id, @RequestBody PhpRequest body) {
    // The argument order must match the DomainEingabe constructor exactly, because neighbouring
    // arguments of the same type would swap silently.
    Long jobId =
        phpService.domainAendern(
            id,
            new PhpService.DomainEingabe(
                body.memoryLimit(),
                body.maxExecutionTime(),
                body.maxInputTime(),
                body.maxInputVars(),
                body.uploadMaxFilesize(),
                body.postMaxSize(),
                body.maxFileUploads(),
                body.displayErrors(),
                body.errorReporting(),
                body.timezone(),
                body.defaultCharset(),
                body.sessionCookieSecure(),
                body.sessionCookieHttponly(),
                body.sessionCookieSamesite(),
                body.sessionUseStrictMode(),
                body.opcacheValidateTimestamps(),
                body.opcacheRevalidateFreq(),
                body.extraIni()));
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("status", "saved");
    m.put("id", id);
    m.put("jobId", jobId);
    return m;
  }

  /** PHP-FPM <b>Prozesse &amp; Limits</b> der Domain — nur für den Administrator. */
  public record PhpProzesseRequest(
      String pm,
      Integer pmMaxChildren,
      Integer pmStartServers,
      Integer pmMinSpare,
      Integer pmMaxSpare,
      Integer pmProcessIdleTimeout,
      Integer pmMaxRequests,
      Integer requestTerminateTimeout,
      Integer requestSlowlogTimeout) {}

  /**
   * PreAuthorize lets only callers with the ADMIN role change the FPM block, unlike updatePhp,
   * which carries no such annotation.
   */
  @PutMapping("/{id}/php-prozesse")
  @PreAuthorize("hasRole('ADMIN')")
  public Map<String, Object> updatePhpProzesse(
      @PathVariable long id, @RequestBody PhpProzesseRequest body) {
    // Positional arguments again; the many pm integers share one type, so the order must stay
    // aligned with ProzessEingabe.
    Long jobId =
        phpService.prozesseAendern(
            id,
            new PhpService.ProzessEingabe(
                body.pm(),
                body.pmMaxChildren(),
                body.pmStartServers(),
                body.pmMinSpare(),
                body.pmMaxSpare(),
                body.pmProcessIdleTimeout(),
                body.pmMaxRequests(),
                body.requestTerminateTimeout(),
                body.requestSlowlogTimeout()));
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("status", "saved");
    m.put("id", id);
    m.put("jobId", jobId);
    return m;
  }

  /** Webserver-Einstellungen der Domain. */
  @Transactional(readOnly = true)
  @GetMapping("/{id}/webserver")
  public Map<String, Object> webserver(@PathVariable long id) {
    // The settings come from webserverEinstellungen by domain id, not from the entity returned by
    // requireVisible.
    var w = service.webserverEinstellungen(id);
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("maxBodySize", w.getMaxBodySize());
    m.put("requestTimeout", w.getRequestTimeout());
    m.put("backendTimeout", w.getBackendTimeout());
    m.put("keepaliveTimeout", w.getKeepaliveTimeout());
    m.put("gzip", w.isGzip());
    m.put("autoindex", w.isAutoindex());
    m.put("securityHeaders", w.isSecurityHeaders());
    m.put("staticCacheDays", w.getStaticCacheDays());
    m.put("dotfilesOpen", w.isDotfilesOpen());
    // A null value becomes an empty list, so clients always receive a list under
    // dotfileExceptions.
    m.put(
        "dotfileExceptions",
        w.getDotfileExceptions() == null ? List.of() : List.of(w.getDotfileExceptions()));
    m.put("robotsNoindex", w.isRobotsNoindex());
    m.put("robotsNofollow", w.isRobotsNofollow());
    return m;
  }

  /**
   * Primitive fields cannot hold null, so a field missing from the JSON body arrives as 0 or false
   * and is passed on as such; only maxBodySize and dotfileExceptions can be null.
   */
  public record WebserverRequest(
      String maxBodySize,
      int requestTimeout,
      int backendTimeout,
      int keepaliveTimeout,
      boolean gzip,
      boolean autoindex,
      boolean securityHeaders,
      int staticCacheDays,
      boolean dotfilesOpen,
      List<String> dotfileExceptions,
      boolean robotsNoindex,
      boolean robotsNofollow) {}

  @PutMapping("/{id}/webserver")
  public Map<String, Object> updateWebserver(
      @PathVariable long id, @RequestBody WebserverRequest body) {
    // Positional arguments into WebserverEingabe; the three int timeouts share a type, so their
    // order matters.
    Long jobId =
        service.updateWebserverEinstellungen(
            id,
            new VhostService.WebserverEingabe(
                body.maxBodySize(),
                body.requestTimeout(),
                body.backendTimeout(),
                body.keepaliveTimeout(),
                body.gzip(),
                body.autoindex(),
                body.securityHeaders(),
                body.staticCacheDays(),
                body.dotfilesOpen(),
                body.dotfileExceptions(),
                body.robotsNoindex(),
                body.robotsNofollow()));
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("status", "saved");
    m.put("id", id);
    m.put("jobId", jobId);
    return m;
  }

  // ---------- Eigene Fehlerseiten der Domain ----------

  /** Fehlerseiten der Domain je Code, mit Quelle und Herkunft. */
  @GetMapping("/{id}/fehlerseiten")
  public Map<String, Object> fehlerseiten(@PathVariable long id) {
    Map<String, Object> m = new LinkedHashMap<>();
    // The entries are wrapped under 'seiten', each turned into a row by the static seite(Eintrag),
    // not by the paging helper of the same name.
    m.put("seiten", seiten.fuerDomain(id).stream().map(VhostController::seite).toList());
    return m;
  }

  /**
   * Carries only the HTML; the status code comes from the path.
   */
  public record FehlerseiteRequest(String html) {}

  /** Ein Eintrag der Sammel-Bearbeitung. */
  public record FehlerseiteEintrag(Integer code, String html) {}

  /** Sammel-Änderung der eigenen Fehlerseiten. */
  public record FehlerseitenSammlung(List<FehlerseiteEintrag> seiten, List<Integer> entfernen) {
    /**
     * Listenform des Endpunkts → Mapform des Dienstes (null-tolerant: fehlende Liste ergibt eine
     * leere Map).
     */
    public Map<Integer, String> alsMap() {
      // A null list and null entries are skipped; a repeated code keeps the last html, e.g. 404→a
      // then 404→b gives {404=b}, and the map keeps the request order.
      Map<Integer, String> m = new LinkedHashMap<>();
      if (seiten != null) {
        for (FehlerseiteEintrag e : seiten) {
          if (e != null) {
            m.put(e.code(), e.html());
          }
        }
      }
      return m;
    }
  }

  /** Sammel-Bearbeitung: speichert und entfernt mehrere Fehlerseiten in einem Aufruf. */
  @PutMapping("/{id}/fehlerseiten")
  public Map<String, Object> sammleFehlerseiten(
      @PathVariable long id, @RequestBody FehlerseitenSammlung body) {
    // entfernen goes to the service as sent, possibly null; only the pages to save pass through
    // alsMap.
    Long jobId = seiten.sammleFuerDomain(id, body.alsMap(), body.entfernen());
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("status", "saved");
    m.put("id", id);
    m.put("jobId", jobId);
    return m;
  }

  /** Speichert die Fehlerseite EINES Codes für diese Domain. */
  @PutMapping("/{id}/fehlerseiten/{code}")
  public Map<String, Object> speichereFehlerseite(
      @PathVariable long id, @PathVariable int code, @RequestBody FehlerseiteRequest body) {
    // The code from the path is echoed in the answer next to the job id.
    Long jobId = seiten.speichereFuerDomain(id, code, body.html());
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("status", "saved");
    m.put("id", id);
    m.put("code", code);
    m.put("jobId", jobId);
    return m;
  }

  /** Entfernt die eigene Fehlerseite eines Codes. */
  @DeleteMapping("/{id}/fehlerseiten/{code}")
  public Map<String, Object> entferneFehlerseite(@PathVariable long id, @PathVariable int code) {
    // Removes the page of one code; the answer echoes the code and the job id like the save
    // endpoint.
    Long jobId = seiten.entferneFuerDomain(id, code);
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("status", "deleted");
    m.put("id", id);
    m.put("code", code);
    m.put("jobId", jobId);
    return m;
  }

  // ---------- Wartungsseite ----------

  /** Wartungszustand der Domain samt Herkunft und der Adresse des Anfragenden. */
  @GetMapping("/{id}/wartung")
  public Map<String, Object> wartung(@PathVariable long id, HttpServletRequest request) {
    // The caller's address from clientAddress is returned next to the maintenance state of the
    // domain.
    return wartungAntwort(wartung.fuerDomain(id), clientAddress(request));
  }

  /** Eigener Wartungsschalter der Domain samt Ausnahme-Adressen. */
  public record WartungRequest(boolean aktiv, List<String> ausnahmen) {}

  @PutMapping("/{id}/wartung")
  public Map<String, Object> setzeWartung(@PathVariable long id, @RequestBody WartungRequest body) {
    // The answer echoes the requested aktiv flag, not a state read back from WartungService.
    Long jobId = wartung.setzeFuerDomain(id, body.aktiv(), body.ausnahmen());
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("status", "saved");
    m.put("id", id);
    m.put("aktiv", body.aktiv());
    m.put("jobId", jobId);
    return m;
  }

  /**
   * Die Adresse des Anfragenden: erster Eintrag aus {@code X-Forwarded-For}, sonst die
   * Gegenstelle der Verbindung.
   */
  static String clientAddress(HttpServletRequest request) {
    // A null request yields null, which wartungAntwort passes through as eigeneAdresse.
    if (request == null) {
      return null;
    }
    String forwarded = request.getHeader("X-Forwarded-For");
    if (forwarded != null && !forwarded.isBlank()) {
      // Takes the left-most entry of the comma list, trimmed: a header 'A, B' gives 'A'.
      return forwarded.split(",")[0].trim();
    }
    // Without the header, or with a blank one, the address of the connection's peer is used.
    return request.getRemoteAddr();
  }

  /** Antwortform des Wartungszustands samt eigener Ausnahmen und der Adresse des Anfragenden. */
  static Map<String, Object> wartungAntwort(WartungService.Zustand z, String eigeneAdresse) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("eigen", z.eigen());
    m.put("aktiv", z.aktiv());
    // Enum names are lowercased with Locale.ROOT so the output does not depend on the server's
    // default locale.
    m.put("quelle", z.quelle().name().toLowerCase(Locale.ROOT));
    m.put("herkunft", z.herkunft());
    m.put("herkunftId", z.herkunftId());
    m.put("subscriptionId", z.subscriptionId());
    m.put("ausnahmen", z.ausnahmen());
    m.put("aktiveAusnahmen", z.aktiveAusnahmen());
    m.put("eigeneAdresse", eigeneAdresse);
    return m;
  }

  /**
   * Ein Fehlerseiten-Eintrag als Antwortzeile; {@code quelle} sagt woher, {@code herkunft} wem die
   * Seite gehört.
   */
  static Map<String, Object> seite(FehlerseitenService.Eintrag e) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("code", e.code());
    // Same locale-independent lowercasing of the enum name as in wartungAntwort.
    m.put("quelle", e.quelle().name().toLowerCase(Locale.ROOT));
    m.put("herkunft", e.herkunft());
    m.put("html", e.html());
    return m;
  }

  // ---------- Open_basedir-Zusatzpfade ----------

  /** Zusätzliche open_basedir-Pfade des PHP-FPM-Pools der Domain. */
  @Transactional(readOnly = true)
  @GetMapping("/{id}/open-basedir")
  public Map<String, Object> openBasedir(@PathVariable long id) {
    // Without PHP settings the answer still has the key extraPfade, set to null.
    var php = service.requireVisible(id).getPhp();
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("extraPfade", php == null ? null : php.getOpenBasedirExtra());
    return m;
  }

  public record OpenBasedirRequest(String extraPfade) {}

  @PutMapping("/{id}/open-basedir")
  @PreAuthorize("hasRole('ADMIN')")
  public Map<String, Object> updateOpenBasedir(
      @PathVariable long id, @RequestBody OpenBasedirRequest body) {
    // Admin only; the path string goes to updateOpenBasedir as sent and the answer carries the job
    // id.
    Long jobId = service.updateOpenBasedir(id, body.extraPfade());
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("status", "saved");
    m.put("id", id);
    m.put("jobId", jobId);
    return m;
  }

  // ---------- Prozessstart (nur Admin) ----------

  /** Erlaubt oder verbietet den Prozessstart der Domain. */
  public record ProzessstartRequest(boolean erlaubt) {}

  @PutMapping("/{id}/prozessstart")
  @PreAuthorize("hasRole('ADMIN')")
  public Map<String, Object> updateProzessstart(
      @PathVariable long id, @RequestBody ProzessstartRequest body) {
    // Admin only; the flag goes to updateProzessstart and the answer carries the job id.
    Long jobId = service.updateProzessstart(id, body.erlaubt());
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("status", "saved");
    m.put("id", id);
    m.put("jobId", jobId);
    return m;
  }

  // ---------- Anreicherung für Listen (vorab in einem Lauf) ----------

  /**
   * Vorab geholte Anreicherungen eines Listenschnitts: einmal je Anreicherung ein Lauf über ALLE
   * Domains, statt je Zeile einen eigenen.
   */
  private record Vorab(
      Map<Long, String> www, Map<Long, Integer> apachePorts, Map<Long, List<VhostAlias>> aliase) {}

  private Vorab vorab(List<Vhost> domains) {
    // An empty slice skips all three batch lookups.
    if (domains.isEmpty()) {
      return new Vorab(Map.of(), Map.of(), Map.of());
    }
    // The ids of the slice drive the In-queries, so each enrichment is one query no matter how
    // many rows.
    List<Long> ids = domains.stream().map(Vhost::getId).toList();
    Map<Long, Integer> apache = new HashMap<>();
    // Only allocations with purpose 'apache' count; if a domain has several, the last one returned
    // overwrites the earlier ones.
    portAllocations
        .findByVhostIdInAndPurpose(ids, "apache")
        .forEach(p -> apache.put(p.getVhost().getId(), p.getPort()));
    Map<Long, List<VhostAlias>> aliasMap = new HashMap<>();
    // Aliases are grouped per domain in the order the repository returns them.
    aliases
        .findByVhostIdIn(ids)
        .forEach(x -> aliasMap.computeIfAbsent(x.getVhost().getId(), k -> new ArrayList<>()).add(x));
    // www names come from WwwName.fuerAlle for the same domains; describe looks them up by id and
    // treats a missing entry as no www name.
    return new Vorab(www.fuerAlle(domains), apache, aliasMap);
  }

  private Map<String, Object> describe(Vhost v) {
    // Single-domain variant: builds a one-element Vorab, costing the same three lookups as a whole
    // page.
    return describe(v, vorab(List.of(v)));
  }

  private Map<String, Object> describe(Vhost v, Vorab vorab) {
    // A domain missing from the Vorab gets a null apachePort and wwwName and only a derived alias
    // list; the rest comes from the entity.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", v.getId());
    m.put("hostname", v.getHostname());
    m.put("parentId", v.getParent() == null ? null : v.getParent().getId());
    m.put("primary", v.isPrimary());
    m.put("documentRoot", v.getDocumentRoot());
    m.put("directory", v.getDirectory());
    m.put("docrootName", v.getDocrootName());
    m.put("homeSubpath", VhostService.verzeichnisRelativ(v));
    m.put("runtime", v.getRuntime());
    m.put("vhostMode", v.getVhostMode());
    m.put("forceHttps", v.isForceHttps());
    m.put("hsts", v.isHsts());
    m.put("wwwAlias", v.isWwwAlias());
    m.put("wwwName", vorab.www().get(v.getId()));
    m.put("wafMode", v.getWafMode());
    m.put("crowdsecExempt", v.isCrowdsecExempt());
    m.put("healthcheckExempt", v.isHealthcheckExempt());
    m.put("wildflyAccess", v.isWildflyAccess());
    m.put("apachePort", vorab.apachePorts().get(v.getId())); // null ohne Apache-Port
    m.put("enabled", v.isEnabled());
    m.put("wartung", v.isMaintenance());
    // Wirksamer Wartungszustand, nicht nur der eigene Schalter.
    m.put("wartungAktiv", WartungService.aktiv(v));
    m.put("domainMoveId", v.getDomainMoveId());
    m.put("mixedRouting", v.isMixedRouting());
    // The subscription is dereferenced without a null check, so every described domain needs one.
    m.put("subscriptionId", v.getSubscription().getId());
    m.put(
        "serverId",
        v.getSubscription().getServer() == null ? null : v.getSubscription().getServer().getId());
    PhpSettings php = v.getPhp();
    m.put("phpVersion", php == null ? null : php.getVersion());
    m.put("openBasedirExtra", php == null ? null : php.getOpenBasedirExtra());
    // redisEnabled is derived from whether a Redis database number is set, not from a separate
    // flag.
    m.put("redisEnabled", v.getRedisDb() != null);
    m.put("redisDatabase", v.getRedisDb());
    // The socket path is built from the subscription id: subscription 42 gives
    // /run/kastra-redis/sub42/redis.sock; null when no Redis database is set.
    m.put(
        "redisSocket",
        v.getRedisDb() == null
            ? null
            : "/run/kastra-redis/sub" + v.getSubscription().getId() + "/redis.sock");
    // Aliase: zuerst die abgeleitete www.-Variante (keine gespeicherte Zeile), dann die gespeicherten.
    List<Map<String, Object>> liste = new ArrayList<>();
    // The derived www variant comes first, with id null, redirect true and abgeleitet true.
    String wwwName = vorab.www().get(v.getId());
    if (wwwName != null) {
      Map<String, Object> zeile = new LinkedHashMap<>();
      zeile.put("id", null); // kein gespeicherter Eintrag dahinter
      zeile.put("name", wwwName);
      zeile.put("redirect", true);
      zeile.put("abgeleitet", true);
      liste.add(zeile);
    }
    // Stored aliases follow with their own ids and redirect flags, marked abgeleitet false.
    vorab.aliase().getOrDefault(v.getId(), List.of()).forEach(a -> {
      Map<String, Object> zeile = new LinkedHashMap<>();
      zeile.put("id", a.getId());
      zeile.put("name", a.getName());
      zeile.put("redirect", a.isRedirect());
      zeile.put("abgeleitet", false);
      liste.add(zeile);
    });
    m.put("aliases", liste);
    m.put("updatedAt", v.getUpdatedAt());
    return m;
  }
}
