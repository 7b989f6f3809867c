/*
 * Exposes application installation per domain, as a catalog lookup and an install request, both
 * addressed by vhost id. The catalog resolves a visible vhost and follows its subscription to the
 * server. That server's id is what AppInstallService uses to build the catalog. Installation
 * accepts only an application name plus admin details, passes them to
 * AppInstallService.installieren and copies the result into a response map.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.AppInstallService;
import com.galrono.kastra.provisioning.VhostService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Installierbare Anwendungen. Kein Endpunkt hier nimmt ein Installationsskript
 * oder eine Downloadadresse entgegen; gewählt wird lediglich ein
 * Anwendungsname.
 */
@RestController
@RequestMapping("/api/v1/apps")
public class AppInstallController {

  private final AppInstallService service;
  private final VhostService vhosts;

  public AppInstallController(AppInstallService service, VhostService vhosts) {
    this.service = service;
    this.vhosts = vhosts;
  }

  /** Welche Anwendungen diese Domain installieren kann. */
  @Transactional(readOnly = true)
  @GetMapping("/domains/{vhostId}/katalog")
  public String katalog(@PathVariable long vhostId) {
    Vhost vhost = vhosts.requireVisible(vhostId);
    // A vhost without a subscription, or a subscription without a server, leaves no server to ask,
    // so the request fails with NO_SERVER_ASSIGNED instead of dereferencing null.
    if (vhost.getSubscription() == null || vhost.getSubscription().getServer() == null) {
      throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
    }
    // The catalog string from the service is returned unchanged as the response body.
    return service.katalog(vhost.getSubscription().getServer().getId());
  }

  public record InstallRequest(String app, String adminUser, String adminEmail, String title) {}

  @PostMapping("/domains/{vhostId}/install")
  public java.util.Map<String, Object> install(@PathVariable long vhostId,
                                               @RequestBody InstallRequest body) {
    // Der Rumpf nennt nur den Anwendungsnamen und die Admin-Angaben, kein
    // Skript, keine Downloadadresse und keinen Shellbefehl.
    if (body.app() == null || body.app().isBlank()) {
      throw KastraException.of(ErrorCode.VALIDATION_FAILED,
          "Es wurde keine Anwendung gewählt. Es wurde nichts installiert.");
    }

    // Only the application name is trimmed and checked here; admin user, email and title go
    // through as given, null included.
    AppInstallService.Ergebnis e = service.installieren(
        vhostId, body.app().trim(), body.adminUser(), body.adminEmail(), body.title());

    // Die Antwort enthält auch das Admin-Passwort der neuen Anwendung.
    java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
    m.put("app", e.app());
    m.put("version", e.version());
    m.put("url", e.url());
    m.put("adminCreated", e.adminAngelegt());
    m.put("adminUser", e.adminUser());
    m.put("adminPassword", e.adminPassword());
    m.put("database", e.database());
    m.put("databaseUser", e.databaseUser());
    m.put("followUp", e.nacharbeit());
    m.put("output", e.ausgabe());
    return m;
  }
}
