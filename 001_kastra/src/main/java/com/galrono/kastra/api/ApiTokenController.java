/*
 * Manages the signed-in user's API tokens over REST by listing, creating and revoking them. Every
 * endpoint first resolves the user through currentUser.require() and works only on that user's
 * tokens. Creation passes a step-up confirmation and input checks, then generates a plaintext
 * token. It stores only the token's SHA-256 hex hash plus a short display prefix, writes an audit
 * entry and returns the plaintext exactly once. Revocation sets a timestamp instead of deleting,
 * and all three endpoints render entities through view, which works out the validity flag at call
 * time.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.ApiTokenEntity;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.ApiTokenRepository;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.security.StepUp;
import com.galrono.kastra.util.Hashing;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * API-Tokens der eingeloggten Person. Das Klartext-Token bekommt man genau ein
 * Mal zu sehen, beim Anlegen; gespeichert wird nur der Hash.
 *
 * <p>Die Verwaltung hängt am Nutzer, nicht an der Rolle: jeder sieht und
 * verwaltet nur die eigenen Tokens.
 */
@RestController
@RequestMapping("/api/v1/api-tokens")
public class ApiTokenController {

  /**
   * Marks every generated token; create also uses its length to cut the stored display prefix.
   */
  private static final String PREFIX = "kst_";

  private final ApiTokenRepository tokens;
  private final CurrentUser currentUser;
  private final AuditService audit;
  private final StepUp stepUp;

  public ApiTokenController(ApiTokenRepository tokens, CurrentUser currentUser,
                            AuditService audit, StepUp stepUp) {
    this.tokens = tokens;
    this.currentUser = currentUser;
    this.audit = audit;
    this.stepUp = stepUp;
  }

  /**
   * Outward shape of a token: it never carries the hash or the plaintext, and gueltig is computed
   * by view rather than stored.
   */
  public record TokenView(Long id, String name, String prefix, Instant expiresAt,
                          Instant lastUsed, Instant revokedAt, Instant createdAt,
                          boolean gueltig) {}

  @GetMapping
  @Transactional(readOnly = true)
  public List<TokenView> list() {
    var user = currentUser.require();
    // Sorted by id in descending order, so the highest id comes first whatever order the
    // repository returns.
    return tokens.findByUserId(user.getId()).stream()
        .sorted(Comparator.comparing(ApiTokenEntity::getId).reversed())
        .map(ApiTokenController::view)
        .toList();
  }

  /**
   * gueltigTage is the lifetime in days and may be null; totpCode and aktuellesPasswort are only
   * handed to the step-up check.
   */
  public record CreateRequest(String name, Integer gueltigTage,
                              String totpCode, String aktuellesPasswort) {}
  public record CreateResponse(TokenView eintrag, String token) {}

  /** Mindestens 1 Tag, höchstens 3650 Tage, standardmäßig 365 Tage. */
  private static final int STANDARD_LAUFZEIT_TAGE = 365;
  private static final int MAX_LAUFZEIT_TAGE = 3650;

