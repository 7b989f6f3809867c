/*
 * Manages delegations in the acme-dns style for hosted domains. Each account gets a random
 * username, a random subdomain and a hashed password, and its challenge TXT values are published
 * in one central ACME zone on a DNS node through the agent. Admin calls (anlegen, umschalten,
 * loeschen and the cleanup hooks) change the database and then push the account's current values
 * through schreibenLeise, which only logs a failure. Value updates take two steps: wertAblegen
 * stores a value in its own transaction and returns an Auftrag, and schreiben then sends that
 * Auftrag to the node, so the stored value stays even if sending fails. cnameAnlegen and
 * cnameEntfernen maintain the _acme-challenge CNAME in the domain's own zone, pruefen checks zone,
 * CNAME and TXT from outside, and the static helpers validate challenge values and allow-from
 * lists.
 */
package com.galrono.kastra.provisioning;

import com.google.protobuf.ByteString;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.AcmeDnsAccount;
import com.galrono.kastra.domain.AcmeDnsTxt;
import com.galrono.kastra.domain.DnsRecord;
import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.AcmeDnsAccountRepository;
import com.galrono.kastra.repo.AcmeDnsTxtRepository;
import com.galrono.kastra.repo.DnsRecordRepository;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Hashing;

import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Delegationen nach dem Muster von acme-dns: je Domain ein CNAME unter
 * {@code _acme-challenge.} auf eine Subdomain einer zentralen ACME-Zone. Die Challenge-Werte
 * setzt der Agent auf dem Node, der diese Zone führt.
 */
@Service
public class AcmeDnsService {

    /**
     * Used only by schreibenLeise, to log writes that failed without failing the caller.
     */
    private static final Logger log = LoggerFactory.getLogger(AcmeDnsService.class);

    /** Länge eines Challenge-Werts. */
    public static final int TXT_LAENGE = 43;

    /** Was ein Wert überhaupt sein darf. */
    private static final Pattern TXT_ZEICHEN = Pattern.compile("^[A-Za-z0-9_-]{43}$");

    /** Wie viele Delegationen je Domain. */
    private static final int MAX_JE_DOMAIN = 20;

    /** Mit diesem Namen steht der CNAME beim Domaininhaber. */
    public static final String CHALLENGE_PRAEFIX = "_acme-challenge.";

    /**
     * Delegation accounts; the per-vhost list from this repository also drives the MAX_JE_DOMAIN
     * limit in anlegen.
     */
    private final AcmeDnsAccountRepository accounts;
    /**
     * Stored challenge values per account; wertAblegen prunes them down to what eintraege.werteVon
     * reports as current.
     */
    private final AcmeDnsTxtRepository werte;
    /**
     * Source of the configured zone name, each account's fulldomain, its current values and the
     * TTL; every name and value pushed to the node comes from here.
     */
    private final AcmeDnsEintraege eintraege;
    private final DnsZoneRepository zones;
    private final DnsRecordRepository records;
    private final VhostRepository vhosts;
    private final DnsService dns;
    /**
     * Outside DNS lookups, used only by pruefen.
     */
    private final DnsBefundService befunde;
    /**
     * Agent connection check and command dispatch, used only by schreiben.
     */
    private final ApplyService apply;
    private final KastraProperties props;
    private final AuditService audit;
    private final CurrentUser currentUser;
    /**
     * Checked against the owning vhost before any account is returned or created.
     */
    private final AccessScope scope;
    /**
     * Finds the zone Kastra hosts for a vhost; an empty result means the domain's DNS is served
     * elsewhere.
     */
    private final ZonenSuche zonenSuche;

    public AcmeDnsService(AcmeDnsAccountRepository accounts,
                          AcmeDnsTxtRepository werte,
                          AcmeDnsEintraege eintraege,
                          DnsZoneRepository zones,
                          DnsRecordRepository records,
                          VhostRepository vhosts,
                          DnsService dns,
                          DnsBefundService befunde,
                          ApplyService apply,
                          KastraProperties props,
                          AuditService audit,
                          CurrentUser currentUser,
                          AccessScope scope,
                          ZonenSuche zonenSuche) {
        this.accounts = accounts;
        this.werte = werte;
        this.eintraege = eintraege;
        this.zones = zones;
        this.records = records;
        this.vhosts = vhosts;
        this.dns = dns;
        this.befunde = befunde;
        this.apply = apply;
        this.props = props;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
        this.zonenSuche = zonenSuche;
    }

    // ============================================================
    // Installation
    // ============================================================

