/*
 * Sets up the mail archive: per mail domain the scope (aus, domain or a selection of mailboxes)
 * and the retention rules, and for admins the installation-wide defaults. The viewing, locks,
 * deletion and proofs of an existing archive are in MailArchivEinsichtController, which also uses
 * the two request records declared here. All logic is in MailArchivService; access is checked
 * there against the mail domain's subscription.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.provisioning.MailArchivService;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Einrichtung des Mail-Archivs je Maildomain und die Vorgabe für alle Archive.
 */
@RestController
@RequestMapping("/api/v1/mail")
public class MailArchivController {

    /** Eine Sperre: Grund, optionaler Zeitraum (Tage einschließlich) und optionale Adresse. */
    public record SperreRequest(String grund, LocalDate von, LocalDate bis, String adresse) {}

    /** Verlängert die Frist der Mails mit diesen Nummern bis zum Tag {@code bis}. */
    public record VerlaengernRequest(List<Long> nummern, LocalDate bis) {}

    private final MailArchivService service;

    public MailArchivController(MailArchivService service) {
        this.service = service;
    }

    @GetMapping("/domains/{id}/archiv")
    public Map<String, Object> einstellungen(@PathVariable long id) {
        return service.einstellungen(id);
    }

    @PutMapping("/domains/{id}/archiv")
    public Map<String, Object> einstellen(@PathVariable long id, @RequestBody MailArchivService.Einstellung body) {
        return service.einstellen(id, body);
    }

    @PreAuthorize("hasRole('ADMIN')")
    @GetMapping("/archiv-vorgabe")
    public Map<String, Object> vorgabe() {
        return service.vorgabeLesen();
    }

    @PreAuthorize("hasRole('ADMIN')")
    @PutMapping("/archiv-vorgabe")
    public Map<String, Object> vorgabeSetzen(@RequestBody MailArchivService.VorgabeAenderung body) {
        return service.vorgabeSetzen(body);
    }
}
