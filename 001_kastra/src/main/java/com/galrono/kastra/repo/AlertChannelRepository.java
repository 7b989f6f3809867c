package com.galrono.kastra.repo;

import com.galrono.kastra.domain.AlertChannel;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/** Repository für Benachrichtigungskanäle. */
public interface AlertChannelRepository extends JpaRepository<AlertChannel, Long> {

    /** Die aktiven Kanäle. */
    List<AlertChannel> findByEnabledTrue();
}
