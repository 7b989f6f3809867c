/*
 * Spring Data JPA repository for MailArchivSperre rows, listed per archive with the highest id
 * first.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivSperre;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivSperreRepository extends JpaRepository<MailArchivSperre, Long> {
  List<MailArchivSperre> findByArchivIdOrderByIdDesc(Long archivId);
}
