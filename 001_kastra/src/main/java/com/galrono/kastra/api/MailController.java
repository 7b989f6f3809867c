/*
 * Mail of a domain over REST: switching it on and off through MailService, the settings, DNS hints
 * and DKIM rotation of a mail domain, and its mailboxes, forwards and SMTP users. A domain is
 * reached through VhostService's visibility check, a mail domain, mailbox, forward or SMTP user
 * through the caller's access scope on the mail domain's subscription. Writes follow one order:
 * validate, save, record an audit entry, then queue an asynchronous apply on the mail domain's
 * node, as MailService does.
 * Passwords are stored only as SHA-512 crypt (FtpPassword), the form the node state carries.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.MailAlias;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Mailbox;
import com.galrono.kastra.domain.Plan;
import com.galrono.kastra.domain.SmtpUser;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.MailService;
import com.galrono.kastra.provisioning.SpamAbsender;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.repo.MailAliasRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.repo.SmtpUserRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.FtpPassword;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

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
 * Mail einer Domain: ein- und ausschalten, Einstellungen, DNS-Hinweise, DKIM, Postfächer,
 * Weiterleitungen und SMTP-Benutzer.
 */
@RestController
@RequestMapping("/api/v1/mail")
public class MailController {

    /** Lokaler Teil: Kleinbuchstaben und Ziffern, einzeln getrennt durch Punkt, Bindestrich, Unterstrich oder Plus. */
    private static final Pattern LOKAL = Pattern.compile("^[a-z0-9]+([._+-][a-z0-9]+)*$");

    /**
     * MailService does switching on and off, DNS hints and DKIM; settings, mailboxes, forwards and
     * SMTP users are changed here directly through the repositories.
     */
    private final MailService mail;
    private final MailDomainRepository domains;
    private final MailboxRepository mailboxes;
    private final MailAliasRepository aliases;
    private final SmtpUserRepository smtpUsers;
    private final VhostService vhostService;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    /**
     * Checks the caller's access to a subscription in every lookup helper, and seesEverything
     * lifts the mailbox limit.
     */
    private final AccessScope scope;

    public MailController(MailService mail, MailDomainRepository domains, MailboxRepository mailboxes,
                          MailAliasRepository aliases, SmtpUserRepository smtpUsers, VhostService vhostService,
                          ApplyService apply, AuditService audit, CurrentUser currentUser, AccessScope scope) {
        this.mail = mail;
        this.domains = domains;
        this.mailboxes = mailboxes;
        this.aliases = aliases;
        this.smtpUsers = smtpUsers;
        this.vhostService = vhostService;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
    }

    // ---------------------------------------------------------------- Maildomain

    /** Modus full oder send_only (leer: full) und optional der Mail-Node. */
    public record EinschaltenRequest(String modus, Long serverId) {}

    @Transactional
    @PostMapping("/vhosts/{vhostId}/einschalten")
    public Map<String, Object> einschalten(@PathVariable long vhostId,
                                           @RequestBody(required = false) EinschaltenRequest body) {
        // A missing body means the same as one with both fields null; MailService then decides
        // mode and node.
        EinschaltenRequest b = body == null ? new EinschaltenRequest(null, null) : body;
        // requireVisible resolves the vhost and checks that the caller may see it before any mail
        // change happens.
        return ergebnis(mail.einschalten(vhostService.requireVisible(vhostId), b.modus(), b.serverId()));
    }

    @Transactional
    @PostMapping("/vhosts/{vhostId}/ausschalten")
    public Map<String, Object> ausschalten(@PathVariable long vhostId) {
        return ergebnis(mail.ausschalten(vhostService.requireVisible(vhostId)));
    }

    @Transactional(readOnly = true)
    @GetMapping("/domains/{id}")
    public Map<String, Object> maildomain(@PathVariable long id) {
        // requireDomain both loads the mail domain and checks access to its subscription.
        return describe(requireDomain(id));
    }

    /**
     * Die Einstellungen einer Maildomain; null lässt den Wert, wie er ist. Eine Nachrichtengröße
     * von 0 und ein leeres Catch-all-Ziel heben den Wert auf.
     */
    public record EinstellungenRequest(List<String> spamNie, List<String> spamImmer, Boolean spamImPosteingang,
                                       Integer rateLimitPerHour, Integer nachrichtMaxMb, String catchAllTarget) {}

