/*
 * Serves the acme-dns protocol. update authenticates with the X-Api-User and X-Api-Key headers,
 * then checks the account's rate limit, the subdomain, the allowed source address and the TXT
 * value, and finally stores the value and writes it through AcmeDnsService. Every failed
 * authorisation step goes through abgewiesen, which asks AcmeDnsRateLimit about the client address
 * and otherwise answers with the same 401 body, so the reason stays hidden. register always
 * refuses with 403 and health always answers ok. Each endpoint is reachable both at the root path
 * and under /api/v1/acme-dns.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.AcmeDnsAccount;
import com.galrono.kastra.provisioning.AcmeDnsEintraege;
import com.galrono.kastra.provisioning.AcmeDnsService;
import com.galrono.kastra.repo.AcmeDnsAccountRepository;
import com.galrono.kastra.security.AcmeDnsRateLimit;
import com.galrono.kastra.security.ClientAdresse;
import com.galrono.kastra.util.Hashing;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Der acme-dns-Update-Endpoint:
 * <ul>
 *   <li>{@code POST /update} – X-Api-User/X-Api-Key ⇒ TXT setzen → {@code {"txt": "…"}}</li>
 *   <li>{@code POST /register} – abgeschaltet (gibt 403): Konten entstehen nur über das Kastra-Panel</li>
 *   <li>{@code GET /health} – Liveness → {@code {"status": "ok"}}</li>
 * </ul>
 *
 * <p>Eigenheiten:
 * <ul>
 *   <li><b>Eine einheitliche 401</b> – ob Benutzername, Passwort, Quelladresse oder
 *       Konto-Status scheitert, sagt die Antwort nicht: sonst gäbe es ein Orakel darüber,
 *       welcher acme-dns-Benutzer existiert.</li>
 *   <li><b>Drosselung</b> – abgewiesene Anfragen drosselt {@link AcmeDnsRateLimit} nach der
 *       Adresse, angemeldete nach dem Konto.</li>
 * </ul>
 */
@RestController
public class AcmeDnsProtokollController {

    private static final Logger log = LoggerFactory.getLogger(AcmeDnsProtokollController.class);

    /** Der einheitliche Fehlerkörper. Bewusst ohne subdomain, ohne Grund. */
    private static final Map<String, String> VERBOTEN = Map.of("error", "forbidden");

    private final AcmeDnsAccountRepository accounts;
    private final AcmeDnsService service;
    private final AcmeDnsEintraege eintraege;
    private final AcmeDnsRateLimit rate;

    public AcmeDnsProtokollController(AcmeDnsAccountRepository accounts, AcmeDnsService service,
                                      AcmeDnsEintraege eintraege, AcmeDnsRateLimit rate) {
        this.accounts = accounts;
        this.service = service;
        this.eintraege = eintraege;
        this.rate = rate;
    }

    public record UpdateRequest(String subdomain, String txt) {}

    @PostMapping(path = {"/update", "/api/v1/acme-dns/update"}, produces = "application/json")
    public ResponseEntity<Map<String, String>> update(
            @RequestHeader(value = "X-Api-User", required = false) String benutzer,
            @RequestHeader(value = "X-Api-Key", required = false) String schluessel,
            @RequestBody(required = false) UpdateRequest body,
            HttpServletRequest request) {

        // The address is resolved once and used both for the per-address limit in abgewiesen and
        // for the allowfrom check.
        String adresse = ClientAdresse.von(request);

        // Ohne eingerichtete Zone wird jede Anfrage abgewiesen, noch vor der Anmeldung.
        if (!eintraege.eingerichtet()) {
            return abgewiesen(adresse);
        }

        // Missing headers, a user that is not a UUID, an unknown or disabled account and a wrong
        // key all end here as an empty Optional, and therefore as the same 401.
        Optional<AcmeDnsAccount> anmeldung = angemeldet(benutzer, schluessel);
        AcmeDnsAccount konto = anmeldung.orElse(null);

        // Die Drosselung nach Konto greift erst nach der Anmeldung.
        if (konto == null) {
            return abgewiesen(adresse);
        }
        // The account limit is asked before the body is inspected, so a refused account gets 429
        // even when its body would also have failed.
        if (!rate.erlaubtFuerKonto(konto.getId())) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(Map.of("error", "rate_limit"));
        }
        // Die Subdomain im Body muss die des angemeldeten Kontos sein.
        if (body == null || body.subdomain() == null
                || !konto.getSubdomain().toString().equalsIgnoreCase(body.subdomain().trim())) {
            // A missing body, a missing subdomain or another account's subdomain is refused like a
            // wrong password, so one key cannot write the TXT of another delegation; the body
            // value is trimmed and compared ignoring case.
            return abgewiesen(adresse);
        }