  @PostMapping
  @Transactional
  public CreateResponse create(@RequestBody CreateRequest req) {
    var user = currentUser.require();
    // Anlegen verlangt eine zusätzliche Bestätigung über TOTP-Code bzw.
    // aktuelles Passwort.
    stepUp.verlange(user, req.totpCode(), req.aktuellesPasswort());
    // Step-up runs before any input check, so a failed confirmation is reported even when the name
    // or lifetime is also invalid. A null name becomes empty and surrounding whitespace is
    // removed, so "   " fails the empty check and the 100-character limit applies to the trimmed
    // text.
    String name = req.name() == null ? "" : req.name().trim();
    if (name.isEmpty()) {
      throw KastraException.of(ErrorCode.VALIDATION_FAILED,
              "Das Token braucht einen Namen. Es wurde nichts angelegt.")
          .hint("Ein Name, an dem später erkennbar ist, welches Skript das Token "
              + "benutzt — etwa \"Sicherungsskript Nacht\".")
          .field("name", "Darf nicht leer sein");
    }
    if (name.length() > 100) {
      throw KastraException.of(ErrorCode.VALIDATION_FAILED,
              "Der Name ist zu lang. Es wurde nichts angelegt.")
          .hint("Höchstens 100 Zeichen.").field("name", "Höchstens 100 Zeichen");
    }
    // Ablauf ist nicht abwählbar: fehlende Angabe heißt 365 Tage, Werte
    // außerhalb des Bereichs werden mit Feldproblem abgewiesen statt gekappt.
    Integer tage = req.gueltigTage() == null ? STANDARD_LAUFZEIT_TAGE : req.gueltigTage();
    // Both bounds are inclusive: 1 and 3650 pass, while 0 and 3651 are rejected.
    if (tage < 1 || tage > MAX_LAUFZEIT_TAGE) {
      throw KastraException.of(ErrorCode.VALIDATION_FAILED,
              "Die Laufzeit liegt außerhalb des zulässigen Bereichs. Es wurde nichts angelegt.")
          .hint("Zwischen 1 und " + MAX_LAUFZEIT_TAGE + " Tagen. "
              + "Ohne Angabe gilt " + STANDARD_LAUFZEIT_TAGE + " Tage; unbegrenzt gibt es nicht.")
          .field("gueltigTage", "1 bis " + MAX_LAUFZEIT_TAGE);
    }

    // The plaintext lives only in this method and in the response; nothing persists it.
    String klartext = PREFIX + Hashing.randomToken(32);
    var t = new ApiTokenEntity();
    t.setUser(user);
    t.setName(name);
    // The hash covers the full plaintext, "kst_" included, and is the only form of the token that
    // is stored.
    t.setTokenHash(Hashing.sha256Hex(klartext));
    // Keeps the first ten characters, the four of "kst_" plus six of the random part, so tokens
    // can be told apart in lists and audit entries without storing the whole token.
    t.setPrefix(klartext.substring(0, PREFIX.length() + 6));
    // Expiry is fixed at creation as now plus the validated day count, for example 365 days when
    // gueltigTage was omitted.
    t.setExpiresAt(Instant.now().plus(tage, ChronoUnit.DAYS));
    tokens.save(t);
    // The audit entry is written after save and names the prefix, never the plaintext.
    audit.record(user.getId(), user.getUsername(), "api_token.create", "api_token",
        String.valueOf(t.getId()), "OK",
        "Token \"" + name + "\" angelegt, Präfix " + t.getPrefix() + ", gültig " + tage + " Tage");
    return new CreateResponse(view(t), klartext);
  }

  /**
   * Revocation keeps the row and only timestamps it, so the token still appears in list but
   * reports itself as no longer valid.
   */
  @DeleteMapping("/{id}")
  @Transactional
  public TokenView revoke(@PathVariable Long id) {
    var user = currentUser.require();
    // Fremde Tokens werden nicht als "verboten" gemeldet, sondern als
    // "gibt es nicht".
    var t = tokens.findById(id)
        .filter(x -> x.getUser().getId().equals(user.getId()))
        .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                "Dieses Token gibt es nicht. Es wurde nichts geändert.")
            .hint("Jeder verwaltet nur die eigenen Tokens.").status(404));
    // Revoking twice does no harm: an already revoked token keeps its first timestamp, no second
    // audit entry is written, and the call still returns the current view.
    if (t.getRevokedAt() == null) {
      t.setRevokedAt(Instant.now());
      tokens.save(t);
      audit.record(user.getId(), user.getUsername(), "api_token.revoke", "api_token",
          String.valueOf(t.getId()), "OK",
          "Token \"" + t.getName() + "\" zurückgezogen, Präfix " + t.getPrefix());
    }
    return view(t);
  }

  /**
   * A token counts as valid only while it has no revocation time and its expiry is absent or
   * strictly in the future, so a token expiring exactly now is already invalid. Because the clock
   * is read on each call, the same stored token can turn invalid between two list calls.
   */
  private static TokenView view(ApiTokenEntity t) {
    boolean gueltig = t.getRevokedAt() == null
        && (t.getExpiresAt() == null || t.getExpiresAt().isAfter(Instant.now()));
    return new TokenView(t.getId(), t.getName(), t.getPrefix(), t.getExpiresAt(),
        t.getLastUsed(), t.getRevokedAt(), t.getCreatedAt(), gueltig);
  }
}
