/*
 * Spring Data JPA repository for GitAccount rows, which either belong to a subscription or are
 * global with a null subscription. It provides sorted listings, lookups by login and provider,
 * counts per provider and subscription, and a locked load by id.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.GitAccount;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;

public interface GitAccountRepository extends JpaRepository<GitAccount, Long> {

  /** Mit Schreibsperre – zwei Anläufe laufen nicht parallel. */
  @Lock(LockModeType.PESSIMISTIC_WRITE)
  Optional<GitAccount> findWithLockById(Long id);

  List<GitAccount> findBySubscriptionIdOrderByLogin(Long subscriptionId);

  /** Die globalen Konten ohne Kunden. */
  List<GitAccount> findBySubscriptionIsNullOrderByLogin();

  /** Alle Konten, nach Login sortiert. */
  List<GitAccount> findAllByOrderByLogin();

  /**
   * Lookup for an account bound to a subscription; global accounts need the IsNull variant below,
   * because an equality test against a null subscription id never matches in JPQL.
   */
  Optional<GitAccount> findBySubscriptionIdAndAnbieterIdAndLogin(
      Long subscriptionId, Long anbieterId, String login);

  /**
   * Counterpart for global accounts: the subscription must be null, so a subscription account with
   * the same provider and login is not returned.
   */
  Optional<GitAccount> findBySubscriptionIsNullAndAnbieterIdAndLogin(Long anbieterId, String login);

  /**
   * Counts accounts of a provider regardless of subscription; findByAnbieterId returns the same
   * rows as entities.
   */
  long countByAnbieterId(Long anbieterId);

  List<GitAccount> findByAnbieterId(Long anbieterId);

  long countBySubscriptionId(Long subscriptionId);
}
