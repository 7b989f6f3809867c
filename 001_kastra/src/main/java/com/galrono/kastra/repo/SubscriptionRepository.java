/*
 * Spring Data JPA queries over Subscription rows: plain lookups by server, customer, plan, system
 * account or name; entity-graph reads that bring customer, plan and server in the same query; and
 * four queries that share one visibility filter. That filter inner-joins the customer and
 * left-joins its resellerUser. It admits a row when admin is true, when resellerId is set and
 * equals the reseller's id, or when customerId is set and equals the customer's id. Because the
 * customer join is inner, subscriptions without a customer never appear, even for admins.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * findSichtbar pages the visible rows and zaehleSichtbar counts them. sichtbareNodes and
 * sichtbareTarife return the distinct servers and plan ids of those rows, skipping subscriptions
 * whose server or plan is null.
 */
public interface SubscriptionRepository extends JpaRepository<Subscription, Long> {
    /**
     * Loads subscriptions without the entity graph that findByServerIdMitVerweisen uses, so
     * customer, plan and server load as their mappings dictate.
     */
    List<Subscription> findByServerId(Long serverId);

    /** Die Abos eines Hosts mit ihren Verweisen (Kunde, Tarif, Host) auf einen Schlag. */
    @EntityGraph(attributePaths = {"customer", "plan", "server"})
    @Query("select s from Subscription s where s.server.id = :serverId")
    List<Subscription> findByServerIdMitVerweisen(@Param("serverId") Long serverId);

    /**
     * Counts instead of loading; returns 0 when no subscription references the plan.
     */
    long countByPlanId(Long planId);

    /**
     * The subscription with the lowest id, or empty when there are none.
     */
    Optional<Subscription> findFirstByOrderByIdAsc();

    /**
     * Sichtbare Abos: für Admins alle, sonst die der Kunden des Resellers
     * bzw. die des eigenen Kunden.
     */
    @EntityGraph(attributePaths = {"customer", "plan", "server"})
    @Query("""
            select s from Subscription s
            join s.customer sc
            left join sc.resellerUser sr
            where (:admin = true
                   or (:resellerId is not null and sr.id = :resellerId)
                   or (:customerId is not null and sc.id = :customerId))
            """)
    Page<Subscription> findSichtbar(@Param("admin") boolean admin,
                                    @Param("resellerId") Long resellerId,
                                    @Param("customerId") Long customerId,
                                    Pageable pageable);

    /**
     * Count twin of findSichtbar; its where clause must stay identical so the count matches the
     * rows. Example: admin false, resellerId 7 and customerId null counts the subscriptions whose
     * customer's resellerUser has id 7. Admin false with both ids null counts 0.
     */
    @Query("""
            select count(s) from Subscription s
            join s.customer sc
            left join sc.resellerUser sr
            where (:admin = true
                   or (:resellerId is not null and sr.id = :resellerId)
                   or (:customerId is not null and sc.id = :customerId))
            """)
    long zaehleSichtbar(@Param("admin") boolean admin,
                        @Param("resellerId") Long resellerId,
                        @Param("customerId") Long customerId);

    /** Das Abo einer Systemkennung. */
    Optional<Subscription> findByUnixUser(String unixUser);

    /** Prüft, ob ein Abo mit diesem Namen existiert. */
    boolean existsByName(String name);

    /**
     * Every subscription of one customer, or an empty list if it has none.
     */
    List<Subscription> findByCustomerId(Long customerId);

    List<Subscription> findByPlanId(Long planId);

    /** Hosts, die sichtbare Abos tragen. */
    @Query("""
            select distinct s.server from Subscription s
            join s.customer sc
            left join sc.resellerUser sr
            where s.server is not null
              and (:admin = true
                   or (:resellerId is not null and sr.id = :resellerId)
                   or (:customerId is not null and sc.id = :customerId))
            """)
    List<Server> sichtbareNodes(@Param("admin") boolean admin,
                                @Param("resellerId") Long resellerId,
                                @Param("customerId") Long customerId);

    /** Tarife, die sichtbare Abos nutzen. */
    @Query("""
            select distinct s.plan.id from Subscription s
            join s.customer sc
            left join sc.resellerUser sr
            where s.plan is not null
              and (:admin = true
                   or (:resellerId is not null and sr.id = :resellerId)
                   or (:customerId is not null and sc.id = :customerId))
            """)
    List<Long> sichtbareTarife(@Param("admin") boolean admin,
                               @Param("resellerId") Long resellerId,
                               @Param("customerId") Long customerId);
}
