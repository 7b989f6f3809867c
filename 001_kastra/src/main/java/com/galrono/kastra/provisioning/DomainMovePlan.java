/*
 * Computes and carries the plan for moving a group of domains, possibly to another node and other
 * subscriptions. planen combines the gathered DomainMoveLage, the group result, the
 * source-to-target subscription mapping and the database details. From them it derives path
 * mappings, per-domain targets, Redis indexes, databases, cron jobs, users, mailboxes and Git
 * domains. Progress is recorded in the erledigt set, and mitErledigt and mitPorts return new plans
 * instead of changing this one. The path-order and containment helpers are shared by planen,
 * alteVerzeichnisse and ziehtMit.
 */
package com.galrono.kastra.provisioning;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Der Umzugsplan für eine Domain: was wohin wechselt, mit welcher Verschiebung je
 * Verzeichnis. Die Pfad-Verarbeitung ist rein ({@link UmzugPfade}).
 */
public record DomainMovePlan(
    long startId,
    String hostname,
    long quelleId,
    String quelleHost,
    long zielId,
    String zielHost,
    List<SubPaar> subs,
    List<DomainPlan> domains,
    List<DbPlan> datenbanken,
    /** Cronjob-IDs, die mit umziehen. */
    List<Long> cronjobs,
    List<ZugangPlan> zugaenge,
    List<MailPlan> mail,
    /** IDs der Domains mit Git-Repositories. */
    List<Long> git,
    /** Alter absoluter Pfad -> neuer. */
    Map<String, String> pfade,
    /** Das Wildfly der Quelle, wenn es mitzieht; sonst null. */
    DomainMoveLage.WildflyInfo wildfly,
    List<PortPlan> ports,
    /** Die Schritte, die schon gelungen sind. */
    Set<String> erledigt,
    boolean herausloesen) {

  /** Präfix der Vermerke in {@code erledigt}, welche Namen je Domain zusammengeführt sind. */
  private static final String ZUSAMMENGEFUEHRT = "zusammengefuehrt:";

  /** Ein Port mit altem und neuem Wert. */
  public record PortPlan(long id, long vhostId, String zweck, int alt, int neu) {}

  /** Eine Quell-Subscription und ihr Ziel. */
  public record SubPaar(
      long quelle,
      String quelleUser,
      String quelleHome,
      long ziel,
      String zielUser,
      String zielHome) {}

  /** Wohin eine Vhost-Zeile zieht. */
  public record DomainPlan(
      long id,
      String hostname,
      Long parentId,
      long alteSub,
      long neueSub,
      String alterOrdner,
      String neuerOrdner,
      Integer redisAlt,
      Integer redisNeu,
      boolean container,
      boolean letsencrypt,
      String grund,
      Boolean verschieben,
      boolean herausgeloest,
      Boolean wwwAlias) {
    /** Ob die Domain ein eigenes Verzeichnis mitbringt; ohne Angabe gilt das für Hauptdomains. */
    public boolean eigenesVerzeichnis() {
      return verschieben != null ? verschieben : parentId == null;
    }
  }

  /** Ein Benutzer mit den Hosts, die er bedienen darf. */
  public record Benutzer(String username, List<String> hosts) {}

  /** Eine Datenbank mit alter und neuer Subscription. */
  public record DbPlan(
      long id,
      String name,
      long alteSub,
      long neueSub,
      String charset,
      String collation,
      List<Benutzer> benutzer,
      String grund) {}

  /** Ein FTP- oder SSH-Zugang, der mit den Domains umzieht. */
  public record ZugangPlan(
      String art,
      long id,
      long alteSub,
      long neueSub,
      String username,
      String alterPfad,
      /** Der neue home_subpath; null, wo er gleich bleibt oder sich nicht umschreiben lässt. */
      String neuerPfad) {}

  /**
   * alterServer is the mailbox's server id, taken over unchanged from the inventory.
   */
  public record MailPlan(
      long id, String name, long alteSub, long neueSub, Long alterServer) {}

  /** Ob die Domain den Node wechselt. */
  public boolean nodeWechsel() {
    return quelleId != zielId;
  }

  public SubPaar paar(long quelle) {
    // Returns null when the subscription is not part of the plan.
    return subs.stream().filter(p -> p.quelle() == quelle).findFirst().orElse(null);
  }

  /** Die Domains mit eigenem Verzeichnis, nach Pfadlänge: Eltern vor Kindern. */
  public List<DomainPlan> verzeichnisse() {
    // Sorting by the length of the new folder puts a parent before its children, because a child
    // path is always longer than the folder it lies in. The sort is stable, so equal lengths keep
    // plan order.
    return domains.stream()
        .filter(DomainPlan::eigenesVerzeichnis)
        .sorted(Comparator.comparingInt(d -> d.neuerOrdner().length()))
        .toList();
  }

  /** Die Verzeichnisse, Kinder zuerst. */
  public List<DomainPlan> verzeichnisseRueckwaerts() {
    // Reverse of verzeichnisse, so a child folder always precedes its parent.
    List<DomainPlan> out = new ArrayList<>(verzeichnisse());
    Collections.reverse(out);
    return out;
  }

  /** Ob ein Schritt schon gelungen ist. */
  public boolean erledigt(String schritt) {
    // A null set counts as no step done.
    return erledigt != null && erledigt.contains(schritt);
  }

  /**
   * Die für eine Domain vermerkten Namen, oder null, wenn nichts vermerkt ist. Eine
   * leere Liste heisst: vermerkt, aber ohne Namen.
   */
  public List<String> zusammengefuehrt(long domainId) {
    // The prefix ends in "=", so domain 1 does not match a note for domain 12. Names are split on
    // "/": "zusammengefuehrt:7=a/b" gives [a, b], and "zusammengefuehrt:7=" gives an empty list. A
    // name that contains a slash therefore comes back split.
    String praefix = ZUSAMMENGEFUEHRT + domainId + "=";
    if (erledigt != null) {
      for (String s : erledigt) {
        if (s.startsWith(praefix)) {
          String namen = s.substring(praefix.length());
          return namen.isEmpty() ? List.of() : List.of(namen.split("/"));
        }
      }
    }
    return null;
  }

  public static String zusammengefuehrtVermerk(long domainId, List<String> namen) {
    return ZUSAMMENGEFUEHRT + domainId + "=" + String.join("/", namen);
  }

  /**
   * Die Eltern eines Pfads unterhalb von {@code home}, von innen nach aussen; weder
   * {@code home} noch das Verzeichnis direkt darunter gehört dazu.
   */
  public static List<String> elternBis(String pfad, String home) {
    // Only paths below home + "/" qualify; anything else gives an empty list. Trace: pfad
    // /h/u/a/b/c with home /h/u yields /h/u/a/b, then /h/u/a, and stops when the next slash is the
    // one that ends home. Neither home nor pfad itself is returned.
    List<String> out = new ArrayList<>();
    if (pfad == null || home == null || !pfad.startsWith(home + "/")) return out;
    String p = pfad;
    for (; ; ) {
      int i = p.lastIndexOf('/');
      if (i <= home.length()) break;
      p = p.substring(0, i);
      out.add(p);
    }
    return out;
  }

  /**
   * Wo ein alter Pfad im Ziel liegt: derselbe relative Pfad unter dem Ziel-Home,
   * oder, wenn er nicht im Quell-Home lag, das Ziel-Home mit dem Hostnamen.
   */
  static String imZiel(String alt, String hostname, SubPaar p) {
    // Checking against quelleHome + "/" keeps /home/ab from counting as inside /home/a. With
    // quelleHome /home/a and zielHome /home/b, /home/a/x.de becomes /home/b/x.de. A null alt, or
    // one outside the home, becomes /home/b/ plus the hostname.
    if (alt != null && alt.startsWith(p.quelleHome() + "/")) {
      return p.zielHome() + alt.substring(p.quelleHome().length());
    }
    return p.zielHome() + "/" + hostname;
  }

  /** Kopie mit einem weiteren erledigten Schritt. */
  public DomainMovePlan mitErledigt(String schritt) {
    // Copies into a fresh LinkedHashSet, leaving this plan's set untouched. Insertion order
    // records the order in which steps finished.
    Set<String> neu = new LinkedHashSet<>(erledigt == null ? Set.of() : erledigt);
    neu.add(schritt);
    return new DomainMovePlan(
        startId,
        hostname,
        quelleId,
        quelleHost,
        zielId,
        zielHost,
        subs,
        domains,
        datenbanken,
        cronjobs,
        zugaenge,
        mail,
        git,
        pfade,
        wildfly,
        ports,
        neu,
        herausloesen);
  }

  /** Kopie mit den angegebenen Ports. */
  public DomainMovePlan mitPorts(List<PortPlan> neu) {
    // The port list is fixed with List.copyOf; every other component is carried over unchanged.
    return new DomainMovePlan(
        startId,
        hostname,
        quelleId,
        quelleHost,
        zielId,
        zielHost,
        subs,
        domains,
        datenbanken,
        cronjobs,
        zugaenge,
        mail,
        git,
        pfade,
        wildfly,
        List.copyOf(neu),
        erledigt,
        herausloesen);
  }

  /** Die Pfadzuordnung umgekehrt, neu → alt. */
  public Map<String, String> pfadeZurueck() {
    // When two old paths map to the same new one, the later entry wins.
    Map<String, String> out = new LinkedHashMap<>();
    pfade.forEach((alt, neu) -> out.put(neu, alt));
    return out;
  }

  /**
   * Baut den Plan aus dem Bestand, der Gruppe und der Zuordnung von Quell- zu
   * Ziel-Subscription ({@code zuordnung}).
   */
  public static DomainMovePlan planen(
      DomainMoveLage lage,
      Umzugsgruppe.Ergebnis gruppe,
      Map<Long, Long> zuordnung,
      Map<Long, DbPlan> datenbankDetails) {

    // Every subscription in the group needs a target in zuordnung, and both ends must be present
    // in lage.subs(); otherwise a NullPointerException follows.
    List<SubPaar> paare = new ArrayList<>();
    for (Long q : gruppe.subscriptions()) {
      DomainMoveLage.Sub quelle = lage.subs().get(q);
      DomainMoveLage.Sub ziel = lage.subs().get(zuordnung.get(q));
      paare.add(
          new SubPaar(
              q, quelle.unixUser(), quelle.homeDir(), ziel.id(), ziel.unixUser(), ziel.homeDir()));
    }
    Map<Long, SubPaar> jeQuelle = new LinkedHashMap<>();
    paare.forEach(p -> jeQuelle.put(p.quelle(), p));
    Set<Long> ids = gruppe.domainIds();

    // Pfade, obere Ordner zuerst: ein Unterverzeichnis zieht mit dem Ordner um, in
    // dem es liegt, und bekommt keinen eigenen Eintrag.
    Map<String, String> pfade = new LinkedHashMap<>();
    Set<Long> eigene = new LinkedHashSet<>();
    // Shortest directories come first, so a parent folder is entered before anything inside it. A
    // nested folder is skipped and its domain stays out of eigene. For example, /home/a/x.de and
    // /home/a/x.de/shop give a single entry, for /home/a/x.de.
    for (DomainMoveLage.DomainInfo d : nachTiefe(lage, gruppe)) {
      if (liegtIn(d.directory(), pfade.keySet())) continue;
      pfade.put(d.directory(), imZiel(d.directory(), d.hostname(), jeQuelle.get(d.subscriptionId())));
      eigene.add(d.id());
    }

    // Redis-DB-Index: bleibt er frei auf dem Ziel, geht er mit; sonst die kleinste freie.
    Map<Long, Set<Integer>> belegt = new LinkedHashMap<>();
    List<DomainPlan> domains = new ArrayList<>();
    for (Umzugsgruppe.Mitglied m : gruppe.domains()) {
      DomainMoveLage.DomainInfo d = lage.domain(m.id());
      SubPaar p = jeQuelle.get(d.subscriptionId());
      Integer redisNeu = null;
      if (d.redisDb() != null) {
        // The occupied set is cloned once per target subscription and shared by all domains of the
        // group, so two moving domains never receive the same index.
        Set<Integer> frei =
            belegt.computeIfAbsent(p.ziel(), k -> new HashSet<>(lage.subs().get(k).redisBelegt()));
        redisNeu = d.redisDb();
        // Example: the target has {0, 3} occupied. A domain with index 3 collides and gets the
        // smallest free one, 1. A domain with index 5 keeps 5. In both cases the chosen index is
        // then marked occupied.
        if (frei.contains(redisNeu)) {
          redisNeu = 0;
          while (frei.contains(redisNeu)) redisNeu++;
        }
        frei.add(redisNeu);
      }
      // A subdomain counts as split off when its parent is not moving with it.
      boolean herausgeloest = d.parentId() != null && !ids.contains(d.parentId());
      // The new folder is the old one rewritten through pfade. verschieben is true only for
      // domains that got their own path entry above.
      domains.add(
          new DomainPlan(
              d.id(), d.hostname(), d.parentId(), d.subscriptionId(),
              p.ziel(), d.directory(), UmzugPfade.umschreiben(d.directory(), pfade),
              d.redisDb(), redisNeu, d.container(), d.letsencrypt(), m.grund(),
              eigene.contains(d.id()), herausgeloest,
              // Nur herausgelöste Domains tragen ihr www-Merkmal im Plan.
              herausgeloest ? d.wwwAlias() : null));
    }

    List<DbPlan> dbs = new ArrayList<>();
    for (Umzugsgruppe.DbMitglied m : gruppe.datenbanken()) {
      // Without details, a database defaults to utf8mb4 with utf8mb4_unicode_ci and no users.
      DbPlan details = datenbankDetails.get(m.id());
      dbs.add(
          new DbPlan(
              m.id(),
              m.name(),
              m.subscriptionId(),
              jeQuelle.get(m.subscriptionId()).ziel(),
              details == null ? "utf8mb4" : details.charset(),
              details == null ? "utf8mb4_unicode_ci" : details.collation(),
              details == null ? List.of() : details.benutzer(),
              m.grund()));
    }

    List<Long> crons = new ArrayList<>();
    // Only cron jobs bound to a moving domain are taken; jobs at subscription level never move
    // here.
    for (DomainMoveLage.CronInfo c : lage.cronjobs()) {
      if (c.vhostId() != null && ids.contains(c.vhostId())) crons.add(c.id());
    }

    List<ZugangPlan> zugaenge = new ArrayList<>();
    for (DomainMoveLage.ZugangInfo z : lage.zugaenge()) {
      if (ziehtMit(z, lage, gruppe)) {
        SubPaar p = jeQuelle.get(z.subscriptionId());
        // The stored subpath is normalised, resolved under the source home and rewritten through
        // pfade. neu stays null when the subpath is empty, when the rewritten path leaves the
        // target home, or when the relative path is unchanged. For example, with target home
        // /home/b, alt x.de/web and a rewritten path of /home/b/x.de/web, neu is null.
        String alt = relativ(z.homeSubpath());
        String neu = null;
        if (!alt.isEmpty()) {
          String abs = UmzugPfade.umschreiben(p.quelleHome() + "/" + alt, pfade);
          if (abs.startsWith(p.zielHome() + "/")) {
            String rel = abs.substring(p.zielHome().length() + 1);
            neu = rel.equals(alt) ? null : rel;
          }
        }
        zugaenge.add(
            new ZugangPlan(z.art(), z.id(), z.subscriptionId(), p.ziel(), z.username(),
                z.homeSubpath(), neu));
      }
    }

    List<MailPlan> mail = new ArrayList<>();
    for (DomainMoveLage.MailInfo mi : lage.mail()) {
      // Mailboxes follow the same rule as cron jobs: only those bound to a moving domain are
      // taken.
      if (mi.vhostId() != null && ids.contains(mi.vhostId())) {
        mail.add(
            new MailPlan(
                mi.id(), mi.name(), mi.subscriptionId(), jeQuelle.get(mi.subscriptionId()).ziel(),
                mi.serverId()));
      }
    }

    List<Long> git = new ArrayList<>();
    for (DomainMoveLage.DomainInfo d : lage.domains()) {
      // Takes only the group's domains that have at least one repository.
      if (ids.contains(d.id()) && d.gitRepos() > 0) git.add(d.id());
    }

    // The source Wildfly is carried along only when the group marks it as moving.
    DomainMoveLage.WildflyInfo wildfly = gruppe.wildfly() ? lage.wildflyQuelle() : null;
    // Ports start empty and are filled later through mitPorts; erledigt starts as an empty mutable
    // set. The start domain must be in lage.domains(), or the hostname lookup fails.
    return new DomainMovePlan(
        gruppe.startId(),
        lage.domain(gruppe.startId()).hostname(),
        lage.quelle().id(),
        lage.quelle().hostname(),
        lage.ziel().id(),
        lage.ziel().hostname(),
        List.copyOf(paare),
        List.copyOf(domains),
        List.copyOf(dbs),
        List.copyOf(crons),
        List.copyOf(zugaenge),
        List.copyOf(mail),
        List.copyOf(git),
        pfade,
        wildfly,
        List.of(),
        new LinkedHashSet<>(),
        gruppe.herausloesen());
  }

  /**
   * Die obersten Verzeichnisse der Gruppe auf der Quelle, nach Pfadlänge; was
   * schon in einem aufgeführten liegt, fehlt.
   */
  public static List<String> alteVerzeichnisse(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe) {
    List<String> out = new ArrayList<>();
    // Uses the same top-level filter as the path loop in planen, checked against the list built so
    // far; the result runs shortest path first.
    for (DomainMoveLage.DomainInfo d : nachTiefe(lage, gruppe)) {
      if (!liegtIn(d.directory(), out)) out.add(d.directory());
    }
    return out;
  }

  /** Die Gruppe, nach Pfadlänge: Eltern vor Kindern. */
  private static List<DomainMoveLage.DomainInfo> nachTiefe(
      DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe) {
    // Equal lengths are ordered by the path string, so the result does not depend on the group's
    // own order.
    return gruppe.domains().stream()
        .map(m -> lage.domain(m.id()))
        .sorted(
            Comparator.comparingInt((DomainMoveLage.DomainInfo d) -> d.directory().length())
                .thenComparing(DomainMoveLage.DomainInfo::directory))
        .toList();
  }

  /** Ob ein Pfad unter einem der Ordner liegt oder einer von ihnen ist. */
  static boolean liegtIn(String pfad, Collection<String> ordner) {
    for (String o : ordner) {
      // Comparing against o + "/" keeps /home/a/xy from counting as inside /home/a/x.
      if (pfad.equals(o) || pfad.startsWith(o + "/")) return true;
    }
    return false;
  }

  private static String relativ(String homeSubpath) {
    // Trims, then strips all leading and trailing slashes: " /x.de/web/ " becomes x.de/web, and
    // null gives an empty string.
    String sub = homeSubpath == null ? "" : homeSubpath.trim();
    while (sub.startsWith("/")) sub = sub.substring(1);
    while (sub.endsWith("/")) sub = sub.substring(0, sub.length() - 1);
    return sub;
  }

  /**
   * Ob ein Zugang mit umzieht: einer an einer Domain genau dann, wenn sie zur Gruppe
   * gehört; einer auf Mandantenebene, wenn sein Pfad im Verzeichnis einer Domain der
   * Gruppe derselben Subscription liegt.
   */
  static boolean ziehtMit(
      DomainMoveLage.ZugangInfo z, DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe) {
    // A user bound to a domain moves exactly when that domain is in the group.
    if (z.vhostId() != null) return gruppe.domainIds().contains(z.vhostId());
    String sub = relativ(z.homeSubpath());
    DomainMoveLage.Sub s = lage.subs().get(z.subscriptionId());
    // A subscription-level user stays when their home is the subscription home itself (empty
    // subpath) or the subscription is unknown.
    if (sub.isEmpty() || s == null) return false;
    String abs = s.homeDir() + "/" + sub;
    for (Umzugsgruppe.Mitglied m : gruppe.domains()) {
      DomainMoveLage.DomainInfo d = lage.domain(m.id());
      // Only folders of domains in the same subscription count. liegtIn lets the user's path be
      // the domain folder itself or lie below it.
      if (d.subscriptionId() == z.subscriptionId() && liegtIn(abs, List.of(d.directory())))
        return true;
    }
    return false;
  }
}
