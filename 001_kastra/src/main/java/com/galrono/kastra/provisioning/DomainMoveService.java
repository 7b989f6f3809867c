/*
 * Moves a domain together with the group that depends on it (subdomains, databases, WildFly) into
 * another subscription. vorpruefen gets the current situation from DomainMoveState and computes
 * the group with Umzugsgruppe. It then cleans the subscription mapping and asks the source and
 * target nodes through ApplyService about files, components and PHP versions.
 * DomainMoveVorpruefung turns all of that into checks, and DomainMovePlan builds the plan. starten
 * runs the same preflight again, compares it with what the user confirmed, stores the move and
 * hands its id to DomainMoveExecutor. Rollback and source release are allowed only for certain
 * stored move statuses.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.domain.DomainMove;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.DomainMoveVorpruefung.Auskuenfte;
import com.galrono.kastra.provisioning.DomainMoveVorpruefung.Dateiauskunft;
import com.galrono.kastra.provisioning.DomainMoveVorpruefung.Knotenauskunft;
import com.galrono.kastra.repo.DomainMoveRepository;
import com.galrono.kastra.security.CurrentUser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.stereotype.Service;

/**
 * Zieht eine Domain mit ihrer Gruppe (Unterdomains, Datenbanken, WildFly) in
 * eine andere Subscription um.
 *
 * <p>Dieser Dienst prüft im Panel vor, zeigt die Gruppe, startet den Lauf und
 * nimmt ihn bei Bedarf zurück oder gibt die Quelle frei.
 */
@Service
public class DomainMoveService {

    /** Wartezeit in Sekunden für Auskünfte der Nodes. */
    private static final int AUSKUNFT_TIMEOUT = 180;

    private final DomainMoveState state;
    private final DomainMoveExecutor executor;
    private final DomainMoveRepository moves;
    private final BackupService backups;
    private final ApplyService apply;
    private final CurrentUser currentUser;
    /**
     * One ObjectMapper parses the JSON payloads of every node answer in this class.
     */
    private final ObjectMapper json = new ObjectMapper();
    /**
     * Used only in starten, to draw the name and password of the transfer repository.
     */
    private final SecureRandom zufall = new SecureRandom();

    public DomainMoveService(DomainMoveState state, DomainMoveExecutor executor, DomainMoveRepository moves,
            BackupService backups, ApplyService apply, CurrentUser currentUser) {
        this.state = state;
        this.executor = executor;
        this.moves = moves;
        this.backups = backups;
        this.apply = apply;
        this.currentUser = currentUser;
    }

    /**
     * Das Ergebnis der Vorprüfung: die vollständige Gruppe, der vollständige
     * Plan und alles, was der Nutzer vorher sehen muss.
     */
    public record Vorpruefung(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe, Map<Long, Long> zuordnung,
            List<MoveService.Check> checks, DomainMovePlan plan, List<UmzugPfade.Datenquelle> datenquellen) {

        /**
         * Counts only checks whose severity is exactly "ERROR". warnungen counts "WARN", and
         * checks with any other severity are counted by neither.
         */
        public long fehler() {
            return checks.stream().filter(c -> "ERROR".equals(c.severity())).count();
        }

        public long warnungen() {
            return checks.stream().filter(c -> "WARN".equals(c.severity())).count();
        }
    }

