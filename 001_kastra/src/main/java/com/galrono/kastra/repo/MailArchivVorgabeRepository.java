/*
 * Plain JPA repository for MailArchivVorgabe rows keyed by a Short id, with no further queries.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivVorgabe;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivVorgabeRepository extends JpaRepository<MailArchivVorgabe, Short> {}
