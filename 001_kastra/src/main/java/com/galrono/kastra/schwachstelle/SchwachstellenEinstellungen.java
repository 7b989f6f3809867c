/*
 * Reads and writes the vulnerability feature's settings as key/value entries whose keys start with
 * "schwachstellen.". Every reader falls back to a default when the key is missing. alarm and
 * mindestdringlichkeit also fall back when the stored value is not in ALARM or STUFEN, and the
 * numeric settings fall back when the value doesn't parse. setzen stores any value unchecked, so
 * all checking happens on reading.
 */
package com.galrono.kastra.schwachstelle;

import com.galrono.kastra.domain.Setting;
import com.galrono.kastra.repo.SettingRepository;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Die Einstellungen der Schwachstellen-Funktion, gespeichert als {@link Setting}-Einträge.
 */
@Service
public class SchwachstellenEinstellungen {

    /** Eine Datenquelle: Name, Anzeigetitel und vorgegebene Adresse; Platzhalter stehen in
     *  geschweiften Klammern. */
    public record QuelleDef(String name, String titel, String vorgabe) {}
    /**
     * The source names form the key suffix that adresse looks up; the default addresses keep their
     * brace placeholders, which adresse returns unreplaced.
     */
    public static final List<QuelleDef> QUELLEN = List.of(
            new QuelleDef("debian", "Debian Security Tracker",
                    "https://security-tracker.debian.org/tracker/data/json"),
            new QuelleDef("ubuntu", "Ubuntu OVAL (Canonical)",
                    "https://security-metadata.canonical.com/oval/com.ubuntu.{codename}.cve.oval.xml.bz2"),
            new QuelleDef("kev", "CISA Known Exploited Vulnerabilities",
                    "https://www.cisa.gov/sites/default/files/feeds/known_exploited_vulnerabilities.json"),
            new QuelleDef("php", "php.net Releases",
                    "https://www.php.net/releases/index.php?json&version={zweig}&max=200"),
            new QuelleDef("nodejs", "Node.js Security-WG",
                    "https://raw.githubusercontent.com/nodejs/security-wg/main/vuln/core/index.json"),
            new QuelleDef("packagist", "OSV Packagist",
                    "https://osv-vulnerabilities.storage.googleapis.com/Packagist/all.zip"),
            new QuelleDef("nodejsfassungen", "Node.js Releases (nodejs.org)",
                    "https://nodejs.org/dist/index.json"),
            new QuelleDef("maven", "OSV Maven",
                    "https://osv-vulnerabilities.storage.googleapis.com/Maven/all.zip"),
            new QuelleDef("go", "OSV Go",
                    "https://osv-vulnerabilities.storage.googleapis.com/Go/all.zip"),
            new QuelleDef("lebensende", "endoflife.date",
                    "https://endoflife.date/api/v1/products/{produkt}"));

    /**
     * Allowed alarm modes; a stored value outside this list reads as "behebbar".
     */
    public static final List<String> ALARM = List.of("aus", "kev", "behebbar");
    /**
     * Allowed minimum urgencies; the comparison is case-sensitive, so a stored "HOCH" matches none
     * and reads as "hoch".
     */
    public static final List<String> STUFEN = List.of("kritisch", "hoch", "mittel", "niedrig");

    private final SettingRepository settings;

    public SchwachstellenEinstellungen(SettingRepository settings) {
        this.settings = settings;
    }

    @Transactional(readOnly = true)
    public String alarm() {
        String a = wert("schwachstellen.alarm", "behebbar");
        return ALARM.contains(a) ? a : "behebbar";
    }

    @Transactional(readOnly = true)
    public String mindestdringlichkeit() {
        String s = wert("schwachstellen.mindestdringlichkeit", "hoch");
        return STUFEN.contains(s) ? s : "hoch";
    }

    /** Karenz in Stunden, Vorgabe 48. */
    @Transactional(readOnly = true)
    public int karenzStunden() {
        return zahl("schwachstellen.karenzStunden", 48);
    }

    /** Stunden Alter, von dem an ein Datenstand als veraltet gilt, Vorgabe 72. */
    @Transactional(readOnly = true)
    public int datenHoechstalterStunden() {
        return zahl("schwachstellen.datenHoechstalterStunden", 72);
    }

    /** Die eingestellte Adresse einer Quelle, sonst ihre Vorgabe. */
    @Transactional(readOnly = true)
    public String adresse(String quelle) {
        // A name not in QUELLEN gets an empty default. A stored value wins even when blank, so a
        // saved empty string gives an empty address instead of the default.
        String vorgabe = QUELLEN.stream().filter(q -> q.name().equals(quelle))
                .map(QuelleDef::vorgabe).findFirst().orElse("");
        return wert("schwachstellen.quelle." + quelle, vorgabe).trim();
    }

    @Transactional
    public void setzen(String key, String value) {
        // Looks the entry up by key and creates it with that key when missing, so one call both
        // inserts and overwrites.
        Setting s = settings.findById(key).orElseGet(() -> {
            var neu = new Setting(); neu.setKey(key); return neu;
        });
        s.setValue(value);
        settings.save(s);
    }

    private String wert(String key, String fallback) {
        return settings.findById(key).map(Setting::getValue).orElse(fallback);
    }

    private int zahl(String key, int fallback) {
        try {
            // The stored text is trimmed before parsing, so " 24 " gives 24, while "24h" or a
            // missing key gives the fallback.
            return Integer.parseInt(wert(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
