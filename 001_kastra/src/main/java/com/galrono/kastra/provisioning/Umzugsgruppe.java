/*
 * Works out which domains and databases must move together when one domain is moved, as a fixed
 * point built from plain input records, with no data access. The starting tree comes from the
 * chosen domain's root, or from the domain alone when detaching. The loop in berechne then
 * alternates two jumps until a pass adds nothing. One jump follows databases that touch a member
 * to all their other domains. The other, only on a node change with WildFly present, pulls in
 * every domain that reaches WildFly and its datasources. Aufnahme holds the shared maps and
 * decides how much of a newly touched tree is taken. Ergebnis freezes everything into immutable
 * lists.
 */
package com.galrono.kastra.provisioning;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Die Abhängigkeiten-Abfrage vor einem Umzug — reine Fachlogik ohne
 * Daten-Anbindung.
 *
 * <p>Bewegt wird nie eine einzelne Domain, sondern eine Gruppe:
 * <br>Domain → Datenbank(en) → deren weitere Domains → …
 * <br>Nebenbedingung: Wechselt der Umzug den Node und erreicht ein Mitglied
 * WildFly, ziehen alle Domains mit, die WildFly ebenfalls erreichen, samt
 * seinen Datenquellen.</p>
 *
 * <p>Die Subscriptions des Ergebnisses sind die Vereinigung der
 * Subscriptions der Startdomain, der Domains und der Datenbanken.</p>
 */
public final class Umzugsgruppe {

    private Umzugsgruppe() {}

    /** Eine Domain als Eingabe. */
    public record Domain(long id, Long parentId, String hostname, long subscriptionId,
                         boolean wildflyAccess, List<String> upstreams, String eigeneKonfig) {}

    /** Eine Datenbank als Eingabe. */
    public record Datenbank(long id, String name, long subscriptionId, Set<Long> vhostIds) {}

    /** WildFly auf dem Node: Wo er lauscht, woran er hängt. */
    public record Wildfly(Set<Integer> ports, Set<String> datenquellen) {}

    /**
     * One moved domain and the reason it was taken. The first reason recorded for an id stays,
     * because later additions skip ids that are already present.
     */
    public record Mitglied(long id, String hostname, long subscriptionId, Long parentId, String grund) {}

    public record DbMitglied(long id, String name, long subscriptionId, String grund) {}

    /**
     * Das Ergebnis — die berechnete Auswahl für einen Umzug. Jedes Mitglied
     * trägt seinen Grund.
     */
    public record Ergebnis(
            long startId,
            List<Mitglied> domains,
            List<DbMitglied> datenbanken,
            boolean wildfly,
            List<String> wildflyGruende,
            /** Die Vereinigung der Subscription-Ids. */
            List<Long> subscriptions,
            /**
             * Herausgelöst berechnet wurde: gezogen wird nur die gewählte
             * Domain mit ihren Subdomains statt des ganzen Baums.
             */
            boolean herausloesen,
            /**
             * Vorfahren der gewählten Domain, die beim Herauslösen hätten
             * mitziehen müssen und deshalb nicht aufgenommen wurden.
             */
            List<String> konflikte) {

        /**
         * Keeps the insertion order of the member list, so the first id is always the first domain
         * added.
         */
        public Set<Long> domainIds() {
            Set<Long> out = new LinkedHashSet<>();
            domains.forEach(m -> out.add(m.id()));
            return out;
        }

        public Set<Long> datenbankIds() {
            Set<Long> out = new LinkedHashSet<>();
            datenbanken.forEach(m -> out.add(m.id()));
            return out;
        }

        /** Mitglieder ohne Elterndomain oder deren Elterndomain nicht mitzieht. */
        public List<Mitglied> hauptdomains() {
            // A member whose parent is not part of the group counts as a main domain here, so a
            // detached subdomain appears both here and in herausgeloest.
            Set<Long> ids = domainIds();
            return domains.stream()
                    .filter(m -> m.parentId() == null || !ids.contains(m.parentId()))
                    .toList();
        }

        /** Subdomains, deren Elterndomain nicht mitzieht. */
        public List<Mitglied> herausgeloest() {
            // Unlike hauptdomains, top-level domains (parentId null) are excluded.
            Set<Long> ids = domainIds();
            return domains.stream()
                    .filter(m -> m.parentId() != null && !ids.contains(m.parentId()))
                    .toList();
        }
    }