    /**
     * Der Stand der ACME-Zone: was eingetragen ist, wo die Zone liegt und ob es sie schon gibt.
     *
     * `eingerichtet` sagt nur, dass der NAME der Zone gesetzt ist. `angelegt` sagt, dass es
     * die ZONE IN DER DATENBANK auch gibt.
     */
    public record ZonenStand(boolean eingerichtet, String zone, String apiUrl, String node, boolean angelegt) {}

    @Transactional(readOnly = true)
    public ZonenStand zonenStand() {
        // An empty zone name means nothing is configured; then only the API URL is reported, with
        // no node and angelegt false.
        String name = eintraege.zonenName();
        if (name.isEmpty()) {
            return new ZonenStand(false, "", apiUrl(), null, false);
        }
        DnsZone zone = zones.findByName(name).orElse(null);
        // Prefers the server of the existing zone, else the node dns.dnsNode would choose, so the
        // node can be shown before the zone exists; null if neither is known.
        String node = zone != null && zone.getServer() != null
                ? zone.getServer().getHostname()
                : dns.dnsNode().map(n -> n.getHostname()).orElse(null);
        // eingerichtet is true as soon as the name is set, even when the zone row is still
        // missing; angelegt tells the two apart.
        return new ZonenStand(true, DnsService.trimDot(name), apiUrl(), node, zone != null);
    }

    /** Basis-URL der API: die eigene Einstellung, sonst der erste WebAuthn-Origin, sonst leer. */
    public String apiUrl() {
        // The own setting wins; it is trimmed and all trailing slashes go, so a value ending in
        // "//" loses both.
        String eigen = props.getAcmeDns().getApiUrl();
        if (eigen != null && !eigen.isBlank()) {
            return eigen.trim().replaceAll("/+$", "");
        }
        // Only the first origin is used, with trailing slashes removed but without trimming.
        List<String> origins = props.getWebauthn().getOrigins();
        if (origins != null && !origins.isEmpty()) {
            return origins.get(0).replaceAll("/+$", "");
        }
        // Empty string rather than null when neither source is configured.
        return "";
    }

