/*
 * Database store of the vulnerability feature, written with JdbcTemplate. It keeps each node's
 * package inventory as the agent reported it (schwachstellen_bestand, _paket, _luecke), the
 * per-node findings (schwachstellen_befund), the state of every data source and the entries of
 * its imports (schwachstellen_quelle, _eintrag), and the KEV list, CVE texts and end-of-life dates.
 * Entries are written under an import id and become current only when umschalten switches the
 * source to that id; the previous import is kept until the next switch, so a Wissen snapshot
 * taken before a switch still reads complete data. The inventory answer of COMMAND_BESTAND is
 * read with the component names of Bestand.Node, Bestand.Paket and Bestand.Luecke as JSON keys,
 * plus "format" and, per package, "genutzt" for the acknowledgement list.
 */
package com.galrono.kastra.schwachstelle;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Bestand, Befunde und Schwachstellendaten in der Datenbank.
 */
@Repository
public class SchwachstellenDaten {

    /** Ein gespeicherter Befund eines Nodes. */
    public record Befund(
            long id,
            long serverId,
            String kategorie,
            String gruppe,
            String paket,
            String pakete,
            String fassung,
            String fixFassung,
            String kennung,
            String quelle,
            String dringlichkeit,
            boolean kev,
            boolean automatisch,
            String hinweis,
            String verweis,
            Instant erstmalsGesehen,
            Instant gemeldetAm,
            Instant quittiertAm,
            String quittiertGrund,
            Instant erledigtAm) {}

    /**
     * Stand einer Datenquelle. {@code importId} 0 heißt: noch nie übernommen; {@code ruht} ist
     * nicht {@code null}, solange die Quelle mangels Bedarf ruht.
     */
    public record QuelleStand(
            String name,
            Instant abgerufenAm,
            long importId,
            Instant standAm,
            String bedarf,
            int eintraege,
            int unverstanden,
            String fehler,
            String fehlerDetail,
            String ruht) {}

    /** Wann der Bestand eines Nodes zuletzt gelesen wurde und woran das letzte Lesen scheiterte. */
    public record Lesestand(Instant gelesenAm, Instant fehlerAm, String fehler, boolean agentZuAlt) {}

    private static final String BEFUND_SPALTEN = "id, server_id, kategorie, gruppe, paket, pakete, fassung, "
            + "fix_fassung, kennung, quelle, dringlichkeit, kev, automatisch, hinweis, verweis, "
            + "erstmals_gesehen, gemeldet_am, quittiert_am, quittiert_grund, erledigt_am";

    private final JdbcTemplate jdbc;

