/*
 * Serves the REST endpoints that list, create, update, unlock, reset TOTP for and delete panel
 * accounts, and every endpoint starts by resolving the caller with currentUser.require(). Each
 * endpoint that works on one account loads it through hole, which rejects any target that
 * darfVerwalten does not let the caller manage. Requested roles go through pruefeRollen first and
 * then pruefeKunde, because whether a customer is required depends on the validated roles. Guards
 * stop callers from dropping their own admin role, disabling or deleting themselves, and removing
 * the last active administrator. Each successful change is written to the audit service and
 * answered with the map built by beschreibe.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.domain.Customer;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.AppUserRepository;
import com.galrono.kastra.repo.CustomerRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Hashing;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Benutzer anlegen, pflegen und aufraeumen.
 *
 * <p>Ein neues Konto entsteht <em>zugangslos</em>: ohne Passwort-Anmeldung und mit einem
 * zufaelligen User-Handle. Wer es benutzen will, meldet sich ueber ein Notzugang-Token an
 * und setzt danach selbst ein Passwort.</p>
 *
 * <p>Sichtbar ist, was der Verwalter auch sehen darf: alles als Administrator, nur die
 * eigenen Kunden als Reseller. Ein Reseller darf keinen Administrator anlegen und kein
 * Konto in einen fremden Bereich ziehen.</p>
 */
@RestController
@RequestMapping("/api/v1/users")
public class UserController {

    /**
     * The complete set of accepted role names, compared after trimming and upper-casing;
     * ROLLEN_RESELLER below is the subset a caller without ADMIN may grant.
     */
    private static final Set<String> ROLLEN = Set.of("ADMIN", "RESELLER", "CUSTOMER", "READONLY");
    private static final Set<String> ROLLEN_RESELLER = Set.of("CUSTOMER", "READONLY");

    private final AppUserRepository users;
    private final CustomerRepository customers;
    private final CurrentUser currentUser;
    private final AccessScope scope;
    private final AuditService audit;

    public UserController(AppUserRepository users, CustomerRepository customers,
                          CurrentUser currentUser, AccessScope scope, AuditService audit) {
        this.users = users;
        this.customers = customers;
        this.currentUser = currentUser;
        this.scope = scope;
        this.audit = audit;
    }

