/*
 * Turns everything gathered before a domain move into the list of checks the user sees, with no
 * data or node access of its own. pruefen reads the situation (DomainMoveLage), the computed group,
 * the cleaned subscription mapping and the node answers (Auskuenfte) and adds OK, WARN and ERROR
 * results: running moves, nodes, mapping, detaching, plan limits and quota, the files that move and
 * what they mention, occupied target paths, and on a node change disk space, runtimes, components,
 * roles, WildFly and certificates; finally what stays behind but names a moving path. Names that
 * start with "Grenze " and the name "Quota" mark the errors DomainMoveService lets force skip, and
 * "Laufender Umzug" is the one it reports as DOMAIN_MOVE_IN_PROGRESS. speicher compares the backup
 * storage of both nodes. The records carry the node answers.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.provisioning.MoveService.Check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Die Vorprüfung eines Domain-Umzugs — reine Auswertung dessen, was Panel und Nodes gemeldet
 * haben.
 */
public final class DomainMoveVorpruefung {

    /**
     * Only static methods and nested records are used, so the class is never instantiated.
     */
    private DomainMoveVorpruefung() {
    }

    /**
     * Was ein Node über Verzeichnisse gemeldet hat: Größe und Zahl der Dateien, Dateien, die ein
     * Muster nennen, welche Pfade es schon gibt und was darin liegt. {@code fehler} ist gesetzt,
     * wenn die Auskunft ausblieb.
     */
    public record Dateiauskunft(long groesse, int anzahl, List<String> treffer, boolean abgeschnitten,
            List<String> vorhanden, String fehler, Map<String, List<String>> inhalt) {

        /** Keine Auskunft nötig oder möglich: nichts gefunden, kein Fehler. */
        public static Dateiauskunft leer() {
            // Immutable empty lists and map with fehler null, so callers treat it as a successful
            // answer that found nothing; for example, the Zielpfade check then finds no occupied
            // paths and adds nothing.
            return new Dateiauskunft(0, 0, List.of(), false, List.of(), null, Map.of());
        }
    }

    /**
     * Was ein Node über Komponenten (Name → Zustand) und PHP (Version → Erweiterungen der
     * installierten, angefragten Versionen) gemeldet hat.
     */
    public record Knotenauskunft(Map<String, String> komponenten, Map<String, Set<String>> erweiterungen,
            String fehler) {
    }

    /** Alle Auskünfte für die Vorprüfung; Knotenauskünfte und Speicher nur bei einem Node-Wechsel. */
    public record Auskuenfte(Dateiauskunft quelle, Dateiauskunft ziel, Knotenauskunft zielK,
            Knotenauskunft quelleK, List<UmzugPfade.Datenquelle> datenquellen, String wildflyFehler,
            Check speicher, Dateiauskunft haupt, Map<String, String> pfade) {
    }

    /** Zustand, den eine Komponente melden muss, um als laufend zu gelten. */
    private static final String LAEUFT = "laeuft";

