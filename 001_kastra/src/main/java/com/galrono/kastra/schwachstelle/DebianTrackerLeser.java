/*
 * Streams the Debian security tracker JSON with Jackson and keeps only one identifier's entry in
 * memory as a tree. lesen walks package names and identifiers token by token. eintragen inspects
 * each entry's releases object and hands only the requested codenames to bewerten, which maps
 * status and urgency to an Eintrag or drops the release. Each Eintrag goes to ziel. For CVE
 * identifiers that produced at least one entry, the shortened description goes to texte.
 */
package com.galrono.kastra.schwachstelle;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stream-Leser für Debians Security-Tracker: {@code {paket:{CVE-Kennung:{releases:{...}}}}}
 * wird Eintrag für Eintrag gelesen, nicht ganz geladen.
 */
public final class DebianTrackerLeser {

    /**
     * Prefix for the reference stored in every Eintrag; the identifier is appended to it.
     */
    private static final String VERWEIS = "https://security-tracker.debian.org/tracker/";

    private final ObjectMapper json = new ObjectMapper();

    /** Die gekürzte Beschreibung zu einer CVE-Kennung. */
    public record CveText(String kennung, String beschreibung) {}

    /**
     * Liest den Tracker und meldet die Einträge zu den gesuchten Codenamen.
     *
     * @param ziel bekommt jeden Eintrag zu einem der Codenamen; andere Codenamen
     *     werden übergangen
     * @param texte bekommt die Beschreibung jeder {@code CVE-}-Kennung, zu der Einträge kamen
     * @return die Zahl der gemeldeten Einträge
     */
    public int lesen(
            InputStream ein, Set<String> codenames, Consumer<Eintrag> ziel, Consumer<CveText> texte)
            throws IOException {
        int zahl = 0;
        var fabrik = json.getFactory();
        try (JsonParser p = fabrik.createParser(ein)) {
            // A document whose top level is not an object is rejected before anything is reported.
            if (p.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Der Tracker beginnt nicht mit einem Objekt.");
            }
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String paket = p.currentName();
                // A package whose value is not an object is skipped whole; skipChildren does
                // nothing on a scalar.
                if (p.nextToken() != JsonToken.START_OBJECT) {
                    p.skipChildren();
                    continue;
                }
                // Ends at the package's END_OBJECT, after which the outer loop reads the next
                // package name.
                while (p.nextToken() == JsonToken.FIELD_NAME) {
                    String kennung = p.currentName();
                    // Moves onto the value, which readValueAsTree then consumes as a whole.
                    p.nextToken();
                    // Nur der Eintrag einer Kennung wird als Baum gelesen.
                    JsonNode cve = p.readValueAsTree();
                    if (cve != null && cve.isObject()) {
                        // The description is forwarded only if this identifier yielded an entry. A
                        // CVE listed under several packages can reach texte more than once.
                        int vorher = zahl;
                        zahl += eintragen(paket, kennung, cve, codenames, ziel);
                        if (zahl > vorher && kennung.startsWith("CVE-")) {
                            String text = cve.path("description").asText("");
                            texte.accept(new CveText(kennung, kuerzen(text)));
                        }
                    }
                }
            }
        }
        return zahl;
    }

    /** Meldet je gesuchtem Codenamen unter {@code releases} höchstens einen Eintrag. */
    private static int eintragen(
            String paket, String kennung, JsonNode cve, Set<String> codenames, Consumer<Eintrag> ziel) {
        int zahl = 0;
        JsonNode releases = cve.path("releases");
        // A missing releases node yields no fields and therefore no entries.
        var it = releases.fields();
        while (it.hasNext()) {
            var e = it.next();
            String codename = e.getKey();
            if (!codenames.contains(codename)) {
                continue;
            }
            var eintrag = bewerten(paket, kennung, codename, e.getValue());
            if (eintrag != null) {
                ziel.accept(eintrag);
                zahl++;
            }
        }
        return zahl;
    }

    /** Übersetzt den Tracker-Stand eines Codenamens in einen Eintrag, oder in keinen. */
    static Eintrag bewerten(String paket, String kennung, String codename, JsonNode r) {
        String status = r.path("status").asText("");
        String urgency = r.path("urgency").asText("");
        String fix = r.path("fixed_version").asText("");
        // Unimportant drops the release whatever its status.
        if (urgency.equals("unimportant")) {
            return null;
        }
        String verweis = VERWEIS + kennung;
        // End-of-life overrides status: the entry has no fix version and urgency unbekannt.
        if (urgency.equals("end-of-life")) {
            return new Eintrag(codename, paket, kennung, "lebensende", "", "", "unbekannt", false, verweis);
        }
        switch (status) {
            case "resolved" -> {
                // "0" heißt: nicht betroffen.
                if (fix.isEmpty() || fix.equals("0")) {
                    return null;
                }
                // Liegt der Fix schon in der Security-Quelle des Codenamens?
                String sicherheit = r.path("repositories").path(codename + "-security").asText("");
                // True only when the codename's -security repository lists a version that
                // DpkgFassung.vergleiche ranks at or above the fix.
                boolean ausSicherheitsquelle = !sicherheit.isEmpty() && DpkgFassung.vergleiche(sicherheit, fix) >= 0;
                String stufe = dringlichkeit(urgency);
                // A fix shipped through the security repository but with no rated urgency is
                // treated as hoch.
                if (stufe.equals("unbekannt") && ausSicherheitsquelle) {
                    stufe = "hoch";
                }
                return new Eintrag(codename, paket, kennung, "behoben", fix, "", stufe, ausSicherheitsquelle, verweis);
            }
            case "open", "undetermined" -> {
                // A non-empty nodsa note turns an open issue into geringfuegig and keeps its
                // urgency.
                if (!r.path("nodsa").asText("").isEmpty()) {
                    return new Eintrag(
                            codename, paket, kennung, "geringfuegig", "", "", dringlichkeit(urgency), false, verweis);
                }
                // Undetermined always yields urgency unbekannt, whatever the tracker says.
                return new Eintrag(codename, paket, kennung, "offen", "", "",
                        status.equals("undetermined") ? "unbekannt" : dringlichkeit(urgency),
                        false, verweis);
            }
            // Any other status produces no entry.
            default -> {
                return null;
            }
        }
    }

    /** Debians urgency als Dringlichkeit. */
    static String dringlichkeit(String urgency) {
        // "**" markers are removed and only prefixes are checked, so "low**" still maps to
        // niedrig. Anything else, including an empty string, gives unbekannt.
        String u = urgency.replace("**", "").trim();
        if (u.startsWith("high")) {
            return "hoch";
        }
        if (u.startsWith("medium")) {
            return "mittel";
        }
        if (u.startsWith("low")) {
            return "niedrig";
        }
        return "unbekannt";
    }

    /** Kürzt die Beschreibung auf höchstens 600 Zeichen. */
    static String kuerzen(String text) {
        String t = text == null ? "" : text.strip();
        // A 700-character text becomes 597 characters plus the one-character ellipsis, 598 in all.
        return t.length() > 600 ? t.substring(0, 597) + "…" : t;
    }
}
