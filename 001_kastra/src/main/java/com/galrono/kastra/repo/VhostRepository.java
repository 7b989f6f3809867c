/*
 * Spring Data JPA queries over Vhost domains for three kinds of callers. Hostname checks, single
 * or batched, run before domains are created. Reads by subscription or server use entity graphs to
 * load referenced settings in the same query. Visibility-filtered lists and counts serve admins,
 * resellers and customers. phpVerteilungJeNode left-joins PhpSettings, so PHP domains without a
 * settings row fall into a group with a null version. findOhneNodePort and zaehleOhneNodePort
 * share one filter: enabled domains of unsuspended subscriptions that use Node.js as runtime or
 * through a route with targetKind 'node', and whose nodeSettings row is missing or has no port.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Vhost;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The visibility queries inner-join subscription and customer and left-join the reseller, so
 * domains without a subscription or customer never appear. A row passes when admin is true, when
 * resellerId is given and matches the customer's resellerUser, or when customerId is given and
 * matches the customer. With admin false and both ids null, nothing passes. Of the two
 * findSichtbar forms, only the list form sorts by hostname.
 */
public interface VhostRepository extends JpaRepository<Vhost, Long> {
    /**
     * At most one match is expected; if several vhosts share the hostname, Spring Data throws
     * instead of picking one.
     */
    Optional<Vhost> findByHostname(String hostname);
    /**
     * Answers without loading the entity; to test many names at once, vorhandeneHostnamen handles
     * them in one query.
     */
    boolean existsByHostname(String hostname);

    /** Von den angefragten Domains die bereits vergebenen — eine Abfrage statt einer je Domain. */
    @Query("select v.hostname from Vhost v where v.hostname in :hostnames")
    List<String> vorhandeneHostnamen(@Param("hostnames") Collection<String> hostnames);

    /**
     * Alle Domains eines Abos mit ihren Verweisen (Abo, Elterndomain, Runtime-,
     * Proxy- und Webserver-Einstellungen) in einer einzigen Abfrage.
     */
    @EntityGraph(attributePaths = {"subscription", "parent", "php", "nodeSettings", "proxy", "customConfig", "webserver"})
    @Query("select v from Vhost v where v.subscription.id = :subscriptionId")
    List<Vhost> findBySubscriptionIdMitVerweisen(@Param("subscriptionId") Long subscriptionId);

    /** Alle Domains eines Hosts je mit Abo und PHP-Einstellungen. */
    @EntityGraph(attributePaths = {"subscription", "php"})
    @Query("select v from Vhost v where v.subscription.server.id = :serverId")
    List<Vhost> findByServerId(@Param("serverId") Long serverId);

    /** PHP-Versionen der Webauftritte eines Hosts, mit je der Anzahl der Domains. */
    @Query("""
            select p.version, count(v) from Vhost v
            left join PhpSettings p on p.vhost = v
            where v.subscription.server.id = :serverId and v.runtime = 'php'
            group by p.version
            """)
    List<Object[]> phpVerteilungJeNode(@Param("serverId") Long serverId);

    /**
     * Sichtbare Domains seitenweise: für Admins alle, sonst die der Kunden des
     * Resellers bzw. die des eigenen Kunden — samt Abo, Elterndomain und
     * PHP-Einstellungen in einer Abfrage.
     */
    @EntityGraph(attributePaths = {"subscription", "parent", "php"})
    @Query("""
            select v from Vhost v
            join v.subscription vs
            join vs.customer vc
            left join vc.resellerUser vr
            where (:admin = true
                   or (:resellerId is not null and vr.id = :resellerId)
                   or (:customerId is not null and vc.id = :customerId))
            """)
    Page<Vhost> findSichtbar(@Param("admin") boolean admin,
                             @Param("resellerId") Long resellerId,
                             @Param("customerId") Long customerId,
                             Pageable pageable);

    /** Alle sichtbaren Domains auf einen Schlag, nach Hostname sortiert.
     *  Gleiche Verweise wie {@link #findSichtbar}. */
    @EntityGraph(attributePaths = {"subscription", "parent", "php"})
    @Query("""
            select v from Vhost v
            join v.subscription vs
            join vs.customer vc
            left join vc.resellerUser vr
            where (:admin = true
                   or (:resellerId is not null and vr.id = :resellerId)
                   or (:customerId is not null and vc.id = :customerId))
            order by v.hostname
            """)
    List<Vhost> findSichtbar(@Param("admin") boolean admin,
                             @Param("resellerId") Long resellerId,
                             @Param("customerId") Long customerId);

