/*
 * Repository for MailBewertung rows, the spam ratings the node reports. eintragen skips a rating
 * already stored (unique on server_id, kennung, adresse, zeit). The summaries count per action
 * with the mean score, for one mail domain or one server within a time window.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailBewertung;

import java.time.Instant;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailBewertungRepository extends JpaRepository<MailBewertung, Long> {

  @Query("select max(b.zeit) from MailBewertung b where b.serverId = :serverId")
  Instant letzteZeit(@Param("serverId") Long serverId);

  @Modifying
  @Query(
      value =
          "INSERT INTO mail_bewertung (server_id, mail_domain_id, zeit, kennung, adresse, richtung, punkte, aktion) "
              + "VALUES (:serverId, :mailDomainId, :zeit, :kennung, :adresse, :richtung, :punkte, :aktion) "
              + "ON CONFLICT DO NOTHING",
      nativeQuery = true)
  void eintragen(
      @Param("serverId") long serverId,
      @Param("mailDomainId") Long mailDomainId,
      @Param("zeit") Instant zeit,
      @Param("kennung") String kennung,
      @Param("adresse") String adresse,
      @Param("richtung") String richtung,
      @Param("punkte") double punkte,
      @Param("aktion") String aktion);

  /** Je Aktion: Aktion, Anzahl, mittlere Punktzahl. */
  @Query(
      "select b.aktion, count(b), avg(b.punkte) from MailBewertung b where b.mailDomainId = :domainId "
          + "and b.zeit >= :von and b.zeit < :bis group by b.aktion")
  List<Object[]> jeAktionDerDomain(
      @Param("domainId") Long domainId, @Param("von") Instant von, @Param("bis") Instant bis);

  @Query(
      "select b.aktion, count(b), avg(b.punkte) from MailBewertung b where b.serverId = :serverId "
          + "and b.zeit >= :von and b.zeit < :bis group by b.aktion")
  List<Object[]> jeAktionDesNodes(
      @Param("serverId") Long serverId, @Param("von") Instant von, @Param("bis") Instant bis);

  @Modifying
  @Query("delete from MailBewertung b where b.serverId = :serverId and b.zeit < :vor")
  int aufraeumen(@Param("serverId") Long serverId, @Param("vor") Instant vor);
}