    public SchwachstellenDaten(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    // --- Bestand der Nodes ---

    /**
     * Die Nodes aus {@code online}, deren Bestand fehlt, älter als {@code grenze} ist oder deren
     * gemeldete Bestandskennung sich seit dem Lesen geändert hat. Ein zu alter Agent wird erst nach
     * {@code grenze} oder mit geänderter Kennung wieder gefragt.
     */
    public List<Long> faellig(List<Long> online, Instant grenze) {
        var aktuell = new HashSet<>(jdbc.queryForList(
                "SELECT server_id FROM schwachstellen_bestand WHERE server_id = ANY (?)"
                        + " AND kennung_gemeldet IS NOT DISTINCT FROM kennung"
                        + " AND (gelesen_am >= ? OR (agent_zu_alt AND fehler_am >= ?))",
                Long.class, online.toArray(new Long[0]), ts(grenze), ts(grenze)));
        return online.stream().filter(id -> !aktuell.contains(id)).toList();
    }

    /** Vermerkt, dass das Lesen des Bestands scheiterte; ein vorhandener Bestand bleibt. */
    public void bestandFehler(long serverId, String meldung, boolean agentZuAlt) {
        jdbc.update("INSERT INTO schwachstellen_bestand (server_id, fehler, fehler_am, agent_zu_alt)"
                        + " VALUES (?, ?, now(), ?) ON CONFLICT (server_id) DO UPDATE SET"
                        + " fehler = EXCLUDED.fehler, fehler_am = now(), agent_zu_alt = EXCLUDED.agent_zu_alt,"
                        + " kennung = CASE WHEN EXCLUDED.agent_zu_alt THEN schwachstellen_bestand.kennung_gemeldet"
                        + " ELSE schwachstellen_bestand.kennung END",
                serverId, meldung, agentZuAlt);
    }

    /** Ersetzt den Bestand eines Nodes durch die Antwort des Agents. */
    @Transactional
    public void bestandSpeichern(long serverId, JsonNode antwort) {
        jdbc.update("INSERT INTO schwachstellen_bestand (server_id) VALUES (?) ON CONFLICT (server_id) DO NOTHING",
                serverId);
        // Die Kennung des gelesenen Stands ist die zuletzt gemeldete; meldet der Node später eine
        // andere, ist er wieder fällig.
        jdbc.update("UPDATE schwachstellen_bestand SET gelesen_am = now(), fehler = NULL, fehler_am = NULL,"
                        + " agent_zu_alt = false, kennung = kennung_gemeldet, format = ?, os_id = ?, version_id = ?,"
                        + " codename = ?, kernel_laufend = ?, kernel_paket = ?, im_container = ?, neustart_noetig = ?"
                        + " WHERE server_id = ?",
                antwort.path("format").asInt(0), text(antwort, "osId"), text(antwort, "versionId"),
                text(antwort, "codename"), text(antwort, "kernelLaufend"), text(antwort, "kernelPaket"),
                antwort.path("imContainer").asBoolean(false), antwort.path("neustartNoetig").asBoolean(false),
                serverId);
        jdbc.update("DELETE FROM schwachstellen_paket WHERE server_id = ?", serverId);
        jdbc.update("DELETE FROM schwachstellen_luecke WHERE server_id = ?", serverId);
        var pakete = new ArrayList<JsonNode>();
        antwort.path("pakete").forEach(pakete::add);
        jdbc.batchUpdate("INSERT INTO schwachstellen_paket (server_id, art, name, arch, pfad, fassung, quellpaket,"
                        + " quellfassung, herkunft, archiv, herkunft_geschaetzt, abgleich, kandidat, gruppe, oekosystem,"
                        + " enthalten_in, go_pakete, genutzt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                pakete, 1000, (ps, p) -> {
                    ps.setLong(1, serverId);
                    int i = 2;
                    for (String f : List.of("art", "name", "arch", "pfad", "fassung", "quellpaket", "quellfassung",
                            "herkunft", "archiv")) {
                        ps.setString(i++, text(p, f));
                    }
                    ps.setBoolean(11, p.path("herkunftGeschaetzt").asBoolean(false));
                    ps.setString(12, text(p, "abgleich"));
                    ps.setString(13, text(p, "kandidat"));
                    ps.setString(14, text(p, "gruppe"));
                    ps.setString(15, text(p, "oekosystem"));
                    ps.setString(16, text(p, "enthaltenIn"));
                    // Fehlende Go-Importe und fehlende Nutzung bleiben null: unbekannt.
                    ps.setString(17, p.hasNonNull("goPakete") ? p.get("goPakete").asText() : null);
                    ps.setString(18, p.hasNonNull("genutzt") ? p.get("genutzt").asText() : null);
                });
        var luecken = new ArrayList<JsonNode>();
        antwort.path("luecken").forEach(luecken::add);
        jdbc.batchUpdate("INSERT INTO schwachstellen_luecke (server_id, pfad, art, unit, hinweis) VALUES (?, ?, ?, ?, ?)",
                luecken, 1000, (ps, l) -> {
                    ps.setLong(1, serverId);
                    ps.setString(2, text(l, "pfad"));
                    ps.setString(3, text(l, "art"));
                    ps.setString(4, text(l, "unit"));
                    ps.setString(5, text(l, "hinweis"));
                });
    }

