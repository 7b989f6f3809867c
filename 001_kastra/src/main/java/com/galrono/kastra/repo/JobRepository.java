/*
 * Spring Data JPA repository for Job rows: lookup by command id, paged listings newest first, jobs
 * in given statuses, and two visibility queries that pick jobs by the caller's role. The entity
 * graphs load server and subscription, and in the paged view also vhost, together with the jobs.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Job;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * In the visibility queries the left joins turn a missing subscription, customer or reseller into
 * nulls; the comparisons then fail, so only admin=true returns such jobs. Example: admin=false,
 * resellerId=7, customerId=null returns jobs whose subscription's customer has reseller user 7; a
 * null id disables its branch through the "is not null" guard.
 */
public interface JobRepository extends JpaRepository<Job, Long> {

  /**
   * Optional is empty when no job carries this command id.
   */
  Optional<Job> findByCommandId(String commandId);

  // Jobs neueste zuerst.
  Page<Job> findAllByOrderByIdDesc(Pageable pageable);

  // Jobs in einem der angegebenen Status.
  @EntityGraph(attributePaths = {"server", "subscription"})
  List<Job> findByStatusIn(List<String> status);

  // Die Sicht nach dem Konto: der Admin sieht alles, der Reseller die Aufträge
  // seiner Kunden, der Kunde nur seine. Jobs ohne Subscription sieht nur der Admin.
  @EntityGraph(attributePaths = {"server", "subscription", "vhost"})
  @Query("""
      select j from Job j
      left join j.subscription js
      left join js.customer jc
      left join jc.resellerUser jr
      where (:admin = true
             or (:resellerId is not null and jr.id = :resellerId)
             or (:customerId is not null and jc.id = :customerId))
      order by j.id desc
      """)
  Page<Job> findSichtbar(@Param("admin") boolean admin, @Param("resellerId") Long resellerId,
                         @Param("customerId") Long customerId, Pageable pageable);

  // Dieselbe Sicht, beschränkt auf die angegebenen Status.
  @EntityGraph(attributePaths = {"server", "subscription"})
  @Query("""
      select j from Job j
      left join j.subscription js
      left join js.customer jc
      left join jc.resellerUser jr
      where j.status in :status
        and (:admin = true
             or (:resellerId is not null and jr.id = :resellerId)
             or (:customerId is not null and jc.id = :customerId))
      order by j.id desc
      """)
  List<Job> findSichtbarLaufend(@Param("admin") boolean admin,
                                @Param("resellerId") Long resellerId,
                                @Param("customerId") Long customerId,
                                @Param("status") List<String> status);
}
