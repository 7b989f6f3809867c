/*
 * Spring Data JPA repository for the hourly load buckets of the nodes. verdichte is a native
 * PostgreSQL upsert keyed on (server_id, stunde): the first heartbeat of an hour inserts the row,
 * every further one adds to the sample counts and sums and raises the maxima, while the disk byte
 * figures take the latest report. The ON CONFLICT clause needs a unique constraint on those two
 * columns.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.NodeAuslastung;

import java.time.Instant;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NodeAuslastungRepository extends JpaRepository<NodeAuslastung, Long> {

    /**
     * Verdichtet einen Herzschlag in den Stunden-Topf des Nodes. {@code cpuProbe} ist 1, wenn der
     * Herzschlag CPU-Werte trug, sonst 0; die Anteile liegen in 0..1.
     */
    @Modifying
    @Query(value = """
            INSERT INTO node_auslastung (server_id, stunde, proben, cpu_proben,
                cpu_summe, iowait_summe, steal_summe, last_summe, ram_summe,
                cpu_max, last_max, ram_max, iowait_max, steal_max, platte_max,
                swap_max_bytes, platte_frei_bytes, platte_gesamt_bytes, aktualisiert_am)
            VALUES (:sid, :stunde, 1, :cpuProbe,
                :cpu, :iowait, :steal, :last, :ram,
                :cpu, :last, :ram, :iowait, :steal, :platte,
                :swap, :platteFrei, :platteGesamt, now())
            ON CONFLICT (server_id, stunde) DO UPDATE SET
                proben              = node_auslastung.proben + 1,
                cpu_proben          = node_auslastung.cpu_proben + EXCLUDED.cpu_proben,
                cpu_summe           = node_auslastung.cpu_summe + EXCLUDED.cpu_summe,
                iowait_summe        = node_auslastung.iowait_summe + EXCLUDED.iowait_summe,
                steal_summe         = node_auslastung.steal_summe + EXCLUDED.steal_summe,
                last_summe          = node_auslastung.last_summe + EXCLUDED.last_summe,
                ram_summe           = node_auslastung.ram_summe + EXCLUDED.ram_summe,
                cpu_max             = GREATEST(node_auslastung.cpu_max, EXCLUDED.cpu_max),
                last_max            = GREATEST(node_auslastung.last_max, EXCLUDED.last_max),
                ram_max             = GREATEST(node_auslastung.ram_max, EXCLUDED.ram_max),
                iowait_max          = GREATEST(node_auslastung.iowait_max, EXCLUDED.iowait_max),
                steal_max           = GREATEST(node_auslastung.steal_max, EXCLUDED.steal_max),
                platte_max          = GREATEST(node_auslastung.platte_max, EXCLUDED.platte_max),
                swap_max_bytes      = GREATEST(node_auslastung.swap_max_bytes, EXCLUDED.swap_max_bytes),
                platte_frei_bytes   = EXCLUDED.platte_frei_bytes,
                platte_gesamt_bytes = EXCLUDED.platte_gesamt_bytes,
                aktualisiert_am     = now()
            """, nativeQuery = true)
    void verdichte(@Param("sid") Long serverId, @Param("stunde") Instant stunde,
                   @Param("cpuProbe") int cpuProbe, @Param("cpu") double cpu,
                   @Param("iowait") double iowait, @Param("steal") double steal,
                   @Param("last") double last, @Param("ram") double ram,
                   @Param("platte") double platte, @Param("swap") long swap,
                   @Param("platteFrei") long platteFrei, @Param("platteGesamt") long platteGesamt);
}
