/*
 * Spring Data JPA repository for MailArchivLoeschung rows, listed per archive with the highest id
 * first.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivLoeschung;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivLoeschungRepository extends JpaRepository<MailArchivLoeschung, Long> {
  List<MailArchivLoeschung> findByArchivIdOrderByIdDesc(Long archivId);
}