    /** Baut und prüft alles, ohne zu verschieben. Wird für die Anzeige und vor dem Start gebraucht. */
    public Vorpruefung vorpruefen(long vhostId, long zielSubId, Map<Long, Long> zuordnung, boolean herausloesen) {
        // startSub is the subscription of the start domain. Further down it is always mapped to
        // zielSubId, whatever the caller sent.
        DomainMoveLage lage = state.lage(vhostId, zielSubId);
        long startSub = lage.domain(lage.startId()).subscriptionId();

        // WildFly-Konfiguration lesen, um die Datenquellen zu kennen.
        List<UmzugPfade.Datenquelle> quellen = List.of();
        String wildflyFehler = null;
        // The config is read only when a source WildFly exists and the source node is online. A
        // failure does not abort the preflight: quellen stays empty and the message goes to the
        // checks as wildflyFehler.
        if (lage.wildflyQuelle() != null && lage.quelle().online()) {
            try {
                quellen = UmzugPfade.datenquellen(wildflyLesen(lage.quelle().id()));
            } catch (RuntimeException e) {
                wildflyFehler = e.getMessage();
            }
        }

        // Names of the data sources marked local, without duplicates and in the order they were
        // found. They are handed to the group computation together with the WildFly ports.
        Set<String> lokaleDbs = new LinkedHashSet<>();
        quellen.stream().filter(UmzugPfade.Datenquelle::lokal).forEach(q -> lokaleDbs.add(q.datenbank()));

        // Gruppe berechnen.
        List<Umzugsgruppe.Domain> domains = lage.domains().stream().map(DomainMoveLage.DomainInfo::fuerGruppe).toList();
        List<Umzugsgruppe.Datenbank> dbs = lage.datenbanken().stream()
                .map(d -> new Umzugsgruppe.Datenbank(d.id(), d.name(), d.subscriptionId(), d.vhostIds())).toList();
        Umzugsgruppe.Wildfly wf = lage.wildflyQuelle() == null ? null
                : new Umzugsgruppe.Wildfly(lage.wildflyQuelle().ports(), lokaleDbs);
        Umzugsgruppe.Ergebnis gruppe = Umzugsgruppe.berechne(lage.startId(), domains, dbs, lage.nodeWechsel(), wf, herausloesen);

        // Zuordnung bereinigen: nur Subscriptions der Gruppe; die
        // Start-Subscription zeigt immer auf das Ziel.
        Map<Long, Long> voll = new TreeMap<>();
        // Cleaning step. Entries with a null key or value are dropped, and so are subscriptions
        // outside the group. Example: group subscriptions {5, 8}, start subscription 5, zielSubId
        // 9, input {5→3, 8→9, 7→9}. Entry 7 is dropped, 5→3 is overwritten below, and voll becomes
        // {5→9, 8→9}.
        if (zuordnung != null) {
            zuordnung.forEach((quellSub, zielSub) -> {
                if (quellSub == null || zielSub == null) return;
                if (!gruppe.subscriptions().contains(quellSub)) return;
                voll.put(quellSub, zielSub);
            });
        }
        // Put after the loop so that the start subscription cannot be sent anywhere other than the
        // chosen target.
        voll.put(startSub, zielSubId);

        // The mapping is complete only if every group subscription has an entry and every target
        // is a subscription known to lage. Without that, no plan is built and no target paths are
        // checked.
        boolean vollstaendig = voll.keySet().containsAll(gruppe.subscriptions())
                && voll.values().stream().allMatch(z -> lage.subs().containsKey(z));

        // Verzeichnisse, die auf dem Quell-Node wegfallen sollen.
        List<String> alteOrdner = DomainMovePlan.alteVerzeichnisse(lage, gruppe);

        // Verweise auf die Quell-Subscriptions, nach denen in den Dateien
        // gesucht wird.
        Set<String> muster = new TreeSet<>();
        // Two search patterns for each group subscription: its home directory with a trailing
        // slash, and its Redis run path. For subscription 42 the second is
        // "/run/kastra-redis/sub42/".
        for (Long q : gruppe.subscriptions()) {
            DomainMoveLage.Sub s = lage.subs().get(q);
            muster.add(s.homeDir() + "/");
            muster.add("/run/kastra-redis/sub" + q + "/");
        }
        // The source node is queried only when it is online. Otherwise the file info is empty.
        Dateiauskunft quelleD = lage.quelle().online()
                ? dateien(lage.quelle().id(), alteOrdner, muster, List.of())
                : Dateiauskunft.leer();

        // Beim Herauslösen bleibt die Hauptdomain zurück; ihr Ordner wird auf
        // Verweise auf die wegziehenden Verzeichnisse geprüft.
        Dateiauskunft hauptD = Dateiauskunft.leer();
        if (gruppe.herausloesen() && lage.quelle().online()) {
            DomainMoveLage.DomainInfo haupt = lage.domain(lage.startId());
            // Walks up the parent chain to the top domain. The walk stops at a domain without a
            // parent, or at one whose parent lage does not know.
            while (haupt.parentId() != null && lage.domain(haupt.parentId()) != null) {
                haupt = lage.domain(haupt.parentId());
            }
            // Zieht die Hauptdomain mit, entfällt diese Prüfung.
            if (!gruppe.domainIds().contains(haupt.id())) {
                // The leaving directories are passed both as search patterns and as paths to skip.
                // The main domain's folder is then searched for references into them, without the
                // folders themselves being searched.
                hauptD = dateien(lage.quelle().id(), List.of(haupt.directory()), new TreeSet<>(alteOrdner), alteOrdner);
            }
        }

        DomainMovePlan plan = null;
        Dateiauskunft zielD = Dateiauskunft.leer();
        if (vollstaendig) {
            // A plan exists only for a complete mapping. It gets the database details for exactly
            // the group's database ids.
            plan = DomainMovePlan.planen(lage, gruppe, voll, state.datenbankDetails(gruppe.datenbankIds()));
            // Die Zielpfade aus dem Plan auf dem Ziel-Node prüfen.
            if (lage.ziel().online()) {
                // The plan's target paths are checked on the target node without any search
                // patterns.
                zielD = dateien(lage.ziel().id(), new ArrayList<>(plan.pfade().values()), Set.of(), List.of());
            }
        }

        Knotenauskunft zielK = null, quelleK = null;
        MoveService.Check speicher = null;
        // Node and storage information is gathered only on a node change. The target node is
        // always asked. The source node is asked only if some group domain uses a PHP version.
        if (lage.nodeWechsel()) {
            Set<String> php = new TreeSet<>();
            lage.domains().stream().filter(d -> gruppe.domainIds().contains(d.id()) && d.php() != null)
                    .forEach(d -> php.add(d.php()));
            zielK = knoten(lage.ziel().id(), lage.ziel().online(), php);
            quelleK = php.isEmpty() ? null : knoten(lage.quelle().id(), lage.quelle().online(), php);

            // A storage figure that BackupService does not have is passed on as null.
            speicher = DomainMoveVorpruefung.speicher(lage.quelle().hostname(),
                    backups.speicherVon(lage.quelle().id()).orElse(null),
                    lage.ziel().hostname(), backups.speicherVon(lage.ziel().id()).orElse(null));
        }

        // Copied into an ArrayList so that one more check can be appended below. Without a plan,
        // the checks see an empty path map.
        List<MoveService.Check> checks = new ArrayList<>(DomainMoveVorpruefung.pruefen(lage, gruppe, voll,
                new Auskuenfte(quelleD, zielD, zielK, quelleK, quellen, wildflyFehler, speicher, hauptD,
                        plan == null ? Map.of() : plan.pfade()),
                herausloesen));
        // Adds a separate source-node error only when the source is offline and its file info
        // carries an error text.
        if (quelleD.fehler() != null && !lage.quelle().online()) {
            checks.add(MoveService.Check.error("Quell-Node", quelleD.fehler()));
        }
        // plan is null whenever the mapping was incomplete.
        return new Vorpruefung(lage, gruppe, voll, checks, plan, quellen);
    }