    /**
     * Berechnet die Umzugsgruppe als Fixpunkt über Domains und Datenbanken.
     * Hängt eine Datenbank an einem Mitglied, ziehen all ihre Domains mit.
     *
     * @param startId    die gewählte Domain.
     * @param domains    alle Domains, unter denen gesucht wird.
     * @param datenbanken alle Datenbanken, unter denen gesucht wird.
     * @param nodeWechsel ob der Umzug den Node wechselt; nur dann wird WildFly
     *                    berücksichtigt.
     * @param wildfly    Ports und Datenquellen des WildFly-Nodes, oder {@code null}.
     */
    public static Ergebnis berechne(long startId,
                                    Collection<Domain> domains,
                                    Collection<Datenbank> datenbanken,
                                    boolean nodeWechsel,
                                    Wildfly wildfly) {
        // Whole-tree mode: the same computation with detaching switched off.
        return berechne(startId, domains, datenbanken, nodeWechsel, wildfly, false);
    }

    /**
     * Wie oben — mit {@code herausloesen} für den Modus „gib diese Domain
     * raus, nicht den ganzen Baum".
     */
    public static Ergebnis berechne(long startId,
                                    Collection<Domain> domains,
                                    Collection<Datenbank> datenbanken,
                                    boolean nodeWechsel,
                                    Wildfly wildfly,
                                    boolean herausloesen) {

        // Indexes the input by id; if an id occurs twice, the later record wins.
        Map<Long, Domain> alle = new LinkedHashMap<>();
        domains.forEach(d -> alle.put(d.id(), d));

        // Every start id must be present, because its root, subscription and parent chain are read
        // from this record.
        Domain start = alle.get(startId);
        if (start == null) {
            throw new IllegalArgumentException("Die Startdomain " + startId + " fehlt in der Eingabe.");
        }
        // Follows parent links upward; a parent missing from the input ends the climb, so that
        // domain becomes its own root.
        Domain wurzel = wurzel(start, alle);
        // Detaching only takes effect for a subdomain. For a top-level domain the whole tree is
        // computed and the result reports herausloesen as false.
        boolean loesen = herausloesen && start.parentId() != null;

        Map<Long, Mitglied> mitglieder = new LinkedHashMap<>();
        Map<Long, DbMitglied> dbs = new LinkedHashMap<>();
        List<String> wildflyGruende = new ArrayList<>();
        Set<String> konflikte = new LinkedHashSet<>();

        // Shares the same member map and conflict set with the loop below, so every addition it
        // makes is seen by the next pass.
        Aufnahme aufnahme = new Aufnahme(start, wurzel, loesen, alle, mitglieder, konflikte);

        if (loesen) {
            // Nur die gewählte Domain mit ihren Subdomains.
            baum(start, "gewählt", alle, mitglieder);
        } else {
            // The whole tree is seeded from the root. Example: choosing shop.example.org under
            // example.org gives the root the reason "Hauptdomain von shop.example.org" and each
            // descendant "Subdomain von example.org".
            baum(wurzel, wurzel.id() == startId ? "gewählt" : "Hauptdomain von " + start.hostname(),
                    alle, mitglieder);
        }

        // Set only once WildFly has been pulled in; from then on databases named among its
        // datasources join even without a member host.
        boolean wildflyDabei = false;
        // Fixed-point loop: each pass only adds to the maps, and a pass that adds nothing ends it.
        // Input is finite, so it terminates.
        boolean neu = true;
        while (neu) {
            neu = false;

            // Datenbanken der Mitglieder aufnehmen, dann deren weitere Domains
            for (Datenbank db : datenbanken) {
                // The anchor is the first vhost of the database, in the set's iteration order,
                // that is already a member; its hostname goes into the reasons.
                Long anker = null;
                for (Long v : db.vhostIds()) {
                    if (mitglieder.containsKey(v)) { anker = v; break; }
                }
                boolean ausWildfly = wildflyDabei && wildfly != null
                        && wildfly.datenquellen().contains(db.name());
                // A database that neither touches a member nor is a WildFly datasource is left for
                // a later pass, which may reach it after the group has grown.
                if (anker == null && !ausWildfly) continue;

                // The database is recorded once, but its vhosts are scanned on every pass in which
                // it qualifies.
                if (!dbs.containsKey(db.id())) {
                    String grund = anker != null
                            ? "gehört zu " + mitglieder.get(anker).hostname()
                            : "Datenquelle von WildFly";
                    dbs.put(db.id(), new DbMitglied(db.id(), db.name(), db.subscriptionId(), grund));
                    neu = true;
                }

                // Vhost ids that do not name a known domain are skipped.
                for (Long v : db.vhostIds()) {
                    Domain d = alle.get(v);
                    if (d == null || mitglieder.containsKey(v)) continue;
                    // How much is taken is decided by Aufnahme.nimm: normally the whole tree of
                    // the domain's root, when detaching possibly only a branch or nothing.
                    if (aufnahme.nimm(d, "teilt die Datenbank " + db.name()
                            + " mit " + (anker != null ? mitglieder.get(anker).hostname() : "WildFly"))) {
                        neu = true;
                    }
                }
            }

            // WildFly und alle Domains, die ihn erreichen
            if (nodeWechsel && wildfly != null) {
                // Detection stops at the first member that reaches WildFly, so wildflyGruende
                // receives exactly one entry for the triggering member.
                if (!wildflyDabei) {
                    // Iterates over a snapshot of the current members.
                    for (Mitglied m : List.copyOf(mitglieder.values())) {
                        String grund = erreichtWildfly(alle.get(m.id()), wildfly.ports());
                        if (grund != null) {
                            wildflyDabei = true;
                            wildflyGruende.add(m.hostname() + " " + grund);
                            neu = true;
                            break;
                        }
                    }
                }
                if (wildflyDabei) {
                    // Once WildFly is in, every domain that reaches it is pulled in, even one
                    // unrelated to the group. Its datasources follow through the database branch
                    // in the next pass, which this sets neu for.
                    for (Domain d : alle.values()) {
                        if (mitglieder.containsKey(d.id())) continue;
                        String grund = erreichtWildfly(d, wildfly.ports());
                        if (grund == null) continue;
                        if (aufnahme.nimmWildfly(d, grund)) {
                            wildflyGruende.add(d.hostname() + " " + grund);
                            neu = true;
                        }
                    }
                }
            }
        }

        // The start domain's subscription is added first, so it always leads the list even when
        // its own tree does not appear among the members.
        Set<Long> subs = new LinkedHashSet<>();
        subs.add(start.subscriptionId());
        mitglieder.values().forEach(m -> subs.add(m.subscriptionId()));
        dbs.values().forEach(m -> subs.add(m.subscriptionId()));

        return new Ergebnis(startId, List.copyOf(mitglieder.values()), List.copyOf(dbs.values()),
                wildflyDabei, List.copyOf(wildflyGruende), List.copyOf(subs), loesen,
                List.copyOf(konflikte));
    }

