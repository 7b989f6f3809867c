/*
 * Spring Data JPA access to TrafficDaily rows, one per vhost and day, holding bytes in, bytes out
 * and requests. Writes go through nachtragen, a native PostgreSQL upsert that inserts a new day
 * or, on a conflict over (vhost_id, day), adds the new numbers to the stored ones: a stored
 * bytes_in of 100 plus a call with 50 gives 150. That conflict clause needs a unique constraint on
 * those two columns. Reads cover inclusive date ranges. summeJeNodeUndTag groups by server and
 * day, skips traffic whose subscription has no server and returns rows in no set order.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.TrafficDaily;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * totalForSubscription adds bytesIn and bytesOut row by row and wraps the sum in coalesce, so a
 * subscription with no traffic in the range yields 0 instead of null.
 */
public interface TrafficDailyRepository extends JpaRepository<TrafficDaily, Long> {

    /**
     * Returns the one row of a vhost and day. nachtragen writes through native SQL, so a row read
     * here earlier in the same persistence context can still show the values from before the
     * upsert.
     */
    Optional<TrafficDaily> findByVhostIdAndDay(Long vhostId, LocalDate day);

    /**
     * Trägt Tageswerte einer Domain ein: existiert der Tag schon, werden die
     * Werte aufaddiert.
     */
    @Modifying
    @Query(value = """
            INSERT INTO traffic_daily (vhost_id, day, bytes_in, bytes_out, requests, updated_at)
            VALUES (:vhostId, :tag, :bytesIn, :bytesOut, :requests, now())
            ON CONFLICT (vhost_id, day) DO UPDATE SET
                bytes_in   = traffic_daily.bytes_in + :bytesIn,
                bytes_out  = traffic_daily.bytes_out + :bytesOut,
                requests   = traffic_daily.requests + :requests,
                updated_at = now()
            """, nativeQuery = true)
    void nachtragen(@Param("vhostId") long vhostId, @Param("tag") LocalDate tag,
                    @Param("bytesIn") long bytesIn, @Param("bytesOut") long bytesOut,
                    @Param("requests") long requests);

    /** Alle Tageswerte eines Abos im Zeitraum, nach Datum sortiert. */
    @Query("""
            select t from TrafficDaily t
            where t.vhost.subscription.id = :subscriptionId
              and t.day between :from and :to
            order by t.day
            """)
    List<TrafficDaily> findForSubscription(@Param("subscriptionId") Long subscriptionId,
                                           @Param("from") LocalDate from,
                                           @Param("to") LocalDate to);

    /** Gesamtvolumen eines Abos im Zeitraum (eingehend + ausgehend). */
    @Query("""
            select coalesce(sum(t.bytesIn + t.bytesOut), 0) from TrafficDaily t
            where t.vhost.subscription.id = :subscriptionId
              and t.day between :from and :to
            """)
    long totalForSubscription(@Param("subscriptionId") Long subscriptionId,
                              @Param("from") LocalDate from,
                              @Param("to") LocalDate to);

    /**
     * Per-vhost counterpart of findForSubscription; Between in a derived query is inclusive, so
     * rows on both the from and the to day are returned, sorted by day.
     */
    List<TrafficDaily> findByVhostIdAndDayBetweenOrderByDay(Long vhostId, LocalDate from, LocalDate to);

    /**
     * Anfragen und Volumen, je Node und Tag summiert.
     * Zeile: [serverId, day, requests, bytes].
     */
    @Query("""
            select t.vhost.subscription.server.id, t.day,
                   sum(t.requests), sum(t.bytesIn + t.bytesOut)
            from TrafficDaily t
            where t.day between :from and :to
              and t.vhost.subscription.server is not null
            group by t.vhost.subscription.server.id, t.day
            """)
    List<Object[]> summeJeNodeUndTag(@Param("from") LocalDate from, @Param("to") LocalDate to);
}
