/*
 * Spring Data JPA repository for MailArchivTag rows, keyed by the composite
 * MailArchivTag.Schluessel and listed per archive by tag.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivTag;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivTagRepository
    extends JpaRepository<MailArchivTag, MailArchivTag.Schluessel> {
  List<MailArchivTag> findByArchivIdOrderByTag(Long archivId);
}