    /** Merkt die Bestandskennung, die der Node mit seinen Fakten meldet. */
    public void kennungGemeldet(long serverId, String kennung) {
        jdbc.update("INSERT INTO schwachstellen_bestand (server_id, kennung_gemeldet) VALUES (?, ?)"
                        + " ON CONFLICT (server_id) DO UPDATE SET kennung_gemeldet = EXCLUDED.kennung_gemeldet",
                serverId, kennung);
    }

    /** Der zuletzt gelesene Bestand eines Nodes; leer, wenn noch keiner gelesen wurde. */
    public Optional<Bestand.Node> node(long serverId) {
        var pakete = jdbc.query("SELECT art, name, arch, pfad, fassung, quellpaket, quellfassung, herkunft, archiv,"
                        + " herkunft_geschaetzt, abgleich, kandidat, gruppe, oekosystem, enthalten_in, go_pakete"
                        + " FROM schwachstellen_paket WHERE server_id = ? ORDER BY id",
                (rs, n) -> new Bestand.Paket(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9),
                        rs.getBoolean(10), rs.getString(11), rs.getString(12), rs.getString(13), rs.getString(14),
                        rs.getString(15), rs.getString(16)),
                serverId);
        var luecken = jdbc.query("SELECT pfad, art, unit, hinweis FROM schwachstellen_luecke WHERE server_id = ? ORDER BY id",
                (rs, n) -> new Bestand.Luecke(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)),
                serverId);
        return jdbc.query("SELECT os_id, version_id, codename, kernel_laufend, kernel_paket, im_container,"
                        + " neustart_noetig FROM schwachstellen_bestand WHERE server_id = ? AND gelesen_am IS NOT NULL",
                (rs, n) -> new Bestand.Node(serverId, rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getBoolean(6), rs.getBoolean(7), pakete, luecken),
                serverId).stream().findFirst();
    }

    /** Lese- und Fehlerstand des Bestands eines Nodes. */
    public Optional<Lesestand> lesestand(long serverId) {
        return jdbc.query("SELECT gelesen_am, fehler_am, fehler, agent_zu_alt FROM schwachstellen_bestand WHERE server_id = ?",
                (rs, n) -> new Lesestand(instant(rs, 1), instant(rs, 2), rs.getString(3), rs.getBoolean(4)),
                serverId).stream().findFirst();
    }

    /**
     * Die dpkg-Pakete eines Nodes mit der Software, die sie nutzt. Meldet der Agent ein älteres
     * Format als {@link Pruefliste#FORMAT_NUTZUNG}, ist die Nutzung unbekannt ({@code null}).
     */
    public List<Pruefliste.Nutzung> nutzung(long serverId) {
        return jdbc.query("SELECT p.name, p.quellpaket, CASE WHEN b.format >= ? THEN p.genutzt END"
                        + " FROM schwachstellen_paket p JOIN schwachstellen_bestand b ON b.server_id = p.server_id"
                        + " WHERE p.server_id = ? AND p.art = 'dpkg' ORDER BY p.id",
                (rs, n) -> new Pruefliste.Nutzung(rs.getString(1), rs.getString(2), rs.getString(3)),
                Pruefliste.FORMAT_NUTZUNG, serverId);
    }

    // --- Bedarf aus den Beständen ---

    /** Die Codenamen je Distribution ({@code debian}, {@code ubuntu}) aller gelesenen Bestände. */
    public Map<String, Set<String>> codenames() {
        var out = new TreeMap<String, Set<String>>();
        jdbc.query("SELECT DISTINCT os_id, codename FROM schwachstellen_bestand"
                        + " WHERE os_id IN ('debian', 'ubuntu') AND codename <> ''",
                rs -> {
                    out.computeIfAbsent(rs.getString(1), k -> new TreeSet<>()).add(rs.getString(2));
                });
        return out;
    }

    /** Die PHP-Zweige ({@code 8.3}), die php.net beurteilt. */
    public Set<String> phpZweige() {
        var out = new TreeSet<String>();
        for (String q : jdbc.queryForList("SELECT DISTINCT quellpaket FROM schwachstellen_paket"
                + " WHERE art = 'dpkg' AND abgleich = 'php' AND quellpaket LIKE 'php%'", String.class)) {
            out.add(q.substring(3));
        }
        return out;
    }

    /** Die Namen der Pakete eines Ökosystems ({@code nodejs}, {@code packagist}, {@code maven}, {@code go}). */
    public Collection<String> fremd(String oekosystem) {
        return jdbc.queryForList("SELECT DISTINCT name FROM schwachstellen_paket WHERE oekosystem = ? ORDER BY name",
                String.class, oekosystem);
    }

    /** Die Distributionen als {@code debian/12} oder {@code ubuntu/22.04}. */
    public Collection<String> distributionen() {
        return jdbc.queryForList("SELECT DISTINCT os_id || '/' || version_id FROM schwachstellen_bestand"
                + " WHERE os_id IN ('debian', 'ubuntu') AND version_id <> ''", String.class);
    }

    /** Die Quellpakete einer Gruppe auf Nodes dieser Distribution. */
    public Iterable<String> quellpakete(String dist, String gruppe) {
        return jdbc.queryForList("SELECT DISTINCT p.quellpaket FROM schwachstellen_paket p"
                        + " JOIN schwachstellen_bestand b ON b.server_id = p.server_id"
                        + " WHERE b.os_id = ? AND p.gruppe = ? AND p.art = 'dpkg' AND p.quellpaket <> ''",
                String.class, dist, gruppe);
    }

    /** Die Major-Zweige der installierten Node.js-Fassungen. */
    public Set<String> nodejsMajors() {
        var out = new TreeSet<String>();
        jdbc.query("SELECT DISTINCT art, fassung FROM schwachstellen_paket WHERE oekosystem = 'nodejs'", rs -> {
            String major = Fassung.zweig(Abgleich.fassung(rs.getString(1), rs.getString(2)), 1);
            if (!major.isEmpty()) out.add(major);
        });
        return out;
    }

    /** Hostnamen der PHP-Domains eines Nodes je PHP-Fassung ({@code 8.2}). */
    public Map<String, List<String>> phpDomains(long serverId) {
        return domains("SELECT p.version, v.hostname FROM vhost v JOIN subscription s ON s.id = v.subscription_id"
                + " JOIN php_settings p ON p.vhost_id = v.id"
                + " WHERE s.server_id = ? AND lower(v.runtime) = 'php' ORDER BY v.hostname", serverId);
    }

    /** Hostnamen der Node.js-Anwendungen eines Nodes je Major-Zweig ({@code 20}). */
    public Map<String, List<String>> nodeDomains(long serverId) {
        return domains("SELECT split_part(n.version, '.', 1), v.hostname FROM vhost v"
                + " JOIN subscription s ON s.id = v.subscription_id JOIN node_settings n ON n.vhost_id = v.id"
                + " WHERE s.server_id = ? AND lower(v.runtime) = 'node' ORDER BY v.hostname", serverId);
    }

    private Map<String, List<String>> domains(String sql, long serverId) {
        var out = new HashMap<String, List<String>>();
        jdbc.query(sql, rs -> {
            out.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
        }, serverId);
        return out;
    }

    // --- Befunde ---

    /**
     * Schreibt die Befunde eines Abgleichs: bekannte werden fortgeschrieben, neue angelegt, nicht
     * mehr gefundene als erledigt vermerkt. Ein wieder auftauchender Befund gilt als neu gesehen.
     */
    @Transactional
    public void befundeSchreiben(long serverId, List<Bestand.BefundNeu> befunde, Instant jetzt) {
        Timestamp t = ts(jetzt);
        jdbc.batchUpdate("INSERT INTO schwachstellen_befund (server_id, kategorie, gruppe, paket, pakete, fassung,"
                        + " fix_fassung, kennung, quelle, dringlichkeit, kev, automatisch, hinweis, verweis,"
                        + " erstmals_gesehen, zuletzt_gesehen) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                        + " ON CONFLICT (server_id, kategorie, paket, kennung) DO UPDATE SET"
                        + " gruppe = EXCLUDED.gruppe, pakete = EXCLUDED.pakete, fassung = EXCLUDED.fassung,"
                        + " fix_fassung = EXCLUDED.fix_fassung, quelle = EXCLUDED.quelle,"
                        + " dringlichkeit = EXCLUDED.dringlichkeit, kev = EXCLUDED.kev,"
                        + " automatisch = EXCLUDED.automatisch, hinweis = EXCLUDED.hinweis, verweis = EXCLUDED.verweis,"
                        + " zuletzt_gesehen = EXCLUDED.zuletzt_gesehen,"
                        + " erstmals_gesehen = CASE WHEN schwachstellen_befund.erledigt_am IS NULL"
                        + " THEN schwachstellen_befund.erstmals_gesehen ELSE EXCLUDED.erstmals_gesehen END,"
                        + " gemeldet_am = CASE WHEN schwachstellen_befund.erledigt_am IS NULL"
                        + " THEN schwachstellen_befund.gemeldet_am END,"
                        + " erledigt_am = NULL",
                befunde, 1000, (ps, b) -> {
                    ps.setLong(1, serverId);
                    ps.setString(2, b.kategorie());
                    ps.setString(3, b.gruppe());
                    ps.setString(4, b.paket());
                    ps.setString(5, b.pakete());
                    ps.setString(6, b.fassung());
                    ps.setString(7, b.fixFassung());
                    ps.setString(8, b.kennung());
                    ps.setString(9, b.quelle());
                    ps.setString(10, b.dringlichkeit());
                    ps.setBoolean(11, b.kev());
                    ps.setBoolean(12, b.automatisch());
                    ps.setString(13, b.hinweis());
                    ps.setString(14, b.verweis());
                    ps.setTimestamp(15, t);
                    ps.setTimestamp(16, t);
                });
        jdbc.update("UPDATE schwachstellen_befund SET erledigt_am = ? WHERE server_id = ? AND erledigt_am IS NULL"
                + " AND zuletzt_gesehen < ?", t, serverId, t);
        // Erledigte Befunde werden nach 90 Tagen gelöscht.
        jdbc.update("DELETE FROM schwachstellen_befund WHERE server_id = ? AND erledigt_am < ?",
                serverId, ts(jetzt.minus(Duration.ofDays(90))));
    }

    /** Die offenen Befunde eines Nodes, quittierte eingeschlossen. */
    public List<Befund> offeneBefunde(long serverId) {
        return jdbc.query("SELECT " + BEFUND_SPALTEN + " FROM schwachstellen_befund"
                + " WHERE server_id = ? AND erledigt_am IS NULL ORDER BY gruppe, paket, kennung, kategorie",
                SchwachstellenDaten::befund, serverId);
    }

    /** Vermerkt die Befunde als gemeldet; schon gemeldete behalten ihren Zeitpunkt. */
    public void gemeldet(List<Long> ids) {
        jdbc.update("UPDATE schwachstellen_befund SET gemeldet_am = now() WHERE id = ANY (?) AND gemeldet_am IS NULL",
                (Object) ids.toArray(new Long[0]));
    }

    /** Quittiert offene Befunde dieses Nodes mit Grund; liefert die Zahl der quittierten. */
    public int quittieren(long serverId, List<Long> ids, String grund) {
        return jdbc.update("UPDATE schwachstellen_befund SET quittiert_am = now(), quittiert_grund = ?"
                        + " WHERE server_id = ? AND id = ANY (?) AND erledigt_am IS NULL",
                grund, serverId, ids.toArray(new Long[0]));
    }

    private static Befund befund(ResultSet rs, int n) throws SQLException {
        return new Befund(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4), rs.getString(5),
                rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), rs.getString(10),
                rs.getString(11), rs.getBoolean(12), rs.getBoolean(13), rs.getString(14), rs.getString(15),
                instant(rs, 16), instant(rs, 17), instant(rs, 18), rs.getString(19), instant(rs, 20));
    }

    // --- Quellen und Einträge ---

    /** Der Stand jeder Quelle, die schon einmal gelaufen ist, nach Name. */
    public Map<String, QuelleStand> quellen() {
        var out = new LinkedHashMap<String, QuelleStand>();
        jdbc.query("SELECT name, abgerufen_am, import_id, stand_am, bedarf, eintraege, unverstanden, fehler,"
                        + " fehler_detail, ruht FROM schwachstellen_quelle ORDER BY name",
                rs -> {
                    out.put(rs.getString(1), new QuelleStand(rs.getString(1), instant(rs, 2), rs.getLong(3),
                            instant(rs, 4), rs.getString(5), rs.getInt(6), rs.getInt(7), rs.getString(8),
                            rs.getString(9), rs.getString(10)));
                });
        return out;
    }

    public long neueImportId() {
        return jdbc.queryForObject("SELECT nextval('schwachstellen_import_seq')", Long.class);
    }

    /** Schreibt Einträge unter einer Import-Id; sie gelten erst nach {@link #umschalten}. */
    @Transactional
    public void eintraegeSchreiben(String quelle, long importId, List<Eintrag> eintraege) {
        jdbc.batchUpdate("INSERT INTO schwachstellen_eintrag (import_id, quelle, bereich, paket, kennung, status,"
                        + " fix_fassung, betroffen, dringlichkeit, sicherheitsquelle, verweis, importe)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                eintraege, 1000, (ps, e) -> {
                    ps.setLong(1, importId);
                    ps.setString(2, quelle);
                    ps.setString(3, e.bereich());
                    ps.setString(4, e.paket());
                    ps.setString(5, e.kennung());
                    ps.setString(6, e.status());
                    ps.setString(7, e.fixFassung());
                    ps.setString(8, e.betroffen());
                    ps.setString(9, e.dringlichkeit());
                    ps.setBoolean(10, e.sicherheitsquelle());
                    ps.setString(11, e.verweis());
                    ps.setString(12, e.importe());
                });
    }

    public void importVerwerfen(String quelle, long importId) {
        jdbc.update("DELETE FROM schwachstellen_eintrag WHERE quelle = ? AND import_id = ?", quelle, importId);
    }

    /**
     * Macht den Import zum aktuellen Stand der Quelle. Der bisherige bleibt bis zum nächsten
     * Umschalten erhalten, ältere werden gelöscht.
     */
    @Transactional
    public void umschalten(String quelle, long importId, String bedarf, int eintraege, int unverstanden) {
        jdbc.update("INSERT INTO schwachstellen_quelle (name, import_id, bedarf, eintraege, unverstanden,"
                        + " abgerufen_am, stand_am) VALUES (?, ?, ?, ?, ?, now(), now())"
                        + " ON CONFLICT (name) DO UPDATE SET vorige_import_id = schwachstellen_quelle.import_id,"
                        + " import_id = EXCLUDED.import_id, bedarf = EXCLUDED.bedarf, eintraege = EXCLUDED.eintraege,"
                        + " unverstanden = EXCLUDED.unverstanden, abgerufen_am = now(), stand_am = now(),"
                        + " fehler = NULL, fehler_detail = NULL, ruht = NULL",
                quelle, importId, bedarf, eintraege, unverstanden);
        jdbc.update("DELETE FROM schwachstellen_eintrag e USING schwachstellen_quelle q WHERE q.name = ?"
                + " AND e.quelle = q.name AND e.import_id NOT IN (q.import_id, q.vorige_import_id)", quelle);
    }

    /** Die Quelle meldet nichts Neues: der Stand gilt als frisch. */
    public void quelleUnveraendert(String quelle) {
        jdbc.update("INSERT INTO schwachstellen_quelle (name, abgerufen_am, stand_am) VALUES (?, now(), now())"
                + " ON CONFLICT (name) DO UPDATE SET abgerufen_am = now(), stand_am = now(),"
                + " fehler = NULL, fehler_detail = NULL, ruht = NULL", quelle);
    }

    /** Der Abruf scheiterte; der bisherige Stand bleibt in Kraft. */
    public void quelleFehler(String quelle, String meldung, String detail) {
        jdbc.update("INSERT INTO schwachstellen_quelle (name, abgerufen_am, fehler, fehler_detail) VALUES (?, now(), ?, ?)"
                + " ON CONFLICT (name) DO UPDATE SET abgerufen_am = now(), fehler = EXCLUDED.fehler,"
                + " fehler_detail = EXCLUDED.fehler_detail, ruht = NULL", quelle, meldung, detail);
    }

    /** Die Quelle ruht, weil kein Bestand sie braucht; ihre Daten bleiben. */
    public void quelleRuht(String quelle, String hinweis) {
        jdbc.update("INSERT INTO schwachstellen_quelle (name, ruht) VALUES (?, ?)"
                + " ON CONFLICT (name) DO UPDATE SET ruht = EXCLUDED.ruht, fehler = NULL, fehler_detail = NULL",
                quelle, hinweis);
    }

    /** Ersetzt den KEV-Katalog. */
    @Transactional
    public void kevSetzen(Map<String, LocalDate> kev) {
        jdbc.update("DELETE FROM schwachstellen_kev");
        jdbc.batchUpdate("INSERT INTO schwachstellen_kev (kennung, aufgenommen) VALUES (?, ?)",
                kev.entrySet(), 1000, (ps, e) -> {
                    ps.setString(1, e.getKey());
                    ps.setObject(2, e.getValue());
                });
    }

    /**
     * Speichert Beschreibung und CVSS-Wert je CVE ({@code {beschreibung, cvss}}, der Wert als Text
     * oder {@code null}). Ohne neuen Wert bleibt ein schon bekannter.
     */
    @Transactional
    public void cveTexte(Map<String, String[]> texte) {
        jdbc.batchUpdate("INSERT INTO schwachstellen_cve_text (kennung, beschreibung, cvss) VALUES (?, ?, ?)"
                        + " ON CONFLICT (kennung) DO UPDATE SET beschreibung = EXCLUDED.beschreibung,"
                        + " cvss = COALESCE(EXCLUDED.cvss, schwachstellen_cve_text.cvss)",
                texte.entrySet(), 1000, (ps, e) -> {
                    ps.setString(1, e.getKey());
                    ps.setString(2, e.getValue()[0]);
                    ps.setObject(3, e.getValue()[1] == null ? null : Double.valueOf(e.getValue()[1]));
                });
    }

    /** Beschreibung und CVSS-Wert der genannten Kennungen, soweit bekannt. */
    public Map<String, Pruefliste.CveText> cveText(Collection<String> kennungen) {
        var out = new HashMap<String, Pruefliste.CveText>();
        jdbc.query("SELECT kennung, beschreibung, cvss FROM schwachstellen_cve_text WHERE kennung = ANY (?)", rs -> {
            double cvss = rs.getDouble(3);
            Double wert = rs.wasNull() ? null : cvss;
            out.put(rs.getString(1), new Pruefliste.CveText(rs.getString(2), wert));
        }, (Object) kennungen.toArray(new String[0]));
        return out;
    }

    /** Ersetzt die Zweige eines Produkts aus endoflife.date. */
    @Transactional
    public void lebensendeSetzen(String produkt, List<WeitereLeser.Zweig> zweige) {
        jdbc.update("DELETE FROM schwachstellen_lebensende WHERE produkt = ?", produkt);
        jdbc.batchUpdate("INSERT INTO schwachstellen_lebensende (produkt, zweig, ende, aktuell) VALUES (?, ?, ?, ?)"
                        + " ON CONFLICT (produkt, zweig) DO NOTHING",
                zweige, 1000, (ps, z) -> {
                    ps.setString(1, produkt);
                    ps.setString(2, z.name());
                    ps.setObject(3, z.ende());
                    ps.setString(4, z.aktuell());
                });
    }

    /**
     * Das Wissen in seinem jetzigen Stand: Einträge der aktuellen Importe, KEV und Lebensenden.
     * Die Import-Ids werden hier festgehalten, damit ein Abgleich über alle Nodes einen Stand sieht.
     */
    public Bestand.Wissen wissen() {
        Long[] importe = jdbc.queryForList("SELECT import_id FROM schwachstellen_quelle WHERE import_id <> 0",
                Long.class).toArray(new Long[0]);
        Set<String> kev = new HashSet<>(jdbc.queryForList("SELECT kennung FROM schwachstellen_kev", String.class));
        Map<String, LocalDate> enden = new HashMap<>();
        jdbc.query("SELECT produkt, zweig, ende FROM schwachstellen_lebensende", rs -> {
            enden.put(rs.getString(1) + "/" + rs.getString(2), rs.getObject(3, LocalDate.class));
        });
        return new Bestand.Wissen() {
            /** Die Einträge zu Bereich und Paket; {@code kennungen} leer heißt: alle Kennungen. */
            @Override
            public List<Eintrag> eintraege(String bereich, String paket, Collection<String> kennungen) {
                String sql = "SELECT bereich, paket, kennung, status, fix_fassung, betroffen, dringlichkeit,"
                        + " sicherheitsquelle, verweis, importe FROM schwachstellen_eintrag"
                        + " WHERE bereich = ? AND paket = ? AND import_id = ANY (?)";
                return kennungen.isEmpty()
                        ? jdbc.query(sql + " ORDER BY id", SchwachstellenDaten::eintrag, bereich, paket, importe)
                        : jdbc.query(sql + " AND kennung = ANY (?) ORDER BY id", SchwachstellenDaten::eintrag,
                                bereich, paket, importe, kennungen.toArray(new String[0]));
            }

            @Override
            public boolean bekannt(String paket, String kennung) {
                return Boolean.TRUE.equals(jdbc.queryForObject("SELECT EXISTS (SELECT 1 FROM schwachstellen_eintrag"
                        + " WHERE paket = ? AND kennung = ? AND import_id = ANY (?))", Boolean.class,
                        paket, kennung, importe));
            }

            @Override
            public boolean kev(String kennung) {
                return kev.contains(kennung);
            }

            /** Kennt endoflife.date den Zweig, gilt sein Datum (auch keines); sonst die Rückfalltabelle. */
            @Override
            public Optional<LocalDate> lebensende(String oekosystem, String fassung) {
                String schluessel = oekosystem + "/" + fassung;
                return Optional.ofNullable(enden.containsKey(schluessel)
                        ? enden.get(schluessel) : Lebensende.rueckfall(oekosystem, fassung));
            }
        };
    }

    private static Eintrag eintrag(ResultSet rs, int n) throws SQLException {
        return new Eintrag(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                rs.getString(6), rs.getString(7), rs.getBoolean(8), rs.getString(9), rs.getString(10));
    }

    // --- Hilfen ---

    private static String text(JsonNode n, String feld) {
        return n.path(feld).asText("");
    }

    private static Timestamp ts(Instant i) {
        return Timestamp.from(i);
    }

    private static Instant instant(ResultSet rs, int spalte) throws SQLException {
        Timestamp t = rs.getTimestamp(spalte);
        return t == null ? null : t.toInstant();
    }
}