    /**
     * Prüft den Umzug der Gruppe. Ändert nichts.
     *
     * @param zuordnung Quell-Subscription → Ziel-Subscription, bereinigt
     * @param herausloesen ob der Nutzer nur die gewählte Domain herauslösen wollte
     */
    public static List<Check> pruefen(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe,
            Map<Long, Long> zuordnung, Auskuenfte a, boolean herausloesen) {
        // Each section below appends to this list in a fixed order, so the user sees the checks in
        // the same sequence on every run.
        List<Check> out = new ArrayList<>();
        DomainMoveLage.Knoten quelle = lage.quelle();
        DomainMoveLage.Knoten ziel = lage.ziel();
        Set<Long> ids = gruppe.domainIds();
        // Members of the group in the order lage lists them; the Compose check at the end and
        // every node-change check use only these, not all domains.
        List<DomainMoveLage.DomainInfo> mitglieder = lage.domains().stream()
                .filter(d -> ids.contains(d.id())).toList();

        // --- laufende Umzüge und Nodes --------------------------------------------------
        Set<Long> betroffen = new TreeSet<>(gruppe.subscriptions());
        // The group's source subscriptions plus every target, kept only where lage reports a
        // running move. For example, sources {12}, targets {15} and running {15, 20} leave {15},
        // giving one error naming 15.
        betroffen.addAll(zuordnung.values());
        betroffen.retainAll(lage.laufend());
        // A single error covers all affected subscriptions, however many there are.
        if (!betroffen.isEmpty()) {
            out.add(Check.error("Laufender Umzug", "An " + subs(lage, betroffen)
                    + " läuft gerade ein Umzug. Es darf immer nur einer laufen."));
        }

        // The source node is always checked; the target only on a node change, because otherwise
        // both are the same node.
        out.add(quelle.online()
                ? Check.ok("Quell-Node", quelle.hostname() + " ist verbunden.")
                : Check.error("Quell-Node", quelle.hostname() + " ist nicht verbunden."));
        if (lage.nodeWechsel()) {
            out.add(ziel.online()
                    ? Check.ok("Ziel-Node", ziel.hostname() + " ist verbunden.")
                    : Check.error("Ziel-Node", ziel.hostname() + " ist nicht verbunden."));
        }

        // --- Zuordnung ------------------------------------------------------------------
        Set<Long> ohneZiel = new TreeSet<>(gruppe.subscriptions());
        // Source subscriptions the mapping has no key for; the TreeSet gives them in ascending id
        // order in the message.
        ohneZiel.removeAll(zuordnung.keySet());
        if (!ohneZiel.isEmpty()) {
            out.add(Check.error("Zuordnung", "Die Gruppe reicht in " + subs(lage, ohneZiel)
                    + ". Wähle für jede eine Ziel-Subscription auf " + ziel.hostname() + "."));
        }
        // Distinct targets in ascending order, so a target shared by several sources is reported
        // once. The three cases are exclusive: an unknown id, a wrong or missing server (both
        // errors), and a suspended target, which is only a warning.
        for (Long z : new TreeSet<>(zuordnung.values())) {
            DomainMoveLage.Sub s = lage.subs().get(z);
            if (s == null) {
                out.add(Check.error("Zuordnung", "Die Ziel-Subscription " + z + " gibt es nicht."));
            } else if (s.serverId() == null || s.serverId() != ziel.id()) {
                out.add(Check.error("Zuordnung", s.name() + " liegt nicht auf " + ziel.hostname()
                        + ". Alle Ziele müssen auf demselben Node liegen."));
            } else if (s.suspended()) {
                out.add(Check.warn("Ziel-Subscription", s.name() + " ist gesperrt; die Domains sind "
                        + "nach dem Umzug nicht erreichbar, bis die Sperre fällt."));
            }
        }

        // --- Herauslösen ----------------------------------------------------------------
        if (herausloesen && !gruppe.herausloesen()) {
            // The user asked to detach, but the group result is not a detachment because the start
            // domain is a main domain; the whole tree moves, so this only warns.
            out.add(Check.warn("Herauslösen", lage.domain(lage.startId()).hostname()
                    + " ist eine Hauptdomain. Herauslösen gilt nur für Subdomains; es zieht der ganze Baum."));
        }
        // Parents that detaching would have to drag along but that stay behind make the move
        // impossible as chosen, so this is an error.
        if (!gruppe.konflikte().isEmpty()) {
            out.add(Check.error("Herauslösen", "Beim Herauslösen müssten übergeordnete Domains mitziehen, "
                    + "die zurückbleiben: " + String.join("; ", gruppe.konflikte())
                    + ". Ziehe die ganze Domain um oder löse die Verbindung vorher."));
        }
        for (Umzugsgruppe.Mitglied m : gruppe.herausgeloest()) {
            DomainMoveLage.DomainInfo d = lage.domain(m.id());
            if (d.wwwAlias() && !d.hostname().startsWith("www.")) {
                out.add(Check.warn("www-Name", d.hostname() + " wird Hauptdomain. Mit dem eingeschalteten "
                        + "www-Schalter gilt dann auch www." + d.hostname() + "."));
            }
            // The member has no zone of its own but its records sit in a zone that stays with the
            // source.
            if (!d.dnsZone() && d.zone() != null) {
                out.add(Check.warn("DNS", "Die Einträge von " + d.hostname() + " stehen in der Zone "
                        + d.zone() + ", die zurückbleibt."));
            }
        }

        // --- Grenzen und Quota der Ziele ---------------------------------------------------
        grenzen(lage, gruppe, zuordnung, out);
        // Sum of the sizes of exactly those databases whose ids the group moves.
        long dbGroesse = lage.datenbanken().stream()
                .filter(db -> gruppe.datenbankIds().contains(db.id()))
                .mapToLong(DomainMoveLage.DbInfo::groesse).sum();
        // Files reported by the source node plus the database sizes; the same total feeds the
        // disk-space check on a node change.
        long daten = a.quelle().groesse() + dbGroesse;
        // Only the single target subscription from lage is checked; a null or non-positive quota
        // means no entry at all. Example: 6 GiB of data against a 5 GiB quota gives an error, and
        // against 8 GiB an OK.
        Long quota = lage.zielSub().quotaBytes();
        if (quota != null && quota > 0) {
            out.add(daten > quota
                    ? Check.error("Quota", "Die umziehenden Daten (" + gib(daten) + ") übersteigen allein "
                            + "die Quota von " + lage.zielSub().name() + " (" + gib(quota) + ").")
                    : Check.ok("Quota", gib(daten) + " ziehen um; die Quota von " + lage.zielSub().name()
                            + " beträgt " + gib(quota) + "."));
        }

        // --- Dateien ---------------------------------------------------------------------
        if (quelle.online()) {
            // Runs only when the source is online; when it is offline, the Quell-Node error
            // already stands and no Dateien entry is added.
            out.add(a.quelle().fehler() != null
                    ? Check.error("Dateien", "Auf " + quelle.hostname() + " ließ sich nicht prüfen, was "
                            + "umzieht: " + a.quelle().fehler())
                    : Check.ok("Dateien", a.quelle().anzahl() + " Dateien mit " + gib(a.quelle().groesse())
                            + " ziehen um."));
        }
        // References found in moving files are only warned about, whether or not the count above
        // succeeded.
        if (!a.quelle().treffer().isEmpty()) {
            out.add(Check.warn("Verweise", "Diese Dateien nennen bisherige Pfade und werden nicht "
                    + "umgeschrieben: " + liste(a.quelle())));
        }
        // A failed answer about the main domain is only a warning, unlike a failed answer about
        // the target paths, which blocks.
        if (a.haupt().fehler() != null) {
            out.add(Check.warn("Verweise der Hauptdomain", "Ob die zurückbleibende Hauptdomain auf die "
                    + "umziehenden Verzeichnisse verweist, ließ sich nicht prüfen: " + a.haupt().fehler()));
        } else if (!a.haupt().treffer().isEmpty()) {
            out.add(Check.warn("Verweise der Hauptdomain", "Diese Dateien der zurückbleibenden Hauptdomain "
                    + "nennen umziehende Verzeichnisse: " + liste(a.haupt())));
        }

        // --- Zielpfade -------------------------------------------------------------------
        if (a.ziel().fehler() != null) {
            // Without the target's answer, free paths cannot be confirmed, so this is an error
            // rather than a warning.
            out.add(Check.error("Zielverzeichnisse", "Auf " + ziel.hostname() + " ließ sich nicht prüfen, "
                    + "ob die Zielpfade frei sind: " + a.ziel().fehler()));
        } else {
            // An existing but empty directory is free; one the node sent no listing for counts as
            // occupied.
            List<String> belegt = a.ziel().vorhanden().stream()
                    .filter(p -> !a.ziel().inhalt().containsKey(p) || !a.ziel().inhalt().get(p).isEmpty())
                    .toList();
            // Example: vorhanden [/a, /b] with inhalt {/a: []} leaves /a free and /b occupied, so
            // the error names only /b.
            if (!belegt.isEmpty()) {
                out.add(Check.error("Zielverzeichnisse", "Auf " + ziel.hostname() + " gibt es schon: "
                        + String.join(", ", belegt) + ". Es wird nichts überschrieben."));
            }
        }

        // The storage check is computed by the caller (see speicher); null means none was made,
        // and nothing is added.
        if (a.speicher() != null) {
            out.add(a.speicher());
        }
        // The node-change checks come after the storage check and before the checks on what stays
        // behind.
        if (lage.nodeWechsel()) {
            nodeWechsel(lage, gruppe, mitglieder, a, daten, out);
        }

        // --- was bleibt, aber umziehende Pfade nennt ------------------------------------------
        if (!a.pfade().isEmpty()) {
            // With no moving paths, this whole section is skipped. A cronjob tied to a moving
            // vhost moves along; one without a vhost or tied to a staying vhost warns if its
            // command names a moving path.
            for (DomainMoveLage.CronInfo c : lage.cronjobs()) {
                boolean zieht = c.vhostId() != null && ids.contains(c.vhostId());
                if (!zieht && UmzugPfade.nennt(c.command(), a.pfade())) {
                    out.add(Check.warn("Cronjob", "Der Cronjob " + c.id() + " bleibt zurück, nennt aber ein "
                            + "umziehendes Verzeichnis: " + c.command()));
                }
            }
            for (DomainMoveLage.DomainInfo d : lage.domains()) {
                // Only domains that stay are checked for their own configuration naming a moving
                // path.
                if (!ids.contains(d.id()) && UmzugPfade.nennt(d.eigeneKonfig(), a.pfade())) {
                    out.add(Check.warn("Eigene Konfiguration", d.hostname() + " bleibt zurück, nennt in "
                            + "der eigenen Konfiguration aber ein umziehendes Verzeichnis."));
                }
            }
            // Only moving members are checked, because their compose files move unchanged.
            for (DomainMoveLage.DomainInfo d : mitglieder) {
                if (UmzugPfade.nennt(d.compose(), a.pfade())) {
                    out.add(Check.warn("Compose", "Die Compose-Datei von " + d.hostname() + " nennt bisherige "
                            + "Pfade; sie wird nicht umgeschrieben."));
                }
            }
        }
        // The list may hold only OK and WARN entries; deciding whether to proceed is left to the
        // caller.
        return out;
    }

