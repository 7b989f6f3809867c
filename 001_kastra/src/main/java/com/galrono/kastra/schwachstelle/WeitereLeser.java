/*
 * Parses several vulnerability and lifecycle feeds, each read from a given stream, into a
 * CVE-to-date map, lists of Eintrag, or Zweig records. All readers share one static ObjectMapper.
 * The KEV and endoflife.date readers throw when the result is empty. The PHP and Node.js readers
 * build one Eintrag per matching release or CVE. The OSV path runs from osv through osvEintrag to
 * bereich and osvStufe, turning each matching affected block into one Eintrag whose range text
 * joins several ranges with " || ". Date strings pass through datum, which yields null for blank
 * or unparsable input instead of failing.
 */
package com.galrono.kastra.schwachstelle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.zip.ZipInputStream;

/**
 * Leser für weitere Quellen von Schwachstellen: die CISA-KEV-Liste, php.net,
 * Node.js, OSV-Archive (auch Packagist) und endoflife.date. Jeder Leser bekommt
 * einen Strom und liefert {@link Eintrag}e bzw. die jeweiligen Daten.
 */
public final class WeitereLeser {

    /**
     * One mapper serves every reader. It is never reconfigured here, so sharing it across calls is
     * fine.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private WeitereLeser() {}

    // --- CISA KEV ---------------------------------------------------------

    /** der CISA-KEV-Katalog: CVE-Nummer → Datum der Aufnahme. */
    public static Map<String, LocalDate> kev(InputStream ein) throws IOException {
        // Records come from the vulnerabilities array. A missing array iterates as empty and so
        // ends in the exception below.
        JsonNode wurzel = JSON.readTree(ein);
        Map<String, LocalDate> out = new java.util.LinkedHashMap<>();
        for (JsonNode v : wurzel.path("vulnerabilities")) {
            String id = v.path("cveID").asText("").trim();
            // Records without a cveID are dropped. A repeated ID overwrites the earlier date but
            // keeps its first position in the LinkedHashMap.
            if (id.isEmpty()) continue;
            // An unparsable or missing dateAdded stores null as the value rather than skipping the
            // CVE.
            out.put(id, datum(v.path("dateAdded").asText("")));
        }
        // An empty result counts as a broken download, so callers never receive an empty map.
        if (out.isEmpty()) throw new IOException("Die CISA-Liste enthält keine Einträge.");
        return out;
    }

    // --- PHP: Sicherheitshinweise aus changelogs.json ----------------------

    /**
     * Die Sicherheitshinweise eines PHP-Zweigs aus dem ChangeLog von php.net.
     *
     * <p>php.net kennzeichnet die Hinweise mit dem Schlagwort {@code security}.
     * Der Hinweis wird unter {@code PHP-<Fassung>} geführt und verweist auf den
     * Anker im ChangeLog.
     *
     * @param zweig {@code 8.3}
     */
    public static List<Eintrag> php(InputStream ein, String zweig) throws IOException {
        JsonNode wurzel = JSON.readTree(ein);
        List<Eintrag> out = new java.util.ArrayList<>();
        // The changelog must be an object keyed by release version. Anything else is rejected
        // before iteration.
        if (!wurzel.isObject()) {
            throw new IOException("php.net hat für " + zweig + " kein Objekt geliefert.");
        }
        var it = wurzel.fields();
        while (it.hasNext()) {
            var e = it.next();
            String fassung = e.getKey();
            // The dot is appended so that branch 8.3 matches 8.3.12 but not 8.30.1.
            if (!fassung.startsWith(zweig + ".")) continue;
            boolean sicherheit = false;
            // Any tag equal to security, compared without regard to case, marks the release.
            // Releases without tags are skipped.
            for (JsonNode t : e.getValue().path("tags")) {
                if ("security".equalsIgnoreCase(t.asText())) sicherheit = true;
            }
            if (!sicherheit) continue;
            // The major part selects the ChangeLog page: branch 8.3 gives 8, so release 8.3.12
            // links to ChangeLog-8.php#8.3.12. A branch without a dot is used whole.
            String major = zweig.contains(".") ? zweig.substring(0, zweig.indexOf('.')) : zweig;
            // The fix version is the release itself, the affected range stays empty, and severity
            // is always hoch.
            out.add(new Eintrag(zweig, "php" + zweig, "PHP-" + fassung, "behoben",
                    fassung, "", "hoch", false,
                    "https://www.php.net/ChangeLog-" + major + ".php#" + fassung));
        }
        return out;
    }

