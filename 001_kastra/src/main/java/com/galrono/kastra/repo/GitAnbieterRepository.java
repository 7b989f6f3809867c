package com.galrono.kastra.repo;

import com.galrono.kastra.domain.GitAnbieter;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * alle() compares typ with the exact lowercase 'github', so only that spelling is sorted first;
 * all others follow ordered by name.
 */
public interface GitAnbieterRepository extends JpaRepository<GitAnbieter, Long> {

  /** GitHub zuerst, danach nach Name. */
  @Query(
      "select a from GitAnbieter a "
          + "order by case when a.typ = 'github' then 0 else 1 end, a.name")
  List<GitAnbieter> alle();

  /** Der erste Anbieter eines Typs. */
  Optional<GitAnbieter> findFirstByTyp(String typ);

  /** Der Anbieter zu einer Web-Adresse. */
  Optional<GitAnbieter> findByWebBase(String webBase);
}
