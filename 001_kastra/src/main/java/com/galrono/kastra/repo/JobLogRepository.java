/*
 * Spring Data JPA repository for the log lines of a job, always ordered by id. The full list
 * returns all lines, the afterId variants return only lines newer than the last id a caller has
 * seen, and the Limit variants cap how many rows are loaded.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.JobLog;

import java.util.List;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;

public interface JobLogRepository extends JpaRepository<JobLog, Long> {
  List<JobLog> findByJobIdOrderById(Long jobId);

  // Cursor-Variante: nur Zeilen seit der letzten gesehenen
  List<JobLog> findByJobIdAndIdGreaterThanOrderById(Long jobId, Long afterId);

  // Varianten mit Limit für begrenzte Abfragen
  List<JobLog> findByJobIdOrderByIdDesc(Long jobId, Limit limit);

  /**
   * Ascending order plus Limit keeps the oldest lines after afterId; e.g. afterId 40 and limit 100
   * return ids 41 to at most 140, so a caller continues from the last id returned. The descending
   * variant instead yields the newest lines of the job.
   */
  List<JobLog> findByJobIdAndIdGreaterThanOrderById(
      Long jobId, Long afterId, Limit limit);
}