    /** Startauftrag mit der Gruppe, die dem Nutzer gezeigt wurde. */
    public record StartAuftrag(long zielSubscriptionId, Map<Long, Long> zuordnung, List<Long> domains,
            List<Long> datenbanken, boolean wildfly, boolean wildflyBestaetigt, boolean force, boolean herausloesen) {
    }

    /**
     * Prüft erneut vor, vergleicht die gezeigte Gruppe mit der aktuellen, legt
     * den Umzug an und startet ihn.
     *
     * <p>Weicht die Gruppe von der ab, die der Nutzer bestätigt hat, startet
     * nichts.
     */
    public DomainMove starten(long vhostId, StartAuftrag auftrag) {
        // The preflight runs again with the same inputs, so changes made since the display are
        // caught here.
        Vorpruefung v = vorpruefen(vhostId, auftrag.zielSubscriptionId(), auftrag.zuordnung(), auftrag.herausloesen());

        // Compared as sorted sets, so order and duplicates don't matter and a null list counts as
        // empty. Example: shown [3, 1, 3] matches group domains [1, 3].
        Set<Long> gezeigt = new TreeSet<>(auftrag.domains() == null ? List.of() : auftrag.domains());
        Set<Long> gezeigtDb = new TreeSet<>(auftrag.datenbanken() == null ? List.of() : auftrag.datenbanken());
        if (!gezeigt.equals(new TreeSet<>(v.gruppe().domainIds()))
                || !gezeigtDb.equals(new TreeSet<>(v.gruppe().datenbankIds()))
                || auftrag.wildfly() != v.gruppe().wildfly()) {
            // Any difference in domains, databases or the WildFly flag throws before anything is
            // created. The detail lists both the shown and the current group.
            throw KastraException.of(ErrorCode.DOMAIN_MOVE_GROUP_CHANGED)
                    .hint("Öffne die Vorprüfung neu und bestätige die Gruppe, die sie jetzt zeigt.")
                    .detail("gezeigt: Domains " + gezeigt + ", Datenbanken " + gezeigtDb + ", WildFly "
                            + auftrag.wildfly() + "\njetzt: Domains " + v.gruppe().domainIds()
                            + ", Datenbanken " + v.gruppe().datenbankIds() + ", WildFly " + v.gruppe().wildfly());
        }

        // Ein mitziehender WildFly ist während des Umzugs gestoppt; das muss
        // ausdrücklich bestätigt sein.
        if (v.gruppe().wildfly() && !auftrag.wildflyBestaetigt()) {
            // Raised after the group comparison, so a confirmation only counts for the group that
            // is actually current.
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "WildFly zieht mit und ist während des Umzugs gestoppt. Das muss "
                            + "ausdrücklich bestätigt werden. Es wurde nichts verschoben.")
                    .field("wildflyBestaetigt", "Bitte bestätigen.");
        }