    /** Domains, Datenbanken und Postfächer je Ziel-Subscription gegen die Grenzen ihres Tarifs. */
    private static void grenzen(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe, Map<Long, Long> zuordnung,
            List<Check> out) {
        // Only what changes subscription counts; a member whose source maps onto itself adds nothing.
        Map<Long, long[]> zuwachs = new LinkedHashMap<>();
        // Growth per target: index 0 counts main domains, 1 databases and 2 mailboxes. The
        // LinkedHashMap keeps targets in first-seen order for the messages.
        for (Umzugsgruppe.Mitglied m : gruppe.hauptdomains()) {
            Long z = zuordnung.get(m.subscriptionId());
            if (z != null && z != m.subscriptionId()) {
                zuwachs.computeIfAbsent(z, k -> new long[3])[0]++;
            }
        }
        for (Umzugsgruppe.DbMitglied db : gruppe.datenbanken()) {
            Long z = zuordnung.get(db.subscriptionId());
            if (z != null && z != db.subscriptionId()) {
                zuwachs.computeIfAbsent(z, k -> new long[3])[1]++;
            }
        }
        // Mail counts its number of mailboxes, not one per domain, and only for mail entries bound
        // to a vhost in the group.
        for (DomainMoveLage.MailInfo mi : lage.mail()) {
            Long z = zuordnung.get(mi.subscriptionId());
            if (mi.vhostId() != null && gruppe.domainIds().contains(mi.vhostId())
                    && z != null && z != mi.subscriptionId()) {
                zuwachs.computeIfAbsent(z, k -> new long[3])[2] += mi.postfaecher();
            }
        }
        zuwachs.forEach((z, n) -> {
            DomainMoveLage.Sub s = lage.subs().get(z);
            // An unknown target is skipped here because pruefen already reported it under
            // Zuordnung.
            if (s == null) {
                return;
            }
            // Each of the three limits is checked independently, so one target can yield up to
            // three errors.
            grenze(out, "Grenze Domains", s, "Hauptdomains", s.hauptdomains(), n[0], s.maxDomains());
            grenze(out, "Grenze Datenbanken", s, "Datenbanken", s.datenbanken(), n[1], s.maxDatabases());
            grenze(out, "Grenze Postfächer", s, "Postfächer", s.postfaecher(), n[2], s.maxMailboxes());
        });
    }

