/*
 * Queries certificates per vhost, per server, by expiry, by scope and in bulk by hostname. The
 * bulk query fetches vhost and subscription through joins in the same statement, so callers
 * iterating many hostnames avoid a query per certificate; it returns only scope 'vhost' rows.
 * findSichtbar grants access through OR over three branches: the admin flag, the reseller of the
 * owning customer, or the customer itself. Left joins keep certificates without a vhost, but only
 * the admin branch can match them.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Certificate;

import java.time.Instant;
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
 * In findSichtbar a null resellerId or customerId disables that branch, so a non-admin caller
 * passing both as null gets an empty page; the entity graph loads each certificate's vhost with
 * it.
 */
public interface CertificateRepository extends JpaRepository<Certificate, Long> {
    /**
     * Empty when the vhost has no certificate of this scope; more than one match makes Spring Data
     * throw.
     */
    Optional<Certificate> findByVhostIdAndScope(Long vhostId, String scope);

    /**
     * Bulk-Variante von {@link #findByVhostIdAndScope}: die vhost-Zertifikate mehrerer
     * Hostnamen in einer Abfrage, samt Vhost und Abo.
     */
    @Query("""
            select c from Certificate c
            join fetch c.vhost v
            join fetch v.subscription
            where c.scope = 'vhost' and v.hostname in :hostnames
            """)
    List<Certificate> findByVhostHostnames(@Param("hostnames") Collection<String> hostnames);

    /** Alle Zertifikate einer Domain. */
    List<Certificate> findByVhostId(Long vhostId);

    /** Alle Zertifikate der Vhosts eines Servers. */
    @Query("""
            select c from Certificate c
            where c.vhost.subscription.server.id = :serverId
            """)
    List<Certificate> findByServerId(@Param("serverId") Long serverId);

    /** Alle Zertifikate, deren Ablauf früher als die Grenze liegt. */
    List<Certificate> findByNotAfterBefore(Instant grenze);

    /** Alle Zertifikate eines Geltungsbereichs. */
    List<Certificate> findByScope(String scope);

    /** Zertifikat anhand Geltungsbereich + Server. */
    Optional<Certificate> findByScopeAndServerId(String scope, Long serverId);

    /**
     * Zertifikate, die der Aufrufer sehen darf: ein Admin alle, ein Reseller die seiner Kunden,
     * ein Kunde die eigenen — jeweils über Vhost, Abo und Kunde.
     */
    @EntityGraph(attributePaths = "vhost")
    @Query("""
        select c from Certificate c
        left join c.vhost cv
        left join cv.subscription cs
        left join cs.customer cc
        left join cc.resellerUser cr
        where (:admin = true
               or (:resellerId is not null and cr.id = :resellerId)
               or (:customerId is not null and cc.id = :customerId))
        """)
    Page<Certificate> findSichtbar(@Param("admin") boolean admin,
                                   @Param("resellerId") Long resellerId,
                                   @Param("customerId") Long customerId,
                                   Pageable pageable);
}
