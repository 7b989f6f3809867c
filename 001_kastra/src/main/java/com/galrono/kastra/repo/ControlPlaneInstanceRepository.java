package com.galrono.kastra.repo;

import com.galrono.kastra.domain.ControlPlaneInstance;

import java.time.Instant;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/** Repository für Control-Plane-Instanzen. */
public interface ControlPlaneInstanceRepository extends JpaRepository<ControlPlaneInstance, String> {

    /** Instanzen, die nach dem Zeitpunkt zuletzt gesehen wurden, früheste Startzeit zuerst. */
    List<ControlPlaneInstance> findByLastSeenAtAfterOrderByStartedAtAsc(Instant lastSeenAt);
}