    @Transactional
    public DnsZone zoneSicherstellen() {
        // A configured zone name is a precondition; without it nothing is created.
        String name = eintraege.zonenName();
        if (name.isEmpty()) {
            throw KastraException.of(ErrorCode.ACME_DNS_NICHT_EINGERICHTET)
                    .hint("Trage die Zone unter kastra.acme-dns.zone in /etc/kastra/control-plane.env "
                            + "ein (KASTRA_ACME_DNS_ZONE) und delegiere sie beim Registrar auf die "
                            + "Nameserver dieser Installation.");
        }
        Optional<DnsZone> vorhanden = zones.findByName(name);
        // An existing zone is returned as it is, without checking its server or records and
        // without a rollout.
        if (vorhanden.isPresent()) {
            return vorhanden.get();
        }
        // A new zone needs a DNS node; without one this fails before anything is saved.
        Server node = dns.dnsNode().orElseThrow(() -> KastraException.of(ErrorCode.ACME_DNS_KEIN_DNS_NODE)
                .hint("Gib einem Node die Rolle dns und richte PowerDNS unter Nodes -> Komponenten ein."));
        DnsZone zone = new DnsZone();
        zone.setName(name);
        zone.setKind("Master");
        zone.setServer(node);
        // Saved before the NS records are added, so the zone is persisted when dns.nsRecords
        // builds them; the second save stores those records.
        zone = zones.save(zone);
        zone.getRecords().addAll(dns.nsRecords(zone));
        zone = zones.save(zone);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "ACME_DNS_ZONE_CREATE",
                "dns_zone", String.valueOf(zone.getId()), "OK",
                "ACME-Zone " + name + " auf " + node.getHostname() + " angelegt");
        // The rollout comes last, after the zone and its NS records are saved and audited.
        dns.rollout(zone, "ACME-Zone " + name + " angelegt");
        return zone;
    }

    // ============================================================
    // Delegationen
    // ============================================================

    @Transactional(readOnly = true)
    public List<AcmeDnsAccount> liste(long vhostId) {
        // An unknown vhost gives NOT_FOUND, and the scope check runs before any account is read.
        Vhost v = vhosts.findById(vhostId).orElseThrow(this::keineDomain);
        scope.require(v);
        // Newest first, because the list is ordered by id descending.
        return accounts.findByVhostIdOrderByIdDesc(vhostId);
    }

    @Transactional(readOnly = true)
    public AcmeDnsAccount requireVisible(long id) {
        // Every id-based operation goes through here: NOT_FOUND for an unknown id, then the scope
        // check against the account's vhost.
        AcmeDnsAccount a = accounts.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Delegation gibt es nicht."));
        scope.require(a.getVhost());
        return a;
    }

    /**
     * Eine frische Delegation mit zufälligem Zugang. Das Passwort steht nur hier im Klartext,
     * gespeichert wird sein Hash.
     */
    public record NeueDelegation(AcmeDnsAccount account, String passwort) {}

    @Transactional
    public NeueDelegation anlegen(long vhostId, String label, List<String> allowFrom) {
        Vhost v = vhosts.findById(vhostId).orElseThrow(this::keineDomain);
        scope.require(v);

        // A null label counts as empty; the label is trimmed before both checks, so "  Router  "
        // is stored as "Router".
        String bezeichnung = label == null ? "" : label.trim();
        if (bezeichnung.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Die Delegation braucht eine Bezeichnung. Es wurde nichts angelegt.")
                .hint("Etwas, woran später erkennbar ist, wofür sie da ist — etwa \"Wildcard Router\".")
                .field("label", "Darf nicht leer sein");
        }
        if (bezeichnung.length() > 100) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Die Bezeichnung ist zu lang. Es wurde nichts angelegt.")
                .hint("Höchstens 100 Zeichen.")
                .field("label", "Höchstens 100 Zeichen");
        }

        // The limit counts all accounts of the vhost, disabled ones too: with 20 existing, the
        // 21st is rejected.
        if (accounts.findByVhostIdOrderByIdDesc(vhostId).size() >= MAX_JE_DOMAIN) {
            throw KastraException.of(ErrorCode.ACME_DNS_ZU_VIELE)
                    .hint("Höchstens " + MAX_JE_DOMAIN + " je Domain. Lösche eine, die "
                            + "niemand mehr benutzt — die letzte Nutzung steht in der Liste.");
        }

        // All validation finishes before zoneSicherstellen, so bad input never creates or rolls
        // out the ACME zone.
        String[] netze = geprueft(allowFrom);

        // The first delegation of an installation may create the ACME zone here; the same zone
        // object is reused for the write below.
        DnsZone zone = zoneSicherstellen();

        AcmeDnsAccount a = new AcmeDnsAccount();
        a.setVhost(v);
        a.setLabel(bezeichnung);
        // Username and subdomain are two separate random UUIDs, neither derived from the vhost or
        // the label.
        a.setUsername(UUID.randomUUID());
        a.setSubdomain(UUID.randomUUID());
        a.setAllowFrom(netze);

        // Der Klartext verlässt diese Klasse nur als Rückgabewert.
        String passwort = Hashing.randomToken(32);
        // Only the SHA-256 hex of the password is persisted, so the plaintext cannot be recovered
        // from stored data.
        a.setPasswordHash(Hashing.sha256Hex(passwort));
        // The account is saved before the placeholder row, which references it.
        a = accounts.save(a);

        // Ein Platzhalter-Wert, bis der Client den ersten Challenge-Wert setzt.
        AcmeDnsTxt platzhalter = new AcmeDnsTxt();
        platzhalter.setAccount(a);
        platzhalter.setValue(Hashing.randomToken(32));
        werte.save(platzhalter);

        // The audit text records the fulldomain and either the allowed networks or that there is
        // no restriction.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "ACME_DNS_CREATE",
                "acme_dns_account", String.valueOf(a.getId()), "OK",
                "Delegation \"" + bezeichnung + "\" für " + v.getHostname()
                        + " angelegt, fulldomain " + fulldomain(a)
                        + (netze.length == 0 ? ", ohne Adressbeschränkung" : ", erlaubt von " + String.join(", ", netze)));

        // A failed push is only logged; the delegation still commits and the password is still
        // returned.
        schreibenLeise(zone, a);
        return new NeueDelegation(a, passwort);
    }

    /** Abschalten lässt den CNAME stehen. */
    @Transactional
    public AcmeDnsAccount umschalten(long id, boolean disabled) {
        AcmeDnsAccount a = requireVisible(id);
        // An unchanged state returns at once: no save, no audit entry, no push.
        if (a.isDisabled() == disabled) {
            return a;
        }
        a.setDisabled(disabled);
        accounts.save(a);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                disabled ? "ACME_DNS_DISABLE" : "ACME_DNS_ENABLE",
                "acme_dns_account", String.valueOf(id), "OK",
                "Delegation \"" + a.getLabel() + "\" "
                        + (disabled ? "abgeschaltet" : "wieder eingeschaltet"));
        // With a null zone, schreibenLeise looks the zone up by name and does nothing if it is
        // missing or has no server.
        schreibenLeise(null, a);
        return a;
    }

    @Transactional
    public void loeschen(long id) {
        AcmeDnsAccount a = requireVisible(id);
        // Label, fulldomain and vhost are read before the delete, because the CNAME removal and
        // the audit text need them afterwards.
        String label = a.getLabel();
        String name = fulldomain(a);
        Vhost v = a.getVhost();

        // Erst abschalten und den CNAME entfernen, dann die Delegation löschen.
        a.setDisabled(true);
        // The push happens while the account row still exists; a failure is only logged and does
        // not stop the deletion.
        schreibenLeise(null, a);
        // Removes only CNAMEs that point at this fulldomain in the domain's hosted zone; without a
        // hosted zone nothing happens.
        cnameEntfernen(v, name);

        accounts.delete(a);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "ACME_DNS_DELETE",
                "acme_dns_account", String.valueOf(id), "OK",
                "Delegation \"" + label + "\" für " + v.getHostname() + " gelöscht");
    }

    /**
     * Schaltet die Delegationen einer Domain ab und löscht sie mit der Domain. Ohne
     * eingerichtete ACME-Zone geschieht nichts.
     */
    @Transactional
    public void domainEntfaellt(Vhost v) {
        // Returns for null or unsaved vhosts and when no ACME zone is configured; unlike loeschen,
        // CNAMEs in the domain's zone are not touched.
        if (v == null || v.getId() == null || !eintraege.eingerichtet()) {
            return;
        }
        // Each account is disabled and pushed before it is deleted, with one audit entry per
        // account.
        for (AcmeDnsAccount a : accounts.findByVhostIdOrderByIdDesc(v.getId())) {
            a.setDisabled(true);
            schreibenLeise(null, a);
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "ACME_DNS_DELETE",
                    "acme_dns_account", String.valueOf(a.getId()), "OK",
                    "Delegation \"" + a.getLabel() + "\" entfällt mit der Domain "
                            + v.getHostname());
            accounts.delete(a);
        }
    }

    /** Löscht die Delegationen aller Domains eines Vertrags. */
    @Transactional
    public void subscriptionEntfaellt(long subscriptionId) {
        // Same check as in domainEntfaellt; returning here skips loading the vhosts.
        if (!eintraege.eingerichtet()) {
            return;
        }
        for (Vhost v : vhosts.findBySubscriptionId(subscriptionId)) {
            domainEntfaellt(v);
        }
    }

    // ============================================================
    // CNAME
    // ============================================================

    /** Der Name, unter dem der CNAME beim Domaininhaber steht. */
    public String challengeName(AcmeDnsAccount a) {
        // For a hostname shop.example.org this gives _acme-challenge.shop.example.org.
        return CHALLENGE_PRAEFIX + DnsService.trimDot(a.getVhost().getHostname());
    }

    /** Das Ziel des CNAME. */
    public String fulldomain(AcmeDnsAccount a) {
        // The target comes from eintraege and is passed through trimDot; hints, audit texts and
        // pruefen all use this same form.
        return DnsService.trimDot(eintraege.fulldomain(a));
    }

    /**
     * Trägt den CNAME in die Zone der Domain ein, wenn Kastra sie führt. Sonst sagt der
     * Hinweis, was beim bisherigen Anbieter einzutragen ist.
     */
    @Transactional
    public DnsRecord cnameAnlegen(long id) {
        AcmeDnsAccount a = requireVisible(id);
        Vhost v = a.getVhost();
        // Without a hosted zone this fails, and the hint spells out the record to create at the
        // external provider.
        DnsZone zone = zonenSuche.zoneFuer(v)
                .orElseThrow(() -> KastraException.of(ErrorCode.ACME_DNS_CNAME_NICHT_MOEGLICH)
                        .hint("Trage beim bisherigen Anbieter ein: "
                                + challengeName(a) + ". CNAME " + fulldomain(a) + "."));

        // Name and target are put in DnsService.canonical form, the same form applied to the
        // stored records below.
        String name = DnsService.canonical(challengeName(a));
        String ziel = DnsService.canonical(fulldomain(a));

        // Steht schon etwas unter diesem Namen, wird nichts überschrieben.
        for (DnsRecord vorhanden : records.findByZoneIdOrderByNameAscTypeAsc(zone.getId())) {
            if (!DnsService.canonical(vorhanden.getName()).equals(name)) {
                continue;
            }
            // The same CNAME to the same target is returned unchanged, so the call can be repeated
            // without save, audit or rollout.
            if ("CNAME".equalsIgnoreCase(vorhanden.getType())
                    && DnsService.canonical(vorhanden.getContent()).equals(ziel)) {
                return vorhanden;
            }
            // Anything else under the name, such as a TXT or a CNAME to another target, aborts
            // without changing the zone.
            throw KastraException.of(ErrorCode.ACME_DNS_CNAME_BESETZT)
                    .hint("Unter " + DnsService.trimDot(name)
                            + " steht bereits ein " + vorhanden.getType()
                            + ". Entferne ihn im Record-Editor, wenn er nicht mehr gebraucht wird.");
        }

        // New CNAME with a TTL of 3600, stored with trimDot forms of name and target.
        DnsRecord r = DnsService.record(zone, DnsService.trimDot(name),
                "CNAME", DnsService.trimDot(ziel), 3600);
        zone.getRecords().add(r);
        zones.save(zone);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "ACME_DNS_CNAME",
                "dns_zone", String.valueOf(zone.getId()), "OK",
                DnsService.trimDot(name) + " CNAME " + DnsService.trimDot(ziel));
        // Rolled out only after the zone is saved, so the node gets the zone including the new
        // record.
        dns.rollout(zone, "ACME-Delegation für " + v.getHostname() + " eingetragen");
        return r;
    }

    /** Nimmt NUR CNAMEs auf ebendieses Ziel heraus. */
    private void cnameEntfernen(Vhost v, String fulldomain) {
        DnsZone zone = zonenSuche.zoneFuer(v).orElse(null);
        if (zone == null) {
            return;
        }
        String ziel = DnsService.canonical(fulldomain);
        // Matches by type and target only, not by name: every CNAME in the zone pointing at this
        // fulldomain is removed.
        boolean entfernt = zone.getRecords().removeIf(r ->
                "CNAME".equalsIgnoreCase(r.getType())
                        && DnsService.canonical(r.getContent()).equals(ziel));
        // Without a match there is no save and no rollout.
        if (!entfernt) {
            return;
        }
        zones.save(zone);
        dns.rollout(zone, "ACME-Delegation für " + v.getHostname() + " entfernt");
    }

    // ============================================================
    // Prüfung
    // ============================================================

    /** Ergebnis der Prüfung von außen: ACME-Zone, CNAME beim Domaininhaber und TXT-Wert. */
    public record Pruefung(
            boolean ok,
            /** ok, nicht-delegiert, gestoert, unerreichbar. */
            String zone,
            /** ok, falsch, fehlt, gestoert, ungeprueft. */
            String cname,
            /** vorhanden, keiner oder ungeprueft. */
            String nachweis,
            String cnameZiel,
            String hinweis) {}

    @Transactional(readOnly = true)
    public Pruefung pruefen(long id) {
        AcmeDnsAccount a = requireVisible(id);
        String zonenName = eintraege.zonenName();
        String kurz = DnsService.trimDot(zonenName);

        // Erst die ACME-Zone selbst; ohne sie sagt die Prüfung des CNAME nichts.
        DnsBefundService.Auskunft soa = befunde.abfrage(zonenName, "SOA");
        // The ACME zone is checked first; each failure returns at once with CNAME and TXT
        // "ungeprueft" and no cnameZiel.
        switch (soa.stand()) {
            case UNBEKANNT -> {
                return new Pruefung(false, "nicht-delegiert", "ungeprueft", "ungeprueft", null,
                        "Die Zone " + kurz + " ist nicht delegiert: draußen kennt sie niemand. "
                                + "Trage beim Registrar der übergeordneten Domain NS-Einträge für "
                                + kurz + " ein, die auf die Nameserver dieser Installation zeigen.");
            }
            case GESTOERT, LEER -> {
                return new Pruefung(false, "gestoert", "ungeprueft", "ungeprueft", null,
                        "Die Zone " + kurz + " ist delegiert, aber die Nameserver liefern sie nicht "
                                + "autoritativ aus. Das liegt an dieser Anlage und nicht am Registrar "
                                + "— prüfe, ob PowerDNS auf allen veröffentlichten Adressen antwortet, "
                                + "über IPv4 und IPv6.");
            }
            case UNERREICHBAR -> {
                return new Pruefung(false, "unerreichbar", "ungeprueft", "ungeprueft", null,
                        "Der Prüf-Resolver hat nicht geantwortet. Ob die Delegation steht, ist "
                                + "von hier aus gerade nicht zu sagen.");
            }
            // Only when the SOA query falls through to here is the zone reported as "ok" below.
            default -> { /* die Zone antwortet — weiter */ }
        }

        String erwartet = DnsService.canonical(fulldomain(a));
        DnsBefundService.Auskunft cn = befunde.abfrage(challengeName(a), "CNAME");
        // Only the first CNAME value is compared; without values ziel is null, and cnameZiel in
        // the result is null too.
        String ziel = cn.hatWerte() ? DnsService.canonical(cn.erster()) : null;

        String cnameStand;
        String hinweis;
        switch (cn.stand()) {
            // A name that does not exist and an empty answer both count as a missing CNAME.
            case UNBEKANNT, LEER -> {
                cnameStand = "fehlt";
                hinweis = "Unter " + challengeName(a) + " steht kein CNAME. Lege ihn an — ohne "
                        + "ihn findet Let's Encrypt den Nachweis nicht.";
            }
            case GESTOERT -> {
                cnameStand = "gestoert";
                hinweis = "Die Zone von " + DnsService.trimDot(a.getVhost().getHostname())
                        + " antwortet nicht. Solange sie das nicht tut, kann Let's Encrypt den "
                        + "CNAME nicht lesen.";
            }
            // The first value must equal the expected fulldomain in canonical form; any other
            // target yields "falsch" and names the actual target in the hint.
            case WERTE -> {
                if (erwartet.equals(ziel)) {
                    cnameStand = "ok";
                    hinweis = "Die Delegation steht.";
                } else {
                    cnameStand = "falsch";
                    hinweis = "Der CNAME unter " + challengeName(a) + " zeigt auf "
                            + DnsService.trimDot(ziel) + " und nicht auf " + fulldomain(a) + ".";
                }
            }
            // Covers the remaining states, such as a resolver that did not answer.
            default -> {
                cnameStand = "ungeprueft";
                hinweis = "Der Prüf-Resolver hat auf den CNAME nicht geantwortet.";
            }
        }

        // The TXT is queried at the fulldomain directly, whatever the CNAME result; only its
        // presence is reported, and its values are not compared with stored ones.
        DnsBefundService.Auskunft txt = befunde.abfrage(fulldomain(a), "TXT");
        String nachweis = switch (txt.stand()) {
            case UNBEKANNT, LEER -> "keiner";
            case WERTE -> "vorhanden";
            default -> "ungeprueft";
        };

        // ok rests only on the CNAME; a missing TXT value does not make it false.
        boolean ok = "ok".equals(cnameStand);
        return new Pruefung(ok, "ok", cnameStand, nachweis,
                ziel == null ? null : DnsService.trimDot(ziel), hinweis);
    }

    // ============================================================
    // Schreiben
    // ============================================================

    /** Was nach dem Ablegen auf den Node mit der ACME-Zone geschrieben wird. */
    public record Auftrag(long serverId, String zone, String name, List<String> werte) {}

    /**
     * Speichert den Wert in eigener Transaktion, sodass er auch bleibt, wenn der Aufrufer
     * zurückrollt, und räumt gespeicherte Werte auf, die nicht mehr aktuell sind.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Auftrag wertAblegen(long accountId, String txt) {
        // Looks up by id only; unlike requireVisible, there is no scope check here.
        AcmeDnsAccount a = accounts.findById(accountId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Delegation gibt es nicht."));
        // Every call adds a new row, even for a value already stored; the pruning below removes
        // the extra rows.
        AcmeDnsTxt zeile = new AcmeDnsTxt();
        zeile.setAccount(a);
        zeile.setValue(txt);
        werte.save(zeile);
        // lastUsedAt is updated on every call, whether or not the value is new.
        a.setLastUsedAt(Instant.now());
        accounts.save(a);

        // Read after the new row is saved, so the current list can include it.
        List<String> aktuell = eintraege.werteVon(a);

        // Alles, was nicht mehr zu den aktuellen Werten gehört, wird gelöscht.
        List<AcmeDnsTxt> alle = werte.findByAccountIdOrderByIdDesc(a.getId());
        List<AcmeDnsTxt> zuAlt = new ArrayList<>();
        Set<String> behalten = new LinkedHashSet<>(aktuell);
        // Rows come newest first, and each current value leaves the set at its first match, so
        // only the newest row per current value stays. With current [X, Y] and rows X(new), Z,
        // X(old), both Z and X(old) are deleted.
        for (AcmeDnsTxt vorhanden : alle) {
            if (!behalten.remove(vorhanden.getValue())) {
                zuAlt.add(vorhanden);
            }
        }
        if (!zuAlt.isEmpty()) {
            werte.deleteAll(zuAlt);
        }

        // Zone and server are checked only after the value is stored; the Auftrag carries the zone
        // name, the fulldomain and the full current list.
        DnsZone zone = zones.findByName(eintraege.zonenName())
                .orElseThrow(() -> KastraException.of(ErrorCode.ACME_DNS_NICHT_EINGERICHTET));
        if (zone.getServer() == null) {
            throw KastraException.of(ErrorCode.ACME_DNS_KEIN_DNS_NODE);
        }
        return new Auftrag(zone.getServer().getId(), eintraege.zonenName(),
                eintraege.fulldomain(a), aktuell);
    }

    /** Setzt die TXT-Werte über den Agenten auf dem Node mit der ACME-Zone. */
    public void schreiben(Auftrag auftrag) {
        // The connection is checked before dispatch; the message says the value is kept, which
        // holds when wertAblegen already committed it.
        if (!apply.verbunden(auftrag.serverId())) {
            throw KastraException.of(ErrorCode.AGENT_OFFLINE,
                            "Der Node mit der ACME-Zone ist nicht erreichbar. "
                                    + "Der Wert ist gespeichert und wird ausgerollt, sobald der Agent wieder verbunden ist.")
                    .hint("Prüfe auf dem Node: systemctl status kastra-agent");
        }
        // All current values go out in one command, joined by newlines, so the node receives the
        // complete set for the name and not just the newest value.
        apply.run(auftrag.serverId(), CommandType.COMMAND_DNS_TXT_SETZEN,
                Map.of("zone", auftrag.zone(),
                        "name", auftrag.name(),
                        "ttl", String.valueOf(eintraege.ttl()),
                        "werte", String.join("\n", auftrag.werte())),
                ByteString.EMPTY, 20, null);
    }

    /**
     * Für den Verwaltungsaufruf: ein fehlgeschlagenes Schreiben wird nur protokolliert und
     * macht die Bearbeitung nicht rückgängig.
     */
    private void schreibenLeise(DnsZone zoneOderNull, AcmeDnsAccount a) {
        // The catch covers the zone lookup, the connection check and the dispatch; only
        // RuntimeException is caught, and the caller's work continues.
        try {
            // A given zone is used as is; otherwise the zone is looked up by the configured name.
            DnsZone zone = zoneOderNull != null ? zoneOderNull
                    : zones.findByName(eintraege.zonenName()).orElse(null);
            // No zone or no server means a quiet return, with nothing logged.
            if (zone == null || zone.getServer() == null) {
                return;
            }
            schreiben(new Auftrag(zone.getServer().getId(), eintraege.zonenName(),
                    eintraege.fulldomain(a), eintraege.werteVon(a)));
        } catch (RuntimeException e) {
            // Logs only the fulldomain and the exception message.
            log.warn("ACME-Eintrag {} konnte nicht sofort gesetzt werden: {}",
                    eintraege.fulldomain(a), e.getMessage());
        }
    }

    // ============================================================
    // Vorprüfungen
    // ============================================================

    /** Ob etwas wie ein Challenge-Wert aussieht, ungeachtet dessen, zu wem er gehört. */
    public static boolean txtGueltig(String txt) {
        // Null is invalid; otherwise exactly 43 characters from letters, digits, '_' and '-'. The
        // pattern does not use TXT_LAENGE, so the two must be changed together.
        return txt != null && TXT_ZEICHEN.matcher(txt).matches();
    }

    /** Ob die Absenderadresse erlaubt ist. Leere Liste heißt offen. */
    public static boolean adresseErlaubt(String[] allowFrom, String ip) {
        // A null or empty list means no restriction: any sender passes, even one with an
        // unparseable address.
        if (allowFrom == null || allowFrom.length == 0) {
            return true;
        }
        // Once a list exists, a sender that is not an address literal is always rejected.
        byte[] ziel = alsBytes(ip);
        if (ziel == null) {
            return false;
        }
        // One matching entry is enough; entries that cannot be parsed simply do not match.
        for (String eintrag : allowFrom) {
            if (passt(eintrag, ziel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether ziel lies in the network "address" or "address/prefix"; an entry without a
     * slash must match the address exactly.
     */
    private static boolean passt(String netz, byte[] ziel) {
        String adresse = netz;
        int praefix = -1;
        int schraeg = netz.indexOf('/');
        if (schraeg >= 0) {
            adresse = netz.substring(0, schraeg);
            try {
                praefix = Integer.parseInt(netz.substring(schraeg + 1).trim());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        byte[] soll = alsBytes(adresse);
        // An address that cannot be parsed, or one of the other family, never matches.
        if (soll == null || soll.length != ziel.length) {
            // IPv4 und IPv6 werden nicht ineinander umgerechnet.
            return false;
        }
        if (praefix < 0) {
            praefix = soll.length * 8;
        }
        // A prefix longer than the address, such as /33 for IPv4, never matches.
        if (praefix > soll.length * 8) {
            return false;
        }
        for (int i = 0; i < praefix / 8; i++) {
            if (soll[i] != ziel[i]) {
                return false;
            }
        }
        int rest = praefix % 8;
        if (rest == 0) {
            return true;
        }
        int maske = (0xff << (8 - rest)) & 0xff;
        return (soll[praefix / 8] & maske) == (ziel[praefix / 8] & maske);
    }

    /**
     * Turns an address literal into its bytes, 4 for IPv4 and 16 for IPv6, or returns null for
     * anything else.
     */
    private static byte[] alsBytes(String adresse) {
        if (adresse == null || adresse.isBlank()) {
            return null;
        }
        String wert = adresse.trim();
        // A colon alone decides the family; IPv6 may also contain dots and a '%' suffix.
        boolean v6 = wert.contains(":");
        // Was kein Literal ist, wird nicht aufgelöst — sonst ließe sich die Beschränkung durch
        // einen Namen aushebeln, den man selbst kontrolliert.
        if (!v6 && !wert.matches("^[0-9.]+$")) {
            return null;
        }
        if (v6 && !wert.matches("^[0-9A-Fa-f:.%]+$")) {
            return null;
        }
        // A zone suffix after '%' is cut off only when at least one character comes before it.
        int prozent = wert.indexOf('%');
        if (prozent > 0) {
            wert = wert.substring(0, prozent);
        }
        try {
            // IPv6 is wrapped in brackets before parsing; any failure becomes null.
            return InetAddress.getByName(v6 ? "[" + wert + "]" : wert).getAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /** Prüft die erlaubten Adressen und Netze, bevor sie gespeichert werden. */
    private String[] geprueft(List<String> allowFrom) {
        // A null list means no restriction and is stored as an empty array.
        if (allowFrom == null) {
            return new String[0];
        }
        Set<String> out = new LinkedHashSet<>();
        for (String roh : allowFrom) {
            if (roh == null || roh.isBlank()) {
                continue;
            }
            String wert = roh.trim();
            // The address part is checked by alsBytes, and the whole entry with its prefix by
            // passtForm.
            String adresse = wert.contains("/") ? wert.substring(0, wert.indexOf('/')) : wert;
            if (alsBytes(adresse) == null || !passtForm(wert)) {
                throw KastraException.of(ErrorCode.ACME_DNS_ADRESSE_UNGUELTIG,
                                "\"" + wert + "\" ist keine gültige Adresse und kein gültiges Netz. "
                                        + "Es wurde nichts angelegt.")
                        .hint("Eine einzelne Adresse (203.0.113.5, 2001:db8::1) oder ein Netz "
                                + "in CIDR-Schreibweise (203.0.113.0/24).")
                        .field("allowfrom", "IP-Adresse oder CIDR-Netz");
            }
            out.add(wert);
        }
        // The limit applies to distinct entries after deduplication: 33 different ones are
        // rejected.
        if (out.size() > 32) {
            throw KastraException.of(ErrorCode.ACME_DNS_ADRESSE_UNGUELTIG,
                    "Es sind zu viele Adressen eingetragen. Es wurde nichts angelegt.")
                    .hint("Höchstens 32.");
        }
        return out.toArray(String[]::new);
    }

    private static boolean passtForm(String wert) {
        int schraeg = wert.indexOf('/');
        if (schraeg < 0) {
            return true;
        }
        byte[] adresse = alsBytes(wert.substring(0, schraeg));
        if (adresse == null) {
            return false;
        }
        try {
            int praefix = Integer.parseInt(wert.substring(schraeg + 1).trim());
            return praefix >= 0 && praefix <= adresse.length * 8;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Shared NOT_FOUND for a missing vhost, passed to orElseThrow as a method reference.
     */
    private KastraException keineDomain() {
        return KastraException.of(ErrorCode.NOT_FOUND, "Die Domain existiert nicht.");
    }
}
