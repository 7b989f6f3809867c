/*
 * Lists DNS records of one zone, or of all zones on a server, in a fixed order: zone id, then
 * name, then type.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DnsRecord;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DnsRecordRepository extends JpaRepository<DnsRecord, Long> {
    /**
     * Sorted by name, then type, both ascending.
     */
    List<DnsRecord> findByZoneIdOrderByNameAscTypeAsc(Long zoneId);

    /** Alle DNS-Einträge der Zonen eines Servers, nach Zone, Name und Typ sortiert. */
    @Query("""
        select r from DnsRecord r
        where r.zone.server.id = :serverId
        order by r.zone.id, r.name, r.type
        """)
    List<DnsRecord> findByServerIdSortiert(@Param("serverId") Long serverId);
}
