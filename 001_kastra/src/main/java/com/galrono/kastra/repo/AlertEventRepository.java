package com.galrono.kastra.repo;

import com.galrono.kastra.domain.AlertEvent;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/** Repository für den Benachrichtigungsverlauf. */
public interface AlertEventRepository extends JpaRepository<AlertEvent, Long> {

    /** Die 50 jüngsten Ereignisse. */
    List<AlertEvent> findTop50ByOrderByCreatedAtDesc();

    /** Das jüngste Ereignis zu einem Alarm-Schlüssel. */
    Optional<AlertEvent> findFirstByAlertKeyOrderByCreatedAtDesc(String alertKey);

    /** Historie eines Alarm-Schlüssels (höchstens 200), jüngstes zuerst. */
    List<AlertEvent> findTop200ByAlertKeyOrderByCreatedAtDesc(String alertKey);

    /** Ereignisse eines Alarm-Schlüssels seit einem Zeitpunkt, jüngstes zuerst. */
    List<AlertEvent> findByAlertKeyAndCreatedAtAfterOrderByCreatedAtDesc(String alertKey, Instant createdAt);

    /** Alle Ereignisse seit einem Zeitpunkt, ältestes zuerst. */
    List<AlertEvent> findByCreatedAtAfterOrderByCreatedAtAsc(Instant createdAt);

    /** Ereignisse einer Art, jüngstes zuerst. */
    List<AlertEvent> findByKindOrderByCreatedAtDesc(String kind);

    /** Die 500 jüngsten Ereignisse einer Art. */
    List<AlertEvent> findTop500ByKindOrderByCreatedAtDesc(String kind);
}