    // --- Node.js ------------------------------------------------------------

    /** Die bekannten Node.js-Schwachstellen aus dem JSON-Index. */
    public static List<Eintrag> nodejs(InputStream ein) throws IOException {
        JsonNode wurzel = JSON.readTree(ein);
        List<Eintrag> out = new java.util.ArrayList<>();
        // The top-level object keys identify the index entries. They only matter when an entry
        // lists no CVE.
        var it = wurzel.fields();
        while (it.hasNext()) {
            var e = it.next();
            JsonNode v = e.getValue();
            String betroffen = v.path("vulnerable").asText("").trim();
            String gepatcht = v.path("patched").asText("").trim();
            // Entries without a vulnerable range are dropped. The patched value may still be
            // empty.
            if (betroffen.isEmpty()) continue;
            // Severity is mapped through osvStufe, so values outside its list become unbekannt.
            String stufe = osvStufe(v.path("severity").asText(""));
            String verweis = v.path("ref").asText("");
            List<String> kennungen = new java.util.ArrayList<>();
            // Blank CVE values are ignored. Each remaining CVE gets its own Eintrag, all sharing
            // the same range, fix, severity and link.
            for (JsonNode c : v.path("cve")) {
                if (!c.asText("").isBlank()) kennungen.add(c.asText().trim());
            }
            // Without any CVE, the key stands in as the identifier: key 12 gives NODE-12.
            if (kennungen.isEmpty()) kennungen.add("NODE-" + e.getKey());
            for (String k : kennungen) {
                out.add(new Eintrag("nodejs", "node", k, "behoben",
                        gepatcht, betroffen, stufe, false, verweis));
            }
        }
        return out;
    }

    /**
     * Sicherheits-Freigaben der verwalteten Node.js-Zweige aus der Fassungsliste.
     *
     * <p>nodejs.org markiert solche Freigaben mit {@code security}; berücksichtigt
     * werden nur Fassungen, deren Major-Zweig in {@code majors} steht.
     */
    public static List<Eintrag> nodejsFassungen(InputStream ein, java.util.Set<String> majors) throws IOException {
        JsonNode wurzel = JSON.readTree(ein);
        // A non-array root is rejected, because each element must be one release.
        if (!wurzel.isArray()) throw new IOException("nodejs.org hat keine Liste der Fassungen geliefert.");
        List<Eintrag> out = new java.util.ArrayList<>();
        for (JsonNode r : wurzel) {
            // The leading v is removed, so v20.11.1 becomes 20.11.1.
            String fassung = r.path("version").asText("").replaceFirst("^v", "");
            String major = Fassung.zweig(fassung, 1);
            // A missing security flag counts as false. The branch returned by Fassung.zweig must
            // also appear in majors.
            if (!r.path("security").asBoolean(false) || !majors.contains(major)) continue;
            // Die mitgelieferten Komponenten (OpenSSL, npm) als Betroffenheit vermerken.
            java.util.List<String> mit = new java.util.ArrayList<>();
            if (!r.path("openssl").asText("").isEmpty())
                mit.add("OpenSSL " + r.path("openssl").asText());
            if (!r.path("npm").asText("").isEmpty())
                mit.add("npm " + r.path("npm").asText());
            // Each qualifying release yields exactly one entry named NODE-<version>, filed under
            // its major. The component list may be empty.
            out.add(new Eintrag(major, "node", "NODE-" + fassung, "behoben",
                    fassung, String.join(", ", mit), "hoch", false,
                    "https://nodejs.org/en/blog/release/v" + fassung));
        }
        return out;
    }

    // --- Packagist ------------------------------------------------------------