    /**
     * Die Aufnahmeregel für WildFly- und Datenbank-Sprünge. Normalerweise
     * wird die Wurzel der Domain samt ihrem ganzen Baum genommen.
     *
     * <p>Ausnahme: Beim Herauslösen und gleicher Wurzel wie die gewählte
     * Domain wird nur der Ast der betroffenen Domain genommen. Ist sie ein
     * Vorfahre der gewählten Domain, wird sie nicht aufgenommen, sondern als
     * Konflikt vermerkt.</p>
     */
    private record Aufnahme(Domain start,
                            Domain wurzel,
                            boolean loesen,
                            Map<Long, Domain> alle,
                            Map<Long, Mitglied> mitglieder,
                            Set<String> konflikte) {

        /**
         * Example for detaching in tree a > b > c with c chosen. A database linking c with a marks
         * a as a conflict, since a is an ancestor. A sibling x under a joins alone with its
         * subdomains. A domain in another tree joins with that tree's whole root.
         */
        boolean nimm(Domain d, String grund) {
            Domain w = Umzugsgruppe.wurzel(d, alle);
            if (loesen && w.id() == wurzel.id()) {
                if (vorfahrin(d)) {
                    konflikte.add(d.hostname() + " " + grund);
                    return false;
                }
                return baum(d, grund, alle, mitglieder);
            }
            // Different root, or not detaching: the root's whole tree is taken; false if the root
            // is already a member.
            return baum(w, grund, alle, mitglieder);
        }

        /**
         * Same rule as nimm, but every stored reason and conflict carries the note that WildFly
         * moves along.
         */
        boolean nimmWildfly(Domain d, String grund) {
            Domain w = Umzugsgruppe.wurzel(d, alle);
            if (loesen && w.id() == wurzel.id()) {
                if (vorfahrin(d)) {
                    konflikte.add(d.hostname() + " " + grund + " — WildFly zieht mit");
                    return false;
                }
                return baum(d, grund + " — WildFly zieht mit", alle, mitglieder);
            }
            // When the reaching domain is a subdomain, the text names it, because the reason is
            // attached to its root.
            String text = w.id() == d.id() ? grund
                    : "Subdomain " + d.hostname() + " " + grund;
            return baum(w, text + " — WildFly zieht mit", alle, mitglieder);
        }

        /** Liegt d auf dem Weg von der gewählten Domain nach oben? */
        private boolean vorfahrin(Domain d) {
            // Climbs from the chosen domain's parent, so the chosen domain itself never counts as
            // an ancestor. Like wurzel, the climb stops after 32 steps or at a parent missing from
            // the input.
            Domain p = start;
            for (int i = 0; i < 32 && p.parentId() != null && alle.containsKey(p.parentId()); i++) {
                p = alle.get(p.parentId());
                if (p.id() == d.id()) return true;
            }
            return false;
        }
    }

