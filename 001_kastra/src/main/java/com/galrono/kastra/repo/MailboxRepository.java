/*
 * Spring Data JPA repository for Mailbox rows; callers need only the inherited lookups by id.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Mailbox;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailboxRepository extends JpaRepository<Mailbox, Long> {
}
