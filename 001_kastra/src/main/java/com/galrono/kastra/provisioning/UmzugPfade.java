/*
 * Static helpers for moving hosting setups. umschreiben rewrites known old paths in any text, but
 * only at path boundaries, and nennt reuses it to detect whether any old path occurs. datenquellen
 * scans the text of a JBoss standalone.xml with regular expressions and returns each MariaDB/MySQL
 * datasource as a Datenquelle record. It takes the connection data from a JDBC URL or, where there
 * is no URL, from separate XA properties. The class holds no state and cannot be instantiated.
 */
package com.galrono.kastra.provisioning;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hilfen für einen Umzug: schreibt alte Pfade in Texten auf neue um und liest die
 * MariaDB/MySQL-Datenquellen aus einer JBoss-{@code standalone.xml}.
 */
public final class UmzugPfade {

    private UmzugPfade() {
    }

    /**
     * Schreibt jeden alten Pfad im Text auf seinen neuen um -- aber nur, wo danach eine Grenze
     * folgt. Sonst machte {@code /appl/custom} auch aus {@code /appl/customer/foo} etwas.
     */
    public static String umschreiben(String text, Map<String, String> alteZuNeu) {
        // Null or empty text and an empty map return the input unchanged, without compiling any
        // pattern.
        if (text == null || text.isEmpty() || alteZuNeu.isEmpty()) {
            return text;
        }
        // Längste Schlüssel zuerst, sonst ersetzte /appl vor /appl/customer dessen Anfang.
        var liste = new ArrayList<>(alteZuNeu.entrySet());
        // Example: with /appl to /srv and /appl/customer to /data, the text /appl/customer/x
        // becomes /data/x, because the longer alternative is tried first at each position.
        liste.sort(Comparator.<Map.Entry<String, String>>comparingInt(e1 -> e1.getKey().length()).reversed());

        var alternativen = new StringBuilder();
        for (var e : liste) {
            // An empty key is skipped, and so is a key that maps to itself, since rewriting it
            // would change nothing.
            if (e.getKey().isEmpty() || e.getKey().equals(e.getValue())) {
                continue;
            }
            if (alternativen.length() > 0) {
                alternativen.append('|');
            }
            alternativen.append(Pattern.quote(e.getKey()));
        }
        if (alternativen.length() == 0) {
            return text;
        }
        // Nur ersetzen, wenn davor kein Zeichen eines Verzeichnisnamens steht (sonst träfe
        // /appl/custom auch /backup/appl/custom) und danach Textende, Pfadtrenner,
        // Anführungszeichen, Leerraum oder ein anderes Trennzeichen folgt.
        var p = Pattern.compile(
                "(?<![\\w.~-])(?:" + alternativen + ")(?=$|[/\"'\\s<>:;,)\\]}])");
        // quote on the key and quoteReplacement on the value make regex characters, $ and
        // backslashes in paths literal. All keys are replaced in one pass over the original text.
        // Example: /appl/custom is replaced in "/appl/custom" and /appl/custom/x, but not in
        // /appl/customer/foo, where e follows, nor in /backup/appl/custom, where p precedes.
        return p.matcher(text).replaceAll(
                m -> Matcher.quoteReplacement(alteZuNeu.get(m.group())));
    }

    /** Ob der Text mindestens einen der alten Pfade an einer Grenze nennt. */
    public static boolean nennt(String text, Map<String, String> alteZuNeu) {
        // The text is fully rewritten and compared with the original; any change means at least
        // one old path stood at a boundary. Null text yields false.
        return text != null && !text.equals(umschreiben(text, alteZuNeu));
    }

    /**
     * Eine Datenquelle: Name, Host, Port und Datenbank, ohne Zugangsdaten.
     * {@link #lokal()} meldet, ob der Host eine Loopback-Adresse ist.
     */
    public record Datenquelle(String name, String host, Integer port, String datenbank) {
        public boolean lokal() {
            // A null host counts as not local.
            return host != null && Umzugsgruppe.loopback(host);
        }
    }

