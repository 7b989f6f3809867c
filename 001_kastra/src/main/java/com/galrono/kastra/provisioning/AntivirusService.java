/*
 * Manages per-subscription antivirus policies, runs scans on a subscription's node through
 * ApplyService, and resolves findings by restoring or deleting quarantined files. The agent-facing
 * methods execute, restore, delete and nodeStatus reach short transactional helpers through the
 * self provider before and after the agent call. A scan first gets its own row. The agent's JSON
 * report then becomes MalwareFinding rows, and the scan is marked SUCCEEDED or FAILED, audited,
 * and raises an alert when files were found; a failed scheduled scan raises AV_SCAN_FAILED, which
 * the next successful scan clears. Findings move from QUARANTINED to RESTORED or
 * DELETED; open() lists those still QUARANTINED. Each minute the leader matches the enabled
 * policies' crontab schedules with CronMatcher and starts the due scans in the background.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.AntivirusPolicy;
import com.galrono.kastra.domain.MalwareFinding;
import com.galrono.kastra.domain.MalwareScan;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.job.CronMatcher;
import com.galrono.kastra.repo.AntivirusPolicyRepository;
import com.galrono.kastra.repo.MalwareFindingRepository;
import com.galrono.kastra.repo.MalwareScanRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Virenscans der Subscriptions: Zeitplan, Suchlaeufe auf dem Node und die
 * Bearbeitung der Funde (zuruecklegen oder loeschen).
 */
@Service
public class AntivirusService
{
	private static final Logger log = LoggerFactory.getLogger(AntivirusService.class);
	/** Wie lange auf einen Suchlauf des Agenten gewartet wird. */
	private static final int SCAN_TIMEOUT_SECONDS = 3600;

	private final AntivirusPolicyRepository policies;
	private final MalwareFindingRepository findings;
	private final MalwareScanRepository scans;
	private final SubscriptionRepository subscriptions;
	private final ServerRepository servers;
	private final ApplyService apply;
	private final AuditService audit;
	private final CurrentUser currentUser;
	private final AccessScope scope;
	private final AlertService alerts;
	private final Leadership leadership;
	/**
	 * Die Selbst-Referenz: nur ueber sie greifen die
	 * {@code @Transactional}-Annotationen der Helfer, die {@link #execute} aufruft.
	 */
	private final ObjectProvider<AntivirusService> self;
	/**
	 * Used only to parse scan reports in scanAbschliessen.
	 */
	private final ObjectMapper json = new ObjectMapper();

	public AntivirusService(AntivirusPolicyRepository policies,
							MalwareFindingRepository findings,
							MalwareScanRepository scans,
							SubscriptionRepository subscriptions,
							ServerRepository servers,
							ApplyService apply,
							AuditService audit,
							CurrentUser currentUser,
							AccessScope scope,
							AlertService alerts,
							Leadership leadership,
							ObjectProvider<AntivirusService> self)
	{
		this.policies = policies;
		this.leadership = leadership;
		this.self = self;
		this.findings = findings;
		this.scans = scans;
		this.subscriptions = subscriptions;
		this.servers = servers;
		this.apply = apply;
		this.audit = audit;
		this.currentUser = currentUser;
		this.scope = scope;
		this.alerts = alerts;
	}


	/** Die Policy einer Subscription — oder {@code null}, wenn nie eine gesetzt wurde. */
	@Transactional(readOnly = true)
	public AntivirusPolicy policy(long subscriptionId)
	{
		return policies.findBySubscriptionId(subscriptionId).orElse(null);
	}

