/*
 * Admin endpoints of the vulnerability feature. Per node: the open findings with the update plan
 * from Aktualisierung.planen, a fresh read of the inventory (SchwachstellenService.
 * nachAktualisierung), the acknowledgement list built with Pruefliste, and the answer to it, whose
 * valid lines acknowledge findings with their reason and an audit entry. Globally: the settings
 * and sources of SchwachstellenEinstellungen with the state of each source, saving them through
 * setzen, and starting a background import.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.schwachstelle.Aktualisierung;
import com.galrono.kastra.schwachstelle.Bestand;
import com.galrono.kastra.schwachstelle.Pruefliste;
import com.galrono.kastra.schwachstelle.SchwachstellenDaten;
import com.galrono.kastra.schwachstelle.SchwachstellenEinstellungen;
import com.galrono.kastra.schwachstelle.SchwachstellenImport;
import com.galrono.kastra.schwachstelle.SchwachstellenService;
import com.galrono.kastra.security.CurrentUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Sicherheitslücken der Nodes und die Einstellungen dazu. Nur für Admins. */
@RestController
@PreAuthorize("hasRole('ADMIN')")
@RequestMapping("/api/v1")
public class SchwachstellenController {

    /**
     * Gives every endpoint here its findings, the node inventory, usage, description texts, source
     * states and the acknowledgement writes; the service and the importer are only asked to start
     * work.
     */
    private final SchwachstellenDaten daten;
    private final SchwachstellenService service;
    private final SchwachstellenImport importer;
    private final SchwachstellenEinstellungen einstellungen;
    private final ServerRepository servers;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public SchwachstellenController(SchwachstellenDaten daten, SchwachstellenService service,
                                    SchwachstellenImport importer, SchwachstellenEinstellungen einstellungen,
                                    ServerRepository servers, AuditService audit, CurrentUser currentUser) {
        this.daten = daten;
        this.service = service;
        this.importer = importer;
        this.einstellungen = einstellungen;
        this.servers = servers;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    /** Die offenen Befunde des Nodes, der Stand seines Bestands und was „Aktualisieren“ täte. */
    @GetMapping("/nodes/{serverId}/schwachstellen")
    public Map<String, Object> befunde(@PathVariable long serverId) {
        // Called only for its NOT_FOUND exception, so an unknown id fails before anything is read;
        // the Server itself is not needed here.
        node(serverId);
        // May be empty when daten holds nothing for this node; the node fields are then left out
        // of the answer, and the plan is computed against an empty package list.
        var node = daten.node(serverId);
        var befunde = daten.offeneBefunde(serverId);
        Map<String, Object> m = new LinkedHashMap<>();
        // An absent read state is written as null, so the key is present in every answer.
        m.put("lesestand", daten.lesestand(serverId).orElse(null));
        node.ifPresent(n -> {
            m.put("osId", n.osId());
            m.put("versionId", n.versionId());
            m.put("codename", n.codename());
            m.put("kernelLaufend", n.kernelLaufend());
            m.put("imContainer", n.imContainer());
            m.put("neustartNoetig", n.neustartNoetig());
        });
        m.put("befunde", befunde);
        // The plan is built from the same findings list that is returned, so the plan and the
        // listed findings always agree.
        m.put("plan", Aktualisierung.planen(befunde, node.map(Bestand.Node::pakete).orElse(List.of())));
        return m;
    }

    /** Liest den Bestand im Hintergrund neu und gleicht ihn ab, etwa nach dem Aktualisieren. */
    @PostMapping("/nodes/{serverId}/schwachstellen/lesen")
    public Map<String, Object> neuLesen(@PathVariable long serverId) {
        node(serverId);
        // The answer only says the read was requested; it carries no result of it.
        service.nachAktualisierung(serverId);
        return Map.of("gestartet", true);
    }

    /**
     * Die Prüfliste: offene, noch nicht quittierte Befunde, die sich per Liste quittieren lassen,
     * mit Beschreibung und Nutzung; die übrigen nur gezählt.
     */
    @GetMapping("/nodes/{serverId}/schwachstellen/pruefliste")
    public Map<String, Object> pruefliste(@PathVariable long serverId) {
        // Kept, unlike in the other node endpoints, because the list names the node by its label
        // or hostname.
        Server server = node(serverId);
        var befunde = daten.offeneBefunde(serverId);
        var nutzung = daten.nutzung(serverId);
        // Read once before the loop; the supplier passed to aktualisierbar hands every finding
        // this same list without another query.
        var pakete = daten.node(serverId).map(Bestand.Node::pakete).orElse(List.of());
        var texte = daten.cveText(befunde.stream().map(SchwachstellenDaten.Befund::kennung).toList());
        List<Map<String, Object>> liste = new ArrayList<>();
        // LinkedHashMap keeps the reasons in the order they first occur, so the counts come back
        // in a stable order.
        Map<Pruefliste.Ausschluss, Integer> ausgelassen = new LinkedHashMap<>();
        for (var b : befunde) {
            // Findings already acknowledged are neither listed nor counted as left out.
            if (b.quittiertAm() != null) continue;
            var genutzt = Pruefliste.genutztVon(b, nutzung);
            // A non-null reason excludes the finding and only counts it: three findings excluded
            // for the same reason give one entry with anzahl 3.
            var grund = Pruefliste.ausschluss(b, genutzt, Aktualisierung.aktualisierbar(b, () -> pakete));
            if (grund != null) {
                ausgelassen.merge(grund, 1, Integer::sum);
                continue;
            }
            // Null when cveText has nothing for this identifier; description and cvss are then
            // sent as null.
            var text = texte.get(b.kennung());
            Map<String, Object> z = new LinkedHashMap<>();
            z.put("id", b.id());
            z.put("kennung", b.kennung());
            z.put("paket", b.paket());
            z.put("pakete", b.pakete());
            z.put("fassung", b.fassung());
            z.put("fixFassung", b.fixFassung());
            z.put("kategorie", b.kategorie());
            z.put("dringlichkeit", b.dringlichkeit());
            z.put("quelle", b.quelle());
            z.put("genutztVon", genutzt);
            z.put("beschreibung", text == null ? null : text.beschreibung());
            z.put("cvss", text == null ? null : text.cvss());
            z.put("verweis", b.verweis());
            liste.add(z);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("art", Pruefliste.ART);
        // A blank label, whitespace only, counts as missing, and the hostname is shown instead.
        m.put("node", server.getLabel() != null && !server.getLabel().isBlank() ? server.getLabel() : server.getHostname());
        m.put("anleitung", Pruefliste.anleitung());
        m.put("befunde", liste);
        m.put("ausgelassen", ausgelassen.entrySet().stream()
                .map(e -> Map.of("grund", e.getKey().name(), "meldung", e.getKey().meldung(), "anzahl", e.getValue()))
                .toList());
        return m;
    }

    /** Der Text einer beantworteten Prüfliste. */
    public record QuittierungRequest(String text) {}

    /**
     * Quittiert, was die Antwort gültig nennt. Jede Zeile wird für sich geprüft; ungültige
     * Zeilen kommen mit ihrem Fehler zurück, die übrigen gelten.
     */
    @PostMapping("/nodes/{serverId}/schwachstellen/quittierung")
    public Map<String, Object> quittieren(@PathVariable long serverId, @RequestBody QuittierungRequest body) {
        node(serverId);
        // A missing text is treated as empty, so it goes through the same length and header
        // checks.
        String text = body.text() == null ? "" : body.text();
        // Checked before parsing; a text over the limit is refused as a whole.
        if (text.length() > Pruefliste.MAX_TEXT) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Text ist länger als " + Pruefliste.MAX_TEXT + " Zeichen. Es wurde nichts quittiert.");
        }
        var gelesen = Pruefliste.lesen(text);
        // Without the header line no line is looked at, and nothing is acknowledged.
        if (!gelesen.kopf()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Text enthält keine Quittierliste. Es wurde nichts quittiert.")
                    .hint("Die Liste beginnt mit der Zeile „" + Pruefliste.KOPF + "“.");
        }
        // Keyed by id so each id a line names is looked up directly; the map holds the node's
        // current open findings, acknowledged or not.
        Map<Long, SchwachstellenDaten.Befund> offen = daten.offeneBefunde(serverId).stream()
                .collect(Collectors.toMap(SchwachstellenDaten.Befund::id, Function.identity()));
        var nutzung = daten.nutzung(serverId);
        var pakete = daten.node(serverId).map(Bestand.Node::pakete).orElse(List.of());
        // Sums what daten.quittieren reports per line, which can differ from the number of ids
        // named.
        int quittiert = 0;
        List<Map<String, Object>> zeilen = new ArrayList<>();
        for (var z : gelesen.zeilen()) {
            String fehler = z.fehler();
            // Stops at the first failing id, and not at all when parsing already set an error. One
            // bad id rejects its whole line: for ids 4 and 7 where 7 is closed, neither is
            // acknowledged, while other lines are unaffected.
            for (int i = 0; fehler == null && i < z.ids().size(); i++) {
                long id = z.ids().get(i);
                var b = offen.get(id);
                if (b == null) {
                    // An id that is not open any more is reported with the ERLEDIGT message.
                    fehler = "Befund " + id + ": " + Pruefliste.Ausschluss.ERLEDIGT.meldung();
                } else if (!b.kennung().equals(z.kennung()) || !b.paket().equals(z.paket())) {
                    fehler = "Befund " + id + " gehört nicht zu " + z.kennung() + " | " + z.paket() + ".";
                } else {
                    // The same exclusion check as the list, run again now, so a finding listed
                    // earlier but excluded at answer time is refused.
                    var a = Pruefliste.ausschluss(b, Pruefliste.genutztVon(b, nutzung),
                            Aktualisierung.aktualisierbar(b, () -> pakete));
                    if (a != null) fehler = "Befund " + id + ": " + a.meldung();
                }
            }
            // Only error-free lines are written, and each one gets its own audit entry with
            // identifier, package, ids and reason.
            if (fehler == null) {
                quittiert += daten.quittieren(serverId, z.ids(), z.grund());
                audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SCHWACHSTELLE_QUITTIERT",
                        "server", String.valueOf(serverId), "OK",
                        z.kennung() + " | " + z.paket() + " | " + z.ids() + " | " + z.grund());
            }
            // Every line, accepted or not, comes back with its number and text; a null error marks
            // it as accepted.
            Map<String, Object> zeile = new LinkedHashMap<>();
            zeile.put("nummer", z.nummer());
            zeile.put("text", z.text());
            zeile.put("fehler", fehler);
            zeilen.add(zeile);
        }
        return Map.of("quittiert", quittiert, "zeilen", zeilen);
    }

