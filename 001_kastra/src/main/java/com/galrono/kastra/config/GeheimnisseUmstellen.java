/*
 * Once the application is ready and Secrets reports itself available, walks a fixed list of tables
 * and secret columns. Every non-empty value that does not yet start with enc:v1: is replaced by
 * that prefix plus Secrets.encrypt of the old value. Tables missing from the public schema are
 * skipped. All updates run in one transaction obtained through the proxied bean, and a failure is
 * only logged, so startup continues.
 */
package com.galrono.kastra.config;

import com.galrono.kastra.util.Secrets;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Verschluesselt beim Start vorhandene Klartext-Geheimnisse in der Datenbank, sofern
 * {@link Secrets} verfuegbar ist. Verschluesselte Werte tragen den Vorsatz {@code enc:v1:}.
 */
@Component
public class GeheimnisseUmstellen implements ApplicationListener<ApplicationReadyEvent> {

  private static final Logger log = LoggerFactory.getLogger(GeheimnisseUmstellen.class);

  /**
   * Names are spliced into native SQL text rather than bound, so each entry must be a literal
   * identifier. A column missing from an existing table makes the whole run fail and roll back.
   */
  private static final List<Tabelle> TABELLEN = List.of(
      new Tabelle("pki", List.of("ca_key_pem", "server_key_pem")),
      new Tabelle("backup_policy", List.of("repository_password")),
      new Tabelle("storage_target", List.of("password", "s3_access_key", "s3_secret_key", "ssh_private_key")),
      new Tabelle("server", List.of("wireguard_config")),
      new Tabelle("certificate", List.of("private_key_pem")),
      new Tabelle("git_anbieter", List.of("oauth_secret")),
      new Tabelle("mail_archiv", List.of("sicherung_kennwort")));

  private final Secrets secrets;
  private final EntityManager em;
  /**
   * Resolved lazily at event time, so the bean does not need itself while it is being constructed.
   */
  private final ObjectProvider<GeheimnisseUmstellen> self;

  private record Tabelle(String name, List<String> spalten) {}

  public GeheimnisseUmstellen(Secrets secrets, EntityManager em,
      ObjectProvider<GeheimnisseUmstellen> self) {
    this.secrets = secrets;
    this.em = em;
    this.self = self;
  }

  @Override
  public void onApplicationEvent(ApplicationReadyEvent event) {
    // Aufruf ueber die Spring-Bean statt lokal, damit @Transactional greift.
    if (!secrets.verfuegbar()) return;
    try {
      // n is the number of values rewritten across all tables and columns.
      int n = self.getObject().umstellen();
      if (n > 0) log.info("{} Geheimnis(se) auf die Verschluesselung umgestellt", n);
    } catch (RuntimeException e) {
      log.error("Geheimnisse liessen sich nicht umstellen. Sie liegen weiter im Klartext in der Datenbank.", e);
    }
  }

  @Transactional
  public int umstellen() {
    int n = 0;
    for (Tabelle tab : TABELLEN) {
      if (!tabelleGibtEs(tab.name())) continue; // Tabelle fehlt in dieser Installation
      for (String spalte : tab.spalten()) {
        n += spalteUmstellen(tab.name(), spalte);
      }
    }
    return n;
  }

  /** Schreibt jeden noch nicht geschuetzten Wert nur dieser einen Spalte neu. */
  private int spalteUmstellen(String tabelle, String spalte) {
    // NULL, empty and already prefixed values are excluded, so a second run finds nothing and
    // never prefixes twice. For example, a value x becomes enc:v1: followed by encrypt(x), and the
    // next run skips it.
    List<Object[]> offen = em.createNativeQuery(
            "SELECT id, " + spalte + " FROM " + tabelle
                + " WHERE " + spalte + " IS NOT NULL AND " + spalte + " <> ''"
                + " AND " + spalte + " NOT LIKE :vorsatz")
        .setParameter("vorsatz", "enc:v1:%")
        .getResultList();
    int n = 0;
    for (Object[] zeile : offen) {
      // Going through Number accepts whatever integer type the driver returns for id.
      long id = ((Number) zeile[0]).longValue();
      String klartext = String.valueOf(zeile[1]);
      em.createNativeQuery("UPDATE " + tabelle + " SET " + spalte + " = :wert WHERE id = :id")
          .setParameter("wert", "enc:v1:" + secrets.encrypt(klartext))
          .setParameter("id", id)
          .executeUpdate();
      n++;
    }
    if (n > 0) log.info("  {}.{}: {} Wert(e)", tabelle, spalte, n);
    return n;
  }

  /** Prueft, ob die Tabelle im Schema public existiert. */
  private boolean tabelleGibtEs(String name) {
    // Only the public schema is searched, so a table in any other schema counts as missing.
    Object ergebnis = em.createNativeQuery(
            "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public'"
                + " AND table_name = :name")
        .setParameter("name", name)
        .getSingleResult();
    return ((Number) ergebnis).intValue() > 0;
  }
}
