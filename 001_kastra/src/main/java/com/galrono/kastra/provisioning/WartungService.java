/*
 * Switches maintenance mode on or off for a single vhost or a whole subscription, stores a
 * validated list of IP addresses and CIDR networks as exceptions, and works out the effective
 * state of a vhost. Both setters follow one order: resolve the visible entity, validate the whole
 * list (which may throw before anything changes), set and save, write an audit record, then start
 * an asynchronous apply for the subscription's server. They return that job's id, or null.
 * Resolution reads the vhost's own flag, its ancestors from vorfahren() and its subscription, with
 * the own flag taking precedence over ancestors and ancestors over the subscription.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.CurrentUser;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Der Wartungsmodus mit einer Liste von IP-Adressen und Netzen als Ausnahmen.
 *
 * <p>Gesetzt wird er auf zwei Ebenen: an einer Domain (Vhost) und an einer Domain-Gruppe
 * (Subscription). Eine gesetzte Gruppe wirkt auf alle Domains darunter, eine Domain auf die
 * Domains unter ihr. Nach jeder Änderung wird ein Apply-Lauf für den Server gestartet.
 */
@Service
public class WartungService {

    /** Höchstzahl der Ausnahmen je Domain oder Domain-Gruppe. */
    private static final int MAX_AUSNAHMEN = 64;

    private final VhostRepository vhosts;
    private final SubscriptionRepository subscriptions;
    private final VhostService vhostService;
    private final SubscriptionService subscriptionService;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public WartungService(VhostRepository vhosts,
                          SubscriptionRepository subscriptions,
                          VhostService vhostService,
                          SubscriptionService subscriptionService,
                          ApplyService apply,
                          AuditService audit,
                          CurrentUser currentUser) {
        this.vhosts = vhosts;
        this.subscriptions = subscriptions;
        this.vhostService = vhostService;
        this.subscriptionService = subscriptionService;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    /** Woher der wirksame Wartungsmodus einer Domain kommt. */
    public enum Quelle {
        /**
         * AUS means that no level has its switch set. The other three name the level that decides,
         * in the precedence zustand(Vhost) applies: EIGEN before DOMAIN before SUBSCRIPTION.
         */
        EIGEN, DOMAIN, SUBSCRIPTION, AUS
    }

    /**
     * Der Wartungszustand einer einzelnen Domain.
     *
     * @param eigen         der eigene Schalter dieser Domain
     * @param aktiv         ob der Wartungsmodus an der Domain wirksam ist
     * @param quelle        woher der wirksame Wartungsmodus kommt
     * @param herkunft      Hostname der übergeordneten Domain, von der er kommt
     * @param herkunftId    Id der übergeordneten Domain, von der er kommt
     * @param subscriptionId Id der Domain-Gruppe der Domain
     * @param ausnahmen     die eigenen Ausnahmen dieser Domain
     * @param aktiveAusnahmen alle Ausnahmen, die wirksam sind (geerbt und eigene)
     */
    public record Zustand(boolean eigen, boolean aktiv, Quelle quelle, String herkunft,
                          Long herkunftId, Long subscriptionId,
                          List<String> ausnahmen, List<String> aktiveAusnahmen) {}

    // ----- Domain (Vhost) -----

    @Transactional(readOnly = true)
    public Zustand fuerDomain(long vhostId) {
        return zustand(vhostService.requireVisible(vhostId));
    }

    @Transactional
    public Long setzeFuerDomain(long vhostId, boolean an, List<String> ausnahmen) {
        // Visibility is checked first, then the list is validated in full, so an invalid entry
        // throws before the vhost is touched and nothing is saved.
        Vhost v = vhostService.requireVisible(vhostId);
        String[] geprueft = pruefeAusnahmen(ausnahmen);

        // The allow list is replaced, not merged. Passing null or an empty list with an=true
        // leaves maintenance on with no own exceptions, while inherited ones still apply through
        // aktiveAusnahmen.
        v.setMaintenance(an);
        v.setMaintenanceAllow(geprueft);
        vhosts.save(v);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                an ? "VHOST_WARTUNG_AN" : "VHOST_WARTUNG_AUS",
                "vhost", String.valueOf(v.getId()), "OK", "ausnahmen=" + geprueft.length);

        // The apply is started with this vhost's id. The result is the job id, or null when the
        // vhost has no subscription, the subscription has no server, or applyAsync returns no job.
        return rollout(v.getSubscription(), v,
                "Wartungsmodus für " + v.getHostname() + (an ? " eingeschaltet" : " abgeschaltet"));
    }

    // ----- Domain-Gruppe (Subscription) -----

