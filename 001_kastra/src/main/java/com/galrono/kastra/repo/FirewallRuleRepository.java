/*
 * Spring Data JPA repository for FirewallRule rows of a server: one query returns every rule of
 * the server, the other keeps only rules whose enabled flag is true.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.FirewallRule;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FirewallRuleRepository extends JpaRepository<FirewallRule, Long> {
  List<FirewallRule> findByServerId(Long serverId);

  List<FirewallRule> findByServerIdAndEnabledTrue(Long serverId);
}
