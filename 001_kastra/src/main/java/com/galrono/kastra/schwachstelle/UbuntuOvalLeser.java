/*
 * Streams an Ubuntu OVAL XML file with StAX and turns the criterion comments of vulnerability
 * definitions into Eintrag records for one release. For each definition it collects the CVE id,
 * priority, CVSS score, description and all criterion comments. At the definition's end tag every
 * comment goes through bewerten: matches go to ziel, and comments that name the release but fit no
 * pattern are counted as not understood. A CVE's text goes to texte only when its definition
 * produced at least one entry.
 */
package com.galrono.kastra.schwachstelle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Liest eine Ubuntu-OVAL-Datei ereignisweise und uebersetzt die Kriterien ihrer Definitionen in Eintraege.
 * DTD und externe Entitaeten bleiben ausgeschaltet.
 */
public final class UbuntuOvalLeser {

    /**
     * Base of the link stored in each entry; the CVE id is appended to it.
     */
    private static final String VERWEIS = "https://ubuntu.com/security/";

    /** "PAKET source package in [ESM-Zweig/]RELEASE, is affected and has been fixed (note: 'VERSION')". */
    private static final Pattern BEHOBEN = Pattern.compile(
            "^(\\S+) source package in (esm-apps/|esm-infra/)?([a-z]+), is affected and has been fixed "
                    + "\\(note: '([^']+)'\\)\\.?$");

    /** Die offenen Formen: betroffen oder moeglicherweise betroffen, ein Fix steht noch aus. */
    private static final Pattern OFFEN = Pattern.compile(
            "^(\\S+) source package in (esm-apps/|esm-infra/)?([a-z]+), "
                    + "(might be affected and may need fixing|is affected and (needs|may need) fixing|needs fixing)\\.?$");

    /** "'KERNEL' kernel in RELEASE was vulnerable but has been fixed (note: 'VERSION')". */
    private static final Pattern KERNEL_BEHOBEN = Pattern.compile(
            "^'?([^'\\s]+)'? kernel in ([a-z]+) was vulnerable but has been fixed \\(note: '([^']+)'\\)\\.?$");

    /** Zahl der gelesenen Eintraege und der Kommentare in unbekannter Form. */
    public record Ergebnis(int eintraege, int unverstanden) {}

    /**
     * Emitted once per CVE that yielded entries. cvss is null when the attribute is missing, blank
     * or not a number.
     */
    public record CveText(String kennung, String beschreibung, Double cvss) {}

    /** Liest alle Eintraege fuer das angegebene Release. */
    public Ergebnis lesen(InputStream ein, String codename, Set<String> kernel,
                          Consumer<Eintrag> ziel, Consumer<CveText> texte) throws XMLStreamException {
        // A new factory is built per call, and both properties are set before the reader is
        // created.
        XMLInputFactory fabrik = XMLInputFactory.newFactory();
        // Keine externen Entitaeten, keine DTD.
        fabrik.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        fabrik.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader r = fabrik.createXMLStreamReader(ein);
        int zahl = 0;
        int unverstanden = 0;
        try {
            // Per-definition state, reset at every definition start tag so that values never carry
            // over between definitions.
            boolean inDefinition = false;
            String cve = null;
            String prioritaet = "";
            Double cvss = null;
            String beschreibung = "";
            List<String> kommentare = new ArrayList<>();
            while (r.hasNext()) {
                int ereignis = r.next();
                if (ereignis == XMLStreamConstants.START_ELEMENT) {
                    String name = r.getLocalName();
                    if (name.equals("definition")) {
                        // Definitions of any other class set this flag to false. Their cve,
                        // description and criterion elements are then ignored, and their end tag
                        // produces nothing.
                        inDefinition = "vulnerability".equals(r.getAttributeValue(null, "class"));
                        cve = null; prioritaet = ""; cvss = null; beschreibung = "";
                        kommentare.clear();
                    } else if (inDefinition && name.equals("cve")) {
                        prioritaet = wert(r.getAttributeValue(null, "priority"));
                        cvss = zahl(r.getAttributeValue(null, "cvss_score"));
                        // Attributes are read first because getElementText advances the cursor to
                        // the end tag.
                        cve = r.getElementText().trim();
                    } else if (inDefinition && name.equals("description")) {
                        beschreibung = r.getElementText();
                    } else if (inDefinition && name.equals("criterion")) {
                        String k = r.getAttributeValue(null, "comment");
                        // Criteria without a comment attribute are skipped.
                        if (k != null) kommentare.add(k.trim());
                    }
                } else if (ereignis == XMLStreamConstants.END_ELEMENT
                        && r.getLocalName().equals("definition") && inDefinition) {
                    inDefinition = false;
                    // Definitions without a CVE id, or with priority negligible, yield neither
                    // entries nor unknown-form counts.
                    if (cve == null || cve.isEmpty() || prioritaet.equals("negligible")) continue;
                    // Holds the count from before this definition, so the check below can tell
                    // whether it added any entries.
                    int vorher = zahl;
                    for (String k : kommentare) {
                        Eintrag e = bewerten(k, cve, prioritaet, codename, kernel);
                        if (e != null) { ziel.accept(e); zahl++; }
                        else if (unbekannteForm(k, codename)) unverstanden++;
                    }
                    if (zahl > vorher) {
                        // Den Text nur fuer CVEs liefern, die fuer dieses Release Eintraege ergaben.
                        texte.accept(new CveText(cve,
                                DebianTrackerLeser.kuerzen(ohneAnleitung(beschreibung)), cvss));
                    }
                }
            }
        } finally {
            // Closing in finally releases the reader even when parsing throws.
            r.close();
        }
        return new Ergebnis(zahl, unverstanden);
    }