    @GetMapping
    @Transactional(readOnly = true)
    public List<Map<String, Object>> list(@RequestParam(defaultValue = "0") int page,
                                          @RequestParam(defaultValue = "500") int size) {
        // The caller is resolved once and then passed into every visibility check, so list rows
        // and the verwaltbar flag are judged against the same user.
        AppUser ich = currentUser.require();
        boolean admin = ich.getRoles().contains("ADMIN");
        // The reseller id is set only for a caller who has RESELLER but not ADMIN; for an
        // administrator it stays null because the admin flag already covers everything.
        Long reseller = (!admin && ich.getRoles().contains("RESELLER")) ? ich.getId() : null;
        // Paging is clamped: a negative page becomes 0 and size is held to 1..500, so size=0 gives
        // 1 and size=1000 gives 500; results are sorted by username.
        return users.findSichtbar(admin, reseller, ich.getId(),
                        PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 500),
                                Sort.by("username")))
                .getContent().stream().map(u -> beschreibe(u, ich)).toList();
    }

    /**
     * The username is normalised before validation, and roles and customerId are checked by
     * pruefeRollen and pruefeKunde.
     */
    public record CreateRequest(String username, String displayName, String email,
                                List<String> roles, Long customerId) { }

    /**
     * create always passes null for notzugang and puts the command for producing the emergency
     * token into hinweis.
     */
    public record CreateResponse(Map<String, Object> benutzer, String notzugang, String hinweis) { }

    @PostMapping
    @Transactional
    public CreateResponse create(@RequestBody CreateRequest req) {
        AppUser ich = currentUser.require();
        // Only callers with ADMIN or RESELLER may create accounts; the other endpoints rely on the
        // per-target check in hole instead.
        requireVerwalter(ich);

        // A null username becomes the empty string, which then fails the pattern check below.
        String name = normalisiere(req.username());
        // The first character is a lowercase letter or digit, followed by 1 to 31 characters from
        // the set, so 2 to 32 in total; "Max.Mueller" becomes "max.mueller" and passes, while "a"
        // and "_x" fail.
        if (!name.matches("[a-z0-9][a-z0-9._-]{1,31}")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Benutzername ist nicht gültig. Es wurde nichts angelegt.")
                    .hint("Zwei bis 32 Zeichen: Buchstaben, Ziffern, Punkt, Bindestrich und Unterstrich; "
                            + "das erste Zeichen ist ein Buchstabe oder eine Ziffer. Großbuchstaben werden "
                            + "in Kleinbuchstaben umgesetzt.")
                    .field("username", "Nicht gültig");
        }
        // Uniqueness is checked after lower-casing, so "Anna" and "anna" count as the same name.
        if (users.findByUsername(name).isPresent()) {
            throw KastraException.of(ErrorCode.CONFLICT,
                            "Diesen Benutzernamen gibt es bereits. Es wurde nichts angelegt.")
                    .hint("Wähle einen anderen Namen.").field("username", "Bereits vergeben").status(409);
        }

        Set<String> rollen = pruefeRollen(ich, req.roles());
        // The customer check receives the validated role set, which lets ADMIN or RESELLER
        // accounts be created without a customer.
        Customer kunde = pruefeKunde(ich, req.customerId(), rollen);

        AppUser neu = new AppUser();
        neu.setUsername(name);
        neu.setDisplayName(leerAlsNull(req.displayName()));
        neu.setEmail(leerAlsNull(req.email()));
        neu.setRoles(new LinkedHashSet<>(rollen));
        neu.setCustomer(kunde);
        // The new account takes over the caller's organization.
        neu.setOrganization(ich.getOrganization());
        // Zugangslos: keine Passwort-Anmeldung, der User-Handle wird zufaellig erzeugt.
        neu.setPasswordLoginEnabled(false);
        // The user handle is 32 random bytes from Hashing.randomBytes.
        neu.setUserHandle(Hashing.randomBytes(32));
        // The account is saved before the audit entry is written, and that entry records
        // neu.getId().
        users.save(neu);

        audit.record(ich.getId(), ich.getUsername(), "USER_CREATE", "user",
                String.valueOf(neu.getId()), "OK", name + " mit " + String.join(", ", rollen));
        return new CreateResponse(beschreibe(neu, ich), null,
                "Das Konto hat noch keinen Zugang. Erzeuge auf dem Panel-Host ein Notzugang-Token: "
                        + "kastractl auth emergency-token --user " + name);
    }

    /**
     * A null field means "leave unchanged"; for displayName and email, a blank string clears the
     * value through leerAlsNull.
     */
    public record UpdateRequest(String displayName, String email, List<String> roles,
                                Long customerId, String status, Boolean passwordLoginEnabled) { }

    @PutMapping("/{id}")
    @Transactional
    public Map<String, Object> update(@PathVariable Long id, @RequestBody UpdateRequest req) {
        AppUser ich = currentUser.require();
        AppUser ziel = hole(id, ich);

        if (req.displayName() != null) {
            ziel.setDisplayName(leerAlsNull(req.displayName()));
        }
        if (req.email() != null) {
            ziel.setEmail(leerAlsNull(req.email()));
        }
        // A given role list replaces the stored roles completely, after validation and after the
        // self-demotion and last-admin guard.
        if (req.roles() != null) {
            Set<String> rollen = pruefeRollen(ich, req.roles());
            verhindereSelbstentmachtung(ich, ziel, rollen);
            // Geaenderte Rollen machen bestehende Sitzungen ungueltig.
            if (!rollen.equals(ziel.getRoles())) {
                ziel.setSessionsValidAfter(Instant.now());
            }
            ziel.setRoles(new LinkedHashSet<>(rollen));
        }
        if (req.customerId() != null || (req.roles() != null && ziel.getCustomer() == null)) {
            // This check uses ziel.getRoles() after any role change earlier in this request, so a
            // request that sets roles and customer together is judged against the new roles.
            ziel.setCustomer(pruefeKunde(ich, req.customerId(), ziel.getRoles()));
        }
        if (req.status() != null) {
            // The status is trimmed and upper-cased, so " disabled " is accepted as DISABLED.
            String status = req.status().trim().toUpperCase(Locale.ROOT);
            if (!List.of("ACTIVE", "DISABLED").contains(status)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Der Zustand \"" + req.status() + "\" ist nicht bekannt. Es wurde nichts geändert.")
                        .hint("Möglich sind ACTIVE und DISABLED.");
            }
            // Disabling refuses the caller's own account and the last active administrator, then
            // invalidates the target's existing sessions; setting ACTIVE has no such guard.
            if ("DISABLED".equals(status)) {
                verhindereSelbstsperre(ich, ziel);
                verhindereLetztenAdmin(ziel);
                ziel.setSessionsValidAfter(Instant.now());
            }
            ziel.setStatus(status);
        }
        if (req.passwordLoginEnabled() != null) {
            // Password login can be switched on only when a password hash is already stored, and
            // switching it off is always allowed.
            if (req.passwordLoginEnabled() && ziel.getPasswordHash() == null) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Für dieses Konto ist kein Passwort hinterlegt. Es wurde nichts geändert.")
                        .hint("Der Benutzer setzt es selbst, nachdem er sich über den Notzugang "
                                + "angemeldet hat.");
            }
            ziel.setPasswordLoginEnabled(req.passwordLoginEnabled());
        }

        users.save(ziel);
        audit.record(ich.getId(), ich.getUsername(), "USER_UPDATE", "user",
                String.valueOf(ziel.getId()), "OK", ziel.getUsername());
        return beschreibe(ziel, ich);
    }

    @PostMapping("/{id}/unlock")
    @Transactional
    public Map<String, Object> unlock(@PathVariable Long id) {
        AppUser ich = currentUser.require();
        AppUser ziel = hole(id, ich);
        // Unlocking clears both the lock time and the failed-login counter, so the lockout count
        // starts again from zero.
        ziel.setLockedUntil(null);
        ziel.setFailedLogins(0);
        users.save(ziel);
        audit.record(ich.getId(), ich.getUsername(), "USER_UNLOCK", "user",
                String.valueOf(ziel.getId()), "OK", ziel.getUsername());
        return beschreibe(ziel, ich);
    }

    @PostMapping("/{id}/reset-totp")
    @Transactional
    public Map<String, Object> resetTotp(@PathVariable Long id) {
        AppUser ich = currentUser.require();
        AppUser ziel = hole(id, ich);
        // Clearing the secret and resetting the confirmed flag together leave the account with no
        // TOTP set up.
        ziel.setTotpSecret(null);
        ziel.setTotpConfirmed(false);
        users.save(ziel);
        audit.record(ich.getId(), ich.getUsername(), "USER_RESET_TOTP", "user",
                String.valueOf(ziel.getId()), "OK", ziel.getUsername());
        return beschreibe(ziel, ich);
    }

    @DeleteMapping("/{id}")
    @Transactional
    public Map<String, Object> delete(@PathVariable Long id) {
        AppUser ich = currentUser.require();
        AppUser ziel = hole(id, ich);
        // The self check runs before the last-admin check, so a sole administrator deleting their
        // own account gets the self-deletion message.
        if (ziel.getId().equals(ich.getId())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das eigene Konto lässt sich nicht löschen. Es wurde nichts geändert.")
                    .hint("Ein anderer Administrator kann es entfernen.");
        }
        verhindereLetztenAdmin(ziel);
        // The name is read before deletion because the audit entry and the response both need it
        // after the entity is removed.
        String name = ziel.getUsername();
        users.delete(ziel);
        audit.record(ich.getId(), ich.getUsername(), "USER_DELETE", "user",
                String.valueOf(id), "OK", name);
        return Map.of("status", "deleted", "id", id, "username", name);
    }

    // --- hilfen ------------------------------------------------------------------------

    private AppUser hole(Long id, AppUser ich) {
        // A missing id gives 404 before the scope check can give 403.
        AppUser ziel = users.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Diesen Benutzer gibt es nicht.").status(404));
        if (!darfVerwalten(ich, ziel)) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                            "Dieser Benutzer gehört nicht zu deinem Bereich. Es wurde nichts geändert.")
                    .hint("Ein Reseller verwaltet nur Konten seiner eigenen Kunden.").status(403);
        }
        return ziel;
    }

    private void requireVerwalter(AppUser ich) {
        if (!ich.getRoles().contains("ADMIN") && !ich.getRoles().contains("RESELLER")) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                            "Für das Anlegen von Benutzern fehlt die Berechtigung. Es wurde nichts angelegt.")
                    .status(403);
        }
    }

    /** Ein Administrator alles, ein Reseller nur Konten seiner eigenen Kunden – niemals Admins oder Reseller. */
    private boolean darfVerwalten(AppUser ich, AppUser ziel) {
        // An administrator may manage every account, including their own, and a caller with
        // neither ADMIN nor RESELLER may manage none.
        if (ich.getRoles().contains("ADMIN")) {
            return true;
        }
        if (!ich.getRoles().contains("RESELLER")) {
            return false;
        }
        // A reseller never manages ADMIN or RESELLER accounts, and manages other accounts only
        // when the account's customer has this caller as its reseller user; a customer with no
        // reseller user is left to administrators.
        if (ziel.getRoles().contains("ADMIN") || ziel.getRoles().contains("RESELLER")) {
            return false;
        }
        Customer kunde = ziel.getCustomer();
        return kunde != null && kunde.getResellerUser() != null
                && ich.getId().equals(kunde.getResellerUser().getId());
    }

    private Set<String> pruefeRollen(AppUser ich, List<String> gewuenscht) {
        Set<String> rollen = new LinkedHashSet<>();
        // A null list counts as empty and is then rejected below; a null entry becomes "" and is
        // reported as an unknown role.
        for (String r : gewuenscht == null ? List.<String>of() : gewuenscht) {
            String rolle = r == null ? "" : r.trim().toUpperCase(Locale.ROOT);
            if (!ROLLEN.contains(rolle)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Die Rolle \"" + r + "\" gibt es nicht. Es wurde nichts geändert.")
                        .hint("Möglich sind ADMIN, RESELLER, CUSTOMER und READONLY.")
                        .field("roles", "Unbekannte Rolle");
            }
            // Collecting into a LinkedHashSet removes duplicates while keeping the request order,
            // so ["customer", "CUSTOMER"] yields {CUSTOMER}.
            rollen.add(rolle);
        }
        if (rollen.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Ohne Rolle kann sich niemand anmelden. Es wurde nichts geändert.")
                    .hint("Mindestens eine Rolle vergeben.").field("roles", "Darf nicht leer sein");
        }
        // A caller without ADMIN may only grant CUSTOMER and READONLY, and any other role gives a
        // 403 error.
        if (!ich.getRoles().contains("ADMIN")) {
            for (String rolle : rollen) {
                if (!ROLLEN_RESELLER.contains(rolle)) {
                    throw KastraException.of(ErrorCode.FORBIDDEN,
                                    "Die Rolle " + rolle + " kann nur ein Administrator vergeben. "
                                            + "Es wurde nichts geändert.")
                            .hint("Ein Reseller vergibt CUSTOMER und READONLY.").status(403);
                }
            }
        }
        return rollen;
    }

    /** Verwaltende Konten brauchen keinen Kunden; alle anderen hängen an einem. */
    private Customer pruefeKunde(AppUser ich, Long customerId, Set<String> rollen) {
        // ADMIN or RESELLER among the roles makes the account administrative, so it may have no
        // customer.
        boolean administrativ = rollen.contains("ADMIN") || rollen.contains("RESELLER");
        // In update this branch is reached with null only when new roles are given for an account
        // without a customer; otherwise a null customerId there means "unchanged" and the call is
        // skipped.
        if (customerId == null) {
            if (administrativ) {
                return null;
            }
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Ein Konto mit dieser Rolle braucht einen Kunden. Es wurde nichts geändert.")
                    .hint("Ohne Kunden sähe der Benutzer nach der Anmeldung nichts.")
                    .field("customerId", "Erforderlich");
        }
        Customer kunde = customers.findById(customerId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Diesen Kunden gibt es nicht.").status(404));
        // Besides the scope check, a non-admin caller must be the customer's reseller user,
        // matching the rule darfVerwalten applies to accounts.
        scope.require(kunde);
        if (!ich.getRoles().contains("ADMIN")
                && (kunde.getResellerUser() == null
                || !ich.getId().equals(kunde.getResellerUser().getId()))) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                            "Dieser Kunde gehört nicht zu deinem Bereich. Es wurde nichts geändert.")
                    .status(403);
        }
        return kunde;
    }

    private void verhindereSelbstentmachtung(AppUser ich, AppUser ziel, Set<String> neu) {
        // When the target is another account, removing ADMIN is allowed only if another active
        // administrator remains; for example, with active admins A and B, A may demote B because A
        // is still counted.
        if (!ziel.getId().equals(ich.getId())) {
            // Fremde Administratoren duerfen nie ohne einen verbleibenden hinabgestuft werden.
            if (ziel.getRoles().contains("ADMIN") && !neu.contains("ADMIN")) {
                verhindereLetztenAdmin(ziel);
            }
            return;
        }
        // An administrator cannot remove ADMIN from their own account, even when other
        // administrators exist.
        if (ich.getRoles().contains("ADMIN") && !neu.contains("ADMIN")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die eigene Administratorrolle lässt sich nicht ablegen. Es wurde nichts geändert.")
                    .hint("Ein anderer Administrator kann sie entziehen.");
        }
    }

    private void verhindereSelbstsperre(AppUser ich, AppUser ziel) {
        // Compares ids rather than object identity, so the caller's own account is caught even
        // when it was loaded separately.
        if (ziel.getId().equals(ich.getId())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das eigene Konto lässt sich nicht abschalten. Es wurde nichts geändert.")
                    .hint("Ein anderer Administrator kann es abschalten.");
        }
    }

    private void verhindereLetztenAdmin(AppUser ziel) {
        // Non-admin targets return at once, so the full user scan runs only for admins.
        if (!ziel.getRoles().contains("ADMIN")) {
            return;
        }
        // Loads all users and counts those with ADMIN and status ACTIVE other than the target;
        // disabled admins do not count, so with A active and B disabled, deleting or disabling A
        // is refused.
        long uebrig = users.findAll().stream()
                .filter(u -> u.getRoles().contains("ADMIN"))
                .filter(u -> "ACTIVE".equals(u.getStatus()))
                .filter(u -> !u.getId().equals(ziel.getId()))
                .count();
        if (uebrig == 0) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das ist der letzte aktive Administrator. Es wurde nichts geändert.")
                    .hint("Lege zuerst einen weiteren Administrator an.");
        }
    }

    /**
     * Builds the response row for one account as seen by the given caller.
     */
    private Map<String, Object> beschreibe(AppUser u, AppUser ich) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.getId());
        m.put("username", u.getUsername());
        m.put("displayName", u.getDisplayName());
        m.put("email", u.getEmail());
        // The roles are copied into a List so the response does not hold the entity's own
        // collection.
        m.put("roles", List.copyOf(u.getRoles()));
        m.put("status", u.getStatus());
        m.put("passwordLoginEnabled", u.isPasswordLoginEnabled());
        m.put("totpConfirmed", u.isTotpConfirmed());
        m.put("customerId", u.getCustomer() == null ? null : u.getCustomer().getId());
        m.put("customerName", u.getCustomer() == null ? null : u.getCustomer().getName());
        m.put("lastLogin", u.getLastLogin());
        m.put("createdAt", u.getCreatedAt());
        // A lock time is shown only while it lies in the future; an expired lock is reported as
        // null.
        m.put("gesperrtBis", (u.getLockedUntil() != null && u.getLockedUntil().isAfter(Instant.now()))
                ? u.getLockedUntil() : null);
        // selbst and verwaltbar describe the caller's relation to the account, so the same user
        // can produce different rows for different callers.
        m.put("selbst", u.getId().equals(ich.getId()));
        m.put("verwaltbar", darfVerwalten(ich, u));
        return m;
    }

    private static String normalisiere(String s) {
        // Trims and lower-cases with Locale.ROOT, so the result does not depend on the server's
        // default locale; null becomes "".
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String leerAlsNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        // Whitespace-only input such as "   " is stored as null rather than as an empty string.
        return t.isEmpty() ? null : t;
    }

}