        // Die Quelladressenliste ist das zweite Standbein der Berechtigung: auch ein Konto
        // mit Passwort darf nur von dort setzen, wohin es eingewiesen ist.
        if (!AcmeDnsService.adresseErlaubt(konto.getAllowFrom(), adresse)) {
            // Of all the refusals, only this one is logged, with subdomain and address; the client
            // still sees the uniform 401.
            log.warn("ACME-Update fuer {} von nicht erlaubter Adresse {} abgewiesen", konto.getSubdomain(), adresse);
            return abgewiesen(adresse);
        }

        // A missing txt becomes the empty string, so txtGueltig decides on it instead of trim
        // failing with a NullPointerException.
        String txt = body.txt() == null ? "" : body.txt().trim();
        if (!AcmeDnsService.txtGueltig(txt)) {
            // An invalid value gets 400 bad_txt rather than the uniform 401, because the caller
            // has already passed every authorisation check at this point.
            return ResponseEntity.badRequest().body(Map.of("error", "bad_txt"));
        }

        // Fehler beim Ablegen oder Schreiben gehen ohne Stacktrace als update_failed an den Client.
        try {
            // schreiben receives the Auftrag produced by wertAblegen, so the two calls must run in
            // this order.
            AcmeDnsService.Auftrag auftrag = service.wertAblegen(konto.getId(), txt);
            service.schreiben(auftrag);
        } catch (RuntimeException e) {
            log.warn("ACME-Update fuer {} fehlgeschlagen: {}", konto.getSubdomain(), e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of("error", "update_failed"));
        }
        // The echoed txt is the trimmed value that was passed to wertAblegen, not the raw body
        // value.
        return ResponseEntity.ok(Map.of("txt", txt));
    }

    /** Verweigern, ohne Bestand und ohne Grund zu verraten – bis die Drosselung erschöpft ist. */
    private ResponseEntity<Map<String, String>> abgewiesen(String adresse) {
        // When the address limiter refuses, 429 rate_limit replaces the 401, so repeated bad
        // requests from one address are answered with throttling.
        if (!rate.erlaubtFuerAdresse(adresse)) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(Map.of("error", "rate_limit"));
        }
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(VERBOTEN);
    }

    /**
     * Registrierung ist abgeschaltet: Delegationen entstehen nur im Panel.
     */
    @PostMapping(path = {"/register", "/api/v1/acme-dns/register"}, produces = "application/json")
    public ResponseEntity<Map<String, String>> register() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of(
                        "error", "registration_disabled",
                        "detail", "Delegationen werden im Kastra-Panel angelegt: "
                                + "Domain -> ACME-Delegation. Die Zugangsdaten stehen dort genau einmal."
                ));
    }

    @GetMapping(path = {"/health", "/api/v1/acme-dns/health"}, produces = "application/json")
    public ResponseEntity<Map<String, String>> health() {
        return ResponseEntity.ok(Map.of("status", "ok"));
    }

    private Optional<AcmeDnsAccount> angemeldet(String benutzer, String schluessel) {
        // Null headers or a blank key end here, before any database lookup.
        if (benutzer == null || schluessel == null || schluessel.isBlank()) {
            return Optional.empty();
        }
        UUID kennung;
        try {
            // The header is trimmed and parsed as a UUID because findByUsername looks accounts up
            // by UUID.
            kennung = UUID.fromString(benutzer.trim());
        } catch (IllegalArgumentException e) {
            return Optional.empty(); // kein gültiger Username kann auch kein Konto treffen
        }
        // A disabled account is filtered out exactly like an unknown one. The stored password hash
        // is compared with Hashing.sha256Hex of the submitted key through
        // Hashing.constantTimeEquals.
        return accounts.findByUsername(kennung)
                .filter(konto -> !konto.isDisabled())
                .filter(konto -> Hashing.constantTimeEquals(konto.getPasswordHash(), Hashing.sha256Hex(schluessel)));
    }
}