    /** Ein Paket-Kommentar fuer dieses Release, den keines der Muster erkannt hat. */
    static boolean unbekannteForm(String kommentar, String codename) {
        // Fixed-kernel comments never count as unknown, even when bewerten dropped them because
        // the kernel is not in the set.
        if (KERNEL_BEHOBEN.matcher(kommentar).matches()) return false;
        // This is a substring test on the codename, unlike the exact release comparison in
        // bewerten.
        return kommentar.contains(" source package in ") && kommentar.contains(codename);
    }

    /** Bewertet einen Kommentar; {@code null}, wenn er fuer dieses Release nichts Auswertbares enthaelt. */
    static Eintrag bewerten(String kommentar, String cve, String prioritaet,
                            String codename, Set<String> kernel) {
        // The patterns are tried in order: fixed, open, then kernel. The release group must equal
        // the codename exactly, otherwise the next pattern is tried.
        String stufe = dringlichkeit(prioritaet);
        Matcher m = BEHOBEN.matcher(kommentar);
        if (m.matches() && m.group(3).equals(codename)) {
            // Group 2 is set only with an esm-apps/ or esm-infra/ prefix. With codename focal, "x
            // source package in esm-infra/focal, is affected and has been fixed (note: '1.2')"
            // gives status pro, version 1.2 and false as the boolean argument.
            boolean esm = m.group(2) != null;
            // Nur im ESM-Archiv behoben: als "pro" gefuehrt.
            return new Eintrag(codename, m.group(1), cve,
                    esm ? "pro" : "behoben", m.group(4), "", stufe, !esm, VERWEIS + cve);
        }
        // The open forms carry no version, so an empty string is stored.
        m = OFFEN.matcher(kommentar);
        if (m.matches() && m.group(3).equals(codename)) {
            return new Eintrag(codename, m.group(1), cve, "offen", "", "", stufe, false,
                    VERWEIS + cve);
        }
        m = KERNEL_BEHOBEN.matcher(kommentar);
        if (m.matches() && m.group(2).equals(codename)) {
            // Kernels outside the given set yield null.
            if (!kernel.contains(m.group(1))) return null;
            return new Eintrag(codename, m.group(1), cve, "behoben", m.group(3), "",
                    stufe, true, VERWEIS + cve);
        }
        return null;
    }

    /** Uebersetzt die Ubuntu-Prioritaet in die eigene Dringlichkeitsstufe. */
    static String dringlichkeit(String prioritaet) {
        // An empty or unlisted priority maps to "unbekannt".
        return switch (prioritaet) {
            case "critical" -> "kritisch";
            case "high" -> "hoch";
            case "medium" -> "mittel";
            case "low" -> "niedrig";
            default -> "unbekannt";
        };
    }

    /** Schneidet die an die Beschreibung angehaengten Update-Anleitungen ab. */
    private static String ohneAnleitung(String text) {
        // Requires i > 0, so a text that begins with the marker is kept whole.
        int i = text.indexOf("Update Instructions:");
        return (i > 0 ? text.substring(0, i) : text).strip();
    }

    /**
     * A null attribute becomes "". Otherwise the value is trimmed and lowercased, so "High" maps
     * in dringlichkeit and "Negligible" hits the filter.
     */
    private static String wert(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }

    /**
     * Missing, blank or unparsable scores give null instead of throwing.
     */
    private static Double zahl(String s) {
        if (s == null || s.isBlank()) return null;
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return null; }
    }
}