    @Transactional(readOnly = true)
    public Zustand fuerSubscription(long subscriptionId) {
        Subscription sub = subscriptionService.requireVisible(subscriptionId);
        List<String> eigene = liste(sub.getMaintenanceAllow());
        // A subscription has no level above it, so eigen and aktiv are both its own flag, the
        // herkunft fields stay null, and one list serves as both own and effective exceptions.
        return new Zustand(sub.isMaintenance(), sub.isMaintenance(),
                sub.isMaintenance() ? Quelle.EIGEN : Quelle.AUS, null, null, sub.getId(), eigene, eigene);
    }

    @Transactional
    public Long setzeFuerSubscription(long subscriptionId, boolean an, List<String> ausnahmen) {
        Subscription sub = subscriptionService.requireVisible(subscriptionId);
        // Same order as for a vhost: validation can throw before the subscription is changed.
        String[] geprueft = pruefeAusnahmen(ausnahmen);

        sub.setMaintenance(an);
        sub.setMaintenanceAllow(geprueft);
        subscriptions.save(sub);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                an ? "SUBSCRIPTION_WARTUNG_AN" : "SUBSCRIPTION_WARTUNG_AUS",
                "subscription", String.valueOf(sub.getId()), "OK", "ausnahmen=" + geprueft.length);

