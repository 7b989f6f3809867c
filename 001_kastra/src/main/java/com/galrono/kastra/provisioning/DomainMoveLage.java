/*
 * Holds everything read about a domain move as records, which DomainMovePlan.planen turns into a
 * plan. It covers the source and target node, the target subscription, the subscriptions by id,
 * and the domains, databases, cron jobs, FTP/SSH users and mailboxes involved, plus the Wildfly
 * state. The few methods here are comparisons or linear lookups without side effects.
 */
package com.galrono.kastra.provisioning;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Der gesammelte Bestand für einen Domainumzug. Reine Daten, aus denen
 * {@link DomainMovePlan} den Plan rechnet.
 */
public record DomainMoveLage(
    long startId,
    Knoten quelle,
    Knoten ziel,
    Sub zielSub,
    Map<Long, Sub> subs,
    List<DomainInfo> domains,
    List<DbInfo> datenbanken,
    List<CronInfo> cronjobs,
    List<ZugangInfo> zugaenge,
    List<MailInfo> mail,
    WildflyInfo wildflyQuelle,
    boolean wildflyZiel,
    Set<Long> laufend) {

  /**
   * Compares node ids only; hostnames play no part.
   */
  public boolean nodeWechsel() {
    return quelle.id() != ziel.id();
  }

  public DomainInfo domain(long id) {
    // Linear search over the domains. Returns null when the id is absent, so callers must handle a
    // domain missing from the list.
    return domains.stream()
        .filter(d -> d.id() == id)
        .findFirst()
        .orElse(null);
  }

  /** Zustand eines Knotens. */
  public record Knoten(
      long id,
      String hostname,
      boolean online,
      Set<String> rollen,
      Set<String> laufzeiten,
      Long plattenFrei,
      Set<String> apacheModule,
      boolean ftp,
      boolean mail,
      List<String> ipv4,
      List<String> ipv6) {}

  /** Eine Subscription. */
  public record Sub(
      long id,
      String name,
      Long kundeId,
      String kunde,
      String unixUser,
      String homeDir,
      Long serverId,
      boolean suspended,
      Integer maxDomains,
      Integer maxDatabases,
      Integer maxMailboxes,
      Long quotaBytes,
      long hauptdomains,
      long datenbanken,
      long postfaecher,
      /** Belegte Redis-DBs, damit eine umziehende Domain eine freie bekommt. */
      Set<Integer> redisBelegt) {}

  /** Eine Vhost-Zeile; {@code parentId} ist null bei einer Hauptdomain. */
  public record DomainInfo(
      long id,
      Long parentId,
      String hostname,
      long subscriptionId,
      String directory,
      String runtime,
      String vhostMode,
      String php,
      String node,
      String waf,
      Integer redisDb,
      String composerDir,
      boolean container,
      boolean wildflyAccess,
      List<String> upstreams,
      String eigeneKonfig,
      boolean dnsZone,
      boolean letsencrypt,
      int gitRepos,
      String compose,
      String zone,
      boolean zertifikat,
      boolean wildcard,
      String phpZeilen,
      boolean wwwAlias) {
    /** Für die Gruppenbildung, die nur einen Teil der Felder braucht. */
    Umzugsgruppe.Domain fuerGruppe() {
      // Hands over only id, parent, hostname, subscription, Wildfly flag, upstreams and own
      // config; grouping sees none of the other fields.
      return new Umzugsgruppe.Domain(
          id, parentId, hostname, subscriptionId, wildflyAccess, upstreams, eigeneKonfig);
    }
  }

  /** Eine Datenbank mit den Domains, die auf sie schauen. */
  public record DbInfo(
      long id,
      String name,
      long subscriptionId,
      Set<Long> vhostIds,
      long groesse) {}

  /** Ein Cronjob; {@code vhostId} gesetzt, wenn er an einer Domain hängt. */
  public record CronInfo(long id, long subscriptionId, Long vhostId, String command) {}

  /** FTP- oder SSH-Nutzer. vhostId null heisst Mandantenebene. */
  public record ZugangInfo(
      String art,
      long id,
      long subscriptionId,
      Long vhostId,
      String username,
      /** Der home_subpath genau so, wie er gespeichert ist. */
      String homeSubpath) {}

  /** Eine Mailbox; {@code vhostId} gesetzt, wenn sie an einer Domain hängt. */
  public record MailInfo(
      long id,
      long subscriptionId,
      Long vhostId,
      String name,
      Long serverId,
      int postfaecher,
      boolean archiv) {

    /** Ohne Archivangabe: nicht archiviert. */
    public MailInfo(
        long id,
        long subscriptionId,
        Long vhostId,
        String name,
        Long serverId,
        int postfaecher) {
      // Delegates to the canonical constructor with archiv set to false.
      this(id, subscriptionId, vhostId, name, serverId, postfaecher, false);
    }
  }

  /** Servereigenes Wildfly mit seinen Ports. */
  public record WildflyInfo(
      long id, String version, int httpPort, int httpsPort, int managementPort, String heap) {
    public Set<Integer> ports() {
      // Keeps the order http, https, management. Equal ports collapse, so 8080, 8443, 8080 gives a
      // set of two.
      return new LinkedHashSet<>(List.of(httpPort, httpsPort, managementPort));
    }
  }
}