    /** Alarmierung, Quellen und ihr Stand. */
    @GetMapping("/einstellungen/schwachstellen")
    public Map<String, Object> einstellungen() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("alarm", einstellungen.alarm());
        m.put("mindestdringlichkeit", einstellungen.mindestdringlichkeit());
        m.put("karenzStunden", einstellungen.karenzStunden());
        m.put("datenHoechstalterStunden", einstellungen.datenHoechstalterStunden());
        m.put("alarmArten", SchwachstellenEinstellungen.ALARM);
        m.put("stufen", SchwachstellenEinstellungen.STUFEN);
        // Whether an import is currently running.
        m.put("laeuft", importer.laeuft());
        // Keyed by source name; a source with no stored state gets null.
        var staende = daten.quellen();
        var benoetigt = importer.benoetigt();
        List<Map<String, Object>> quellen = new ArrayList<>();
        // Iterates the fixed source list rather than the stored states, so every known source
        // appears, even one never fetched; benoetigt defaults to false.
        for (var q : SchwachstellenEinstellungen.QUELLEN) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("name", q.name());
            e.put("titel", q.titel());
            e.put("vorgabe", q.vorgabe());
            e.put("adresse", einstellungen.adresse(q.name()));
            e.put("benoetigt", benoetigt.getOrDefault(q.name(), false));
            e.put("stand", staende.get(q.name()));
            quellen.add(e);
        }
        m.put("quellen", quellen);
        return m;
    }

    /**
     * Speichert die genannten Werte: {@code alarm}, {@code mindestdringlichkeit},
     * {@code karenzStunden}, {@code datenHoechstalterStunden} und {@code quelle.<name>} (leer
     * schaltet die Quelle ab). Erst wird alles geprüft, dann geschrieben.
     */
    @PutMapping("/einstellungen/schwachstellen")
    public Map<String, Object> speichern(@RequestBody Map<String, String> werte) {
        // All entries are checked before any is written; the first invalid one throws and nothing
        // is stored.
        for (var e : werte.entrySet()) {
            String k = e.getKey();
            // Null becomes empty and values are trimmed, the same normalisation the write below
            // applies.
            String v = e.getValue() == null ? "" : e.getValue().trim();
            boolean gut = switch (k) {
                case "alarm" -> SchwachstellenEinstellungen.ALARM.contains(v);
                case "mindestdringlichkeit" -> SchwachstellenEinstellungen.STUFEN.contains(v);
                // One to five digits, so 0 to 99999: "48" passes, "-1", "1.5" and "100000" fail.
                case "karenzStunden", "datenHoechstalterStunden" -> v.matches("[0-9]{1,5}");
                // Any other key must be quelle. followed by a known source name; its value is not
                // checked, so an empty value passes. An unknown key fails here.
                default -> k.startsWith("quelle.") && SchwachstellenEinstellungen.QUELLEN.stream()
                        .anyMatch(q -> q.name().equals(k.substring("quelle.".length())));
            };
            if (!gut) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Der Wert für \"" + k + "\" ist nicht gültig. Es wurde nichts gespeichert.")
                        .field(k, switch (k) {
                            case "alarm" -> String.join(", ", SchwachstellenEinstellungen.ALARM);
                            case "mindestdringlichkeit" -> String.join(", ", SchwachstellenEinstellungen.STUFEN);
                            case "karenzStunden", "datenHoechstalterStunden" -> "ganze Stunden";
                            default -> "unbekannte Einstellung";
                        });
            }
        }
        // Stored under the schwachstellen. prefix with the same trimming as the check, so what is
        // written is what was validated.
        werte.forEach((k, v) -> einstellungen.setzen("schwachstellen." + k, v == null ? "" : v.trim()));
        // The audit entry lists only the changed keys, not their values.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SCHWACHSTELLEN_EINSTELLUNGEN",
                "setting", "schwachstellen", "OK", String.join(", ", werte.keySet()));
        // Answers with the settings read back, as the GET endpoint would.
        return einstellungen();
    }

    /** Stößt den Abruf aller Quellen mit anschließendem Abgleich im Hintergrund an. */
    @PostMapping("/einstellungen/schwachstellen/abruf")
    public Map<String, Object> abrufen() {
        // Returns at once; whether the import succeeds shows later in the source states and
        // laeuft.
        importer.imHintergrund();
        return Map.of("gestartet", true);
    }

    /**
     * Shared by every node endpoint for a uniform NOT_FOUND answer on unknown ids.
     */
    private Server node(long serverId) {
        return servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
    }
}