    /** Ein {@code datasource}- oder {@code xa-datasource}-Element: Kopf-Attribute und Rumpf. */
    private static final Pattern QUELLE =
            Pattern.compile("<(xa-)?datasource\\b([^>]*)>(.*?)</(xa-)?datasource>", Pattern.DOTALL);
    private static final Pattern POOL = Pattern.compile("pool-name=\"([^\"]*)\"");
    private static final Pattern JNDI = Pattern.compile("jndi-name=\"([^\"]*)\"");

    /** Die Verbindungs-URL aus {@code connection-url} oder der XA-Eigenschaft {@code URL}. */
    private static final Pattern URL = Pattern.compile(
            "<connection-url>\\s*([^<]+?)\\s*</connection-url>"
                    + "|<xa-datasource-property\\s+name=\"(?i:url)\"\\s*>\\s*([^<]+?)\\s*</xa-datasource-property>");

    /** MariaDB/MySQL-JDBC-URL: Host (auch IPv6 in Klammern), optional Port, Datenbank. */
    private static final Pattern JDBC = Pattern.compile(
            "jdbc:(?:mariadb|mysql)(?::[a-z]+)?://(\\[[^\\]]+]|[^:/?;,]+)(?::(\\d+))?/([A-Za-z0-9_$-]+)");

    /**
     * Property names match case-insensitively; the value is trimmed and ends at the next tag.
     */
    private static final Pattern XA_SERVER =
            Pattern.compile("<xa-datasource-property\\s+name=\"(?i:servername)\"\\s*>\\s*([^<]+?)\\s*<");
    private static final Pattern XA_PORT =
            Pattern.compile("<xa-datasource-property\\s+name=\"(?i:portnumber)\"\\s*>\\s*(\\d+)\\s*<");
    private static final Pattern XA_DB =
            Pattern.compile("<xa-datasource-property\\s+name=\"(?i:databasename)\"\\s*>\\s*([^<]+?)\\s*<");

    /**
     * Liest die MariaDB/MySQL-Datenquellen aus dem Text einer {@code standalone.xml}.
     */
    public static List<Datenquelle> datenquellen(String standaloneXml) {
        var out = new ArrayList<Datenquelle>();
        if (standaloneXml == null) {
            return out;
        }
        // QUELLE is lazy and DOTALL, so a body spans lines up to the nearest closing tag; group 2
        // holds the head attributes and group 3 the body.
        var q = QUELLE.matcher(standaloneXml);
        while (q.find()) {
            String kopf = q.group(2);
            String rumpf = q.group(3);
            String name = erstes(POOL, kopf);
            if (name == null) {  // ohne pool-name gilt der JNDI-Name
                // The name stays null when neither pool-name nor jndi-name is present; the entry
                // is still added.
                name = erstes(JNDI, kopf);
            }
            var u = URL.matcher(rumpf);
            if (u.find()) {
                // Only one alternative of URL can match, so either group 1 (connection-url) or
                // group 2 (the XA URL property) is set.
                String url = u.group(1) != null ? u.group(1) : u.group(2);
                var j = JDBC.matcher(url);
                if (j.find()) {
                    String host = j.group(1);
                    if (host.startsWith("[") && host.endsWith("]")) {
                        host = host.substring(1, host.length() - 1);
                    }
                    out.add(new Datenquelle(name, host,
                            j.group(2) == null ? null : Integer.valueOf(j.group(2)), j.group(3)));
                }
            } else {
                // Ohne URL: Server, Port und Datenbank aus den einzelnen XA-Eigenschaften.
                String db = erstes(XA_DB, rumpf);
                // The database name is required here; server and port may be null. A port with too
                // many digits for an int makes Integer.valueOf throw NumberFormatException.
                if (db != null) {
                    String port = erstes(XA_PORT, rumpf);
                    out.add(new Datenquelle(name, erstes(XA_SERVER, rumpf),
                            port == null ? null : Integer.valueOf(port), db));
                }
            }
        }
        return out;
    }

    /**
     * Returns group 1 of the first match anywhere in the text, or null.
     */
    private static String erstes(Pattern p, String text) {
        var m = p.matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
