/*
 * Spring Data JPA access to StatusDay aggregates, keyed by the composite StatusDay.Key: lookup by
 * check key and day, a sorted read from a start day, and bulk removal of old days. deleteOlderThan
 * is a bulk JPQL delete that returns the number of rows removed and must run inside a transaction.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.StatusDay;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StatusDayRepository extends JpaRepository<StatusDay, StatusDay.Key> {
    Optional<StatusDay> findByCheckKeyAndDay(String checkKey, LocalDate day);
    /**
     * GreaterThanEqual keeps the given day itself, and rows come back in ascending day order.
     */
    List<StatusDay> findByDayGreaterThanEqualOrderByDayAsc(LocalDate day);

    /** Löscht alle Tages-Aggregate vor dem gegebenen Tag. */
    @Modifying
    @Query("DELETE FROM StatusDay d WHERE d.day < :vor")
    int deleteOlderThan(@Param("vor") LocalDate before);
}
