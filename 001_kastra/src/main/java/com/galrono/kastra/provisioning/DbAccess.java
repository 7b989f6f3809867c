/*
 * Validates and interprets a database's access setting: one of three modes, an optional list of
 * source addresses, and optional access from the node's container networks. pruefeModus,
 * pruefeQuellen and pruefeContainerNetz check input before anything is stored. On bad input they
 * throw a KastraException that names the field and gives a hint. grantHosts, imRahmen and
 * beschreibung then read the stored DbInstance. Local hosts are kept apart from the source list
 * throughout, via istLokal.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Erreichbarkeit einer Datenbank: wer zugreifen darf, wie die Eingaben geprüft
 * werden und welche Hosts die Grants bekommen.
 */
public final class DbAccess {

  public static final String LOCALHOST = "localhost";
  public static final String ADRESSEN = "adressen";
  public static final String UEBERALL = "ueberall";

  /**
   * The accepted mode values. pruefeModus checks membership after trimming, so the match is exact
   * and case-sensitive.
   */
  public static final Set<String> MODI = Set.of(LOCALHOST, ADRESSEN, UEBERALL);

  /**
   * Holds literal spellings only, so any other loopback spelling is not in this set and is judged
   * like any other address.
   */
  private static final Set<String> LOKAL = Set.of("localhost", "127.0.0.1", "::1");

  private DbAccess() {}

  /** Lokal ist immer erlaubt und gehört nie in die Liste der erlaubten Quellen. */
  public static boolean istLokal(String host) {
    // Trims before comparing, so " localhost " counts as local; null is never local.
    return host != null && LOKAL.contains(host.trim());
  }

  /** Ob die Datenbank über localhost hinaus erreichbar ist. */
  public static boolean nachAussen(DbInstance db) {
    // Every mode other than localhost counts as outward, including a null mode.
    return !LOCALHOST.equals(db.getAccessMode());
  }

  /**
   * Die gemeldeten Container-Netze des Nodes, sofern der Zugang aus den Containern
   * eingeschaltet ist; leere Einträge fallen weg.
   */
  public static List<String> containerNetze(DbInstance db) {
    // Returns an empty list when container access is off or no server is attached, so callers can
    // iterate without checks. Null and blank entries from the server are dropped, and the rest are
    // kept trimmed and in order.
    if (!db.isContainerAccess() || db.getServer() == null) return List.of();
    List<String> out = new ArrayList<>();
    for (String netz : db.getServer().getContainerSubnets()) {
      String n = netz == null ? "" : netz.trim();
      if (!n.isEmpty()) out.add(n);
    }
    return out;
  }

  /** Ohne bekanntes Container-Netz lässt sich der Zugang aus den Containern nicht einschalten. */
  public static void pruefeContainerNetz(DbInstance db, boolean an) {
    if (!an) return;
    // Only checks that the server reported at least one entry at all. When the switch is being
    // turned off, nothing is required.
    boolean leer = db.getServer() == null || db.getServer().getContainerSubnets().length == 0;
    if (leer) {
      throw KastraException.of(
              ErrorCode.DB_CONTAINER_NETZ_UNBEKANNT,
              "Für diesen Node ist kein Container-Netz bekannt. Es wurde nichts gespeichert.")
          .hint(
              "Das Netz steht erst fest, wenn auf dem Node einmal ein Container gelaufen ist. "
                  + "Starte die Container der Domain und versuche es danach erneut.")
          .field("containerAccess", "Kein Container-Netz gemeldet");
    }
  }

  /** Ein unbekannter Wert wird abgewiesen, nicht still als »localhost« genommen. */
  public static String pruefeModus(String modus) {
    // Null becomes the empty string, which is not a mode, so null is rejected like any unknown
    // value. The trimmed value is what gets returned.
    String m = modus == null ? "" : modus.trim();
    if (!MODI.contains(m)) {
      throw KastraException.of(
              ErrorCode.VALIDATION_FAILED,
              "Unbekannte Erreichbarkeit \"" + m + "\". Es wurde nichts gespeichert.")
          .hint("Möglich sind localhost, adressen und überall.")
          .field("accessMode", "Unbekannt");
    }
    return m;
  }

  /**
   * Prüft die Quellen für »bestimmte Adressen«: jede muss eine IP-Adresse oder ein
   * Netz mit passender Präfixlänge sein, keine lokale Adresse und kein Hostname.
   * Doppelte fallen weg, eine leere Liste wird abgewiesen. Bei anderen Modi ist
   * das Ergebnis leer.
   */
  public static String[] pruefeQuellen(String modus, List<String> eingabe) {
    // Sources only count in the adressen mode. The other modes return an empty array even when
    // input was given, so old entries are dropped.
    if (!ADRESSEN.equals(modus)) return new String[0];
    Set<String> out = new LinkedHashSet<>();
    for (String roh : eingabe == null ? List.<String>of() : eingabe) {
      String q = roh == null ? "" : roh.trim();
      if (q.isEmpty()) continue;
      // The first invalid entry aborts the whole call, so a partly checked array is never
      // returned.
      pruefeQuelle(q);
      out.add(q);
    }
    // Blank entries were skipped, so a list made only of blanks also ends here.
    if (out.isEmpty()) {
      throw KastraException.of(
              ErrorCode.VALIDATION_FAILED,
              "Für \"bestimmte Adressen\" ist keine Adresse angegeben. Es wurde nichts gespeichert.")
          .hint(
              "Trage mindestens eine Adresse oder ein Netz ein, zum Beispiel 203.0.113.5 oder"
                  + " 203.0.113.0/24.")
          .field("allowedSources", "Leer");
    }
    return out.toArray(new String[0]);
  }