    /**
     * Erreicht die Domain WildFly — und ggf. warum: über WildFly-Zugriff auf
     * ihr Verzeichnis, über einen Loopback-Upstream auf einem WildFly-Port
     * oder über ein Loopback-Ziel mit WildFly-Port in ihrer eigenen
     * Konfiguration.
     *
     * @return ein Halbsatz als Begründung, oder {@code null}, wenn die Domain
     *         WildFly nicht erreicht.
     */
    public static String erreichtWildfly(Domain d, Set<Integer> ports) {
        // Checks in order: the access flag, then upstreams, then the own configuration; the first
        // hit returns its reason. A null upstream list counts as empty.
        if (d == null) return null;
        if (d.wildflyAccess()) {
            return "lässt WildFly in ihrem Verzeichnis arbeiten";
        }
        for (String upstream : (d.upstreams() == null ? List.<String>of() : d.upstreams())) {
            Integer port = loopbackPort(upstream);
            if (port != null && ports.contains(port)) {
                return "leitet an WildFly weiter (" + upstream.trim() + ")";
            }
        }
        if (d.eigeneKonfig() != null) {
            Matcher m = KONFIG_ZIEL.matcher(d.eigeneKonfig());
            while (m.find()) {
                int port = Integer.parseInt(m.group(2));
                if (ports.contains(port)) {
                    return "nennt WildFly in ihrer eigenen Konfiguration (Port " + port + ")";
                }
            }
        }
        return null;
    }

    /** Ziele, die sich selbst verraten: {@code 127.0.0.1:8080}, {@code localhost:8080}, {@code [::1]:8080}. */
    private static final Pattern KONFIG_ZIEL =
            Pattern.compile("(127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|localhost|\\[::1\\]):(\\d{1,5})\\b");

    /**
     * {@code http://127.0.0.1:8080} → 8080, {@code http://localhost} → 80,
     * Ziele jenseits der Maschine → {@code null}.
     */
    static Integer loopbackPort(String upstream) {
        // Blank or missing upstreams never count as loopback.
        if (upstream == null || upstream.isBlank()) return null;
        String wert = upstream.trim();
        // A bare target such as "localhost:9990" is given the http scheme so URI parses host and
        // port, giving 9990.
        if (!wert.contains("://")) wert = "http://" + wert;
        try {
            URI uri = URI.create(wert);
            String host = uri.getHost();
            // No parsable host, or a host outside the machine, gives null.
            if (host == null || !loopback(host)) return null;
            if (uri.getPort() != -1) return uri.getPort();
            // Without an explicit port the scheme's default is used: 443 for https, 80 for every
            // other scheme.
            return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        } catch (IllegalArgumentException e) {
            // Syntax that URI.create rejects counts as not loopback instead of failing the whole
            // query.
            return null;
        }
    }

    static boolean loopback(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        return h.equals("localhost") || h.equals("::1") || h.startsWith("127.");
    }

    /**
     * Climbs from d along parentId for at most 32 steps, stopping at a domain without a parent or
     * with a parent missing from alle.
     */
    private static Domain wurzel(Domain d, Map<Long, Domain> alle) {
        Domain w = d;
        // Gedeckelt, damit eine zyklische Eingabe die Abfrage nicht aufhängt.
        for (int i = 0; i < 32 && w.parentId() != null && alle.containsKey(w.parentId()); i++) {
            w = alle.get(w.parentId());
        }
        return w;
    }

    /**
     * Adds the given domain and, breadth-first, every descendant not yet a member. Each level
     * scans all domains, so the cost grows with tree size times input size. A child that is
     * already a member is neither relabeled nor descended into from here. Returns false only when
     * the given domain was already a member.
     */
    private static boolean baum(Domain wurzel, String grund,
                                Map<Long, Domain> alle, Map<Long, Mitglied> mitglieder) {
        if (mitglieder.containsKey(wurzel.id())) return false;
        mitglieder.put(wurzel.id(),
                new Mitglied(wurzel.id(), wurzel.hostname(), wurzel.subscriptionId(),
                        wurzel.parentId(), grund));
        // Every descendant's reason names the domain this walk started from, not its direct
        // parent.
        List<Domain> offen = new ArrayList<>(List.of(wurzel));
        while (!offen.isEmpty()) {
            Domain eltern = offen.remove(0);
            for (Domain kind : alle.values()) {
                if (eltern.id() == (kind.parentId() == null ? -1 : kind.parentId())
                        && !mitglieder.containsKey(kind.id())) {
                    mitglieder.put(kind.id(),
                            new Mitglied(kind.id(), kind.hostname(), kind.subscriptionId(),
                                    kind.parentId(), "Subdomain von " + wurzel.hostname()));
                    offen.add(kind);
                }
            }
        }
        return true;
    }
}