    /**
     * Nothing is added when nothing is added to the count or no maximum is stored. Reaching the
     * maximum exactly passes. Example: jetzt 9, dazu 2, max 10 gives 11 > 10, so the error "hätte
     * 11 Hauptdomains".
     */
    private static void grenze(List<Check> out, String name, DomainMoveLage.Sub s, String was, long jetzt,
            long dazu, Integer max) {
        if (dazu == 0 || max == null) {
            return;
        }
        if (jetzt + dazu > max) {
            out.add(Check.error(name, s.name() + " hätte " + (jetzt + dazu) + " " + was + ", der Tarif erlaubt "
                    + max + "."));
        }
    }

    /** Was nur beim Wechsel des Nodes zählt. */
    private static void nodeWechsel(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe,
            List<DomainMoveLage.DomainInfo> mitglieder, Auskuenfte a, long daten, List<Check> out) {
        DomainMoveLage.Knoten quelle = lage.quelle();
        DomainMoveLage.Knoten ziel = lage.ziel();

        // Platz: die Daten samt 20 % Reserve für die Datenbankabzüge.
        long gebraucht = daten + daten / 5;
        // Unknown free space is only a warning; known but too little is an error.
        if (ziel.plattenFrei() == null) {
            out.add(Check.warn("Plattenplatz", "Von " + ziel.hostname() + " ist der freie Platz noch unbekannt."));
        } else if (ziel.plattenFrei() < gebraucht) {
            out.add(Check.error("Plattenplatz", "Auf " + ziel.hostname() + " sind nur " + gib(ziel.plattenFrei())
                    + " frei, gebraucht werden " + gib(gebraucht) + "."));
        } else {
            out.add(Check.ok("Plattenplatz", "Frei sind " + gib(ziel.plattenFrei()) + ", gebraucht werden "
                    + gib(gebraucht) + "."));
        }

        // The target must list the role "web" explicitly, whatever else it offers.
        if (!ziel.rollen().contains("web")) {
            out.add(Check.error("Rolle", ziel.hostname() + " hat die Rolle web nicht."));
        }

        // PHP: installed versions come from the target's answer, extensions are compared with the
        // source's.
        Set<String> php = new TreeSet<>();
        // Distinct PHP versions of the members, sorted, so each version is checked once.
        mitglieder.stream().filter(d -> d.php() != null).forEach(d -> php.add(d.php()));
        for (String v : php) {
            // A missing or failed target answer gives one warning per version, and the extension
            // comparison is skipped.
            if (a.zielK() == null || a.zielK().fehler() != null) {
                out.add(Check.warn("PHP " + v, "Ob PHP " + v + " auf " + ziel.hostname() + " vorhanden ist, "
                        + "ließ sich nicht prüfen" + (a.zielK() == null ? "." : ": " + a.zielK().fehler())));
                continue;
            }
            // A version absent from the target's map counts as not installed.
            Set<String> dort = a.zielK().erweiterungen().get(v);
            if (dort == null) {
                out.add(Check.error("PHP " + v, "Auf " + ziel.hostname() + " nicht installiert."));
                continue;
            }
            // Missing extensions are the source's extensions for this version minus the target's;
            // with no source answer, the set is empty and the result is OK. Example: source {gd,
            // intl} and target {gd} warns about intl.
            Set<String> fehlen = new TreeSet<>(a.quelleK() == null
                    ? Set.of() : a.quelleK().erweiterungen().getOrDefault(v, Set.of()));
            fehlen.removeAll(dort);
            out.add(fehlen.isEmpty()
                    ? Check.ok("PHP " + v, "Auf " + ziel.hostname() + " vorhanden.")
                    : Check.warn("PHP " + v, "Auf " + ziel.hostname() + " fehlen die Erweiterungen "
                            + String.join(", ", fehlen) + "."));
        }
        Set<String> node = new TreeSet<>();
        mitglieder.stream().filter(d -> d.node() != null).forEach(d -> node.add(d.node()));
        for (String v : node) {
            // Each member's Node version must appear in the target's runtimes as "NODE:" followed
            // by the version, for example "NODE:20" for version "20".
            out.add(ziel.laufzeiten().contains("NODE:" + v)
                    ? Check.ok("Node " + v, "Auf " + ziel.hostname() + " vorhanden.")
                    : Check.error("Node " + v, "Auf " + ziel.hostname() + " nicht installiert."));
        }

        // Komponenten, die die Gruppe auf dem Ziel braucht.
        Set<String> noetig = new LinkedHashSet<>();
        // Insertion order (mariadb, redis, podman, apache) fixes the order in the combined warning
        // and in the per-component errors.
        if (!gruppe.datenbanken().isEmpty()) noetig.add("mariadb");
        if (mitglieder.stream().anyMatch(d -> d.redisDb() != null)) noetig.add("redis");
        if (mitglieder.stream().anyMatch(DomainMoveLage.DomainInfo::container)) noetig.add("podman");
        boolean apache = mitglieder.stream().anyMatch(d -> "nginx_apache".equals(d.vhostMode()));
        if (apache) noetig.add("apache");
        if (!noetig.isEmpty()) {
            if (a.zielK() == null || a.zielK().fehler() != null) {
                out.add(Check.warn("Komponenten", "Ob " + String.join(", ", noetig) + " auf " + ziel.hostname()
                        + " laufen, ließ sich nicht prüfen"
                        + (a.zielK() == null ? "." : ": " + a.zielK().fehler())));
            } else {
                for (String k : noetig) {
                    // Any reported state other than LAEUFT, including a component missing from the
                    // answer, is an error.
                    if (!LAEUFT.equals(a.zielK().komponenten().get(k))) {
                        out.add(Check.error("Komponente " + k, "Auf " + ziel.hostname() + " läuft " + k + " nicht."));
                    }
                }
            }
        }
        if (apache) {
            // Source modules minus target modules, checked only when a member uses nginx_apache;
            // missing modules only warn.
            Set<String> module = new TreeSet<>(quelle.apacheModule());
            module.removeAll(ziel.apacheModule());
            if (!module.isEmpty()) {
                out.add(Check.warn("Apache-Module", "Auf " + ziel.hostname() + " fehlen " + String.join(", ", module) + "."));
            }
        }

        // Mail und FTP brauchen die Rolle auf dem Ziel.
        List<DomainMoveLage.MailInfo> mail = lage.mail().stream()
                .filter(mi -> mi.vhostId() != null && gruppe.domainIds().contains(mi.vhostId())).toList();
        // Mail entries bound to moving vhosts require the target's mail role; without it, this is
        // an error.
        if (!mail.isEmpty() && !ziel.mail()) {
            out.add(Check.error("Mail", "Auf " + ziel.hostname() + " ist die Mail-Rolle nicht aktiv, es ziehen aber "
                    + mail.size() + " Maildomains mit."));
        }
        for (DomainMoveLage.MailInfo mi : mail) {
            // Each moving mail domain with an archive gets its own warning, because the archive
            // stays on the source.
            if (mi.archiv()) {
                out.add(Check.warn("Mailarchiv", "Das Archiv von " + mi.name() + " bleibt auf " + quelle.hostname()
                        + "; neue Mails archiviert es erst, wenn es auf " + ziel.hostname() + " eingerichtet ist."));
            }
        }
        // Whether an FTP access moves is decided by DomainMovePlan.ziehtMit, the same rule the
        // plan uses.
        boolean ftp = lage.zugaenge().stream()
                .anyMatch(z -> "ftp".equals(z.art()) && DomainMovePlan.ziehtMit(z, lage, gruppe));
        if (ftp && !ziel.ftp()) {
            out.add(Check.error("FTP", "Auf " + ziel.hostname() + " ist FTP nicht aktiv, es ziehen aber FTP-Zugänge mit."));
        }

        // WildFly zieht nur als Ganzes um, und je Node gibt es höchstens einen.
        if (gruppe.wildfly()) {
            // A moving WildFly is blocked if the target already has one; otherwise the warning
            // gives the source version and the reasons from the group.
            out.add(lage.wildflyZiel()
                    ? Check.error("WildFly", "Auf " + ziel.hostname() + " gibt es schon einen WildFly; "
                            + "je Node gibt es nur einen.")
                    : Check.warn("WildFly", "WildFly " + lage.wildflyQuelle().version() + " zieht mit und ist "
                            + "während des Umzugs gestoppt: " + String.join("; ", gruppe.wildflyGruende())));
        }
        // This warning is independent of whether WildFly moves.
        if (a.wildflyFehler() != null) {
            out.add(Check.warn("WildFly-Konfiguration", "Die standalone.xml ließ sich nicht lesen ("
                    + a.wildflyFehler() + "); welche Datenbanken WildFly nutzt, ist unbekannt."));
        }

        // Zertifikate: Let's Encrypt stellt das Ziel neu aus, Wildcards brauchen DNS.
        long le = mitglieder.stream().filter(DomainMoveLage.DomainInfo::letsencrypt).count();
        // Let's Encrypt members are counted into one OK entry rather than one per domain.
        if (le > 0) {
            out.add(Check.ok("Zertifikate", le + " Let's-Encrypt-Zertifikat(e) stellt " + ziel.hostname()
                    + " neu aus."));
        }
        for (DomainMoveLage.DomainInfo d : mitglieder) {
            // Only members that have a certificate and a wildcard get this warning.
            if (d.zertifikat() && d.wildcard()) {
                out.add(Check.warn("Zertifikat " + d.hostname(), "Das Wildcard-Zertifikat muss auf "
                        + ziel.hostname() + " über DNS neu ausgestellt werden."));
            }
        }
    }

