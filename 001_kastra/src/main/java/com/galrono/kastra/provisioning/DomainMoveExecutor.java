/*
 * Carries out, undoes and finishes a domain move in the background, driven by the plan stored with
 * the move. run works through the steps under a DOMAIN_MOVE job: on the same node the directories
 * change owner and place there; on a node change a moving WildFly is stopped, directories, mail
 * and databases are backed up on the source into the move's own transfer repository and restored
 * on the target under their new paths. Then every row is repointed, the web records of the moving
 * names follow the node, both nodes roll out their state, and on a node change the Let's Encrypt
 * certificates are issued again. Every finished step is noted in the plan's erledigt set, so
 * zuruecknehmenAsync undoes exactly what was done, in reverse, and can be repeated after a failure
 * of its own. freigeben removes what is left on the source after success (and the transfer
 * repository in any case). Failures end up on the move row and in the job, never with the caller.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.agent.NodeStateBuilder;
import com.galrono.kastra.domain.DomainMove;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.job.JobService;
import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Führt einen Domain-Umzug aus, nimmt ihn zurück und gibt die alte Quelle frei.
 *
 * <p>Der Stand liegt in der Datenbank ({@link DomainMoveState}); jeder gelungene Schritt steht
 * im gespeicherten Plan.
 */
@Component
public class DomainMoveExecutor {

    private static final Logger log = LoggerFactory.getLogger(DomainMoveExecutor.class);

    /** Art der Aufträge, die Umzug, Zurücknahme und Freigabe tragen. */
    public static final String JOB_TYP = "DOMAIN_MOVE";

    // Schritte im erledigt-Vermerk des Plans.
    static final String GESTOPPT = "wildfly-gestoppt";
    static final String GESICHERT = "gesichert";
    static final String GEHOLT = "geholt";
    static final String VERSCHOBEN = "verschoben";
    static final String UMGEHAENGT = "umgehaengt";
    static final String DNS = "dns";
    /** Präfix für einen zurückgenommenen Schritt. */
    static final String ZURUECK = "zurueck:";

    private static final int UEBERTRAGUNG_TIMEOUT = 6 * 60 * 60;
    private static final int VERSCHIEBEN_TIMEOUT = 60 * 60;
    private static final int WILDFLY_TIMEOUT = 300;
    private static final int AUFRAEUMEN_TIMEOUT = 900;
    private static final int DB_TIMEOUT = 120;
    private static final int ZERTIFIKAT_TIMEOUT = 180;

    private final DomainMoveState state;
    private final ApplyService apply;
    private final NodeStateBuilder nodes;
    private final JobService jobs;
    private final ObjectMapper json = new ObjectMapper();

    public DomainMoveExecutor(DomainMoveState state, ApplyService apply, NodeStateBuilder nodes, JobService jobs) {
        this.state = state;
        this.apply = apply;
        this.nodes = nodes;
        this.jobs = jobs;
    }

    // ---------- Umzug ---------------------------------------------------------------------

