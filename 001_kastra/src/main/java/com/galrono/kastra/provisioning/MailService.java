/*
 * Switches mail on and off for a vhost's domain and maintains the domain's DKIM key. einschalten
 * and ausschalten check access, create or update the MailDomain, and let DnsService write or
 * remove the mail records. They then audit the change and start a rollout on the domain's node.
 * DKIM commands go through ruf, which waits for the node and parses its JSON reply. Static helpers
 * check forwarding targets and reduce a DKIM zone-file record to its bare TXT value, and dnsHints
 * lists the records to set by hand at an outside DNS provider.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.VhostAliasRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Mail als Funktion einer Subscription.
 *
 * Befehle an den Mail-Node gehen über den ApplyService.
 */
@Service
public class MailService {

    /**
     * Shared mapper, used only in ruf to read node replies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final MailDomainRepository domains;
    private final ServerRepository servers;
    private final VhostRepository vhosts;
    private final VhostAliasRepository vhostAliases;
    private final ApplyService apply;
    private final DnsService dns;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final AccessScope scope;

    public MailService(MailDomainRepository domains, ServerRepository servers,
                       VhostRepository vhosts, VhostAliasRepository vhostAliases,
                       ApplyService apply, DnsService dns,
                       AuditService audit, CurrentUser currentUser,
                       AccessScope scope) {
        this.domains = domains;
        this.servers = servers;
        this.vhosts = vhosts;
        this.vhostAliases = vhostAliases;
        this.apply = apply;
        this.dns = dns;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
    }

    /**
     * The saved domain plus texts for the user, such as DKIM and DNS notes.
     */
    public record Ergebnis(MailDomain domain, List<String> meldungen) {}

    /**
     * Looks up by the lowercased hostname, the same key einschalten uses when it creates the
     * domain, so case in the vhost name does not matter.
     */
    @Transactional(readOnly = true)
    public Optional<MailDomain> fuerVhost(Vhost v) {
        return domains.findByName(v.getHostname().toLowerCase());
    }

    /**
     * Runs in one transaction, so the mode and ownership checks below abort before anything is
     * saved.
     */
    @Transactional
    public Ergebnis einschalten(Vhost v, String modus, Long serverId) {
        scope.require(v);
        final String name = v.getHostname().toLowerCase();
        // A null or blank mode means full. Any other value is trimmed, so " send_only " becomes
        // send_only, and it must then be full or send_only.
        final String mode = modus == null || modus.isBlank() ? "full" : modus.trim();
        if (!"full".equals(mode) && !"send_only".equals(mode)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Modus \"" + mode + "\" ist nicht bekannt.")
                    .hint("Möglich sind full (Empfang und Versand) und "
                            + "send_only (nur Versand, der Empfang bleibt beim "
                            + "bisherigen Anbieter).");
        }

        // A fresh MailDomain has a null id, and that null id is what marks it as new below.
        MailDomain md = domains.findByName(name).orElseGet(MailDomain::new);
        final boolean neu = md.getId() == null;
        // Eine bestehende Maildomain einer anderen Subscription wird nicht übernommen.
        if (!neu && (md.getSubscription() == null
                || !md.getSubscription().getId().equals(v.getSubscription().getId()))) {
            // Also thrown when the existing domain has no subscription at all.
            throw KastraException.of(ErrorCode.CONFLICT,
                    "Die Maildomain " + name + " gehört zu einer anderen Subscription. "
                            + "Es wurde nichts geändert.")
                    .hint("Ein Administrator muss die verwaiste Maildomain zuerst entfernen.");
        }
        // Name and subscription are set only once. Vhost, mode and active flag are overwritten on
        // every call, so switching on again can change the mode.
        if (neu) {
            md.setName(name);
            md.setSubscription(v.getSubscription());
        }
        md.setVhost(v);
        md.setMode(mode);
        md.setActive(true);

        // A node is chosen only for a domain without one. An existing assignment wins, and
        // serverId is then ignored.
        if (md.getServer() == null) {
            md.setServer(mailNode(serverId));
        }
        // Saved before DKIM and auditing so md has an id for their audit entries.
        md = domains.save(md);