    /**
     * Sicherheitshinweise von Packagist für gewünschte Pakete, gelesen aus einem
     * OSV-Archiv mit Ökosystem {@code Packagist}.
     */
    public static List<Eintrag> packagist(InputStream ein, java.util.Set<String> pakete) throws IOException {
        // This is the OSV reader with ecosystem Packagist and area packagist.
        return osv(ein, "Packagist", "packagist", pakete);
    }

    /**
     * Sicherheitshinweise aus einem OSV-Archiv (ZIP) für EIN Ökosystem.
     *
     * <p>Das Archiv wird einmal durchlaufen und nach Paketnamen abgeglichen.
     * Berücksichtigt werden nur Einträge, deren Ökosystem genau {@code oekosystem}
     * ist; zurückgezogene Hinweise werden übersprungen.
     */
    public static List<Eintrag> osv(InputStream ein, String oekosystem, String bereich, java.util.Set<String> pakete) throws IOException {
        // Packagist-Namen werden klein verglichen.
        boolean klein = "Packagist".equals(oekosystem);
        // Mit "?:" beginnende Wünsche nennen nur das Artefakt ohne Gruppe.
        java.util.Set<String> ohneGruppe = new java.util.TreeSet<>();
        // A wish such as ?:commons-text adds commons-text to ohneGruppe.
        for (String p : pakete) if (p.startsWith("?:")) ohneGruppe.add(p.substring(2));
        List<Eintrag> out = new java.util.ArrayList<>();
        // Je Artefakt: die gefundenen Gruppen und die zugehörigen Einträge.
        java.util.Map<String, java.util.Set<String>> gruppen = new java.util.LinkedHashMap<>();
        // Entries reached through an artifact are collected here, and gruppen holds the distinct
        // group names per artifact. Both maps are filled together, so every key in jeArtifact also
        // exists in gruppen.
        java.util.Map<String, java.util.List<Eintrag>> jeArtifact = new java.util.LinkedHashMap<>();
        // Closing the ZipInputStream at the end also closes the given stream.
        try (ZipInputStream zip = new ZipInputStream(ein)) {
            java.util.zip.ZipEntry z;
            while ((z = zip.getNextEntry()) != null) {
                // Only JSON files count. Directories and all other files are skipped.
                if (z.isDirectory() || !z.getName().endsWith(".json")) continue;
                // At most 8388608 bytes of the current file are read. Any remainder is left for
                // getNextEntry to skip past.
                byte[] rumpf = zip.readNBytes(8388608); // höchstens 8 MiB je Datei
                JsonNode v;
                // A file that fails to parse is skipped, so one broken record does not abort the
                // whole archive.
                try { v = JSON.readTree(rumpf); } catch (IOException ungueltig) { continue; }
                // Any non-empty withdrawn value drops the whole record, including all of its
                // affected blocks.
                if (!v.path("withdrawn").asText("").isEmpty()) continue;
                for (JsonNode a : v.path("affected")) {
                    // The ecosystem must match exactly, including case.
                    if (!oekosystem.equals(a.path("package").path("ecosystem").asText(""))) continue;
                    String name = a.path("package").path("name").asText("");
                    // Only Packagist names are lowercased, so wished Packagist names must be given
                    // in lower case to match directly.
                    if (klein) name = name.toLowerCase(java.util.Locale.ROOT);
                    // The artifact is the text after the first colon: org.apache:commons-text
                    // gives commons-text. Names without a colon give an empty artifact and can
                    // only match directly.
                    String artifact = name.contains(":") ? name.substring(name.indexOf(':') + 1) : "";
                    boolean direkt = pakete.contains(name);
                    boolean ueberArtifact = !artifact.isEmpty() && ohneGruppe.contains(artifact);
                    if (!direkt && !ueberArtifact) continue;
                    Eintrag e = osvEintrag(v, a, name, bereich);
                    // A null result means the block had neither usable ranges nor listed versions.
                    if (e == null) continue;
                    // A block can match both ways and is then reported twice: once under its own
                    // name and once under ?:<artifact> below.
                    if (direkt) out.add(e);
                    if (ueberArtifact) {
                        // The group is the text before the first colon, so org.apache is recorded
                        // for commons-text.
                        gruppen.computeIfAbsent(artifact, k -> new java.util.TreeSet<>())
                                .add(name.substring(0, name.indexOf(':')));
                        jeArtifact.computeIfAbsent(artifact, k -> new java.util.ArrayList<>()).add(e);
                    }
                }
            }
        }
        // Nur Artefakte mit genau einer Gruppe werden zusätzlich unter "?:<Artefakt>"
        // geführt; mehrdeutige Artefakte bleiben außen vor.
        for (var g : jeArtifact.entrySet()) {
            // If commons-text was seen under two groups, the set has size 2 and the artifact is
            // left out entirely.
            if (gruppen.get(g.getKey()).size() != 1) continue;
            // Each copy keeps the identifier, status, fix, range, severity and link, and replaces
            // only the package with ?:<artifact>.
            for (Eintrag e : g.getValue())
                out.add(new Eintrag(e.bereich(), "?:" + g.getKey(), e.kennung(), e.status(), e.fixFassung(),
                        e.betroffen(), e.dringlichkeit(), e.sicherheitsquelle(), e.verweis()));
        }
        return out;
    }