    @Transactional
    @PutMapping("/domains/{id}")
    public Map<String, Object> einstellungen(@PathVariable long id, @RequestBody EinstellungenRequest body) {
        MailDomain md = requireDomain(id);
        // Erst alles prüfen: eine abgewiesene Angabe lässt die Maildomain, wie sie war.
        List<String> nie = body.spamNie() == null ? null : SpamAbsender.normalisiere(body.spamNie(), "spamNie");
        List<String> immer = body.spamImmer() == null ? null : SpamAbsender.normalisiere(body.spamImmer(), "spamImmer");
        // Zero and negative limits fail, so 0 is rejected and 1 passes; null leaves the limit
        // unchanged.
        if (body.rateLimitPerHour() != null && body.rateLimitPerHour() <= 0) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das Versandlimit muss über 0 liegen. Es wurde nichts gespeichert.")
                    .field("rateLimitPerHour", "größer als 0");
        }
        // Zero passes this check because it removes the size limit; only negative values fail.
        if (body.nachrichtMaxMb() != null && body.nachrichtMaxMb() < 0) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Nachrichtengröße kann nicht negativ sein. Es wurde nichts gespeichert.")
                    .field("nachrichtMaxMb", "nicht negativ");
        }
        String catchAll = body.catchAllTarget() == null || body.catchAllTarget().isBlank()
                ? null : MailService.pruefeZiele(List.of(body.catchAllTarget()));
        if (catchAll != null && catchAll.contains(",")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Ein Catch-all hat genau ein Ziel. Es wurde nichts gespeichert.").field("catchAllTarget", catchAll);
        }

        // Names of the changed fields for the audit detail. With every field null the list stays
        // empty, and the domain is still saved, audited and rolled out.
        List<String> geaendert = new ArrayList<>();
        if (nie != null) {
            md.setSpamNie(nie.toArray(String[]::new));
            geaendert.add("spamNie");
        }
        if (immer != null) {
            md.setSpamImmer(immer.toArray(String[]::new));
            geaendert.add("spamImmer");
        }
        if (body.spamImPosteingang() != null) {
            md.setSpamImPosteingang(body.spamImPosteingang());
            geaendert.add("spamImPosteingang " + body.spamImPosteingang());
        }
        if (body.rateLimitPerHour() != null) {
            md.setRateLimitPerHour(body.rateLimitPerHour());
            geaendert.add("rateLimitPerHour " + body.rateLimitPerHour());
        }
        if (body.nachrichtMaxMb() != null) {
            // Zero is stored as null, while the audit still records 0.
            md.setNachrichtMaxMb(body.nachrichtMaxMb() == 0 ? null : body.nachrichtMaxMb());
            geaendert.add("nachrichtMaxMb " + body.nachrichtMaxMb());
        }
        // Tests the raw request value, not catchAll: a blank string clears the target because
        // catchAll is null, while a missing one leaves it as it was.
        if (body.catchAllTarget() != null) {
            md.setCatchAllTarget(catchAll);
            geaendert.add("catchAllTarget");
        }
        domains.save(md);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_DOMAIN_UPDATE",
                "mail_domain", String.valueOf(md.getId()), "OK", md.getName() + ": " + String.join(", ", geaendert));
        rollout(md, "Einstellungen der Maildomain " + md.getName() + " geändert");
        return describe(md);
    }

    @Transactional(readOnly = true)
    @GetMapping("/domains/{id}/dns")
    public List<Map<String, String>> dns(@PathVariable long id) {
        // Read-only; the hints are built entirely by MailService.
        return mail.dnsHints(requireDomain(id));
    }

    @Transactional
    @PostMapping("/domains/{id}/dkim")
    public Map<String, Object> dkim(@PathVariable long id) {
        // Rotation is left entirely to MailService, inside this transaction.
        return mail.rotateDkim(requireDomain(id));
    }

    // ---------------------------------------------------------------- Postfächer

    @Transactional(readOnly = true)
    @GetMapping("/domains/{id}/mailboxes")
    public List<Map<String, Object>> postfaecher(@PathVariable long id) {
        // Sorted in memory by local part from the domain's own collection, not by a repository
        // query.
        return requireDomain(id).getMailboxes().stream()
                .sorted(Comparator.comparing(Mailbox::getLocalPart))
                .map(MailController::describe).toList();
    }

    /** Beim Anlegen sind lokaler Teil und Passwort nötig; beim Ändern lässt null den Wert, wie er ist. */
    public record PostfachRequest(String localPart, String password, Long quotaBytes, Boolean active) {}

    @Transactional
    @PostMapping("/domains/{id}/mailboxes")
    public Map<String, Object> postfachAnlegen(@PathVariable long id, @RequestBody PostfachRequest body) {
        MailDomain md = requireDomain(id);
        // The local part is normalised and checked for being free before the password and the
        // limit, so a taken address reports CONFLICT even without a password.
        String lokal = lokalerTeil(body.localPart());
        adresseFrei(md, lokal);
        if (body.password() == null || body.password().isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Ein Postfach braucht ein Passwort. Es wurde nichts angelegt.");
        }
        // The limit is checked last, after all input checks pass, and counts the mailboxes as they
        // are before this one is added.
        grenzePruefen(md);

        Mailbox box = new Mailbox();
        box.setMailDomain(md);
        box.setLocalPart(lokal);
        // Only the hash is set on the entity; the plain password is not stored.
        box.setPasswordHash(FtpPassword.hash(body.password()));
        box.setQuotaBytes(quota(body.quotaBytes()));
        box.setActive(body.active() == null || body.active());
        // Added to the domain's collection as well as saved, so adresseFrei and the mailbox count
        // see it later in the same transaction.
        md.getMailboxes().add(box);
        box = mailboxes.save(box);

        String adresse = lokal + "@" + md.getName();
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAILBOX_CREATE",
                "mail_domain", String.valueOf(md.getId()), "OK", adresse);
        rollout(md, "Postfach " + adresse + " angelegt");
        return describe(box);
    }

    @Transactional
    @PutMapping("/mailboxes/{id}")
    public Map<String, Object> postfachAendern(@PathVariable long id, @RequestBody PostfachRequest body) {
        // requireMailbox checks access through the mailbox's mail domain.
        Mailbox box = requireMailbox(id);
        // Ein leeres Passwort lässt das gespeicherte stehen.
        if (body.password() != null && !body.password().isBlank()) {
            box.setPasswordHash(FtpPassword.hash(body.password()));
        }
        // A given quota goes through quota(), so a negative value fails; null leaves the quota as
        // it was.
        if (body.quotaBytes() != null) {
            box.setQuotaBytes(quota(body.quotaBytes()));
        }
        if (body.active() != null) {
            box.setActive(body.active());
        }
        mailboxes.save(box);
        MailDomain md = box.getMailDomain();
        String adresse = box.getLocalPart() + "@" + md.getName();
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAILBOX_UPDATE",
                "mail_domain", String.valueOf(md.getId()), "OK", adresse);
        rollout(md, "Postfach " + adresse + " geändert");
        return describe(box);
    }

    @Transactional
    @DeleteMapping("/mailboxes/{id}")
    public Map<String, Object> postfachLoeschen(@PathVariable long id) {
        Mailbox box = requireMailbox(id);
        MailDomain md = box.getMailDomain();
        String adresse = box.getLocalPart() + "@" + md.getName();
        // Über die Liste der Maildomain entfernt, deren orphanRemoval die Zeile löscht.
        md.getMailboxes().remove(box);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAILBOX_DELETE",
                "mail_domain", String.valueOf(md.getId()), "OK", adresse);
        rollout(md, "Postfach " + adresse + " entfernt");
        // Only the id is echoed; no entity data is returned after deletion.
        return Map.of("status", "deleted", "id", id);
    }

    // ---------------------------------------------------------------- Weiterleitungen

    @Transactional(readOnly = true)
    @GetMapping("/domains/{id}/aliases")
    public List<Map<String, Object>> weiterleitungen(@PathVariable long id) {
        requireDomain(id);
        // requireDomain serves only as the existence and access check; the list comes from the
        // repository, sorted by source address.
        return aliases.findByMailDomainIdOrderBySource(id).stream().map(MailController::describe).toList();
    }

    /** Die Quelle als lokaler Teil der Maildomain, die Ziele als Adressen. */
    public record WeiterleitungRequest(String localPart, List<String> ziele) {}

    @Transactional
    @PostMapping("/domains/{id}/aliases")
    public Map<String, Object> weiterleitungAnlegen(@PathVariable long id, @RequestBody WeiterleitungRequest body) {
        MailDomain md = requireDomain(id);
        String lokal = lokalerTeil(body.localPart());
        // The same check as for mailboxes, so a forward cannot take an address an existing mailbox
        // or forward already has.
        adresseFrei(md, lokal);
        MailAlias a = new MailAlias();
        a.setMailDomain(md);
        // A forward stores the full address as source, while a mailbox stores only its local part;
        // adresseFrei compares each in its own form.
        a.setSource(lokal + "@" + md.getName());
        // The targets are checked by pruefeZiele and stored as its one comma-joined string, which
        // describe splits again.
        a.setDestination(MailService.pruefeZiele(body.ziele()));
        md.getAliases().add(a);
        a = aliases.save(a);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_ALIAS_CREATE",
                "mail_domain", String.valueOf(md.getId()), "OK", a.getSource() + " -> " + a.getDestination());
        rollout(md, "Weiterleitung " + a.getSource() + " angelegt");
        return describe(a);
    }

    @Transactional
    @DeleteMapping("/aliases/{id}")
    public Map<String, Object> weiterleitungLoeschen(@PathVariable long id) {
        // There is no lookup helper for forwards, so existence and then access are checked inline
        // in that order.
        MailAlias a = aliases.findById(id).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Diese Weiterleitung gibt es nicht."));
        MailDomain md = a.getMailDomain();
        scope.require(md.getSubscription());
        md.getAliases().remove(a);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_ALIAS_DELETE",
                "mail_domain", String.valueOf(md.getId()), "OK", a.getSource());
        rollout(md, "Weiterleitung " + a.getSource() + " entfernt");
        return Map.of("status", "deleted", "id", id);
    }

    // ---------------------------------------------------------------- SMTP-Benutzer

    @Transactional(readOnly = true)
    @GetMapping("/domains/{id}/smtp-users")
    public List<Map<String, Object>> smtpBenutzer(@PathVariable long id) {
        requireDomain(id);
        return smtpUsers.findByMailDomainIdOrderByUsername(id).stream().map(MailController::describe).toList();
    }

    /** Beim Anlegen sind Benutzername und Passwort nötig; beim Ändern lässt null den Wert, wie er ist. */
    public record SmtpBenutzerRequest(String username, String password, Boolean active, List<String> allowedSenders) {}

    @Transactional
    @PostMapping("/domains/{id}/smtp-users")
    public Map<String, Object> smtpBenutzerAnlegen(@PathVariable long id, @RequestBody SmtpBenutzerRequest body) {
        MailDomain md = requireDomain(id);
        // Trimmed, but the case is kept as given.
        String name = body.username() == null ? "" : body.username().trim();
        if (name.isEmpty() || body.password() == null || body.password().isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Ein SMTP-Benutzer braucht einen Benutzernamen und ein Passwort. Es wurde nichts angelegt.");
        }
        // findByUsername takes no mail domain, so a name already used by any mail domain is a
        // CONFLICT.
        if (smtpUsers.findByUsername(name).isPresent()) {
            throw KastraException.of(ErrorCode.CONFLICT,
                    "Den SMTP-Benutzer " + name + " gibt es schon. Es wurde nichts angelegt.");
        }
        SmtpUser u = new SmtpUser();
        u.setMailDomain(md);
        u.setUsername(name);
        u.setPasswordHash(FtpPassword.hash(body.password()));
        u.setActive(body.active() == null || body.active());
        // A missing or empty list gives an empty array, meaning no allowed senders.
        u.setAllowedSenders(absender(body.allowedSenders()));
        md.getSmtpUsers().add(u);
        u = smtpUsers.save(u);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SMTP_USER_CREATE",
                "mail_domain", String.valueOf(md.getId()), "OK", name);
        rollout(md, "SMTP-Benutzer " + name + " angelegt");
        return describe(u);
    }

    @Transactional
    @PutMapping("/smtp-users/{id}")
    public Map<String, Object> smtpBenutzerAendern(@PathVariable long id, @RequestBody SmtpBenutzerRequest body) {
        SmtpUser u = requireSmtpUser(id);
        // Ein leeres Passwort lässt das gespeicherte stehen.
        if (body.password() != null && !body.password().isBlank()) {
            u.setPasswordHash(FtpPassword.hash(body.password()));
        }
        if (body.active() != null) {
            u.setActive(body.active());
        }
        // Null leaves the stored senders as they are, while an empty list clears them through
        // absender.
        if (body.allowedSenders() != null) {
            u.setAllowedSenders(absender(body.allowedSenders()));
        }
        smtpUsers.save(u);
        MailDomain md = u.getMailDomain();
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SMTP_USER_UPDATE",
                "mail_domain", String.valueOf(md.getId()), "OK", u.getUsername());
        rollout(md, "SMTP-Benutzer " + u.getUsername() + " geändert");
        return describe(u);
    }

    @Transactional
    @DeleteMapping("/smtp-users/{id}")
    public Map<String, Object> smtpBenutzerLoeschen(@PathVariable long id) {
        SmtpUser u = requireSmtpUser(id);
        MailDomain md = u.getMailDomain();
        // Removed from the domain's collection only; audit and reason still read the username from
        // the entity held in memory.
        md.getSmtpUsers().remove(u);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SMTP_USER_DELETE",
                "mail_domain", String.valueOf(md.getId()), "OK", u.getUsername());
        rollout(md, "SMTP-Benutzer " + u.getUsername() + " entfernt");
        return Map.of("status", "deleted", "id", id);
    }

    // ---------------------------------------------------------------- intern

    private MailDomain requireDomain(long id) {
        // Existence is checked before access, so an id that does not exist gives NOT_FOUND for
        // every caller; requireMailbox and requireSmtpUser keep the same order.
        MailDomain md = domains.findById(id).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
        scope.require(md.getSubscription());
        return md;
    }

    private Mailbox requireMailbox(long id) {
        Mailbox box = mailboxes.findById(id).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Dieses Postfach gibt es nicht."));
        scope.require(box.getMailDomain().getSubscription());
        return box;
    }

    private SmtpUser requireSmtpUser(long id) {
        SmtpUser u = smtpUsers.findById(id).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Diesen SMTP-Benutzer gibt es nicht."));
        scope.require(u.getMailDomain().getSubscription());
        return u;
    }

    /** Die erlaubten Absender, geprüft wie die Ziele einer Weiterleitung; keine Angabe heißt keiner. */
    private static String[] absender(List<String> adressen) {
        return adressen == null || adressen.isEmpty() ? new String[0] : MailService.pruefeZiele(adressen).split(",");
    }

    private static String lokalerTeil(String roh) {
        // Trimmed and lowercased before the check, so " Max.Muster " becomes "max.muster". "a..b",
        // ".info" and "info-" fail because each separator must stand alone between letters or
        // digits. The error text shows the raw input.
        String lokal = roh == null ? "" : roh.trim().toLowerCase(Locale.ROOT);
        if (lokal.length() > 64 || !LOKAL.matcher(lokal).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "\"" + roh + "\" ist als Teil vor dem @ nicht zulässig. Es wurde nichts angelegt.")
                    .field("localPart", "ungültig")
                    .hint("Bis zu 64 Zeichen: Kleinbuchstaben und Ziffern, dazwischen einzeln Punkt, "
                            + "Bindestrich, Unterstrich oder Plus, etwa info oder max.muster.");
        }
        return lokal;
    }

    /** Eine Adresse gehört höchstens einem Postfach oder einer Weiterleitung der Maildomain. */
    private static void adresseFrei(MailDomain md, String lokal) {
        String adresse = lokal + "@" + md.getName();
        // Only this mail domain's mailboxes and forwards are searched, so the names of SMTP users
        // do not block an address.
        if (md.getMailboxes().stream().anyMatch(m -> m.getLocalPart().equals(lokal))
                || md.getAliases().stream().anyMatch(a -> a.getSource().equals(adresse))) {
            throw KastraException.of(ErrorCode.CONFLICT,
                    "Die Adresse " + adresse + " ist schon vergeben. Es wurde nichts angelegt.");
        }
    }

    private static Long quota(Long bytes) {
        // Null passes unchanged and is stored as given; only a negative value fails.
        if (bytes != null && bytes < 0) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Quota kann nicht negativ sein. Es wurde nichts gespeichert.");
        }
        return bytes;
    }

    /** Die Grenze an Postfächern aus dem Tarif; Administratoren sind ausgenommen, 0 heißt keine Grenze. */
    private void grenzePruefen(MailDomain md) {
        Plan plan = md.getSubscription().getPlan();
        // There is also no limit when the subscription has no plan or its limit is negative.
        if (plan == null || plan.getMaxMailboxes() <= 0 || scope.seesEverything()) {
            return;
        }
        // Sums the mailboxes of every mail domain in the subscription. Example: with a limit of
        // 10, 10 existing mailboxes are rejected, while 9 allow the tenth.
        long anzahl = domains.findBySubscriptionId(md.getSubscription().getId()).stream()
                .mapToLong(d -> d.getMailboxes().size()).sum();
        if (anzahl >= plan.getMaxMailboxes()) {
            throw KastraException.of(ErrorCode.QUOTA_EXCEEDED,
                            "Die Grenze von " + plan.getMaxMailboxes()
                                    + " Postfächern dieser Subscription ist erreicht. Es wurde nichts angelegt.")
                    .hint("Lösche ein Postfach oder wende dich an einen Administrator, um die Grenze zu erhöhen.");
        }
    }

    /** Wie MailService: ohne Node bleibt die Änderung in der Datenbank. */
    private void rollout(MailDomain md, String grund) {
        // The returned job is not handed to the caller; these endpoints answer with the entity
        // instead.
        if (md.getServer() != null) {
            apply.applyAsync(md.getServer().getId(), null, null, grund);
        }
    }

    /**
     * The answer of einschalten and ausschalten: the mail domain's description plus MailService's
     * messages.
     */
    private static Map<String, Object> ergebnis(MailService.Ergebnis e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("domain", describe(e.domain()));
        m.put("meldungen", e.meldungen());
        return m;
    }

    private static Map<String, Object> describe(MailDomain md) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", md.getId());
        m.put("name", md.getName());
        m.put("mode", md.getMode());
        m.put("active", md.isActive());
        m.put("subscriptionId", md.getSubscription().getId());
        m.put("vhostId", md.getVhost() == null ? null : md.getVhost().getId());
        m.put("serverId", md.getServer() == null ? null : md.getServer().getId());
        m.put("dkimSelector", md.getDkimSelector());
        m.put("dkimRecord", md.getDkimRecord());
        // The stored arrays are turned into lists for the answer.
        m.put("spamNie", List.of(md.getSpamNie()));
        m.put("spamImmer", List.of(md.getSpamImmer()));
        m.put("spamImPosteingang", md.isSpamImPosteingang());
        m.put("rateLimitPerHour", md.getRateLimitPerHour());
        m.put("nachrichtMaxMb", md.getNachrichtMaxMb());
        m.put("catchAllTarget", md.getCatchAllTarget());
        return m;
    }

    private static Map<String, Object> describe(Mailbox b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", b.getId());
        m.put("mailDomainId", b.getMailDomain().getId());
        m.put("localPart", b.getLocalPart());
        m.put("adresse", b.getLocalPart() + "@" + b.getMailDomain().getName());
        m.put("quotaBytes", b.getQuotaBytes());
        m.put("active", b.isActive());
        return m;
    }

    private static Map<String, Object> describe(MailAlias a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.getId());
        m.put("mailDomainId", a.getMailDomain().getId());
        m.put("source", a.getSource());
        // The stored comma-joined destination is split into a list, the reverse of the join done
        // by pruefeZiele.
        m.put("ziele", List.of(a.getDestination().split(",")));
        m.put("active", a.isActive());
        return m;
    }

    private static Map<String, Object> describe(SmtpUser u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.getId());
        m.put("mailDomainId", u.getMailDomain().getId());
        m.put("username", u.getUsername());
        m.put("active", u.isActive());
        // Null senders appear as an empty list.
        m.put("allowedSenders", List.of(u.getAllowedSenders() == null ? new String[0] : u.getAllowedSenders()));
        return m;
    }
}
