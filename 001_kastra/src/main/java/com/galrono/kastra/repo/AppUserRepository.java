/*
 * Persists and queries application users, with a single-statement TOTP replay guard and a
 * role-aware query for paging user lists. The TOTP update runs in its own new transaction, so its
 * row change is committed independently of the caller's transaction. Its conditional where clause
 * lets only one of two concurrent uses of the same step succeed: one call gets 1 row, the other 0.
 * The visibility query combines three permission branches with OR, so one query serves admins,
 * resellers and plain users.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.AppUser;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * TOTP example: with totpLastStep 100, step 101 returns 1 and sets it, a repeated 101 or an older
 * 99 returns 0; a null last step accepts any step. In the visibility query a null resellerId
 * switches the reseller branch off, so a plain user sees only themself; distinct collapses
 * repeated rows from the joins.
 */
public interface AppUserRepository extends JpaRepository<AppUser, Long> {

    /**
     * Empty when no user has this username.
     */
    Optional<AppUser> findByUsername(String username);

    /**
     * Verbraucht einen TOTP-Zeitschritt atomar in eigener Transaktion: der Schritt wird nur
     * gesetzt, wenn er über dem zuletzt verbrauchten liegt.
     * 0 Zeilen = der Schritt ist schon verbraucht (oder nicht neuer) — Wiederholung.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Modifying
    @Query("update AppUser u set u.totpLastStep = :schritt"
            + " where u.id = :id and (u.totpLastStep is null or u.totpLastStep < :schritt)")
    int totpSchrittVerbrauchen(@Param("id") long id, @Param("schritt") long schritt);

    /** Alle Benutzer mit einer Rolle. */
    List<AppUser> findByRolesContains(String role);

    /**
     * Benutzer, die der Aufrufer sehen darf: ein Admin alle, jeder sich selbst, ein Reseller
     * die Benutzer seiner Kunden, sofern sie weder Admin noch Reseller sind.
     */
    @Query("""
        select distinct u from AppUser u
        left join u.customer uc
        left join uc.resellerUser ur
        where :admin = true
           or u.id = :ichId
           or (:resellerId is not null and ur.id = :resellerId
               and 'ADMIN' not member of u.roles
               and 'RESELLER' not member of u.roles)
        """)
    Page<AppUser> findSichtbar(@Param("admin") boolean admin,
                               @Param("resellerId") Long resellerId,
                               @Param("ichId") Long ichId,
                               Pageable pageable);
}
