/*
 * Spring Data JPA repository for MailArchivZugriff rows; its query lists an archive's accesses
 * newest first, capped by the Limit passed in.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivZugriff;

import java.util.List;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivZugriffRepository extends JpaRepository<MailArchivZugriff, Long> {
  List<MailArchivZugriff> findByArchivIdOrderByIdDesc(Long archivId, Limit limit);
}
