/*
 * Spring Data JPA repository for MailArchivPruefung rows; its query returns the one with the
 * highest id for an archive, or empty when none exists.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivPruefung;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivPruefungRepository extends JpaRepository<MailArchivPruefung, Long> {
  Optional<MailArchivPruefung> findFirstByArchivIdOrderByIdDesc(Long archivId);
}
