/*
 * Queries DNS zones by server, subscription, name and vhost, loads all zones with their records,
 * and pages the zones a caller may see. The records load combines an entity graph with distinct,
 * because fetching a collection would repeat each zone once per record. findSichtbar follows
 * subscription, customer and reseller with left joins and accepts a zone on admin, matching
 * reseller or matching customer. A null subscriptionId skips the subscription filter, and
 * subscription, server and vhost are loaded through the entity graph.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DnsZone;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * With admin false, a zone without a subscription never passes findSichtbar, because its customer
 * and reseller ids are null.
 */
public interface DnsZoneRepository extends JpaRepository<DnsZone, Long> {
    /**
     * No ordering is specified.
     */
    List<DnsZone> findByServerId(Long serverId);
    /**
     * The alphabetically first zone of the server; empty when it has none.
     */
    Optional<DnsZone> findFirstByServerIdOrderByNameAsc(Long serverId);

    /** Alle Zonen samt Einträgen. */
    @EntityGraph(attributePaths = "records")
    @Query("select distinct z from DnsZone z")
    List<DnsZone> findAllMitRecords();

    /**
     * Zonen, die der Aufrufer sehen darf: ein Admin alle, ein Reseller die seiner Kunden, ein
     * Kunde die des eigenen Abos; {@code subscriptionId} null = ohne Abo-Filter.
     */
    @EntityGraph(
            attributePaths = {"subscription", "server", "vhost"})
    @Query("""
        select z from DnsZone z
        left join z.subscription zs
        left join zs.customer zc
        left join zc.resellerUser zr
        where (:subscriptionId is null or zs.id = :subscriptionId)
          and (:admin = true
               or (:resellerId is not null and zr.id = :resellerId)
               or (:customerId is not null and zc.id = :customerId))
        """)
    Page<DnsZone> findSichtbar(
            @Param("subscriptionId") Long subscriptionId,
            @Param("admin") boolean admin,
            @Param("resellerId") Long resellerId,
            @Param("customerId") Long customerId,
            Pageable pageable);

    /** Alle Zonen eines Abos. */
    List<DnsZone> findBySubscriptionId(Long subscriptionId);

    /** Zone per Name. */
    Optional<DnsZone> findByName(String name);

    /** Zone eines Vhosts. */
    Optional<DnsZone> findByVhostId(Long vhostId);
}