        // Passing null as the vhost makes rollout hand applyAsync a null vhost id, so the job is
        // started with only the server and subscription ids.
        return rollout(sub, null,
                "Wartungsmodus der Subscription " + sub.getName() + (an ? " eingeschaltet" : " abgeschaltet"));
    }

    // ----- Auflösung -----

    private Zustand zustand(Vhost v) {
        // A vhost without a subscription can still be in maintenance through its own flag or an
        // ancestor's.
        Subscription sub = v.getSubscription();
        boolean vonSubscription = sub != null && sub.isMaintenance();

        // Von den Vorfahren mit Schalter zählt der letzte in der Reihenfolge von vorfahren().
        Vhost vorfahrInWartung = null;
        for (Vhost vorfahr : v.vorfahren()) {
            if (vorfahr.isMaintenance()) {
                vorfahrInWartung = vorfahr;
            }
        }

        Quelle quelle;
        String herkunft = null;
        Long herkunftId = null;
        // Precedence is own switch, then ancestor, then subscription. A vhost whose own switch is
        // on reports EIGEN even when its subscription is also on, and herkunft stays null.
        if (v.isMaintenance()) {
            quelle = Quelle.EIGEN;
        } else if (vorfahrInWartung != null) {
            quelle = Quelle.DOMAIN;
            herkunft = vorfahrInWartung.getHostname();
            herkunftId = vorfahrInWartung.getId();
        } else if (vonSubscription) {
            quelle = Quelle.SUBSCRIPTION;
        } else {
            quelle = Quelle.AUS;
        }

        // This agrees with the static aktiv(Vhost), which checks the same three levels.
        boolean aktiv = quelle != Quelle.AUS;
        // ausnahmen holds only the vhost's own entries, while aktiveAusnahmen also gathers those
        // of the subscription and the ancestors.
        return new Zustand(v.isMaintenance(), aktiv, quelle, herkunft, herkunftId,
                sub == null ? null : sub.getId(), liste(v.getMaintenanceAllow()),
                aktiveAusnahmen(v));
    }

    /**
     * Alle Ausnahmen, die an dieser Domain wirksam sind: die der Domain-Gruppe, die der Domains
     * darüber und die eigenen. Doppelte fallen weg.
     */
    public static List<String> aktiveAusnahmen(Vhost v) {
        // LinkedHashSet keeps each entry at its first position, so the order is subscription, then
        // ancestors in vorfahren() order, then own entries. Lists are collected from every level
        // whether or not that level's switch is set. Example: subscription [a, b] and own [b, c]
        // give [a, b, c].
        Set<String> alle = new LinkedHashSet<>();
        if (v.getSubscription() != null) {
            alle.addAll(liste(v.getSubscription().getMaintenanceAllow()));
        }
        for (Vhost vorfahr : v.vorfahren()) {
            alle.addAll(liste(vorfahr.getMaintenanceAllow()));
        }
        alle.addAll(liste(v.getMaintenanceAllow()));
        // List.copyOf yields an unmodifiable list.
        return List.copyOf(alle);
    }

    /** Ob der Wartungsmodus an der Domain wirksam ist, gleich woher der Schalter stammt. */
    public static boolean aktiv(Vhost v) {
        // Returns at the first level with its switch set. Unlike zustand, it does not record which
        // level that was.
        if (v.isMaintenance()) return true;
        if (v.getSubscription() != null && v.getSubscription().isMaintenance()) return true;
        for (Vhost vorfahr : v.vorfahren()) {
            if (vorfahr.isMaintenance()) return true;
        }
        return false;
    }

    private static List<String> liste(String[] werte) {
        // A null array means nothing is stored. The result is unmodifiable, and List.of rejects
        // null elements, so a stored array must not contain null; pruefeAusnahmen never produces
        // one.
        return werte == null ? List.of() : List.of(werte);
    }

    // ----- Prüfung der Ausnahmen -----

    /**
     * Prüft und bereinigt die Eingabe, bevor etwas gespeichert wird. Eine ungültige Liste führt
     * nicht dazu, dass nur ein Teil übernommen wird.
     *
     * @throws KastraException bei einem ungültigen Eintrag oder bei mehr als 64 Einträgen
     */
    private static String[] pruefeAusnahmen(List<String> roh) {
        // A null list clears the exceptions, because the setters then store an empty array.
        if (roh == null) return new String[0];

        Set<String> gesehen = new LinkedHashSet<>();
        List<String> out = new ArrayList<>();
        for (String eintrag : roh) {
            String wert = eintrag == null ? "" : eintrag.trim();
            if (wert.isEmpty()) continue;          // Leerzeilen stören nicht
            // Every entry is validated before the size check, so an invalid entry is reported even
            // when the list is also too long.
            pruefeEintrag(wert);
            if (gesehen.add(wert)) {               // Dubletten fallen lautlos weg
                out.add(wert);
            }
        }
        // The limit applies after blanks and duplicates are dropped, so 70 lines containing 10
        // duplicates pass as 60.
        if (out.size() > MAX_AUSNAHMEN) {
            throw KastraException.of(ErrorCode.WARTUNG_ZU_VIELE_AUSNAHMEN,
                    "Es sind " + out.size() + " Ausnahmen eingetragen, erlaubt sind " + MAX_AUSNAHMEN
                            + ". Es wurde nichts gespeichert.")
                    .hint("Mehrere Adressen aus demselben Netz lassen sich als ein Netz in CIDR-Schreibweise eintragen, etwa 192.0.2.0/24.");
        }
        return out.toArray(new String[0]);
    }

    /**
     * Eine einzelne Adresse oder ein Netz in CIDR-Schreibweise. Ein Hostname wird abgelehnt.
     * Aufgenommen wird am Ende nur, was {@code InetAddress} als Adresse auflöst.
     */
    private static void pruefeEintrag(String wert) {
        String adresse = wert;
        int schraeg = wert.indexOf('/');
        if (schraeg >= 0) {
            adresse = wert.substring(0, schraeg);
            String praefixTeil = wert.substring(schraeg + 1);
            int praefix;
            try {
                // Integer.parseInt accepts a leading sign, so "/+24" parses as 24, and "/-1"
                // parses but is then rejected by the range check.
                praefix = Integer.parseInt(praefixTeil);
            } catch (NumberFormatException e) {
                throw ungueltig(wert, "Die Präfixlänge nach dem Schrägstrich ist keine Zahl.");
            }
            boolean v6 = adresse.contains(":");
            if (praefix < 0 || praefix > (v6 ? 128 : 32)) {
                throw ungueltig(wert, "Die Präfixlänge muss zwischen 0 und " + (v6 ? 128 : 32) + " liegen.");
            }
        }

        // An entry such as "/24" leaves an empty address and is rejected here.
        if (!istIpAdresse(adresse)) {
            throw ungueltig(wert, "Erwartet wird eine IP-Adresse oder ein Netz in CIDR-Schreibweise, kein Hostname.");
        }
    }

    private static boolean istIpAdresse(String adresse) {
        if (adresse.isEmpty()) return false;
        // Grob vorprüfen, damit {@code getByName} einen Hostnamen gar nicht erst bekommt.
        // Das Ja darf {@code getByName} allein.
        boolean v6 = adresse.contains(":");
        // IPv4 text may hold only digits and dots. IPv6 text may hold only hex digits, colons and
        // dots, the dots allowing embedded IPv4 forms.
        if (!v6 && !adresse.matches("^[0-9.]+$")) return false;
        if (v6 && !adresse.matches("^[0-9A-Fa-f:.]+$")) return false;
        try {
            // IPv6 text is wrapped in brackets, a literal form getByName accepts. Any exception,
            // UnknownHostException included, counts as not an address.
            InetAddress.getByName(v6 ? "[" + adresse + "]" : adresse);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw ungueltig(...) and each
     * branch visibly ends there.
     */
    private static KastraException ungueltig(String wert, String grund) {
        return KastraException.of(ErrorCode.WARTUNG_AUSNAHME_UNGUELTIG,
                        "\"" + wert + "\" ist keine gültige Ausnahme. " + grund + " Es wurde nichts gespeichert.")
                .hint("Eine einzelne Adresse (192.0.2.10, 2001:db8::1) oder ein Netz in CIDR-Schreibweise (192.0.2.0/24).");
    }

    // ----- Rollout -----

    private Long rollout(Subscription sub, Vhost v, String grund) {
        // With no subscription or no server the change stays saved, but no job starts and the
        // caller gets null.
        if (sub == null) return null;
        Server server = sub.getServer();
        if (server == null) return null;
        Job job = apply.applyAsync(server.getId(), sub.getId(), v == null ? null : v.getId(), grund);
        return job == null ? null : job.getId();
    }
}