    // --- gemeinsamer OSV-Datensatz → Eintrag ---------------------------------

    static Eintrag osvEintrag(JsonNode v, JsonNode a, String name) {
        // Without an explicit area, entries are filed under packagist.
        return osvEintrag(v, a, name, "packagist");
    }

    /**
     * @param quelle Bereich, unter dem der Eintrag geführt wird
     *               ({@code packagist}, {@code go}, {@code maven}, ...)
     */
    static Eintrag osvEintrag(JsonNode v, JsonNode a, String name, String quelle) {
        boolean maven = "maven".equals(quelle);
        String id = v.path("id").asText("");
        String kennung = id;
        // The first alias starting with CVE- replaces the OSV id as the identifier. The link below
        // still uses the OSV id.
        for (JsonNode alias : v.path("aliases")) {
            if (alias.asText("").startsWith("CVE-")) { kennung = alias.asText(); break; }
        }
        // Bei Maven werden Zusatzbezeichner ("1.1.0.Final") von den Grenzen entfernt.
        UnaryOperator<String> grenze = maven ? Fassung::ohneMavenZusatz : s -> s;
        List<String> bereiche = new java.util.ArrayList<>();
        // Fix versions are kept sorted by Fassung::vergleiche and collapse when the comparator
        // calls them equal. The fixed text is stored as given, without the Maven trimming applied
        // to range bounds.
        java.util.Set<String> fixe = new java.util.TreeSet<>(Fassung::vergleiche);
        for (JsonNode r : a.path("ranges")) {
            if ("GIT".equals(r.path("type").asText(""))) continue; // git-Hashes sind keine Fassungen
            String unten = null;
            // Events are walked in order. An introduced event opens a range, and fixed or
            // last_affected closes it. For example, introduced 0 then fixed 1.2.3 gives <1.2.3,
            // while introduced 2.0 then last_affected 2.4 gives >=2.0 <=2.4.
            for (JsonNode ev : r.path("events")) {
                // An introduced event without a value falls back to 0, which means no lower bound.
                if (ev.has("introduced")) { unten = grenze.apply(ev.path("introduced").asText("0")); continue; }
                if (ev.has("fixed")) {
                    bereiche.add(bereich(unten, "<" + grenze.apply(ev.path("fixed").asText())));
                    fixe.add(ev.path("fixed").asText());
                    // The lower bound is reset, so a later fixed event without its own introduced
                    // event gets no lower bound.
                    unten = null; continue;
                }
                if (ev.has("last_affected")) {
                    bereiche.add(bereich(unten, "<=" + grenze.apply(ev.path("last_affected").asText())));
                    unten = null;
                }
            }
            // A range still open at the end has no upper limit: introduced 3.0 gives >=3.0, and
            // introduced 0 gives *.
            if (unten != null) bereiche.add(bereich(unten, null));
        }
        if (bereiche.isEmpty()) {
            // Ohne Reichweiten gelten die einzeln aufgeführten Fassungen.
            for (JsonNode f : a.path("versions")) bereiche.add("=" + grenze.apply(f.asText()));
        }
        // Without any range or version the block says nothing usable, and callers skip the null.
        if (bereiche.isEmpty()) return null;
        // Severity is taken from database_specific only, then mapped by osvStufe.
        String stufe = osvStufe(v.path("database_specific").path("severity").asText(""));
        // Bei Go: die betroffenen Import-Pfade.
        java.util.Set<String> importe = new java.util.TreeSet<>();
        if ("go".equals(quelle)) {
            for (JsonNode i : a.path("ecosystem_specific").path("imports")) {
                String pfad = i.path("path").asText("").trim();
                // Empty paths and paths containing a space are dropped. The TreeSet sorts the rest
                // and removes duplicates.
                if (!pfad.isEmpty() && !pfad.contains(" ")) importe.add(pfad);
            }
        }
        // The status is offen when no fixed event exists, even if last_affected bounds were found;
        // otherwise it is behoben. Fixes are joined with commas in sorted order.
        return new Eintrag(quelle, name, kennung, fixe.isEmpty() ? "offen" : "behoben",
                String.join(",", fixe), String.join(" || ", bereiche), stufe, false,
                "https://osv.dev/vulnerability/" + id, String.join(" ", importe));
    }