    /** Die sichtbaren Container-Domains, je mit ihrem Abo. */
    @EntityGraph(attributePaths = "subscription")
    @Query("""
            select v from Vhost v
            join v.subscription vs
            join vs.customer vc
            left join vc.resellerUser vr
            where v.runtime = 'docker'
              and (:admin = true
                   or (:resellerId is not null and vr.id = :resellerId)
                   or (:customerId is not null and vc.id = :customerId))
            order by v.hostname
            """)
    List<Vhost> findSichtbareContainer(@Param("admin") boolean admin,
                                       @Param("resellerId") Long resellerId,
                                       @Param("customerId") Long customerId);

    /**
     * Count twin of findSichtbar with the same joins and filter, which must stay identical so
     * totals match the listed rows. Example: admin false, resellerId 4 and customerId null counts
     * the domains whose subscription's customer has resellerUser id 4.
     */
    @Query("""
            select count(v) from Vhost v
            join v.subscription vs
            join vs.customer vc
            left join vc.resellerUser vr
            where (:admin = true
                   or (:resellerId is not null and vr.id = :resellerId)
                   or (:customerId is not null and vc.id = :customerId))
            """)
    long zaehleSichtbar(@Param("admin") boolean admin,
                        @Param("resellerId") Long resellerId,
                        @Param("customerId") Long customerId);

    /** Zahl der Hauptdomains (ohne Elterndomain) je Abo. Zeile: [subscriptionId, count]. */
    @Query("""
            select v.subscription.id, count(v) from Vhost v
            where v.parent is null and v.subscription.id in :ids
            group by v.subscription.id
            """)
    List<Object[]> zaehleDomainsJeSubscription(@Param("ids") Collection<Long> ids);

    /** Die Ids aller Domains, aufsteigend. */
    @Query("select v.id from Vhost v order by v.id")
    List<Long> alleKennungen();

    /** Alle Domains eines Abos. */
    List<Vhost> findBySubscriptionId(Long subscriptionId);

    /**
     * Only direct children whose parent is the given domain; a domain with no children yields an
     * empty list.
     */
    List<Vhost> findByParentId(Long parentId);

    /** Domains mit dem gegebenen Hostnamen-Ende, z. B. app.spezial.local für spezial.local. */
    List<Vhost> findByHostnameEndingWith(String hostnameSuffix);

    /**
     * Top-level domains of one subscription. zaehleDomainsJeSubscription counts the same for many
     * subscriptions in one query, but it returns no row for a subscription with zero.
     */
    long countBySubscriptionIdAndParentIsNull(Long subscriptionId);

    // Zähler aktiver Domains
    long countByEnabledTrue();
    /**
     * Matches the runtime string exactly, as with the 'php', 'node' and 'docker' values the
     * queries here test.
     */
    long countByEnabledTrueAndRuntime(String runtime);
    /** Aktive Domains je Vhost-Modus. */
    long countByEnabledTrueAndVhostMode(String vhostMode);

    /** Alle Domains auf einem Host mit ihren Verweisen, nach Id sortiert. */
    @EntityGraph(attributePaths = {"subscription", "parent", "php", "nodeSettings", "proxy", "customConfig", "webserver"})
    @Query("select v from Vhost v where v.subscription.server.id = :serverId order by v.id")
    List<Vhost> findByServerIdMitVerweisen(@Param("serverId") Long serverId);

    /**
     * Aktive Domains nicht gesperrter Abos eines Hosts, die Node.js nutzen (als Runtime
     * oder über eine Route), aber noch keinen Port haben.
     */
    @Query("""
            select v from Vhost v
            left join v.nodeSettings ns
            where v.subscription.server.id = :serverId
              and v.enabled = true
              and v.subscription.suspended = false
              and (v.runtime = 'node'
                   or exists (select r.id from VhostRoute r
                              where r.vhostId = v.id and r.targetKind = 'node'))
              and (ns is null or ns.port is null)
            """)
    List<Vhost> findOhneNodePort(@Param("serverId") Long serverId);

    /** Zahl davon, ohne die Domains zu laden. */
    @Query("""
            select count(v) from Vhost v
            left join v.nodeSettings ns
            where v.subscription.server.id = :serverId
              and v.enabled = true
              and v.subscription.suspended = false
              and (v.runtime = 'node'
                   or exists (select r.id from VhostRoute r
                              where r.vhostId = v.id and r.targetKind = 'node'))
              and (ns is null or ns.port is null)
            """)
    long zaehleOhneNodePort(@Param("serverId") Long serverId);
}
