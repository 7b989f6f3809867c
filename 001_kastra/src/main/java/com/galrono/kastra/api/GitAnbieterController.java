/*
 * Serves the REST endpoints that list, create, change, delete and reachability-check the Git
 * providers that accounts link to. Every change and the check require the ADMIN role and, apart
 * from the check, write an audit entry before the provider is described in the response. The
 * static liste and beschreibe also build the provider list in GitAccountController, where admin is
 * always false. Which fields go out depends on admin: everyone gets type, name, address and the
 * sign-in paths the provider's client supports, while API address, fixed address, OAuth client id,
 * whether a secret is set, and account and repository counts appear only with admin.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.GitAnbieter;
import com.galrono.kastra.provisioning.GitAnbieterClient;
import com.galrono.kastra.provisioning.GitAnbieterService;
import com.galrono.kastra.provisioning.GitAnbieterVerzeichnis;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
 * Git-Anbieter (API v1): auflisten, anlegen, ändern, löschen und auf Erreichbarkeit prüfen.
 *
 * <p>Anlegen, Ändern, Löschen und Prüfen verlangen ADMIN. Adressen, OAuth-Angaben und Zähler zeigt die Liste nur,
 * wer alles sehen darf.
 */
@RestController
@RequestMapping("/api/v1/git/anbieter")
public class GitAnbieterController {

    private final GitAnbieterService anbieterService;
    private final GitAnbieterVerzeichnis verzeichnis;
    private final AccessScope scope;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public GitAnbieterController(GitAnbieterService anbieterService,
                                GitAnbieterVerzeichnis verzeichnis,
                                AccessScope scope,
                                AuditService audit,
                                CurrentUser currentUser) {
        this.anbieterService = anbieterService;
        this.verzeichnis = verzeichnis;
        this.scope = scope;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    @GetMapping
    @Transactional(readOnly = true)
    public Map<String, Object> liste() {
        // admin here is scope.seesEverything(), not the ADMIN role, so the administrative fields
        // follow the caller's visibility scope.
        return Map.of("anbieter", liste(anbieterService, verzeichnis, anbieterService.sichtbare(), scope.seesEverything()));
    }

    @PostMapping
    @Transactional
    public Map<String, Object> anlegen(@RequestBody GitAnbieterService.Angaben body) {
        // The role is checked before the service is called, so a refused request changes nothing.
        currentUser.requireRole("ADMIN");
        GitAnbieter a = anbieterService.anlegen(body);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "GIT_PROVIDER_CREATE", "git_anbieter", String.valueOf(a.getId()), "OK",
                a.getName() + " " + a.getWebBase() + (a.getFesteAdresse() == null ? "" : " -> " + a.getFesteAdresse()));
        return beschreibe(anbieterService, verzeichnis, a, true);
    }

    @PutMapping("/{id}")
    @Transactional
    public Map<String, Object> aendern(@PathVariable long id, @RequestBody GitAnbieterService.Angaben body) {
        currentUser.requireRole("ADMIN");
        GitAnbieter a = anbieterService.aendern(id, body);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "GIT_PROVIDER_UPDATE", "git_anbieter", String.valueOf(a.getId()), "OK",
                a.getName() + " " + a.getWebBase()
                        + (a.getFesteAdresse() == null ? "" : " -> " + a.getFesteAdresse())
                        + (a.isEnabled() ? "" : " (abgeschaltet)"));
        // Changes that disable the provider are marked "(abgeschaltet)" in the audit detail.
        return beschreibe(anbieterService, verzeichnis, a, true);
    }

    @DeleteMapping("/{id}")
    @Transactional
    public Map<String, Object> loeschen(@PathVariable long id) {
        currentUser.requireRole("ADMIN");
        // The deleted provider is returned by the service, so its name and web address can still
        // go into the audit entry and the response.
        GitAnbieter a = anbieterService.loeschen(id);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "GIT_PROVIDER_DELETE", "git_anbieter", String.valueOf(id), "OK", a.getName() + " " + a.getWebBase());
        return Map.of("geloescht", true, "name", a.getName());
    }

    /** Prüft, ob der Anbieter erreichbar ist. */
    @PostMapping("/{id}/pruefen")
    public Map<String, Object> pruefen(@PathVariable long id) {
        currentUser.requireRole("ADMIN");
        // The service's result map is returned unchanged, and no audit entry is written for a
        // check.
        return anbieterService.erreichbarkeit(id);
    }

    /** Beschreibt die Anbieter; mit {@code admin} samt Verwaltungsangaben. */
    static List<Map<String, Object>> liste(GitAnbieterService service, GitAnbieterVerzeichnis verzeichnis,
                                           List<GitAnbieter> anbieter, boolean admin) {
        // Called by both controllers; the order of the given list is kept.
        return anbieter.stream().map(a -> beschreibe(service, verzeichnis, a, admin)).toList();
    }

    /** Eine Zeile der Anbieterliste. Adressen, OAuth-Angaben und Zähler nur mit {@code admin}. */
    static Map<String, Object> beschreibe(GitAnbieterService service, GitAnbieterVerzeichnis verzeichnis,
                                          GitAnbieter a, boolean admin) {
        // The client is resolved for each provider, so redirect and device code support are
        // reported per provider.
        GitAnbieterClient client = verzeichnis.client(a);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.getId());
        m.put("typ", a.getTyp());
        m.put("name", a.getName());
        m.put("webBase", a.getWebBase());
        m.put("enabled", a.isEnabled());
        m.put("weiterleitung", client.oauthEingerichtet(a));
        m.put("geraetecode", client.geraetecode(a));
        m.put("umfang", client.umfang());
        // GitHub and all other providers need differently named token permissions; this text
        // describes which ones to grant when a token is pasted.
        m.put("tokenUmfang", a.istGithub() ? "repo, read:user" : "repository (Lesen und Schreiben), user (Lesen)");
        if (admin) {
            m.put("apiBase", a.getApiBase());
            m.put("festeAdresse", a.getFesteAdresse());
            m.put("oauthClientId", a.getOauthClientId());
            // Das Geheimnis selbst geht nicht hinaus, nur ob es gesetzt ist.
            m.put("oauthSecretGesetzt", a.getOauthSecret() != null && !a.getOauthSecret().isBlank());
            // Two counting calls per provider, made only when admin is set.
            m.put("konten", service.kontoZahl(a.getId()));
            m.put("repositories", service.repositoryZahl(a.getId()));
        }
        return m;
    }
}
