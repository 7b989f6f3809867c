/*
 * Exposes the panel REST endpoints under /api/v1/acme-dns to list, create, enable or disable,
 * delete and check the delegations of a vhost, and delegates every rule to AcmeDnsService inside a
 * transaction. Every response describing an account is built by sicht, so list, toggle and create
 * return the same keys. Only anlegen adds a credentials block, carrying the password that the
 * service returns alongside the new account. Read-only endpoints run in read-only transactions.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.AcmeDnsAccount;
import com.galrono.kastra.provisioning.AcmeDnsService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Panel-Schnittstelle der ACME-Delegationen einer Domain.
 */
@RestController
@RequestMapping("/api/v1/acme-dns")
public class AcmeDnsController {

    private final AcmeDnsService service;

    public AcmeDnsController(AcmeDnsService service) {
        this.service = service;
    }

    /** Stand der ACME-DNS-Zone. */
    @GetMapping("/zone")
    @Transactional(readOnly = true)
    public AcmeDnsService.ZonenStand zone() {
        return service.zonenStand();
    }

    @GetMapping("/vhosts/{vhostId}")
    @Transactional(readOnly = true)
    public List<Map<String, Object>> liste(@PathVariable long vhostId) {
        // Each account of the vhost becomes one sicht map, in the order the service returns them.
        return service.liste(vhostId).stream().map(this::sicht).toList();
    }

    public record AnlegenRequest(String label, List<String> allowfrom) {}

    /**
     * Legt an und liefert die Zugangsdaten EIN EINZIGES MAL mit – das Passwort
     * steht nur hier im Klartext, danach nirgends mehr.
     */
    @PostMapping("/vhosts/{vhostId}")
    @Transactional
    public Map<String, Object> anlegen(@PathVariable long vhostId, @RequestBody AnlegenRequest body) {
        // The plain password comes only from the returned NeueDelegation; the account entity is
        // not read for it.
        AcmeDnsService.NeueDelegation neu = service.anlegen(vhostId, body.label(), body.allowfrom());
        AcmeDnsAccount a = neu.account();
        Map<String, Object> zugang = new LinkedHashMap<>();
        zugang.put("username", a.getUsername().toString());
        zugang.put("password", neu.passwort());
        zugang.put("subdomain", a.getSubdomain().toString());
        zugang.put("fulldomain", service.fulldomain(a));
        zugang.put("allowfrom", List.of(a.getAllowFrom()));
        zugang.put("server_url", service.apiUrl());
        // Copying sicht first and adding credentials last puts the public fields first and the
        // secret block at the end of the JSON object, because LinkedHashMap keeps insertion order.
        Map<String, Object> out = new LinkedHashMap<>(sicht(a));
        out.put("credentials", zugang);
        return out;
    }

    public record UmschaltenRequest(boolean disabled) {}

    @PatchMapping("/{id}")
    @Transactional
    public Map<String, Object> umschalten(@PathVariable long id, @RequestBody UmschaltenRequest body) {
        return sicht(service.umschalten(id, body.disabled()));
    }

    @DeleteMapping("/{id}")
    @Transactional
    public Map<String, Object> loeschen(@PathVariable long id) {
        // A runtime exception from the service propagates, and under Spring's default rules the
        // transaction is rolled back, so the deleted response only follows a completed deletion.
        service.loeschen(id);
        return Map.of("status", "deleted", "id", id);
    }

    /** Legt den CNAME für die Delegation an. */
    @PostMapping("/{id}/cname")
    @Transactional
    public Map<String, Object> cname(@PathVariable long id) {
        service.cnameAnlegen(id);
        return Map.of("status", "ok");
    }

    /** Prüfstand der Delegation. */
    @GetMapping("/{id}/pruefung")
    @Transactional(readOnly = true)
    public AcmeDnsService.Pruefung pruefung(@PathVariable long id) {
        return service.pruefen(id);
    }

    /**
     * This is the shared JSON view. LinkedHashMap is used because Map.of would reject the null
     * lastUsedAt of an unused account, or a null label, and would not keep the key order.
     */
    private Map<String, Object> sicht(AcmeDnsAccount a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.getId());
        m.put("label", a.getLabel());
        m.put("username", a.getUsername().toString());
        m.put("subdomain", a.getSubdomain().toString());
        m.put("fulldomain", service.fulldomain(a));
        m.put("cname", service.challengeName(a));
        m.put("allowfrom", List.of(a.getAllowFrom()));
        m.put("disabled", a.isDisabled());
        m.put("createdAt", a.getCreatedAt());
        m.put("lastUsedAt", a.getLastUsedAt());
        // An account with no recorded use has lastUsedAt null, so nieBenutzt is true.
        m.put("nieBenutzt", a.getLastUsedAt() == null);
        m.put("serverUrl", service.apiUrl());
        return m;
    }
}