        // Nur Grenzen und Quota lassen sich mit force übergehen; alle anderen
        // Fehler blockieren.
        List<String> blockierend = new ArrayList<>();
        // Only ERROR checks can block, and warnings never do. With force, checks named "Quota" or
        // starting with "Grenze " are skipped; every other error always blocks.
        for (MoveService.Check c : v.checks()) {
            if (!"ERROR".equals(c.severity())) continue;
            boolean uebergehbar = c.name().startsWith("Grenze ")
                    || "Quota".equals(c.name());
            if (uebergehbar && auftrag.force()) continue;
            blockierend.add(c.name() + ": " + c.message());
        }
        if (!blockierend.isEmpty()) {
            // Ein laufender Umzug bekommt einen eigenen Fehlercode.
            boolean laufend = blockierend.stream().anyMatch(b -> b.startsWith("Laufender Umzug"));
            throw KastraException.of(laufend ? ErrorCode.DOMAIN_MOVE_IN_PROGRESS
                            : ErrorCode.DOMAIN_MOVE_PREFLIGHT_FAILED)
                    .hint("Behebe die Punkte der Vorprüfung und starte den Umzug erneut.")
                    .detail(String.join("\n", blockierend));
        }

        DomainMovePlan plan = v.plan();
        DomainMoveLage lage = v.lage();

        String repository = null;
        String passwort = null;
        // 6 random bytes give a 12-character hex suffix for the repository name, and 24 bytes give
        // a 48-character hex password. The repository is set up for the source node before the
        // move record is stored. Without a node change, both stay null.
        if (plan.nodeWechsel()) {
            // Beim Node-Wechsel ein eigenes Übertragungs-Repository mit
            // zufälligem Namen und Passwort anlegen.
            byte[] b = new byte[6];
            zufall.nextBytes(b);
            repository = "domain-umzug-" + HexFormat.of().formatHex(b);
            byte[] p = new byte[24];
            zufall.nextBytes(p);
            passwort = HexFormat.of().formatHex(p);
            backups.uebertragungsRepository(plan.quelleId(), repository);
        }

        long quellSub = lage.domain(lage.startId()).subscriptionId();
        // The move is stored with the start domain's subscription as source. The user id may be
        // null.
        DomainMove m = state.anlegen(plan, quellSub, auftrag.zielSubscriptionId(), repository, passwort,
                currentUser.userIdOrNull());

        DomainMoveLage.Sub ziel = lage.zielSub();
        // Example: herausloesen true, WildFly moving, no force. The text becomes "wird
        // herausgelöst und zieht nach <name> auf <host>, WildFly zieht mit".
        state.protokollieren(plan, currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "DOMAIN_MOVE", "OK",
                (plan.herausloesen() ? "wird herausgelöst und " : "")
                        + "zieht nach " + ziel.name() + " auf " + plan.zielHost()
                        + (plan.wildfly() != null ? ", WildFly zieht mit" : "")
                        + (auftrag.force() ? ", Grenzen übergangen" : ""));

