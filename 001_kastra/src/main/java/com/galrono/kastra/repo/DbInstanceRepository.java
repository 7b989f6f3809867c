/*
 * Queries database instances by name, subscription and server, and applies one three-way
 * visibility rule twice: as a yes/no check for a server and as a paged listing. Both queries left
 * join subscription, customer and reseller user. They accept a row when the admin flag is set, the
 * reseller owns the customer, or the customer matches, and a null id disables its branch. The
 * existence query turns count(d) > 0 into a boolean, so a server without any visible database
 * yields false.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DbInstance;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * In findSichtbar a null subscriptionId drops the subscription filter; for example, subscriptionId
 * 7 with admin true lists every database of subscription 7, while admin false with both ids null
 * returns nothing.
 */
public interface DbInstanceRepository extends JpaRepository<DbInstance, Long> {
    /**
     * Empty when no instance has this name.
     */
    Optional<DbInstance> findByName(String name);
    /**
     * Checks a name without loading the entity.
     */
    boolean existsByName(String name);
    /**
     * All instances of one subscription; no ordering is specified.
     */
    List<DbInstance> findBySubscriptionId(Long subscriptionId);
    /** Alle Datenbanken eines Servers. */
    List<DbInstance> findByServerId(Long serverId);

    /** Wie viele Datenbanken ein Abo hat. */
    long countBySubscriptionId(Long subscriptionId);

    /**
     * Ob der Aufrufer auf dem Server mindestens eine Datenbank sehen darf (Admin, Reseller des
     * Kunden oder Kunde selbst).
     */
    @Query("""
        select case when count(d) > 0 then true else false end from DbInstance d
        left join d.subscription ds
        left join ds.customer dc
        left join dc.resellerUser dr
        where d.server.id = :serverId
          and (:admin = true
               or (:resellerId is not null and dr.id = :resellerId)
               or (:customerId is not null and dc.id = :customerId))
        """)
    boolean existsSichtbarAufNode(@Param("serverId") Long serverId,
                                  @Param("admin") boolean admin,
                                  @Param("resellerId") Long resellerId,
                                  @Param("customerId") Long customerId);

    /**
     * Datenbanken, die der Aufrufer sehen darf, sichtbar über ihr Abo;
     * {@code subscriptionId} null = ohne Abo-Filter.
     */
    @Query("""
        select d from DbInstance d
        left join d.subscription ds
        left join ds.customer dc
        left join dc.resellerUser dr
        where (:subscriptionId is null or ds.id = :subscriptionId)
          and (:admin = true
               or (:resellerId is not null and dr.id = :resellerId)
               or (:customerId is not null and dc.id = :customerId))
        """)
    Page<DbInstance> findSichtbar(@Param("subscriptionId") Long subscriptionId,
                                  @Param("admin") boolean admin,
                                  @Param("resellerId") Long resellerId,
                                  @Param("customerId") Long customerId,
                                  Pageable pageable);
}
