/*
 * Reads audit entries either as pages ordered by timestamp or as the group sharing one correlation
 * UUID, which ties the entries of one request chain together.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.AuditLog;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Page size and number come from the caller's Pageable.
 */
public interface AuditLogRepository extends JpaRepository<AuditLog, Long> {

    /** Paginierte Audit-Einträge, neueste zuerst. */
    Page<AuditLog> findAllByOrderByTsDesc(Pageable pageable);

    /** Alle Audit-Einträge, die zu derselben Anfrage/Kette gehören (correlationId). */
    List<AuditLog> findByCorrelationId(UUID correlationId);
}
