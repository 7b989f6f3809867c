/*
 * Repository for mail archive entries: search, counts and sizes, retention periods and deletion.
 * The page query and its count share the native SQL fragment SUCHE, and the due list, its count
 * and the lock count share the fragment GESPERRT. fristVerlaengern sets each open entry's end date
 * to its local receipt date plus jahre; it writes only when the result is later than the stored
 * date. Example: receipt 2020-03-15 with jahre 10 gives 2030-03-15, or 2030-12-31 with jahresende.
 * Deletion empties an entry's headers and sets geloescht_am but keeps the row and its number. The
 * update and delete queries need an active transaction.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivEintrag;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailArchivEintragRepository extends JpaRepository<MailArchivEintrag, Long> {

  /**
   * Entries are addressed by archive id and the number nr.
   */
  boolean existsByArchivIdAndNr(Long archivId, long nr);

  /**
   * Returns null when the archive has no entry with this number, since the return type is not
   * Optional.
   */
  MailArchivEintrag findByArchivIdAndNr(Long archivId, long nr);

  String SUCHE =
      " FROM mail_archiv_eintrag e WHERE e.archiv_id = :archivId "
          + "AND e.geloescht_am IS NULL AND e.zeit >= :von AND e.zeit < :bis "
          + "AND (:richtung = '' OR e.richtung = :richtung) "
          + "AND (:adresse = '' OR EXISTS (SELECT 1 FROM unnest(coalesce(e.empfaenger, '{}') "
          + "     || coalesce(e.urspruenglich, '{}') || ARRAY[coalesce(e.absender, '')]) x "
          + "     WHERE x LIKE '%' || :adresse || '%') "
          + "     OR lower(coalesce(e.von, '')) LIKE '%' || :adresse || '%' "
          + "     OR lower(coalesce(e.an, '')) LIKE '%' || :adresse || '%') "
          + "AND (:betreff = '' OR lower(coalesce(e.betreff, '')) LIKE '%' || :betreff || '%') "
          + "AND (:anhang = '' OR EXISTS (SELECT 1 FROM unnest(coalesce(e.anhaenge, '{}')) n "
          + "     WHERE lower(n) LIKE '%' || :anhang || '%')) "
          + "AND (:messageId = '' OR e.message_id = :messageId) "
          + "AND (:mitSpam OR NOT e.spam)";

  /**
   * Newest first, with nr as tie-breaker so the paging stays stable; start is a row offset, not a
   * page number: grenze 50 and start 100 return rows 101 to 150.
   */
  @Query(
      value =
          "SELECT *"
              + SUCHE
              + " ORDER BY e.zeit DESC, e.nr DESC LIMIT :grenze OFFSET :start",
      nativeQuery = true)
  List<MailArchivEintrag> suche(
      @Param("archivId") long archivId,
      @Param("von") java.time.Instant von,
      @Param("bis") java.time.Instant bis,
      @Param("richtung") String richtung,
      @Param("adresse") String adresse,
      @Param("betreff") String betreff,
      @Param("anhang") String anhang,
      @Param("messageId") String messageId,
      @Param("mitSpam") boolean mitSpam,
      @Param("grenze") int grenze,
      @Param("start") int start);

  /**
   * Counts with the same fragment, so given the same filter values as suche, the total agrees with
   * the pages it returns.
   */
  @Query(value = "SELECT count(*)" + SUCHE, nativeQuery = true)
  long sucheZahl(
      @Param("archivId") long archivId,
      @Param("von") java.time.Instant von,
      @Param("bis") java.time.Instant bis,
      @Param("richtung") String richtung,
      @Param("adresse") String adresse,
      @Param("betreff") String betreff,
      @Param("anhang") String anhang,
      @Param("messageId") String messageId,
      @Param("mitSpam") boolean mitSpam);

  /**
   * Counts entries not yet deleted; deleted ones stay as rows and would otherwise be counted.
   */
  long countByArchivIdAndGeloeschtAmIsNull(Long archivId);

  /**
   * coalesce turns the sum over an empty or fully deleted archive into 0 instead of null, which
   * the primitive long return type could not take.
   */
  @Query(
      "select coalesce(sum(e.groesse), 0) from MailArchivEintrag e "
          + "where e.archivId = :archivId and e.geloeschtAm is null")
  long groesse(@Param("archivId") Long archivId);

  /** Zeitpunkt des letzten archivierten Eingangs. */
  @Query("select max(e.zeit) from MailArchivEintrag e where e.archivId = :archivId")
  Instant letzterEingang(@Param("archivId") Long archivId);

  /**
   * ON CONFLICT DO NOTHING skips a row that collides with an existing one, so the same reference
   * can be written again without an error; mailboxId may be null.
   */
  @Modifying
  @Query(
      value =
          "INSERT INTO mail_archiv_bezug (eintrag_id, adresse, mailbox_id, richtung) "
              + "VALUES (:eintragId, :adresse, :mailboxId, :richtung) ON CONFLICT DO NOTHING",
      nativeQuery = true)
  void bezugAnlegen(
      @Param("eintragId") long eintragId,
      @Param("adresse") String adresse,
      @Param("mailboxId") Long mailboxId,
      @Param("richtung") String richtung);

  /**
   * Fristen laufen vom Eingang an; sie werden nur verlängert, nie verkürzt. Mit jahresende endet
   * die Frist am 31. Dezember des Zieljahres.
   */
  @Modifying
  @Query(
      value =
          "UPDATE mail_archiv_eintrag SET aufbewahren_bis = neu.bis FROM ("
              + " SELECT id, CASE WHEN :jahresende "
              + "  THEN make_date(extract(year FROM zeit AT TIME ZONE :zone)::int + :jahre, 12, 31) "
              + "  ELSE ((zeit AT TIME ZONE :zone)::date + make_interval(years => :jahre))::date END AS bis"
              + " FROM mail_archiv_eintrag WHERE archiv_id = :archivId AND geloescht_am IS NULL"
              + ") neu WHERE mail_archiv_eintrag.id = neu.id AND neu.bis > mail_archiv_eintrag.aufbewahren_bis",
      nativeQuery = true)
  int fristVerlaengern(
      @Param("archivId") long archivId,
      @Param("jahre") int jahre,
      @Param("jahresende") boolean jahresende,
      @Param("zone") String zone);

  /** Frühestes Fristende der nicht gelöschten Einträge. */
  @Query(
      "select min(e.aufbewahrenBis) from MailArchivEintrag e "
          + "where e.archivId = :archivId and e.geloeschtAm is null")
  LocalDate naechstesFristende(@Param("archivId") Long archivId);

  /**
   * Wer gelöscht werden darf: abgelaufen und nicht gesperrt.
   *
   * <p>Anzeige und Löschung nutzen dieselbe Bedingung.
   */
  @Query(
      value = "SELECT * FROM mail_archiv_eintrag e WHERE e.archiv_id = :archivId "
          + "AND e.geloescht_am IS NULL AND e.aufbewahren_bis < :stichtag "
          + "AND NOT " + GESPERRT + " ORDER BY e.nr LIMIT :grenze",
      nativeQuery = true)
  List<MailArchivEintrag> faellige(@Param("archivId") long archivId,
                                   @Param("stichtag") LocalDate stichtag, @Param("grenze") int grenze);

  /**
   * Counts with the same condition as faellige but without its grenze cap, so it can exceed one
   * batch. Due means aufbewahren_bis is strictly before stichtag: an end date of 2030-03-15 is due
   * from stichtag 2030-03-16 on. GESPERRT protects an entry under any lock that is not lifted; a
   * null bound or null address on the lock means no limit, and the lock's address is lowercased
   * before it is compared with sender and recipients.
   */
  @Query(
      value = "SELECT count(*) FROM mail_archiv_eintrag e WHERE e.archiv_id = :archivId "
          + "AND e.geloescht_am IS NULL AND e.aufbewahren_bis < :stichtag "
          + "AND NOT " + GESPERRT,
      nativeQuery = true)
  long faelligeZahl(@Param("archivId") long archivId, @Param("stichtag") LocalDate stichtag);

  /** Zahl der Einträge, die eine Sperre schützt. */
  @Query(
      value = "SELECT count(*) FROM mail_archiv_eintrag e WHERE e.archiv_id = :archivId "
          + "AND e.geloescht_am IS NULL AND " + GESPERRT,
      nativeQuery = true)
  long gesperrteZahl(@Param("archivId") long archivId);

  /** Bedingung: der Eintrag fällt unter eine nicht aufgehobene Sperre. */
  String GESPERRT =
      "EXISTS (SELECT 1 FROM mail_archiv_sperre s WHERE s.archiv_id = e.archiv_id "
          + "AND s.aufgehoben_am IS NULL AND (s.von IS NULL OR e.zeit >= s.von) "
          + "AND (s.bis IS NULL OR e.zeit < s.bis + 1) "
          + "AND (s.adresse IS NULL OR lower(s.adresse) = e.absender "
          + "     OR lower(s.adresse) = ANY(e.empfaenger) OR lower(s.adresse) = ANY(e.urspruenglich)))";

  /** Vergisst die Mail und lässt den Nachweis stehen. */
  @Modifying
  @Query(
      value =
          "UPDATE mail_archiv_eintrag SET geloescht_am = now(), "
              + "absender = NULL, empfaenger = NULL, urspruenglich = NULL, "
              + "von = NULL, an = NULL, cc = NULL, betreff = NULL, "
              + "message_id = NULL, datum = NULL, anhaenge = NULL, kennung = '' "
              + "WHERE archiv_id = :archivId AND nr IN (:nummern) AND geloescht_am IS NULL",
      nativeQuery = true)
  int alsGeloeschtMarkieren(@Param("archivId") long archivId, @Param("nummern") Collection<Long> nummern);

  /**
   * Removes reference rows of the given numbers whether or not the entries are already marked
   * deleted; the result counts removed reference rows, not entries.
   */
  @Modifying
  @Query(
      value =
          "DELETE FROM mail_archiv_bezug WHERE eintrag_id IN "
              + "(SELECT id FROM mail_archiv_eintrag WHERE archiv_id = :archivId AND nr IN (:nummern))",
      nativeQuery = true)
  int bezuegeEntfernen(@Param("archivId") long archivId, @Param("nummern") Collection<Long> nummern);

  /** Verlängert die Frist einzelner Einträge; eine Frist wird nie verkürzt. */
  @Modifying
  @Query(
      value = "UPDATE mail_archiv_eintrag SET aufbewahren_bis = :bis "
          + "WHERE archiv_id = :archivId AND nr IN (:nummern) AND geloescht_am IS NULL "
          + "AND aufbewahren_bis < :bis",
      nativeQuery = true)
  int einzelnVerlaengern(@Param("archivId") long archivId, @Param("nummern") Collection<Long> nummern,
                         @Param("bis") LocalDate bis);
}