    /** Führt den angelegten Umzug aus. */
    @Async
    public void run(long moveId) {
        DomainMove m;
        DomainMovePlan plan;
        try {
            m = state.umzug(moveId);
            plan = state.plan(m);
        } catch (RuntimeException e) {
            log.error("Domain-Umzug {} liess sich nicht laden", moveId, e);
            state.gescheitert(moveId, MoveExecutor.text(e));
            return;
        }
        long jobId = jobs.create(JOB_TYP, plan.zielId(), m.getTargetSubscriptionId(), plan.startId(),
                Map.of("umzug", String.valueOf(moveId), "domain", plan.hostname())).getId();
        state.job(moveId, jobId);
        jobs.start(jobId, null, plan.hostname() + " zieht " + (plan.domains().size() > 1
                ? "mit " + (plan.domains().size() - 1) + " weiteren Domain(s) " : "")
                + "nach " + plan.zielHost() + " um.", 0);

        try {
            if (plan.nodeWechsel()) {
                plan = uebertragen(moveId, m, plan, jobId);
            } else {
                state.phase(moveId, "VERSCHIEBEN");
                jobs.progress(jobId, 20, "Die Verzeichnisse wechseln auf " + plan.quelleHost()
                        + " die Subscription.");
                apply.run(plan.quelleId(), CommandType.COMMAND_DOMAIN_UMZUG_VERSCHIEBEN, Map.of(),
                        payload(Map.of("verzeichnisse", verschieben(plan, false))), VERSCHIEBEN_TIMEOUT);
                plan = state.erledigt(moveId, plan, VERSCHOBEN);
            }

            state.phase(moveId, "UMHAENGEN");
            plan = state.umhaengen(moveId, plan, UMGEHAENGT);
            jobs.progress(jobId, 75, "Domains, Datenbanken, Zugänge und Maildomains gehören jetzt zu ihren "
                    + "Ziel-Subscriptions.");

            Set<Long> dnsNodes = Set.of();
            if (plan.nodeWechsel()) {
                state.phase(moveId, "DNS");
                dnsNodes = state.dnsUmschreiben(plan, false);
                plan = state.erledigt(moveId, plan, DNS);
            }

            state.phase(moveId, "AUSROLLEN");
            jobs.progress(jobId, 85, "Die Nodes übernehmen den neuen Stand.");
            ausrollen(plan, dnsNodes);

            List<String> warnungen = new ArrayList<>();
            if (plan.nodeWechsel()) {
                state.phase(moveId, "ZERTIFIKATE");
                warnungen.addAll(zertifikate(plan, jobId));
            }

            state.abschliessen(moveId, "SUCCEEDED", "DONE");
            jobs.succeed(jobId, plan.hostname() + " ist umgezogen."
                    + (plan.nodeWechsel() ? " Die Daten auf " + plan.quelleHost()
                            + " bleiben, bis die Quelle freigegeben wird." : ""), null, warnungen);
        } catch (RuntimeException e) {
            log.error("Domain-Umzug {} gescheitert", moveId, e);
            state.gescheitert(moveId, MoveExecutor.text(e));
            fehlschlag(jobId, e, "Nimm den Umzug zurück; das stellt den Stand vor dem Umzug wieder her.");
        }
    }