        // Returns the record as it was created, not reloaded after the executor call.
        executor.run(m.getId());
        return m;
    }

    /** Nimmt einen gescheiterten Umzug zurück. */
    public DomainMove zuruecknehmen(long moveId) {
        // 43200 seconds is the twelve-hour limit. A RUNNING move without a start time never counts
        // as stuck.
        DomainMove m = state.umzug(moveId);
        // Ein Umzug, der seit über zwölf Stunden läuft, gilt als
        // hängengeblieben und darf ebenfalls zurückgenommen werden.
        boolean haengt = "RUNNING".equals(m.getStatus()) && m.getStartedAt() != null
                && m.getStartedAt().isBefore(java.time.Instant.now().minusSeconds(43200));
        if (!"FAILED".equals(m.getStatus()) && !haengt) {
            throw KastraException.of(ErrorCode.CONFLICT,
                    "Nur ein gescheiterter Umzug lässt sich zurücknehmen.")
                    .hint("Ein erfolgreicher Umzug wird nicht zurückgenommen, sondern bei Bedarf in "
                            + "die andere Richtung wiederholt.");
        }
        // The move is read again after the call, so the caller sees whatever status the executor
        // has stored by then.
        executor.zuruecknehmenAsync(moveId);
        return state.umzug(moveId);
    }

    /** Gibt die alte Quelle nach einem abgeschlossenen oder zurückgenommenen Umzug frei. */
    public DomainMove quelleFreigeben(long moveId) {
        DomainMove m = state.umzug(moveId);
        // Only SUCCEEDED or ROLLED_BACK moves may release the source.
        if (!"SUCCEEDED".equals(m.getStatus()) && !"ROLLED_BACK".equals(m.getStatus())) {
            throw KastraException.of(ErrorCode.CONFLICT,
                    "Der Umzug ist weder abgeschlossen noch zurückgenommen.")
                    .hint("Solange er nicht durchgelaufen ist, sind die Daten auf dem Quell-Node der "
                            + "einzige vollständige Stand.");
        }
        // A source that is already cleaned returns the move unchanged without calling the
        // executor, so repeated requests are harmless.
        if (m.isSourceCleaned()) return m;
        executor.freigeben(moveId);
        return state.umzug(moveId);
    }

    public DomainMove umzug(long moveId) {
        return state.umzug(moveId);
    }

    public List<DomainMove> verlaufDomain(long vhostId) {
        // Newest first, by descending id.
        return moves.findByVhostIdOrderByIdDesc(vhostId);
    }

    /**
     * Jeder Umzug, an dem die Subscription beteiligt war: als Quelle, als Ziel
     * oder über die Zuordnung im Plan. Neueste zuerst.
     */
    public List<DomainMove> verlaufSubscription(long subscriptionId) {
        // Loads every move sorted by descending id and filters in memory. For each move that
        // matches neither source nor target, the stored plan is read to look at its subscription
        // pairs.
        List<DomainMove> out = new ArrayList<>();
        for (DomainMove m : moves.findAll(org.springframework.data.domain.Sort.by(
                org.springframework.data.domain.Sort.Direction.DESC, "id"))) {
            if (Long.valueOf(subscriptionId).equals(m.getSourceSubscriptionId())
                    || Long.valueOf(subscriptionId).equals(m.getTargetSubscriptionId())
                    || state.plan(m).subs().stream().anyMatch(p -> p.quelle() == subscriptionId
                            || p.ziel() == subscriptionId)) {
                out.add(m);
            }
        }
        return out;
    }

    public DomainMovePlan plan(DomainMove m) {
        return state.plan(m);
    }

    // ---------- was von den Nodes kommt ------------------------------------

    private String wildflyLesen(long serverId) {
        // Failures of the node call itself are not caught here. In vorpruefen they end up as
        // wildflyFehler.
        CommandResult r = apply.run(serverId, CommandType.COMMAND_WILDFLY_CONFIG_READ, Map.of(), AUSKUNFT_TIMEOUT);
        try {
            // The payload is UTF-8 JSON. A missing "inhalt" field gives an empty string, and only
            // a parse failure becomes WILDFLY_CONFIG_FAILED.
            return json.readTree(r.getPayload().toString(java.nio.charset.StandardCharsets.UTF_8))
                    .path("inhalt").asText("");
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.WILDFLY_CONFIG_FAILED, "Die standalone.xml kam unlesbar an.")
                    .detail(e.getMessage());
        }
    }

    private Dateiauskunft dateien(long serverId, List<String> verzeichnisse, Set<String> muster, List<String> auslassen) {
        // With no directories, for example when nothing leaves the source, the node is not asked
        // at all.
        if (verzeichnisse.isEmpty()) return Dateiauskunft.leer();
        try {
            // All lists are joined with commas. maxTreffer caps the reported hits at 10, and
            // "abgeschnitten" tells whether the list was cut.
            CommandResult r = apply.run(serverId, CommandType.COMMAND_DOMAIN_UMZUG_PRUEFEN,
                    Map.of("verzeichnisse", String.join(",", verzeichnisse),
                            "muster", String.join(",", muster),
                            "auslassen", String.join(",", auslassen),
                            "maxTreffer", "10"),
                    AUSKUNFT_TIMEOUT);
            JsonNode n = json.readTree(r.getPayload().toString(java.nio.charset.StandardCharsets.UTF_8));
            List<String> treffer = new ArrayList<>();
            // Missing JSON fields give empty lists, 0 or false through path(), never an exception.
            n.path("treffer").forEach(t -> treffer.add(t.path("datei").asText()));
            List<String> vorhanden = new ArrayList<>();
            n.path("vorhanden").forEach(t -> vorhanden.add(t.asText()));
            // Inhalt je Verzeichnis.
            Map<String, List<String>> inhalt = new LinkedHashMap<>();
            // Keeps the file names for each directory in the order the node sent them.
            n.path("inhalt").fields().forEachRemaining(f -> {
                List<String> namen = new ArrayList<>();
                f.getValue().forEach(x -> namen.add(x.asText()));
                inhalt.put(f.getKey(), namen);
            });
            return new Dateiauskunft(n.path("groesse").asLong(), n.path("anzahl").asInt(), treffer,
                    n.path("abgeschnitten").asBoolean(), vorhanden, null, inhalt);
        } catch (KastraException e) {
            // Fehlermeldung samt Detail als Auskunftsfehler weitergeben.
            return new Dateiauskunft(0, 0, List.of(), false, List.of(), e.getMessage()
                    + (e.detail() == null ? "" : " (" + e.detail() + ")"), Map.of());
        } catch (Exception e) {
            // Any other failure returns an empty info with the bare exception message, which may
            // be null.
            return new Dateiauskunft(0, 0, List.of(), false, List.of(), e.getMessage(), Map.of());
        }
    }

    private Knotenauskunft knoten(long serverId, boolean online, Set<String> phpVersionen) {
        // An offline node is not asked, and the reason is returned as the error text.
        if (!online) {
            return new Knotenauskunft(Map.of(), Map.of(), "der Node ist nicht verbunden");
        }
        Map<String, String> komponenten = new LinkedHashMap<>();
        Map<String, Set<String>> erweiterungen = new LinkedHashMap<>();
        try {
            CommandResult r = apply.run(serverId, CommandType.COMMAND_COMPONENT_STATUS, Map.of(), AUSKUNFT_TIMEOUT);
            JsonNode n = json.readTree(r.getPayload().toString(java.nio.charset.StandardCharsets.UTF_8));
            for (JsonNode k : n.path("komponenten")) {
                komponenten.put(k.path("name").asText(), k.path("zustand").asText());
            }
            // PHP versions are fetched only when some are needed. Only versions that were
            // requested and are installed get an entry, so a version missing on the node has no
            // extensions entry.
            if (!phpVersionen.isEmpty()) {
                CommandResult p = apply.run(serverId, CommandType.COMMAND_PHP_VERSIONS, Map.of(), AUSKUNFT_TIMEOUT);
                JsonNode pn = json.readTree(p.getPayload().toString(java.nio.charset.StandardCharsets.UTF_8));
                for (JsonNode f : pn.path("fassungen")) {
                    String v = f.path("version").asText();
                    if (!phpVersionen.contains(v) || !f.path("installiert").asBoolean()) continue;
                    Set<String> ext = new TreeSet<>();
                    f.path("erweiterungen").forEach(e -> ext.add(e.asText()));
                    erweiterungen.put(v, ext);
                }
            }
        } catch (KastraException e) {
            // Data already read is discarded on failure, and the error text alone is returned.
            return new Knotenauskunft(Map.of(), Map.of(), e.getMessage());
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null".
            return new Knotenauskunft(Map.of(), Map.of(), String.valueOf(e.getMessage()));
        }
        // A null error text marks a complete answer.
        return new Knotenauskunft(komponenten, erweiterungen, null);
    }
}
