/*
 * Spring Data JPA repository for MailArchivRecht rows: all of an archive's grants newest first,
 * and those still in force, where entzogenAm is null, per archive and user or per user.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivRecht;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivRechtRepository extends JpaRepository<MailArchivRecht, Long> {
  List<MailArchivRecht> findByArchivIdOrderByIdDesc(Long archivId);

  List<MailArchivRecht> findByArchivIdAndUserIdAndEntzogenAmIsNull(Long archivId, Long userId);

  List<MailArchivRecht> findByUserIdAndEntzogenAmIsNull(Long userId);
}
