package com.galrono.kastra.repo;

import com.galrono.kastra.domain.FirewallBanLog;

import java.time.Instant;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** Repository des Sperr-Protokolls. */
public interface FirewallBanLogRepository extends JpaRepository<FirewallBanLog, Long> {

    /**
     * Wie viele Sperrungen dieser Node für diese Quelladresse seit {@code since} (inkl.) protokolliert hat.
     */
    @Query("""
            select count(b) from FirewallBanLog b
            where b.serverId = :serverId and b.address = :address and b.bannedAt >= :since
            """)
    long countRecent(@Param("serverId") long serverId, @Param("address") String address,
                     @Param("since") Instant since);

    /** Sperrungen einer Quelladresse auf einem Node, neueste zuerst. */
    List<FirewallBanLog> findByServerIdAndAddressOrderByBannedAtDesc(long serverId, String address);
}
