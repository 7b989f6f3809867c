package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DriftEvent;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/** Drift-Ereignis-Repository. */
public interface DriftEventRepository extends JpaRepository<DriftEvent, Long> {

    /** Drift-Ereignisse eines Nodes, neueste zuerst. */
    Page<DriftEvent> findByServerIdOrderByDetectedAtDesc(Long serverId, Pageable pageable);

    /** Alle Drift-Ereignisse über alle Nodes, neueste zuerst. */
    Page<DriftEvent> findAllByOrderByDetectedAtDesc(Pageable pageable);
}
