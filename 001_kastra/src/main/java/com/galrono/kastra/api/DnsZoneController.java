/*
 * The DNS zones Kastra keeps for the customers' domains, under /api/v1/dns/zonen: list and read
 * the zones the caller may see, create a zone for one of the caller's domains on the DNS node with
 * its NS records and Kastra's web and mail records, keep records entered by hand, and delete a
 * zone. Kastra's own records stay as DnsService writes them. Each change is audited and rolled
 * out to the zone's node through DnsService.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.DnsRecord;
import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.DnsService;
import com.galrono.kastra.provisioning.Spf;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.provisioning.ZonenSuche;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.IpAdressen;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

/** Die DNS-Zonen der Domains und ihre Einträge von Hand. */
@RestController
@RequestMapping("/api/v1/dns")
public class DnsZoneController {

    /** Typen, die ein Eintrag von Hand haben darf. */
    private static final List<String> TYPEN = List.of("A", "AAAA", "CAA", "CNAME", "MX", "NS", "PTR", "SRV", "TXT");

    private final DnsZoneRepository zones;
    private final MailDomainRepository mailDomains;
    private final DnsService dns;
    /**
     * Used three ways in anlegen: to find the vhost a new zone belongs to, to find domains of
     * other subscriptions that the zone name would cover, and to list the vhosts the new zone
     * affects.
     */
    private final ZonenSuche zonenSuche;
    private final VhostService vhosts;
    private final AccessScope scope;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public DnsZoneController(DnsZoneRepository zones, MailDomainRepository mailDomains, DnsService dns,
                             ZonenSuche zonenSuche, VhostService vhosts, AccessScope scope, AuditService audit,
                             CurrentUser currentUser) {
        this.zones = zones;
        this.mailDomains = mailDomains;
        this.dns = dns;
        this.zonenSuche = zonenSuche;
        this.vhosts = vhosts;
        this.scope = scope;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    /** {@code GET /api/v1/dns/zonen} — die sichtbaren Zonen, optional je Subscription, seitenweise. */
    @Transactional(readOnly = true)
    @GetMapping("/zonen")
    public List<Map<String, Object>> liste(@RequestParam(required = false) Long subscriptionId,
                                           @RequestParam(defaultValue = "0") int page,
                                           @RequestParam(defaultValue = "500") int size) {
        // The caller's view gives the admin flag and the reseller and customer ids that the
        // repository query filters by; page and size go through VhostController.seite before the
        // query, and only the content of the page is returned.
        AccessScope.Sicht sicht = scope.sicht();
        return zones.findSichtbar(subscriptionId, sicht.admin(), sicht.resellerId(), sicht.customerId(),
                        VhostController.seite(page, size)).getContent()
                .stream().map(DnsZoneController::describe).toList();
    }

    /** {@code GET /api/v1/dns/zonen/{id}} — die Zone mit ihren Einträgen. */
    @Transactional(readOnly = true)
    @GetMapping("/zonen/{id}")
    public Map<String, Object> get(@PathVariable long id) {
        // zone(id) checks access to the zone's subscription before any record is put into the
        // answer.
        return mitEintraegen(zone(id));
    }

    /**
     * Anlegen: {@code vhostId} ist die Domain des Aufrufers, {@code name} die Zone (ohne Angabe die
     * Domain, der die Zone gehört); {@code kind} Master (Vorgabe) oder Slave mit {@code masters}.
     */
    public record ZonenAnfrage(Long vhostId, String name, String kind, List<String> masters, boolean dnssecEnabled) {}

    @Transactional
    @PostMapping("/zonen")
    public Map<String, Object> anlegen(@RequestBody ZonenAnfrage body) {
        // The domain is required because both the default zone name and the zone's owner and
        // subscription come from it.
        if (body.vhostId() == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Es fehlt die Domain der Zone.")
                    .field("vhostId", "Pflichtfeld");
        }
        Vhost v = vhosts.requireVisible(body.vhostId());
        // The zone is attached to this owner vhost rather than to the requested one; its hostname
        // is the default name when none is given.
        Vhost eigner = zonenSuche.eigner(v, null);
        // A missing or blank name falls back to the owner's hostname, so a request with only
        // vhostId creates the zone for the owner domain.
        String name = DnsService.canonical(body.name() == null || body.name().isBlank() ? eigner.getHostname() : body.name());
        // The name must still contain a dot once the trailing dot is trimmed, and the requested
        // domain must equal the zone or lie under it. For the domain shop.example.org, the zone
        // example.org passes, but org fails for lack of a dot and other.example.org fails because
        // it does not cover the domain.
        if (!DnsService.trimDot(name).contains(".") || !innerhalb(v.getHostname(), name)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Zone " + name + " umfasst die Domain " + v.getHostname() + " nicht. Es wurde nichts angelegt.")
                    .field("name", "nicht über der Domain");
        }
        // Zone names are unique. The check runs before anything is saved, so a duplicate leaves
        // the database untouched.
        if (zones.findByName(name).isPresent()) {
            throw KastraException.of(ErrorCode.CONFLICT, "Die Zone " + name + " gibt es schon. Es wurde nichts angelegt.");
        }
        // A missing or blank kind defaults to Master. The value is trimmed but compared
        // case-sensitively, so master in lower case is refused.
        String kind = body.kind() == null || body.kind().isBlank() ? "Master" : body.kind().trim();
        List<String> masters = body.masters() == null ? List.of() : body.masters();
        // Only two shapes pass: exactly Master, or exactly Slave with at least one master address
        // where every address is valid by IpAdressen.gueltig. Masters sent with a Master zone are
        // not an error; they are dropped below.
        if (!kind.equals("Master") && !(kind.equals("Slave") && !masters.isEmpty() && masters.stream().allMatch(IpAdressen::gueltig))) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Die Art der Zone ist nicht gültig. Es wurde nichts angelegt.")
                    .field("kind", "Master oder Slave mit Master-Adressen")
                    .hint("Eine Slave-Zone braucht die IP-Adressen ihrer Master-Nameserver.");
        }
        // Without a node in the dns role the request fails here, before any zone row exists.
        Server node = dns.dnsNode().orElseThrow(() -> KastraException.of(ErrorCode.ACME_DNS_KEIN_DNS_NODE)
                .hint("Gib einem Node die Rolle dns."));

        DnsZone zone = new DnsZone();
        zone.setName(name);
        zone.setKind(kind);
        // Master addresses are stored only for Slave zones; a Master zone always gets an empty
        // array.
        zone.setMasters(kind.equals("Slave") ? masters.toArray(String[]::new) : new String[0]);
        zone.setDnssecEnabled(body.dnssecEnabled());
        zone.setServer(node);
        zone.setVhost(eigner);
        // The subscription set here is what zone(id) checks on every later read, change or delete.
        zone.setSubscription(eigner.getSubscription());
        // Saved first: the search for foreign domains finds the zone by its name and id.
        zone = zones.save(zone);
        // Only callers who see everything may create a zone that covers domains of other
        // subscriptions. The exception is unchecked and thrown inside the transaction, so it also
        // rolls back the save just above.
        if (!zonenSuche.fremde(zone).isEmpty() && !scope.seesEverything()) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                            "Die Zone " + name + " würde Domains einer anderen Subscription umfassen. Es wurde nichts angelegt.")
                    .hint("Lege die Zone für den Namen deiner Domain an.");
        }
        // NS records are added only after the foreign-domain check, so a refused zone never gets
        // them. The second save stores them with the zone.
        zone.getRecords().addAll(dns.nsRecords(zone));
        zone = zones.save(zone);
        // For each vhost the new zone affects, an active mail domain with the same lower-case name
        // gets its mail records written, so the mail entries land in the new zone.
        for (Vhost b : zonenSuche.betroffene(zone)) {
            mailDomains.findByName(b.getHostname().toLowerCase(Locale.ROOT)).filter(MailDomain::isActive)
                    .ifPresent(md -> dns.mailEintraege(md, true));
        }
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "DNS_ZONE_CREATE",
                "dns_zone", String.valueOf(zone.getId()), "OK", "Zone " + name + " (" + kind + ") auf " + node.getHostname());
        // The rollout comes after the audit entry and goes through ausrollen, which first
        // reconciles the web records.
        ausrollen(zone, "Zone " + name + " angelegt");
        return mitEintraegen(zone);
    }

    /** Ein Eintrag von Hand: voller Name in der Zone, Typ, Inhalt, TTL (Vorgabe 3600), abgeschaltet. */
    public record EintragAnfrage(String name, String type, String content, Integer ttl, boolean disabled) {}

    @Transactional
    @PostMapping("/zonen/{id}/records")
    public Map<String, Object> eintragAnlegen(@PathVariable long id, @RequestBody EintragAnfrage body) {
        DnsZone zone = zone(id);
        DnsRecord r = new DnsRecord();
        r.setZone(zone);
        // The input is validated and copied before the record joins the zone's collection; if it
        // is invalid, nothing is added.
        uebernehmen(zone, r, body);
        zone.getRecords().add(r);
        // Flushed so the answer carries the new record's id.
        zones.saveAndFlush(zone);
        return geaendert(zone, "DNS_RECORD_CREATE", r, "angelegt");
    }

    @Transactional
    @PutMapping("/zonen/{id}/records/{recordId}")
    public Map<String, Object> eintragAendern(@PathVariable long id, @PathVariable long recordId,
                                              @RequestBody EintragAnfrage body) {
        DnsZone zone = zone(id);
        // Only records entered by hand can be changed. vonHand refuses a record that Kastra
        // manages with CONFLICT before uebernehmen touches it.
        DnsRecord r = vonHand(zone, recordId);
        uebernehmen(zone, r, body);
        // The change is made on the record inside the zone's collection, so saving the zone
        // carries it.
        zones.save(zone);
        return geaendert(zone, "DNS_RECORD_UPDATE", r, "geändert");
    }

    @Transactional
    @DeleteMapping("/zonen/{id}/records/{recordId}")
    public Map<String, Object> eintragLoeschen(@PathVariable long id, @PathVariable long recordId) {
        DnsZone zone = zone(id);
        DnsRecord r = vonHand(zone, recordId);
        // The record is removed from the zone's collection and the zone is saved; the record's own
        // values stay readable for the audit text in geaendert.
        zone.getRecords().remove(r);
        zones.save(zone);
        return geaendert(zone, "DNS_RECORD_DELETE", r, "entfernt");
    }

    @Transactional
    @DeleteMapping("/zonen/{id}")
    public Map<String, Object> loeschen(@PathVariable long id) {
        DnsZone zone = zone(id);
        // The zone object stays in memory after delete, so its name can still go into the audit
        // entry and into the rollout reason.
        zones.delete(zone);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "DNS_ZONE_DELETE",
                "dns_zone", String.valueOf(id), "OK", "Zone " + zone.getName());
        // The rollout is called directly rather than through ausrollen, so web records are not
        // reconciled for a zone that no longer exists.
        dns.rollout(zone, "Zone " + zone.getName() + " entfernt");
        return Map.of("status", "deleted", "id", id);
    }

    // ----- Hilfen -----

    /** Die Zone, sofern der Aufrufer ihre Subscription sieht; eine Zone ohne Subscription sieht nur ein Admin. */
    private DnsZone zone(long id) {
        DnsZone zone = zones.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Zone existiert nicht."));
        scope.require(zone.getSubscription());
        return zone;
    }

    /** Ein Eintrag der Zone, den Kastra nicht selbst führt. */
    private static DnsRecord vonHand(DnsZone zone, long recordId) {
        // The record is looked up only in this zone's collection, so an id that belongs to another
        // zone gives NOT_FOUND, even if the caller may see that zone.
        DnsRecord r = zone.getRecords().stream().filter(x -> x.getId().equals(recordId)).findFirst()
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Den Eintrag gibt es in dieser Zone nicht."));
        if (r.istVerwaltet()) {
            throw KastraException.of(ErrorCode.CONFLICT, "Diesen Eintrag führt Kastra selbst. Es wurde nichts geändert.")
                    .hint("Lege unter demselben Namen einen eigenen Eintrag an; er geht Kastras Web-Einträgen vor.");
        }
        return r;
    }

    /** Prüft die Eingabe und setzt sie in den Eintrag. */
    private static void uebernehmen(DnsZone zone, DnsRecord r, EintragAnfrage body) {
        String name = DnsService.canonical(body.name());
        // The type is trimmed and upper-cased before the check, so txt is accepted as TXT.
        String type = body.type() == null ? "" : body.type().trim().toUpperCase(Locale.ROOT);
        String content = body.content() == null ? "" : body.content().trim();
        // A missing TTL becomes 3600; zero or a negative value is refused.
        int ttl = body.ttl() == null ? 3600 : body.ttl();
        // Every check adds its field to one exception, so a single answer names all wrong fields.
        // Nothing is written to the record until all checks pass, so on failure the record keeps
        // its old values.
        KastraException fehler = KastraException.of(ErrorCode.VALIDATION_FAILED);
        boolean falsch = false;
        if (!innerhalb(name, zone.getName())) {
            fehler.field("name", "nicht in der Zone " + zone.getName());
            falsch = true;
        }
        if (!TYPEN.contains(type)) {
            fehler.field("type", "einer von " + String.join(", ", TYPEN));
            falsch = true;
        }
        if (content.isEmpty()) {
            fehler.field("content", "Pflichtfeld");
            falsch = true;
        } else if (type.equals("TXT") && Spf.istSpf(content) && Spf.lookups(content) > Spf.MAX_LOOKUPS) {
            fehler.field("content", "SPF mit " + Spf.lookups(content) + " Abfragen, erlaubt sind " + Spf.MAX_LOOKUPS);
            falsch = true;
        }
        if (ttl < 1) {
            fehler.field("ttl", "mindestens 1");
            falsch = true;
        }
        if (falsch) {
            throw fehler;
        }
        // The name is stored without its trailing dot, while the zone check above used the
        // canonical form.
        r.setName(DnsService.trimDot(name));
        r.setType(type);
        r.setContent(content);
        r.setTtl(ttl);
        r.setDisabled(body.disabled());
    }

    /** Protokolliert die Änderung eines Eintrags, rollt aus und antwortet mit der Zone. */
    private Map<String, Object> geaendert(DnsZone zone, String action, DnsRecord r, String was) {
        // The same text goes into the audit entry and into the rollout reason; the note that the
        // record is switched off goes only into the audit entry.
        String text = r.getName() + " " + r.getType() + " " + r.getContent();
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), action,
                "dns_zone", String.valueOf(zone.getId()), "OK", text + (r.isDisabled() ? " (abgeschaltet)" : ""));
        ausrollen(zone, "Eintrag " + text + " " + was);
        return mitEintraegen(zone);
    }

    /**
     * Gleicht die Web-Einträge ab (ein Eintrag von Hand unter einem Namen geht ihnen vor) und rollt
     * aus; hat der Abgleich schon ausgerollt, nicht ein zweites Mal.
     */
    private void ausrollen(DnsZone zone, String grund) {
        if (!dns.webEintraege(zone.getName(), grund)) {
            dns.rollout(zone, grund);
        }
    }

    /** Liegt der Name in der Zone (gleich ihr oder darunter)? */
    private static boolean innerhalb(String name, String zone) {
        String n = DnsService.canonical(name);
        String z = DnsService.canonical(zone);
        return !z.isEmpty() && (n.equals(z) || n.endsWith("." + z));
    }

    private static Map<String, Object> describe(DnsZone z) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", z.getId());
        m.put("name", z.getName());
        m.put("kind", z.getKind());
        // Missing masters, server, subscription or vhost become an empty list or null, so a zone
        // with missing links can still be described.
        m.put("masters", z.getMasters() == null ? List.of() : Arrays.asList(z.getMasters()));
        m.put("dnssecEnabled", z.isDnssecEnabled());
        m.put("serverId", z.getServer() == null ? null : z.getServer().getId());
        m.put("subscriptionId", z.getSubscription() == null ? null : z.getSubscription().getId());
        m.put("vhostId", z.getVhost() == null ? null : z.getVhost().getId());
        return m;
    }

    private static Map<String, Object> mitEintraegen(DnsZone z) {
        Map<String, Object> m = describe(z);
        // Records are sorted by name and then by type, so the list comes in a fixed order. The
        // verwaltet flag tells the client which records vonHand will refuse to change or delete.
        m.put("records", z.getRecords().stream()
                .sorted(Comparator.comparing(DnsRecord::getName).thenComparing(DnsRecord::getType))
                .map(r -> {
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("id", r.getId());
                    e.put("name", r.getName());
                    e.put("type", r.getType());
                    e.put("content", r.getContent());
                    e.put("ttl", r.getTtl());
                    e.put("disabled", r.isDisabled());
                    e.put("quelle", r.getQuelle());
                    e.put("zweck", r.getZweck());
                    e.put("verwaltet", r.istVerwaltet());
                    return e;
                }).toList());
        return m;
    }
}
