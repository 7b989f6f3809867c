/*
 * Spring Data JPA repository for FtpUser rows, listed alphabetically per subscription or per
 * vhost, and found or checked by login name.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.FtpUser;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FtpUserRepository extends JpaRepository<FtpUser, Long> {

  /** Alle Zugänge eines Kunden, gleichgültig an welchem Standort. */
  List<FtpUser> findBySubscriptionIdOrderByUsername(Long subscriptionId);

  /** Die Zugänge an EINEM Standort. */
  List<FtpUser> findByVhostIdOrderByUsername(Long vhostId);

  /** Loginnamen sind global eindeutig – über alle Konten hinweg. */
  Optional<FtpUser> findByUsername(String username);

  /**
   * Same login lookup as findByUsername, but it answers only whether a row exists, without loading
   * the entity.
   */
  boolean existsByUsername(String username);
}
