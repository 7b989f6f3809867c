/*
 * Spring Data JPA repository for MailArchiv rows, found by mail domain, server or customer, all
 * with their server, or only those on a server whose umfang is not 'aus'.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchiv;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailArchivRepository extends JpaRepository<MailArchiv, Long> {
  /**
   * Optional suits one archive per mail domain; if several rows matched, Spring Data would throw
   * instead of choosing one.
   */
  Optional<MailArchiv> findByMailDomainId(Long mailDomainId);

  List<MailArchiv> findByServerId(Long serverId);

  List<MailArchiv> findByCustomerId(Long customerId);

  /**
   * The fetch join loads each archive's server in the same query, and as an inner join it leaves
   * out archives without a server.
   */
  @Query("select a from MailArchiv a join fetch a.server")
  List<MailArchiv> findAllMitNode();

  /** Archive auf dem Server, die gerade erfassen (Umfang nicht "aus"). */
  @Query("select a from MailArchiv a where a.server.id = :serverId and a.umfang <> 'aus'")
  List<MailArchiv> findErfassendeAuf(@Param("serverId") Long serverId);
}