        final List<String> meldungen = new ArrayList<>();
        // DKIM comes before the DNS records. dkimSicherstellen returns failures as messages
        // instead of throwing, so mail is switched on even without a key.
        meldungen.addAll(dkimSicherstellen(md));
        meldungen.addAll(dns.mailEintraege(md, true));

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                neu ? "MAIL_DOMAIN_CREATE" : "MAIL_DOMAIN_ENABLE",
                "mail_domain", String.valueOf(md.getId()), "OK", name + " (" + mode + ")");

        // md always has a server at this point, because it was set above or already existed, so
        // the rollout is never skipped here.
        rollout(md, "Mail für " + name + " eingeschaltet");
        return new Ergebnis(md, meldungen);
    }

    @Transactional
    public Ergebnis ausschalten(Vhost v) {
        // The vhost is checked first. The second check below also covers a domain whose
        // subscription differs from the vhost's.
        scope.require(v);
        final MailDomain md = domains.findByName(v.getHostname().toLowerCase())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Für diese Domain ist Mail nicht eingeschaltet."));
        // Auch die Subscription der Maildomain selbst muss im Zugriff liegen.
        scope.require(md.getSubscription());

        // DNS records are removed first. The list is copied into an ArrayList so the closing note
        // can be appended.
        final List<String> meldungen = new ArrayList<>(dns.mailEintraege(md, false));
        // Nur abschalten; Postfächer und Inhalte bleiben erhalten.
        md.setActive(false);
        // Only the active flag changes. Server, mode and DKIM key stay, so a later einschalten
        // reuses the node and skips key creation.
        domains.save(md);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAIL_DOMAIN_DISABLE", "mail_domain", String.valueOf(md.getId()), "OK", md.getName());

        rollout(md, "Mail für " + md.getName() + " ausgeschaltet");
        meldungen.add("Die Postfächer und ihre Inhalte bleiben erhalten.");
        return new Ergebnis(md, meldungen);
    }

    /** Erzeugt einen DKIM-Schlüssel, falls die Domain noch keinen hat. */
    @Transactional
    public List<String> dkimSicherstellen(MailDomain md) {
        // A non-blank record means a key exists. It is kept and nothing is reported.
        if (md.getDkimRecord() != null && !md.getDkimRecord().isBlank()) {
            return List.of();
        }
        if (md.getServer() == null) {
            return List.of("Ohne Mail-Node entsteht kein DKIM-Schlüssel.");
        }
        try {
            // ruf waits up to 120 seconds. A KastraException from it, including an unreadable
            // reply, becomes a message in the catch below.
            final JsonNode key = ruf(md.getServer().getId(), CommandType.COMMAND_DKIM_ROTATE,
                    Map.of("domain", md.getName(), "selector", md.getDkimSelector()));
            md.setDkimPrivateKey(key.path("privateKey").asText());
            md.setDkimPublicKey(key.path("publicKey").asText());
            // Only the record passes through dkimWert, while both keys are stored as returned. A
            // field missing from the reply becomes an empty string through asText. A blank record
            // then counts as no key, so the next call tries again.
            md.setDkimRecord(dkimWert(key.path("record").asText()));
            domains.save(md);
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                    "DKIM_CREATE", "mail_domain", String.valueOf(md.getId()), "OK", md.getName());
            return List.of("Ein DKIM-Schlüssel wurde erzeugt.");
        } catch (KastraException e) {
            // Kein Abbruch: der Fehler wird als Meldung zurückgegeben.
            return List.of("Der DKIM-Schlüssel konnte nicht erzeugt werden: " + e.getMessage()
                    + " Er lässt sich unter Mail nachtragen.");
        }
    }


    /**
     * Eine Maildomain darf man nur anlegen, wenn die Domain oder ein Alias
     * davon zu den eigenen gehört.
     */
    public void requireEigenerName(String name) {
        // Users who see everything may create a mail domain for any name.
        if (scope.seesEverything()) {
            return;
        }
        // The vhost with exactly this hostname decides first, and only when none exists is an
        // alias with that name tried. A vhost that exists but is not visible gives false without
        // looking at aliases.
        final boolean eigen = vhosts.findByHostname(name).map(scope::maySee)
                .orElseGet(() -> vhostAliases.findByName(name)
                        .map(a -> scope.maySee(a.getVhost()))
                        .orElse(false));
        if (!eigen) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                    "Die Domain " + name + " gehört nicht zu diesem Konto. "
                            + "Es wurde keine Maildomain angelegt.")
                    .hint("Lege zuerst die Domain an; die Maildomain folgt danach.");
        }
    }

    /**
     * Was bei einem externen DNS-Anbieter von Hand zu setzen ist.
     */
    public List<Map<String, String>> dnsHints(MailDomain domain) {
        final List<Map<String, String>> out = new ArrayList<>();
        // Without a node, the hints use the hostname mail.example.
        final String host = domain.getServer() == null
                ? "mail.example" : domain.getServer().getHostname();

        // send_only keeps the existing MX and adds this host to the existing SPF with a: next to
        // the old include.
        if (domain.isSendOnly()) {
            out.add(hint("MX", "@", "unverändert lassen",
                    "Im Modus send_only bleibt der Empfang beim bisherigen Anbieter. "
                            + "Ein MX auf " + host + " würde ihn umleiten."));
            out.add(hint("TXT", "@", "v=spf1 a:" + host + " include:… ~all",
                    "Den eigenen Versandserver zusätzlich aufnehmen, den bisherigen "
                            + "include nicht entfernen. Das Mechanismus-Wort ist a: und "
                            + "nicht include: — include erwartet eine Domain, die selbst "
                            + "SPF veröffentlicht, und das tut der Hostname des Mailservers "
                            + "in aller Regel nicht."));
        } else {
            out.add(hint("MX", "@", "10 " + host, "Der Empfang läuft über diesen Node."));
            out.add(hint("TXT", "@", "v=spf1 a:" + host + " ~all",
                    "Nur der eigene Mailserver darf versenden. Liegt die Zone bei "
                            + "Kastra, ist das schon eingetragen — ein vorhandener Eintrag "
                            + "wird dabei erweitert und nie ersetzt."));
        }
        // The DKIM hint appears only once a record exists, under the name selector._domainkey
        // relative to the zone.
        if (domain.getDkimRecord() != null && !domain.getDkimRecord().isBlank()) {
            out.add(hint("TXT", domain.getDkimSelector() + "._domainkey",
                    dkimWert(domain.getDkimRecord()),
                    "Eigener Selector, damit sich der Versand nicht mit einem "
                            + "fremden Selector beißt."));
        }
        out.add(hint("TXT", "_dmarc", "v=DMARC1; p=quarantine; rua=mailto:postmaster@"
                + domain.getName(), "Berichte über fehlgeschlagene Prüfungen."));
        return out;
    }

    /**
     * LinkedHashMap keeps the keys in the order type, name, value, why for the output.
     */
    private static Map<String, String> hint(String type, String name, String value, String why) {
        final Map<String, String> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("name", name);
        m.put("value", value);
        m.put("why", why);
        return m;
    }

    /**
     * Macht aus einem Record in Zonendatei-Form den reinen TXT-Wert:
     * Name, Klasse, Typ, Klammern und Anführungszeichen fallen weg.
     */
    public static String dkimWert(String roh) {
        // null passes through as null, so a missing record stays missing.
        if (roh == null) {
            return null;
        }
        String wert = roh.trim();
        // Steht eine öffnende Klammer vor dem ersten Anführungszeichen, fällt alles bis dahin weg.
        int klammer = wert.indexOf('(');
        int anfuehrung = wert.indexOf('"');
        if (klammer >= 0 && (anfuehrung < 0 || klammer < anfuehrung)) {
            wert = wert.substring(klammer + 1);
            // The quote position is looked up again in the shortened text.
            anfuehrung = wert.indexOf('"');
        }
        // Zusammenhängend, ohne Anführungszeichen: schon der Wert.
        if (anfuehrung < 0) {
            // Example: s1._domainkey IN TXT v=DKIM1;p=ABC becomes v=DKIM1;p=ABC. The first token,
            // an optional IN and TXT are removed, then trailing blanks, brackets and semicolons.
            return wert.replaceFirst("^\\S+\\s+(IN\\s+)?TXT\\s+", "")
                    .replaceAll("[\\s);]+$", "").trim();
        }
        // In Anführungszeichen zusammensuchen.
        final StringBuilder sb = new StringBuilder();
        // Only characters between pairs of quotes are kept, so separately quoted chunks join
        // without the blanks between them. The bracket example above gives v=DKIM1; k=rsa; p=ABC.
        boolean drin = false;
        for (int i = 0; i < wert.length(); i++) {
            char c = wert.charAt(i);
            if (c == '"') {
                drin = !drin;
            } else if (drin) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    // Eine Zieladresse: lokaler Teil, @ und ein Hostname in Kleinbuchstaben.
    private static final Pattern ADRESSE =
            Pattern.compile(
                    "^[^@\\s,;]+@[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$");

    /** Wie viele Ziele eine Weiterleitung höchstens führen darf. */
    private static final int MAX_ZIELE = 20;

    /**
     * Zerlegt die Eingabe in eine saubere, komma-getrennte Liste.
     *
     * Ungültige Ziele werden abgelehnt, Duplikate still zusammengelegt.
     */
    public static String pruefeZiele(java.util.List<String> ziele) {
        final java.util.List<String> sauber = new java.util.ArrayList<>();
        // A null list counts as empty and ends in the no-target error below.
        for (String z : ziele == null ? java.util.List.<String>of() : ziele) {
            for (String teil : (z == null ? "" : z).split("[,;]")) {
                // Lowercased before the check because ADRESSE accepts only lowercase host names.
                // The local part is lowercased as well.
                String wert = teil.trim().toLowerCase();
                if (wert.isEmpty()) {
                    continue;
                }
                // The first invalid address aborts the whole call, with that address as detail.
                if (!ADRESSE.matcher(wert).matches()) {
                    throw KastraException.of(ErrorCode.MAIL_ALIAS_ZIEL_UNGUELTIG)
                            .detail(wert)
                            .hint("Erwartet wird eine Adresse wie name@example.com.");
                }
                if (!sauber.contains(wert)) {
                    sauber.add(wert);
                }
            }
        }
        if (sauber.isEmpty()) {
            throw KastraException.of(ErrorCode.MAIL_ALIAS_ZIEL_UNGUELTIG,
                    "Eine Weiterleitung ohne Ziel ist keine. Es wurde nichts gespeichert.")
                    .hint("Trage mindestens eine Adresse ein.");
        }
        // The limit counts distinct addresses, so 25 inputs with 6 duplicates leave 19 and pass.
        if (sauber.size() > MAX_ZIELE) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Eine Weiterleitung nimmt höchstens " + MAX_ZIELE
                            + " Ziele. Es wurde nichts gespeichert.")
                    .hint("Für größere Verteiler ist eine Mailingliste der richtige Weg.");
        }
        return String.join(",", sauber);
    }


    /**
     * Unlike dkimSicherstellen, this always replaces the key, and node errors are thrown rather
     * than returned as messages.
     */
    @Transactional
    public Map<String, Object> rotateDkim(MailDomain domain) {
        if (domain.getServer() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        final JsonNode key = ruf(domain.getServer().getId(), CommandType.COMMAND_DKIM_ROTATE,
                Map.of("domain", domain.getName(), "selector", domain.getDkimSelector()));
        domain.setDkimPrivateKey(key.path("privateKey").asText());
        domain.setDkimPublicKey(key.path("publicKey").asText());
        domain.setDkimRecord(dkimWert(key.path("record").asText()));
        domains.save(domain);

        // The zone is touched only for an active domain. && skips dkimEintragen otherwise, and
        // zoneGepflegt is then false.
        final boolean zoneGepflegt = domain.isActive() && dns.dkimEintragen(domain);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "DKIM_ROTATE", "mail_domain", String.valueOf(domain.getId()), "OK", domain.getName());
        // The server is non-null here, since the check above would have thrown, so the rollout
        // always starts.
        rollout(domain, "DKIM-Schlüssel für " + domain.getName() + " erneuert");

        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("selector", domain.getDkimSelector());
        m.put("publicKey", domain.getDkimPublicKey());
        m.put("record", domain.getDkimRecord());
        // Full DNS name of the key. For example, selector s1 and domain example.com give
        // s1._domainkey.example.com.
        m.put("recordName", domain.getDkimSelector() + "._domainkey." + domain.getName());
        m.put("zoneGepflegt", zoneGepflegt);
        return m;
    }


    private Server mailNode(Long serverId) {
        // An explicit id must exist, but its roles are not checked, unlike the fallback below. The
        // fallback takes the first matching node in findAll order.
        if (serverId != null) {
            return servers.findById(serverId)
                    .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
        }
        // Ohne Angabe: der erste Node mit der Rolle mail.
        return servers.findAll().stream()
                .filter(s -> s.getRoles() != null && s.getRoles().contains("mail"))
                .findFirst()
                .orElseThrow(() -> KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                        "Es gibt keinen Node mit der Rolle mail.")
                        .hint("Gib einem Node die Rolle mail und richte den "
                                + "Mailserver mit packaging/install-mail.sh ein."));
    }

    /**
     * Passes the node id and grund as the reason to applyAsync. A domain without server gets no
     * rollout.
     */
    private void rollout(MailDomain md, String grund) {
        if (md.getServer() != null) {
            apply.applyAsync(md.getServer().getId(), null, null, grund);
        }
    }

    private JsonNode ruf(long serverId, CommandType type, Map<String, String> args) {
        // Waits up to 120 seconds for the node.
        final CommandResult r = apply.run(serverId, type, args, 120);
        final String payload = r.getPayload().toString(StandardCharsets.UTF_8);
        try {
            // An empty payload is read as an empty object, so the callers' path lookups give
            // missing values instead of failing.
            return JSON.readTree(payload.isEmpty() ? "{}" : payload);
        } catch (IOException e) {
            // The raw payload goes into the detail so the unreadable reply stays visible.
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                    "Die Antwort des Nodes war nicht lesbar.").detail(payload);
        }
    }
}
