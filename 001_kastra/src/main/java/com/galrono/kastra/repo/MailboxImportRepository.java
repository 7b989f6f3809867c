/*
 * Spring Data JPA repository for MailboxImport rows, at most one per mailbox.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailboxImport;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailboxImportRepository extends JpaRepository<MailboxImport, Long> {

    /** Der Quellzugang eines Postfachs; leer, wenn keiner hinterlegt ist. */
    Optional<MailboxImport> findByMailboxId(Long mailboxId);
}