	/**
	 * Creates the policy on first save and otherwise changes only the arguments passed non-null. A
	 * null or blank schedule keeps the stored one. An unknown subscription fails with NOT_FOUND
	 * before anything is touched.
	 */
	@Transactional
	public AntivirusPolicy savePolicy(long subscriptionId, String schedule, Boolean quarantine, Boolean enabled)
	{
		Subscription sub = subscriptions.findById(subscriptionId)
				.orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Subscription existiert nicht."));
		AntivirusPolicy policy = policies.findBySubscriptionId(subscriptionId).orElseGet(() ->
		{
			AntivirusPolicy p = new AntivirusPolicy();
			p.setSubscription(sub);
			return p;
		});

		// Ein ungueltiger Zeitplan wird abgewiesen, bevor etwas geaendert wird.
		if (schedule != null && !schedule.isBlank())
		{
			if (!CronMatcher.isValid(schedule))
				throw KastraException.of(ErrorCode.VALIDATION_FAILED,
						"Der Zeitplan ist kein gültiger Crontab-Ausdruck. Es wurde nichts geändert.")
						.field("schedule", "z. B. \"0 3 * * 0\" für sonntags um 3 Uhr");
			// Validation runs on the raw text, but the trimmed text is what gets stored.
			policy.setSchedule(schedule.trim());
		}
		if (quarantine != null)
			policy.setQuarantine(quarantine);
		if (enabled != null)
			policy.setEnabled(enabled);

		// The instance returned by save is used from here on, as Spring Data returns the persisted
		// entity.
		policy = policies.save(policy);

		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "AV_POLICY",
				"subscription", String.valueOf(subscriptionId), "OK",
				"Zeitplan " + policy.getSchedule() + (policy.isQuarantine() ? ", Quarantäne" : ", nur melden"));
		return policy;
	}

	/**
	 * Sofort scannen — unabhaengig vom Zeitplan. Ohne Policy wird in
	 * Quarantaene verschoben. Ohne eigene Transaktion, wie {@link #execute}: der Suchlauf und
	 * sein Ergebnis werden je fuer sich festgeschrieben, auch ein gescheiterter.
	 */
	public MalwareScan scanNow(long subscriptionId)
	{
		AntivirusPolicy policy = policies.findBySubscriptionId(subscriptionId).orElse(null);
		// Without a policy the scan quarantines. The policy's enabled flag is not consulted, so a
		// manual scan runs even when scheduled scanning is off.
		boolean quarantine = policy == null || policy.isQuarantine();
		return execute(subscriptionId, quarantine);
	}

	/**
	 * Jede Minute auf der fuehrenden Instanz: jede eingeschaltete Policy, deren Zeitplan auf diese
	 * Minute faellt, startet ihren Suchlauf im Hintergrund.
	 */
	@Scheduled(cron = "0 * * * * *")
	public void geplanteScans()
	{
		if (!leadership.istFuehrung())
			return;
		ZonedDateTime jetzt = ZonedDateTime.now();
		for (AntivirusPolicy p : policies.findEingeschalteteMitNode())
			if (CronMatcher.matches(p.getSchedule(), jetzt))
				self.getObject().geplanterScan(p.getSubscription().getId(), p.getSubscription().getName(),
						p.isQuarantine());
	}

	/**
	 * Ein geplanter Suchlauf; er kann bis zu einer Stunde dauern und laeuft darum nebenher. Scheitert
	 * er, wird AV_SCAN_FAILED fuer die Subscription gemeldet.
	 */
	@Async("nodeCommandExecutor")
	public void geplanterScan(long subscriptionId, String name, boolean quarantine)
	{
		try
		{
			execute(subscriptionId, quarantine);
		}
		catch (RuntimeException e)
		{
			alerts.alarm("AV_SCAN_FAILED", AlertService.WARNING, "AV_SCAN_FAILED:" + subscriptionId,
					"Geplanter Suchlauf von " + name + " fehlgeschlagen", MoveExecutor.text(e));
		}
	}

	/** Die Angaben fuer einen Scan, in einer eigenen Transaktion gelesen. */
	public record ScanStart(long scanId, long serverId, String name, String homeDir) { }

	/**
	 * Scannt eine Subscription auf ihrem Node.
	 *
	 * Selbst ohne Transaktion: Vorbereiten und Abschliessen laufen in je einer
	 * eigenen, das Warten auf den Agenten (bis zu {@value #SCAN_TIMEOUT_SECONDS}
	 * Sekunden) dazwischen in keiner.
	 *
	 * @throws KastraException mit {@link ErrorCode#AV_SCAN_FAILED}, wenn der
	 *         Suchlauf mit einem anderen Fehler scheitert.
	 */
	public MalwareScan execute(long subscriptionId, boolean quarantine)
	{
		// Runs through the proxy so scanVorbereiten's @Transactional applies and the scan row gets
		// its id before the agent is called.
		ScanStart s = self.getObject().scanVorbereiten(subscriptionId);
		try
		{
			// All arguments are strings: quarantine is sent as "true" or "false". The payload
			// bytes are decoded as UTF-8.
			String payload = apply.run(s.serverId(), CommandType.COMMAND_AV_SCAN,
					Map.of("subscription", s.name(), "path", s.homeDir(),
							"quarantine", String.valueOf(quarantine)),
					SCAN_TIMEOUT_SECONDS).getPayload().toString(StandardCharsets.UTF_8);
			return self.getObject().scanAbschliessen(s.scanId(), payload, null, quarantine);
		}
		catch (KastraException e)
		{
			// On a KastraException the message, plus its detail on a new line when present, is
			// stored as the scan error. The original exception is then rethrown, so callers keep
			// its error code.
			self.getObject().scanAbschliessen(s.scanId(), null,
					e.getMessage() + (e.detail() == null ? "" : "\n" + e.detail()), quarantine);
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure is recorded with its message and then wrapped as AV_SCAN_FAILED.
			self.getObject().scanAbschliessen(s.scanId(), null, e.getMessage(), quarantine);
			throw KastraException.of(ErrorCode.AV_SCAN_FAILED).detail(e.getMessage());
		}
	}

	/** Schritt 1: die Zeile des Suchlaufs anlegen. */
	@Transactional
	public ScanStart scanVorbereiten(long subscriptionId)
	{
		Subscription sub = subscriptions.findById(subscriptionId)
				.orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Subscription existiert nicht."));
		Server server = sub.getServer();
		if (server == null)
			throw KastraException.of(ErrorCode.NOT_FOUND,
					"Die Subscription liegt auf keinem Node. Es wurde nicht gescannt.")
					.hint("Weise die Subscription zuerst einem Node zu.");

		MalwareScan scan = new MalwareScan();
		scan.setSubscription(sub);
		scan.setServer(server);
		// Only ids and strings are returned, not entities, so execute can use them while no
		// transaction is open.
		return new ScanStart(scans.save(scan).getId(), server.getId(), sub.getName(), sub.getHomeDir());
	}

	/** Schritt 2: den Lauf eintragen — erfolgreich ODER fehlgeschlagen. */
	@Transactional
	public MalwareScan scanAbschliessen(long scanId, String payload, String fehler, boolean quarantine)
	{
		MalwareScan scan = scans.findById(scanId)
				.orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Suchlauf ist verschwunden."));
		Subscription sub = scan.getSubscription();
		Server server = scan.getServer();
		int gefunden = 0;
		if (fehler == null)
		{
			try
			{
				JsonNode node = json.readTree(payload);
				// path("funde") yields an empty iteration when the key is missing, so a report
				// without it counts as a clean scan with 0 findings.
				for (JsonNode f : node.path("funde"))
				{
					MalwareFinding fund = new MalwareFinding();
					fund.setScan(scan);
					fund.setSubscription(sub);
					fund.setServer(server);
					fund.setPath(f.path("pfad").asText());
					fund.setVirus(f.path("virus").asText());
					// asText(null) gives null for a missing field, so sha256 and id stay null
					// rather than becoming empty text.
					fund.setSha256(f.path("sha256").asText(null));
					String id = f.path("id").asText(null);
					fund.setQuarantineId(id);
					// A finding without a usable quarantine id was only reported: id "q1" gives
					// QUARANTINED, while a missing or blank id gives FOUND.
					fund.setStatus(id == null || id.isBlank() ? "FOUND" : "QUARANTINED");
					fund.setDetectedAt(java.time.Instant.now());
					findings.save(fund);
					gefunden++;
				}
				scan.setFindings(gefunden);
				scan.setStatus("SUCCEEDED");
			}
			catch (Exception e)
			{
				// Eine unlesbare Antwort ist kein erfolgreicher Scan.
				fehler = "Antwort des Nodes nicht lesbar: " + e.getMessage() + "\n" + payload;
			}
		}
		// Reached both for an agent failure passed in by execute and for an unreadable report
		// detected above.
		if (fehler != null)
		{
			scan.setStatus("FAILED");
			scan.setError(fehler);
		}
		// The finish time is set for both outcomes.
		scan.setFinishedAt(Instant.now());

		// The audit detail is the error text on failure. On success it is "ohne Befund" for 0
		// findings or, for example, "3 Fund(e)" for 3.
		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "AV_SCAN",
				"subscription", String.valueOf(sub.getId()),
				fehler == null ? "OK" : "FAILED",
				fehler != null ? fehler : (gefunden == 0 ? "ohne Befund" : gefunden + " Fund(e)"));

		// A successful scan clears an open AV_SCAN_FAILED of the subscription.
		if (fehler == null)
			alerts.entwarnung("AV_SCAN_FAILED", "AV_SCAN_FAILED:" + sub.getId(),
					"Suchlauf von " + sub.getName() + " ist wieder gelungen");
		// Alerts fire only for a successful scan with findings. The key combines the type with the
		// subscription id, for example MALWARE_FOUND:42.
		if (fehler == null && gefunden > 0)
			alerts.alarm("MALWARE_FOUND", "warning", "MALWARE_FOUND:" + sub.getId(),
					gefunden + " Fund(e) in " + sub.getName(),
					"Der Suchlauf hat " + gefunden + " Datei(en) erkannt. "
							+ (quarantine ? "Sie liegen in Quarantäne und warten auf eine Entscheidung."
					: "Sie wurden nur gemeldet und liegen unverändert an ihrem Platz."));

		return scans.save(scan);
	}

	/** Der Node, auf dem die Datei in Quarantaene liegt, und ihre Kennung dort. */
	record Fundziel(long serverId, String quarantineId) { }

	/** Legt eine Datei aus der Quarantaene an ihren Platz zurueck. */
	public MalwareFinding restore(long findingId)
	{
		// The access and state checks run in a read-only transaction before the agent call, and
		// only the server id and quarantine id are carried out of it.
		Fundziel ziel = self.getObject().fundziel(findingId);
		String payload = apply.run(ziel.serverId(), CommandType.COMMAND_QUARANTINE_RESTORE,
				Map.of("id", ziel.quarantineId()), 120).getPayload().toString(StandardCharsets.UTF_8);
		// The agent's answer is only logged, not inspected; the status change follows whenever
		// apply.run returns without throwing.
		log.info("Fundstueck {} zurueckgelegt: {}", ziel.quarantineId(), payload);
		// If apply.run throws, this line is never reached and the finding stays QUARANTINED.
		return self.getObject().fundAbschliessen(findingId, "RESTORED", "AV_RESTORE");
	}

	/** Loescht eine Datei aus der Quarantaene endgueltig. */
	public MalwareFinding delete(long findingId)
	{
		Fundziel ziel = self.getObject().fundziel(findingId);
		// Unlike restore, the payload is ignored entirely.
		apply.run(ziel.serverId(), CommandType.COMMAND_QUARANTINE_DELETE,
				Map.of("id", ziel.quarantineId()), 120);
		return self.getObject().fundAbschliessen(findingId, "DELETED", "AV_DELETE");
	}

	/** Das Ziel eines Quarantaene-Befehls, in einer eigenen Transaktion gelesen. */
	@Transactional(readOnly = true)
	public Fundziel fundziel(long findingId)
	{
		MalwareFinding fund = fundMitQuarantaene(findingId);
		// fundMitQuarantaene has already rejected a finding without a server, so getServer() is
		// non-null here.
		return new Fundziel(fund.getServer().getId(), fund.getQuarantineId());
	}

	@Transactional
	public MalwareFinding fundAbschliessen(long findingId, String status, String aktion)
	{
		// No access or status check happens here. restore and delete rely on having called
		// fundziel first in the same flow.
		MalwareFinding fund = findings.findById(findingId)
				.orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Das Fundstück gibt es nicht mehr."));
		fund.setStatus(status);
		fund.setResolvedAt(Instant.now());
		fund.setResolvedBy(currentUser.usernameOrSystem());
		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), aktion,
				"finding", String.valueOf(findingId), "OK", fund.getPath());
		return findings.save(fund);
	}

	private MalwareFinding fundMitQuarantaene(long findingId)
	{
		MalwareFinding fund = findings.findById(findingId)
				.orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Dieser Fund ist nicht eingetragen."));
		// Access is checked against the finding's subscription before any state check, so an
		// unauthorized caller learns nothing about the finding's status.
		scope.require(fund.getSubscription());
		if (fund.getQuarantineId() == null || fund.getQuarantineId().isBlank())
			throw KastraException.of(ErrorCode.AV_RESTORE_FAILED,
					"Dieser Fund wurde nur gemeldet und liegt nicht in Quarantäne.")
					.hint("Die Datei steht unverändert an ihrem Platz.");
		// Nur noch offene Funde lassen sich bearbeiten.
		if (!"QUARANTINED".equals(fund.getStatus()))
			throw KastraException.of(ErrorCode.AV_RESTORE_FAILED,
					"Dieser Fund wurde bereits bearbeitet (" + fund.getStatus() + ").");
		// Der Befehl geht an den Node des Fundes.
		if (fund.getServer() == null)
			throw KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht mehr.");
		return fund;
	}

	/** Der Antivirus-Status, wie ihn der Node meldet. */
	public String nodeStatus(long serverId)
	{
		// Existence is checked in its own read-only transaction before the agent call, which can
		// wait up to 180 seconds.
		self.getObject().nodeMussEsGeben(serverId);
		return apply.run(serverId, CommandType.COMMAND_AV_STATUS, Map.of(), 180).getPayload()
				.toString(StandardCharsets.UTF_8);
	}

	@Transactional(readOnly = true)
	public void nodeMussEsGeben(long serverId)
	{
		// The found server is discarded; only the exception for a missing one matters.
		servers.findById(serverId)
				.orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
	}

	@Transactional(readOnly = true)
	public List<MalwareFinding> open()
	{
		// Only QUARANTINED findings, newest first. Report-only FOUND entries are never listed.
		return findings.findByStatusOrderByDetectedAtDesc("QUARANTINED");
	}
}