    /** Sichern auf der Quelle, Wiederherstellen auf dem Ziel; liefert den fortgeschriebenen Plan. */
    private DomainMovePlan uebertragen(long moveId, DomainMove m, DomainMovePlan plan, long jobId) {
        if (plan.wildfly() != null) {
            state.phase(moveId, "WILDFLY");
            jobs.progress(jobId, 5, "WildFly auf " + plan.quelleHost() + " wird für den Umzug gestoppt.");
            apply.run(plan.quelleId(), CommandType.COMMAND_WILDFLY_CONTROL, Map.of("aktion", "stop"),
                    WILDFLY_TIMEOUT);
            plan = state.erledigt(moveId, plan, GESTOPPT);
        }

        state.phase(moveId, "SICHERUNG");
        String befehl = UUID.randomUUID().toString();
        jobs.start(jobId, befehl, "Sicherung auf " + plan.quelleHost() + " in " + m.getRepository(), 10);
        CommandResult gesichert = apply.run(plan.quelleId(), CommandType.COMMAND_BACKUP_RUN,
                Map.of("repository", m.getRepository(), "password", m.getRepositoryPassword(),
                        "tag", "domain-umzug-" + moveId),
                payload(sichern(plan)), UEBERTRAGUNG_TIMEOUT, befehl);
        String snapshot;
        try {
            snapshot = json.readTree(gesichert.getPayload().toString(StandardCharsets.UTF_8))
                    .path("snapshot").asText("");
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Antwort der Sicherung war nicht lesbar.")
                    .detail(e.getMessage());
        }
        if (snapshot.isBlank()) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                    "Die Sicherung auf " + plan.quelleHost() + " meldete keinen Snapshot.");
        }
        state.snapshot(moveId, snapshot);
        plan = state.erledigt(moveId, plan, GESICHERT);

        state.phase(moveId, "UEBERTRAGUNG");
        befehl = UUID.randomUUID().toString();
        jobs.start(jobId, befehl, "Wiederherstellung von Snapshot " + snapshot + " auf " + plan.zielHost(), 40);
        apply.run(plan.zielId(), CommandType.COMMAND_BACKUP_RESTORE,
                Map.of("repository", m.getRepository(), "password", m.getRepositoryPassword(),
                        "snapshot", snapshot),
                payload(holen(plan)), UEBERTRAGUNG_TIMEOUT, befehl);
        return state.erledigt(moveId, plan, GEHOLT);
    }

    /** Was die Sicherung auf der Quelle mitnimmt. */
    private static Map<String, Object> sichern(DomainMovePlan plan) {
        List<String> pfade = new ArrayList<>();
        plan.verzeichnisse().forEach(d -> pfade.add(d.alterOrdner()));
        pfade.addAll(mailVerzeichnisse(plan));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pfade", pfade);
        m.put("datenbanken", plan.datenbanken().stream().map(DomainMovePlan.DbPlan::name).toList());
        m.put("wildfly", plan.wildfly() != null);
        return m;
    }

    /**
     * Wohin die Wiederherstellung auf dem Ziel schreibt: jedes Verzeichnis an seinen neuen Ort,
     * dem Benutzer seiner Ziel-Subscription; Mail an denselben Ort mit dem Besitzer aus der
     * Sicherung.
     */
    private static Map<String, Object> holen(DomainMovePlan plan) {
        List<Map<String, String>> pfade = new ArrayList<>();
        for (DomainMovePlan.DomainPlan d : plan.verzeichnisse()) {
            pfade.add(Map.of("quelle", d.alterOrdner(), "ziel", d.neuerOrdner(),
                    "besitzer", plan.paar(d.alteSub()).zielUser()));
        }
        for (String dir : mailVerzeichnisse(plan)) {
            pfade.add(Map.of("quelle", dir, "ziel", dir, "besitzer", ""));
        }
        List<Map<String, String>> dbs = new ArrayList<>();
        for (DomainMovePlan.DbPlan db : plan.datenbanken()) {
            dbs.add(Map.of("name", db.name(), "charset", Objects.toString(db.charset(), ""),
                    "collation", Objects.toString(db.collation(), "")));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pfade", pfade);
        m.put("datenbanken", dbs);
        m.put("wildfly", plan.wildfly() != null);
        return m;
    }

    /**
     * Die Verzeichnisse für das Verschieben auf demselben Node, mit dem neuen Besitzer. Vorwärts
     * Eltern vor Kindern, zurück umgekehrt.
     */
    private static List<Map<String, String>> verschieben(DomainMovePlan plan, boolean zurueck) {
        List<Map<String, String>> out = new ArrayList<>();
        for (DomainMovePlan.DomainPlan d : zurueck ? plan.verzeichnisseRueckwaerts() : plan.verzeichnisse()) {
            DomainMovePlan.SubPaar p = plan.paar(d.alteSub());
            out.add(zurueck
                    ? Map.of("alt", d.neuerOrdner(), "neu", d.alterOrdner(), "besitzer", p.quelleUser())
                    : Map.of("alt", d.alterOrdner(), "neu", d.neuerOrdner(), "besitzer", p.zielUser()));
        }
        return out;
    }

    private static List<String> mailVerzeichnisse(DomainMovePlan plan) {
        return plan.mail().stream().map(mp -> MoveState.MAIL_ROOT + "/" + mp.name()).toList();
    }

    /** Quelle und Ziel und die Nodes geänderter Zonen übernehmen ihren neuen Stand. */
    private void ausrollen(DomainMovePlan plan, Set<Long> dnsNodes) {
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(plan.quelleId());
        ids.add(plan.zielId());
        ids.addAll(dnsNodes);
        ids.forEach(nodes::scheduleApply);
    }

    /**
     * Stellt die Let's-Encrypt-Zertifikate auf dem Ziel neu aus. Ein Fehlschlag hält den Umzug
     * nicht auf; er wird als Warnung vermerkt und am Zertifikat festgehalten.
     */
    private List<String> zertifikate(DomainMovePlan plan, long jobId) {
        List<String> warnungen = new ArrayList<>();
        for (DomainMovePlan.DomainPlan d : plan.domains()) {
            if (!d.letsencrypt()) {
                continue;
            }
            try {
                String antwort = apply.run(plan.zielId(), CommandType.COMMAND_CERT_ISSUE, Map.of(
                        "hostname", d.hostname(),
                        "sans", String.join(",", state.weitereNamen(d.id())),
                        "email", "",
                        "staging", "false"), ZERTIFIKAT_TIMEOUT).getPayload().toString(StandardCharsets.UTF_8);
                state.zertifikatVermerken(d.id(), antwort, null);
                jobs.append(jobId, "INFO", "Zertifikat für " + d.hostname() + " auf " + plan.zielHost() + " ausgestellt.");
            } catch (RuntimeException e) {
                String w = "Das Zertifikat für " + d.hostname() + " ließ sich auf " + plan.zielHost()
                        + " nicht ausstellen: " + MoveExecutor.text(e) + ". Stelle es unter der Domain neu aus, "
                        + "sobald der DNS-Eintrag auf den neuen Node zeigt.";
                warnungen.add(w);
                jobs.append(jobId, "WARN", w);
                try {
                    state.zertifikatVermerken(d.id(), null, MoveExecutor.text(e));
                } catch (RuntimeException nicht) {
                    log.warn("Zertifikatsfehler für {} nicht vermerkt", d.hostname(), nicht);
                }
            }
        }
        return warnungen;
    }

    // ---------- Zurücknahme -------------------------------------------------------------

    /**
     * Nimmt einen gescheiterten (oder hängengebliebenen) Umzug zurück: jeder erledigte Schritt
     * wird in umgekehrter Reihenfolge rückgängig gemacht. Was schon zurückgenommen ist, steht im
     * Plan; eine Wiederholung setzt dort fort.
     */
    @Async
    public void zuruecknehmenAsync(long moveId) {
        DomainMove m = state.umzug(moveId);
        DomainMovePlan plan = state.plan(m);
        long jobId = jobs.create(JOB_TYP, plan.quelleId(), m.getSourceSubscriptionId(), plan.startId(),
                Map.of("umzug", String.valueOf(moveId), "domain", plan.hostname(), "zuruecknahme", "true")).getId();
        state.zuruecknahmeBeginnt(moveId, jobId);
        jobs.start(jobId, null, "Der Umzug von " + plan.hostname() + " wird zurückgenommen.", 0);

        try {
            Set<Long> dnsNodes = new LinkedHashSet<>();
            if (plan.erledigt(DNS)) {
                dnsNodes.addAll(state.dnsUmschreiben(plan, true));
                if (offen(plan, DNS)) {
                    plan = state.erledigt(moveId, plan, ZURUECK + DNS);
                }
            }
            if (offen(plan, UMGEHAENGT)) {
                state.zurueckhaengen(plan);
                plan = state.erledigt(moveId, plan, ZURUECK + UMGEHAENGT);
                jobs.progress(jobId, 30, "Alles zeigt wieder auf die bisherigen Subscriptions.");
            }
            if (offen(plan, VERSCHOBEN)) {
                apply.run(plan.quelleId(), CommandType.COMMAND_DOMAIN_UMZUG_VERSCHIEBEN, Map.of(),
                        payload(Map.of("verzeichnisse", verschieben(plan, true))), VERSCHIEBEN_TIMEOUT);
                plan = state.erledigt(moveId, plan, ZURUECK + VERSCHOBEN);
            }
            // Once a snapshot exists the restore may have begun, so the target is cleaned even if
            // it never finished.
            if (offen(plan, GESICHERT)) {
                zielLeeren(plan, jobId);
                plan = state.erledigt(moveId, plan, ZURUECK + GESICHERT);
            }
            if (offen(plan, GESTOPPT)) {
                apply.run(plan.quelleId(), CommandType.COMMAND_WILDFLY_CONTROL, Map.of("aktion", "start"),
                        WILDFLY_TIMEOUT);
                plan = state.erledigt(moveId, plan, ZURUECK + GESTOPPT);
            }
            ausrollen(plan, dnsNodes);
            state.abschliessen(moveId, "ROLLED_BACK", "ZURUECKGENOMMEN");
            jobs.succeed(jobId, "Der Umzug von " + plan.hostname() + " ist zurückgenommen.", null);
        } catch (RuntimeException e) {
            log.error("Zuruecknahme des Domain-Umzugs {} gescheitert", moveId, e);
            state.gescheitert(moveId, "Die Zurücknahme ist gescheitert: " + MoveExecutor.text(e));
            fehlschlag(jobId, e, "Behebe die Ursache und nimm den Umzug erneut zurück; "
                    + "was schon zurückgenommen ist, bleibt es.");
        }
    }

    /** Ob ein Schritt erledigt, aber noch nicht zurückgenommen ist. */
    private static boolean offen(DomainMovePlan plan, String schritt) {
        return plan.erledigt(schritt) && !plan.erledigt(ZURUECK + schritt);
    }

    /** Entfernt, was die Wiederherstellung auf dem Ziel geschrieben hat. */
    private void zielLeeren(DomainMovePlan plan, long jobId) {
        List<String> pfade = new ArrayList<>();
        plan.verzeichnisse().forEach(d -> pfade.add(d.neuerOrdner()));
        pfade.addAll(mailVerzeichnisse(plan));
        jobs.progress(jobId, 60, "Auf " + plan.zielHost() + " wird entfernt: " + String.join(", ", pfade));
        apply.run(plan.zielId(), CommandType.COMMAND_MOVE_CLEANUP, Map.of("paths", String.join(",", pfade)),
                AUFRAEUMEN_TIMEOUT);
        for (DomainMovePlan.DbPlan db : plan.datenbanken()) {
            apply.run(plan.zielId(), CommandType.COMMAND_DB_DROP, Map.of("name", db.name()), DB_TIMEOUT);
        }
    }

    // ---------- Freigabe ---------------------------------------------------------------

    /**
     * Gibt die alte Quelle frei: nach einem erfolgreichen Umzug auf einen anderen Node werden
     * die alten Verzeichnisse, Maildaten und Datenbanken auf dem Quell-Node entfernt; das
     * Übertragungs-Repository verschwindet in jedem Fall. Scheitert etwas, bleibt die Quelle als
     * nicht freigegeben vermerkt und die Freigabe lässt sich wiederholen.
     */
    @Async
    public void freigeben(long moveId) {
        DomainMove m = state.umzug(moveId);
        DomainMovePlan plan = state.plan(m);
        long jobId = jobs.create(JOB_TYP, plan.quelleId(), m.getSourceSubscriptionId(), plan.startId(),
                Map.of("umzug", String.valueOf(moveId), "domain", plan.hostname(), "freigabe", "true")).getId();
        jobs.start(jobId, null, "Die alte Quelle von " + plan.hostname() + " auf " + plan.quelleHost()
                + " wird freigegeben.", 0);

        try {
            List<String> entfernt = new ArrayList<>();
            // After a rollback the source holds the live data again; only the transfer goes.
            if ("SUCCEEDED".equals(m.getStatus()) && plan.nodeWechsel()) {
                plan.verzeichnisse().forEach(d -> entfernt.add(d.alterOrdner()));
                entfernt.addAll(mailVerzeichnisse(plan));
                apply.run(plan.quelleId(), CommandType.COMMAND_MOVE_CLEANUP,
                        Map.of("paths", String.join(",", entfernt)), AUFRAEUMEN_TIMEOUT);
                for (DomainMovePlan.DbPlan db : plan.datenbanken()) {
                    apply.run(plan.quelleId(), CommandType.COMMAND_DB_DROP, Map.of("name", db.name()), DB_TIMEOUT);
                    entfernt.add("Datenbank " + db.name());
                }
            }
            if (m.getRepository() != null) {
                apply.run(plan.quelleId(), CommandType.COMMAND_BACKUP_REPO_DELETE,
                        Map.of("repository", m.getRepository()), AUFRAEUMEN_TIMEOUT);
                entfernt.add("Repository " + m.getRepository());
            }
            state.quelleFreigegeben(moveId);
            String was = entfernt.isEmpty() ? "nichts mehr übrig" : String.join(", ", entfernt);
            state.protokollieren(plan, null, "system", "DOMAIN_MOVE_CLEANUP", "OK",
                    "Quelle auf " + plan.quelleHost() + " freigegeben: " + was);
            jobs.succeed(jobId, "Die alte Quelle ist freigegeben: " + was + ".", null);
        } catch (RuntimeException e) {
            log.error("Freigabe des Domain-Umzugs {} gescheitert", moveId, e);
            fehlschlag(jobId, e, "Die Freigabe lässt sich wiederholen.");
        }
    }

    // ---------- Hilfen -------------------------------------------------------------------

    private void fehlschlag(long jobId, RuntimeException e, String hinweis) {
        if (e instanceof KastraException k) {
            jobs.fail(jobId, k.code(), k.getMessage(), k.hint() != null ? k.hint() : hinweis, k.detail());
        } else {
            jobs.fail(jobId, ErrorCode.INTERNAL_ERROR, "Der Auftrag ist unerwartet abgebrochen.", hinweis,
                    String.valueOf(e.getMessage()));
        }
    }

    private ByteString payload(Object o) {
        try {
            return ByteString.copyFromUtf8(json.writeValueAsString(o));
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Der Auftrag an den Node ließ sich nicht bauen.")
                    .detail(e.getMessage());
        }
    }
}
