/*
 * Spring Data JPA repository for MailAlias rows, listed per mail domain or per server, each
 * ordered by source address.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailAlias;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailAliasRepository extends JpaRepository<MailAlias, Long> {
  /**
   * Reaches the server through the alias's mail domain; findByServerId does the same with an
   * explicit JPQL path.
   */
  List<MailAlias> findByMailDomainIdOrderBySource(Long mailDomainId);

  // Alle Aliase auf einem Server.
  @Query("""
      select a from MailAlias a
      where a.mailDomain.server.id = :serverId
      order by a.source
      """)
  List<MailAlias> findByServerId(@Param("serverId") Long serverId);
}
