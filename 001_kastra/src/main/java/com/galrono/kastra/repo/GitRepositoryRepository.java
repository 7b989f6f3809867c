/*
 * Spring Data JPA repository for GitRepository rows, listed per vhost, per subscription, per
 * account or per provider of the account. The subscription and provider queries use fetch joins,
 * so vhost, subscription and account arrive with the repos in one query; their inner joins drop
 * repos lacking the joined parts, for example a repo without account in the provider query.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.GitRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface GitRepositoryRepository extends JpaRepository<GitRepository, Long> {

  /** Repos eines Standorts. */
  List<GitRepository> findByVhostIdOrderByTargetSubpath(Long vhostId);

  /** Repos eines Kunden, sortiert; vhost und account werden gleich mitgeladen. */
  @Query(
      "select r from GitRepository r join fetch r.vhost v left join fetch r.account "
          + "where v.subscription.id = :subscriptionId "
          + "order by v.hostname, r.targetSubpath")
  List<GitRepository> findBySubscription(@Param("subscriptionId") long subscriptionId);

  /**
   * Plain list of an account's repos, without the fetch joins used by findByAccountAnbieterId.
   */
  List<GitRepository> findByAccountId(Long accountId);

  /**
   * Count over the same rows as findByAccountId, without loading them.
   */
  long countByAccountId(Long accountId);

  /** Repos, die Konten dieses Anbieters nutzen. */
  long countByAccountAnbieterId(Long anbieterId);

  /** Repos der Konten dieses Anbieters, mit Standort, Kunde und Konto. */
  @Query(
      "select r from GitRepository r join fetch r.vhost v join fetch v.subscription "
          + "join fetch r.account a where a.anbieter.id = :anbieterId order by r.id")
  List<GitRepository> findByAccountAnbieterId(@Param("anbieterId") Long anbieterId);

  /** Repos ohne Konto, deren Clone-Adresse mit dem Präfix beginnt. */
  List<GitRepository> findByAccountIsNullAndCloneUrlStartingWith(String cloneUrlPrefix);

  /**
   * Lookup by webhook slug; Optional is empty when no repo carries that slug.
   */
  Optional<GitRepository> findByWebhookSlug(String webhookSlug);

  /**
   * pullMode is compared as an exact string, and disabled repos are left out.
   */
  List<GitRepository> findByPullModeAndEnabledTrue(String pullMode);
}
