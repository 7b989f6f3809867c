/*
 * Stores DNS findings per vhost: sorted reads for one vhost, a bulk read that fetches vhost and
 * parent vhost through an entity graph, and a derived delete that removes all findings of a vhost.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DnsBefund;

import java.util.List;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * The derived delete loads the matching entities and removes them one by one.
 */
public interface DnsBefundRepository extends JpaRepository<DnsBefund, Long> {
    /** Befunde eines Vhosts, nach Zweck und Name sortiert. */
    List<DnsBefund> findByVhostIdOrderByZweckAscNameAsc(Long vhostId);

    /** Alle Befunde samt Vhost und Eltern-Vhost in einer Abfrage. */
    @EntityGraph(attributePaths = {"vhost", "vhost.parent"})
    @Query("select b from DnsBefund b")
    List<DnsBefund> findAlleMitDomain();

    /** Entfernt alle Befunde eines Vhosts. */
    void deleteByVhostId(Long vhostId);
}