  private static void pruefeQuelle(String q) {
    String adresse = q;
    int schraeg = q.indexOf('/');
    if (schraeg >= 0) {
      adresse = q.substring(0, schraeg);
      String praefixTeil = q.substring(schraeg + 1);
      int praefix;
      try {
        praefix = Integer.parseInt(praefixTeil);
      } catch (NumberFormatException e) {
        throw ungueltig(q, "Die Präfixlänge nach dem Schrägstrich ist keine Zahl.");
      }
      boolean v6 = adresse.contains(":");
      if (praefix < 0 || praefix > (v6 ? 128 : 32)) {
        throw ungueltig(q, "Die Präfixlänge muss zwischen 0 und " + (v6 ? 128 : 32) + " liegen.");
      }
    }
    if (istLokal(adresse)) {
      throw ungueltig(
          q,
          "Lokale Adressen sind immer erlaubt und gehören nicht in die Liste. Wähle \"nur"
              + " localhost\", wenn nur lokal zugegriffen werden soll.");
    }
    if (!istIpAdresse(adresse)) {
      throw ungueltig(
          q, "Erwartet wird eine IP-Adresse oder ein Netz in CIDR-Schreibweise, kein Hostname.");
    }
  }

  private static boolean istIpAdresse(String adresse) {
    if (adresse.isEmpty()) return false;
    boolean v6 = adresse.contains(":");
    // The character filters turn away any hostname containing letters outside hex digits before
    // InetAddress is reached. IPv6 is passed in brackets, a literal form getByName accepts. Any
    // exception counts as "not an address".
    if (!v6 && !adresse.matches("^[0-9.]+$")) return false;
    if (v6 && !adresse.matches("^[0-9A-Fa-f:.]+$")) return false;
    try {
      InetAddress.getByName(v6 ? "[" + adresse + "]" : adresse);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Builds the exception without throwing it; callers throw the result. The reason appears both as
   * the hint and as the message for the allowedSources field.
   */
  private static KastraException ungueltig(String quelle, String grund) {
    return KastraException.of(
            ErrorCode.DB_SOURCE_INVALID,
            "\"" + quelle + "\" ist keine gültige Quelle. Es wurde nichts gespeichert.")
        .hint(grund)
        .field("allowedSources", grund);
  }

  /**
   * Der Host-Teil der Grants: »%« für überall, sonst je Quelle ein Eintrag und
   * localhost. Dazu kommt jedes Container-Netz des Nodes, sofern noch nicht enthalten.
   */
  public static List<String> grantHosts(DbInstance db) {
    // Requires a non-null access mode, since a switch on a null String throws
    // NullPointerException.
    List<String> out = new ArrayList<>();
    switch (db.getAccessMode()) {
      case UEBERALL -> out.add("%");
      case ADRESSEN -> {
        for (String q : db.getAllowedSources()) out.add(q);
        out.add(LOCALHOST);
      }
      default -> out.add(LOCALHOST);
    }
    for (String netz : containerNetze(db)) {
      if (!out.contains(netz)) out.add(netz);
    }
    return out;
  }

  /** Ob ein Host im Rahmen der eingestellten Erreichbarkeit liegt; leer und lokal immer. */
  public static boolean imRahmen(DbInstance db, String host) {
    // Blank and local hosts are always in range. Other hosts are matched by exact string against
    // the container nets and the sources, so an address inside a listed net is not in range unless
    // written exactly as listed.
    String h = host == null ? "" : host.trim();
    if (h.isEmpty() || istLokal(h)) return true;
    if (containerNetze(db).contains(h)) return true;
    return switch (db.getAccessMode()) {
      case UEBERALL -> true;
      case ADRESSEN -> List.of(db.getAllowedSources()).contains(h);
      default -> false;
    };
  }

  /** Die Erreichbarkeit in einem Satz. */
  public static String beschreibung(DbInstance db) {
    String rahmen =
        switch (db.getAccessMode()) {
          case UEBERALL -> "von überall";
          case ADRESSEN -> "von " + String.join(", ", db.getAllowedSources());
          default -> "nur über localhost";
        };
    // The container part is added whenever container access is on, even when no net is known; in
    // that case the parentheses are left out.
    if (db.isContainerAccess()) {
      List<String> netze = containerNetze(db);
      return rahmen
          + ", dazu aus den Containern dieses Nodes"
          + (netze.isEmpty() ? "" : " (" + String.join(", ", netze) + ")");
    }
    return rahmen;
  }
}
