/*
 * Spring Data JPA repository for FirewallSource rows, looked up per server, per server and kind,
 * or by the exact triple of server, kind and address, plus a sweep over rows whose expiry has
 * passed.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.FirewallSource;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FirewallSourceRepository extends JpaRepository<FirewallSource, Long> {
  List<FirewallSource> findByServerId(Long serverId);

  List<FirewallSource> findByServerIdAndKind(Long serverId, String kind);

  Optional<FirewallSource> findByServerIdAndKindAndAddress(Long serverId, String kind, String address);

  /**
   * Derived "Before" is a strict less-than, so a source whose expiresAt equals the cutoff is not
   * returned yet; rows with a null expiresAt never match.
   */
  List<FirewallSource> findByExpiresAtBefore(Instant cutoff);
}
