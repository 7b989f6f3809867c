/*
 * Repository for MailSendung rows, the delivery results the node reports. eintragen is an upsert
 * on (server_id, kennung, adresse, richtung): a later report of the same delivery replaces status,
 * attempts, DSN and reason, but never with an older state. suche pages a server's or a domain's
 * deliveries (a null id means no restriction), newest first. The day figures are counted in the
 * given time zone in the database. aufraeumen removes what the statistics no longer show.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailSendung;

import java.time.Instant;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailSendungRepository extends JpaRepository<MailSendung, Long> {

  /** Der jüngste bekannte Stand eines Nodes; null, solange nichts übernommen ist. */
  @Query("select max(s.letzteZeit) from MailSendung s where s.serverId = :serverId")
  Instant letzteZeit(@Param("serverId") Long serverId);

  @Modifying
  @Query(
      value =
          "INSERT INTO mail_sendung (server_id, mail_domain_id, kennung, richtung, adresse, gegenstelle, "
              + "status, versuche, dsn, grund, erste_zeit, letzte_zeit) VALUES (:serverId, :mailDomainId, "
              + ":kennung, :richtung, :adresse, :gegenstelle, :status, :versuche, :dsn, :grund, :ersteZeit, "
              + ":letzteZeit) ON CONFLICT (server_id, kennung, adresse, richtung) DO UPDATE SET "
              + "mail_domain_id = EXCLUDED.mail_domain_id, gegenstelle = EXCLUDED.gegenstelle, "
              + "status = EXCLUDED.status, versuche = EXCLUDED.versuche, dsn = EXCLUDED.dsn, "
              + "grund = EXCLUDED.grund, erste_zeit = LEAST(mail_sendung.erste_zeit, EXCLUDED.erste_zeit), "
              + "letzte_zeit = EXCLUDED.letzte_zeit WHERE EXCLUDED.letzte_zeit >= mail_sendung.letzte_zeit",
      nativeQuery = true)
  void eintragen(
      @Param("serverId") long serverId,
      @Param("mailDomainId") Long mailDomainId,
      @Param("kennung") String kennung,
      @Param("richtung") String richtung,
      @Param("adresse") String adresse,
      @Param("gegenstelle") String gegenstelle,
      @Param("status") String status,
      @Param("versuche") int versuche,
      @Param("dsn") String dsn,
      @Param("grund") String grund,
      @Param("ersteZeit") Instant ersteZeit,
      @Param("letzteZeit") Instant letzteZeit);

  /** {@code muster} ist leer oder ein LIKE-Muster in Kleinbuchstaben. */
  @Query(
      "select s from MailSendung s where (:serverId is null or s.serverId = :serverId) "
          + "and (:domainId is null or s.mailDomainId = :domainId) "
          + "and s.ersteZeit >= :von and s.ersteZeit < :bis "
          + "and (:status = '' or s.status = :status) and (:richtung = '' or s.richtung = :richtung) "
          + "and (:muster = '' or lower(s.adresse) like :muster or lower(s.gegenstelle) like :muster) "
          + "and (:wartend = false or s.status = 'zurueckgestellt') "
          + "order by s.ersteZeit desc, s.id desc")
  Page<MailSendung> suche(
      @Param("serverId") Long serverId,
      @Param("domainId") Long domainId,
      @Param("von") Instant von,
      @Param("bis") Instant bis,
      @Param("status") String status,
      @Param("richtung") String richtung,
      @Param("muster") String muster,
      @Param("wartend") boolean wartend,
      Pageable seite);

  /** Je Tag (in {@code zone}), Richtung und Status die Zahl der Sendungen einer Domain. */
  @Query(
      value =
          "SELECT to_char(erste_zeit AT TIME ZONE :zone, 'YYYY-MM-DD'), richtung, status, count(*) "
              + "FROM mail_sendung WHERE mail_domain_id = :domainId AND erste_zeit >= :von AND erste_zeit < :bis "
              + "GROUP BY 1, 2, 3",
      nativeQuery = true)
  List<Object[]> tageDerDomain(
      @Param("domainId") long domainId,
      @Param("von") Instant von,
      @Param("bis") Instant bis,
      @Param("zone") String zone);

  @Query(
      value =
          "SELECT to_char(erste_zeit AT TIME ZONE :zone, 'YYYY-MM-DD'), richtung, status, count(*) "
              + "FROM mail_sendung WHERE server_id = :serverId AND erste_zeit >= :von AND erste_zeit < :bis "
              + "GROUP BY 1, 2, 3",
      nativeQuery = true)
  List<Object[]> tageDesNodes(
      @Param("serverId") long serverId,
      @Param("von") Instant von,
      @Param("bis") Instant bis,
      @Param("zone") String zone);

  /** Sendungen je Maildomain auf einem Node, die meisten zuerst. */
  @Query(
      "select s.mailDomainId, count(s) from MailSendung s where s.serverId = :serverId "
          + "and s.ersteZeit >= :von and s.ersteZeit < :bis group by s.mailDomainId order by count(s) desc")
  List<Object[]> jeDomain(
      @Param("serverId") Long serverId, @Param("von") Instant von, @Param("bis") Instant bis);

  long countByMailDomainIdAndStatus(Long mailDomainId, String status);

  long countByServerIdAndStatus(Long serverId, String status);

  @Modifying
  @Query("delete from MailSendung s where s.serverId = :serverId and s.letzteZeit < :vor")
  int aufraeumen(@Param("serverId") Long serverId, @Param("vor") Instant vor);
}