    /**
     * Vergleicht den Sicherungsspeicher beider Nodes. Über ihn läuft das Übertragungs-Repository;
     * ohne gemeinsamen Speicher kommt das Ziel nicht an die Sicherung.
     */
    public static Check speicher(String quelleHost, BackupService.Speicher quelle, String zielHost,
            BackupService.Speicher ziel) {
        // Checks in order: source storage missing, then target storage missing, then equal storage
        // via equals; anything else is two different storages, which is an error.
        if (quelle == null) {
            return Check.error("Sicherungsspeicher", "Auf " + quelleHost + " ist kein Sicherungsspeicher eingerichtet.");
        }
        if (ziel == null) {
            return Check.error("Sicherungsspeicher", "Auf " + zielHost + " ist kein Sicherungsspeicher eingerichtet. "
                    + "Der Umzug läuft über ein Repository darin.");
        }
        if (quelle.equals(ziel)) {
            return Check.ok("Sicherungsspeicher", "Beide Nodes binden " + quelle.beschreibung() + " ein.");
        }
        return Check.error("Sicherungsspeicher", "Die beiden Nodes binden verschiedene Speicher ein ("
                + quelle.beschreibung() + " und " + ziel.beschreibung() + "). " + zielHost
                + " käme an die Übertragung nicht heran.");
    }

    /** Namen der Subscriptions, etwa {@code "kunde-a (12), kunde-b (15)"}. */
    private static String subs(DomainMoveLage lage, Set<Long> ids) {
        // An id that lage does not know appears as the bare number.
        List<String> out = new ArrayList<>();
        for (Long id : ids) {
            DomainMoveLage.Sub s = lage.subs().get(id);
            out.add(s == null ? String.valueOf(id) : s.name() + " (" + id + ")");
        }
        return String.join(", ", out);
    }

    private static String liste(Dateiauskunft d) {
        // Example: treffer [a.php, b.php] with abgeschnitten true gives "a.php, b.php und
        // weitere.".
        return String.join(", ", d.treffer()) + (d.abgeschnitten() ? " und weitere" : "") + ".";
    }

    private static String gib(long bytes) {
        // Binary gigabytes with one decimal and a German comma; for example, 1610612736 bytes
        // gives "1,5 GiB".
        return String.format(Locale.GERMAN, "%.1f GiB", bytes / 1024.0 / 1024.0 / 1024.0);
    }
}