    /**
     * Builds the text of one range. A null or 0 lower bound counts as open. For example, 1.0 with
     * <2.0 gives >=1.0 <2.0, null with <2.0 gives <2.0, and 0 with null gives *.
     */
    private static String bereich(String unten, String oben) {
        String u = unten == null || unten.equals("0") ? "" : ">=" + unten;
        if (oben == null) return u.isEmpty() ? "*" : u;
        return u.isEmpty() ? oben : u + " " + oben;
    }

    static String osvStufe(String s) {
        // Input is trimmed and uppercased first, so " high " maps to hoch. MODERATE and MEDIUM
        // both map to mittel, and empty or unknown text maps to unbekannt.
        return switch (s.trim().toUpperCase(Locale.ROOT)) {
            case "CRITICAL" -> "kritisch";
            case "HIGH" -> "hoch";
            case "MODERATE", "MEDIUM" -> "mittel";
            case "LOW" -> "niedrig";
            default -> "unbekannt";
        };
    }

    // --- endoflife.date: Lebensende aller Zweige ----------------------------

    /** Ein Zweig aus endoflife.date; {@code ende} ist {@code null} ohne Datum. */
    public record Zweig(String name, LocalDate ende, String aktuell) {}

    /**
     * Zweige aus {@code endoflife.date} mit Lebensende und aktueller Fassung.
     *
     * <p>Ist {@code eolFrom} kein Datum, bleibt das Lebensende {@code null}.
     */
    public static List<Zweig> lebensende(InputStream ein) throws IOException {
        JsonNode wurzel = JSON.readTree(ein);
        List<Zweig> out = new java.util.ArrayList<>();
        // Releases are read from result.releases. A missing path yields no releases and ends in
        // the exception below.
        for (JsonNode r : wurzel.path("result").path("releases")) {
            String name = r.path("name").asText("").trim();
            // Releases without a name are skipped.
            if (name.isEmpty()) continue;
            JsonNode eol = r.path("eolFrom");
            // Nur ein Text kann ein Datum sein.
            LocalDate ende = eol.isTextual() ? datum(eol.asText()) : null;
            // The current version is empty when the release has no latest name.
            out.add(new Zweig(name, ende, r.path("latest").path("name").asText("")));
        }
        // An empty list counts as a failed download, so callers always get at least one branch.
        if (out.isEmpty()) throw new IOException("endoflife.date hat keine Zweige geliefert.");
        return out;
    }

    private static LocalDate datum(String s) {
        // Only the first ten characters are parsed, so a timestamp with a time part is cut to its
        // yyyy-MM-dd prefix. Shorter text makes substring throw, and that exception, like any
        // parse error, yields null.
        try { return s == null || s.isBlank() ? null : LocalDate.parse(s.trim().substring(0, 10)); }
        catch (RuntimeException e) { return null; }
    }
}
