/*
 * Runs self-updates of the platform and its nodes. pruefe fetches a JSON manifest and
 * manifestEintragen stores it in one settings row; bericht and bestaetige let an operator review
 * and approve releases of kind "eingriff". starte refuses if another rollout is RUNNING or the
 * minimum version is not met, then writes one step per participating online node. fuehreAus works
 * through the steps: it triggers the agent update, polls until the target version appears, then
 * runs each listed Wanderung once per node. Methods that need their own transaction are called
 * through self, and laeuftHier tells wachhund which rollout this process is executing.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.KastraUpdate;
import com.galrono.kastra.domain.NodeWanderung;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.UpdateRollout;
import com.galrono.kastra.domain.UpdateRolloutNode;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.CronjobRepository;
import com.galrono.kastra.repo.KastraUpdateRepository;
import com.galrono.kastra.repo.NodeWanderungRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.UpdateRolloutNodeRepository;
import com.galrono.kastra.repo.UpdateRolloutRepository;
import com.galrono.kastra.repo.VhostRepository;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Selbstupdate der Plattform.
 *
 * Liest ein JSON-Manifest mit der verfuegbaren Fassung, rollt sie Node fuer
 * Node aus und fuehrt danach die im Manifest genannten Wanderungen genau
 * einmal je Node aus.
 */
@Service
public class UpdateService {

	/**
	 * Shared by every method here, including the scheduled and async ones, which run on other
	 * threads.
	 */
	private static final Logger log = LoggerFactory.getLogger(UpdateService.class);

	/**
	 * Wie lange nach dem Anstossen auf die Rueckmeldung eines Agenten mit der
	 * Zielfassung gewartet wird.
	 */
	private static final Duration NODE_TIMEOUT = Duration.ofMinutes(10);

	/** Abstand der Abfragen waehrend des Wartens. */
	private static final Duration POLL = Duration.ofSeconds(10);

	/**
	 * Wie lange ein fremder Rollout ohne jede Regung bleiben darf, bevor der
	 * Wachhund ihn abschliesst.
	 */
	private static final Duration SCHONFRIST = Duration.ofMinutes(3);

	/**
	 * Nach so viel Stille schreibt das Warten einen Zwischenstand ins Protokoll.
	 */
	private static final Duration HINWEIS = Duration.ofSeconds(30);

	/**
	 * Kuerzere Stille, nach der der Wachhund einen Rollout abschliesst, wenn
	 * alle offenen Schritte ihr Ziel bereits erreicht haben.
	 */
	private static final Duration RUHE = Duration.ofSeconds(45);

	/** Wann dieser Prozess gestartet ist. */
	private final Instant prozessStart = Instant.now();

	/** Der Rollout, den dieser Prozess gerade ausfuehrt (-1, wenn keiner). */
	private final AtomicLong laeuftHier = new AtomicLong(-1);

	/**
	 * Holds the single settings row, with id 1. Every read and write goes through einstellungen().
	 */
	private final KastraUpdateRepository settings;

	/** Derselbe Dienst noch einmal als Bohne, damit Transaktionsgrenzen greifen. */
	private final ObjectProvider<UpdateService> self;
	/**
	 * Rollout rows. RUNNING is the only status that starte, wachhund and protokollAnknuepfen look
	 * for, and at most one is expected at a time.
	 */
	private final UpdateRolloutRepository rollouts;
	/**
	 * One row per node and rollout, ordered by position. Its status and its start and finish times
	 * feed both fuehreAusIntern and the wachhund.
	 */
	private final UpdateRolloutNodeRepository rolloutNodes;
	private final ServerRepository servers;
	private final VhostRepository vhosts;
	private final CronjobRepository cronjobs;
	private final NodeWanderungRepository wanderungen;
	private final AgentRegistry registry;
	private final ApplyService apply;
	private final AuditService audit;
	private final AlertService alerts;
	private final ObjectProvider<BuildProperties> build;
	/**
	 * Per-rollout, per-node log stream. It is subscribed before a step triggers the update,
	 * written to while waiting, reattached by the scheduler and ended by abosBeenden.
	 */
	private final UpdateProtokoll protokoll;

	/**
	 * Parses the manifest body, agent payloads and the stored changelog, and serialises the
	 * eingriffe snapshot.
	 */
	private final ObjectMapper json = new ObjectMapper();
	/**
	 * The 10 s limit covers only connecting. pruefe adds a 20 s timeout per request, and redirects
	 * are followed.
	 */
	private final HttpClient http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	/** Die bekannten Arten einer Fassung. */
	private static final Set<String> ARTEN = Set.of("normal", "sicherheit", "eingriff");

	public UpdateService(KastraUpdateRepository settings,
	                     UpdateRolloutRepository rollouts,
	                     UpdateRolloutNodeRepository rolloutNodes,
	                     ServerRepository servers,
	                     VhostRepository vhosts,
	                     CronjobRepository cronjobs,
	                     NodeWanderungRepository wanderungen,
	                     AgentRegistry registry,
	                     ApplyService apply,
	                     AuditService audit,
	                     AlertService alerts,
	                     ObjectProvider<BuildProperties> build,
	                     ObjectProvider<UpdateService> self,
	                     UpdateProtokoll protokoll) {
		this.settings = settings;
		this.self = self;
		this.rollouts = rollouts;
		this.rolloutNodes = rolloutNodes;
		this.servers = servers;
		this.vhosts = vhosts;
		this.cronjobs = cronjobs;
		this.wanderungen = wanderungen;
		this.registry = registry;
		this.apply = apply;
		this.audit = audit;
		this.alerts = alerts;
		this.build = build;
		this.protokoll = protokoll;
	}

	// =========================================================================
	// Einstellungen und Versionsstand
	// =========================================================================

	/** Die (immer vorhandene) Einstellungszeile. */
	@Transactional
	public KastraUpdate einstellungen() {
		// On first access no row with id 1 exists, so a default KastraUpdate is saved and
		// returned; every later call finds that row.
		return settings.findById((short) 1).orElseGet(() -> settings.save(new KastraUpdate()));
	}

	/**
	 * Spielt die Konfiguration des Nodes asynchron neu ein, nachdem sich die
	 * Paketquelle des Selbstupdates geaendert hat.
	 */
	public void applyFor(long serverId) {
		// The two nulls are passed through to ApplyService.applyAsync unchanged. Returns at once
		// because the apply runs asynchronously.
		apply.applyAsync(serverId, null, null, "Paketquelle des Selbstupdates geändert");
	}

	/** Die Fassung, die hier laeuft. */
	public String eigeneVersion() {
		BuildProperties b = build.getIfAvailable();
		// Without build metadata the result is "unbekannt". fassung cannot read it, so version
		// comparisons treat it as unreadable.
		return b == null ? "unbekannt" : b.getVersion();
	}

	@Transactional(readOnly = true)
	public String manifestAdresse() {
		KastraUpdate k = einstellungen();
		// Trailing slashes are stripped before the channel is appended, so a base ending in
		// "/dl//" with channel "beta" becomes ".../dl/beta.json".
		return k.getManifestUrl().replaceAll("/+$", "") + "/" + k.getChannel() + ".json";
	}

	// =========================================================================
	// Manifest
	// =========================================================================

	/**
	 * Ergebnis einer Abfrage des Manifests. Es wird ausserhalb einer
	 * Transaktion geholt und erst danach in einer eigenen Transaktion
	 * eingetragen.
	 */
	public record Abholung(String url, int status, String rumpf, String fehler) {}

	/** Holt das Manifest ohne offene Transaktion ab und traegt es ein. */
	public KastraUpdate pruefe() {
		// Called through self so the read-only transaction closes before the HTTP call. No
		// database connection is held while the remote server answers.
		String url = self.getObject().manifestAdresse();
		try {
			HttpRequest req = HttpRequest.newBuilder(URI.create(url))
					.timeout(Duration.ofSeconds(20))
					.header("Accept", "application/json")
					.GET().build();
			// Any non-200 status is passed on as it is; manifestEintragen turns it into an error
			// text.
			HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Called through self so the write gets its own transaction.
			return self.getObject().manifestEintragen(new Abholung(url, res.statusCode(), res.body(), null));
		} catch (Exception e) {
			log.warn("Versionsauskunft {} nicht erreichbar: {}", url, e.toString());
			// Network, timeout and URI errors are stored with status 0. When the exception has no
			// message, its toString() is stored instead.
			return self.getObject().manifestEintragen(
					new Abholung(url, 0, null, e.getMessage() == null ? e.toString() : e.getMessage()));
		}
	}

	/** Traegt das Abgeholte in die Einstellungen ein. */
	@Transactional
	public KastraUpdate manifestEintragen(Abholung abholung) {
		// checkedAt is set on every path, including failures, so it shows when the last check was
		// attempted.
		KastraUpdate k = einstellungen();
		k.setCheckedAt(Instant.now());

		// On an error, only checkError and checkedAt change. availableVersion and the other fields
		// keep their values from the last good manifest.
		if (abholung.fehler() != null) {
			k.setCheckError(abholung.fehler());
			return settings.save(k);
		}
		if (abholung.status() != 200) {
			k.setCheckError("HTTP " + abholung.status() + " von " + abholung.url());
			return settings.save(k);
		}
		try {
			JsonNode m = json.readTree(abholung.rumpf());
			// asText("") on a missing field yields "", so a manifest without "version" is rejected
			// here before anything else is overwritten.
			String version = m.path("version").asText("").trim();
			if (version.isEmpty()) {
				k.setCheckError("Das Manifest nennt keine Version.");
				return settings.save(k);
			}
			k.setAvailableVersion(version);
			k.setMinVersion(leerZuNull(m.path("mindestversion").asText("")));
			k.setReleaseNotes(leerZuNull(m.path("hinweise").asText("")));
			// zeitpunkt returns null for a missing or non-ISO timestamp instead of failing the
			// whole manifest.
			k.setPublishedAt(zeitpunkt(m.path("veroeffentlicht").asText("")));
			JsonNode aenderungen = m.path("aenderungen");
			// Only an object counts as a changelog. It is stored as a JSON string and parsed again
			// later by changelogAlsBaum.
			if (aenderungen.isObject()) {
				k.setChangelog(aenderungen.toString());
				String art = aenderungen.path("art").asText("normal").trim();
				// A value outside ARTEN, such as a typo, falls back to "normal". A misspelled
				// "eingriff" therefore does not trigger the confirmation requirement.
				k.setReleaseKind(ARTEN.contains(art) ? art : "normal");
			} else {
				k.setChangelog(null);   // ein Manifest ohne Bericht meldet keinen alten mit
				k.setReleaseKind("normal");
			}
			// A successful read clears the error left by an earlier failed check.
			k.setCheckError(null);
		} catch (Exception e) {
			log.warn("Versionsauskunft {} nicht lesbar: {}", abholung.url(), e.toString());
			// A body that is not JSON lands here, and the error text replaces the previous one.
			k.setCheckError(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return settings.save(k);
	}

	// =========================================================================
	// Nodes ansehen
	// =========================================================================

	/**
	 * Die Stammdaten eines Nodes und ob er verbunden ist -- ohne ihn zu fragen.
	 *
	 * Getrennt von {@link #nodeStand}, damit diese Angaben sofort vorliegen,
	 * auch wenn der Agent gerade nicht antwortet.
	 */
	@Transactional(readOnly = true)
	public Map<String, Object> nodeKopf(long serverId) {
		// Unknown ids raise NOT_FOUND, which nodeStand passes on unchanged.
		Server s = servers.findById(serverId)
				.orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Den Node gibt es nicht."));
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("serverId", serverId);
		m.put("hostname", s.getHostname());
		// isOnline reflects the registry's current view and is not stored in the database.
		m.put("online", registry.isOnline(serverId));
		m.put("agentVersion", s.getAgentVersion());
		m.put("teilnahme", s.isKastraUpdateEnabled());
		return m;
	}

	/**
	 * Der Paketstand eines Nodes, live beim Agenten erfragt.
	 */
	public Map<String, Object> nodeStand(long serverId) {
		// Nicht @Transactional: der Stand kommt aus dem Agenten, nicht aus der
		// Datenbank, und solange er antwortet, soll keine Datenbankverbindung
		// offen bleiben.
		Map<String, Object> m = self.getObject().nodeKopf(serverId);
		// An offline node still gets a "pakete" key, so callers always find the list.
		if (!registry.isOnline(serverId)) {
			m.put("pakete", List.of());
			return m;
		}
		try {
			// Blocks until the agent answers or the limit of 120 passed to apply.run is reached.
			var ergebnis = apply.run(serverId, CommandType.COMMAND_PACKAGE_VERSIONS, Map.of(), 120);
			JsonNode antwort = json.readTree(ergebnis.getPayload().toString(StandardCharsets.UTF_8));
			m.put("pakete", antwort.path("pakete"));
			m.put("quelleAktiv", antwort.path("quelleAktiv").asBoolean(false));
			m.put("laeuftGrade",  antwort.path("laeuftGrade").asBoolean(false));
		} catch (Exception e) {
			m.put("pakete", List.of());
			m.put("fehler", e.getMessage());
		}
		return m;
	}


	/**
	 * Laeuft die Control Plane oder ein teilnehmender, verbundener Node auf
	 * einer aelteren Fassung als der genannten?
	 */
	@Transactional(readOnly = true)
	public boolean rueckstaendig(String version) {
		// A blank or missing version never counts as newer than anything.
		if (version == null || version.isBlank()) return false;
		// The control plane is checked first. With version "unbekannt", aelterAls counts it as
		// older than any other string.
		if (aelterAls(eigeneVersion(), version)) return true;
		for (Server s : servers.findAll()) {
			// Nodes that do not participate, or are offline, are ignored, the same filter
			// reihenfolge uses.
			if (!s.isKastraUpdateEnabled() || !registry.isOnline(s.getId())) continue;
			if (aelterAls(s.getAgentVersion(), version)) return true;
		}
		return false;
	}

	// =========================================================================
	// Der Bericht vor dem Einspielen
	// =========================================================================

	/**
	 * Der Bericht vor dem Einspielen: die Fassung, ihre Aenderungen, der
	 * betroffene Bestand und die teilnehmenden Nodes.
	 */
	@Transactional(readOnly = true)
	public Map<String, Object> bericht() {
		// All fields come from the stored settings row. The manifest is not fetched again here.
		KastraUpdate k = einstellungen();

		Map<String, Object> m = new LinkedHashMap<>();
		m.put("version",       k.getAvailableVersion());
		m.put("installiert",   eigeneVersion());
		m.put("art",           k.getReleaseKind());
		m.put("hinweise",      k.getReleaseNotes());
		m.put("aenderungen",   changelogAlsBaum(k));
		m.put("eingriffe",     liste(k, "eingriffe"));
		// The changelog's "rendert" list names the kinds whose configuration would be regenerated;
		// bestand counts how many items exist of each.
		m.put("bestand",       bestand(liste(k, "rendert")));
		// Compares against availableVersion, so an approval given for an earlier version shows as
		// false.
		m.put("bestaetigt",    istBestaetigt(k, k.getAvailableVersion()));
		m.put("bestaetigtVon", k.getConfirmedBy());
		m.put("bestaetigtAm",  k.getConfirmedAt());

		// Die Nodes, die am Selbstupdate teilnehmen.
		List<Map<String, Object>> nodes = new ArrayList<>();
		// Unlike reihenfolge, offline nodes are listed too, with verbunden=false, and
		// control-plane nodes are not moved to the end.
		for (Server server : servers.findAll()) {
			if (!server.isKastraUpdateEnabled()) continue;
			Map<String, Object> n = new LinkedHashMap<>();
			n.put("serverId",  server.getId());
			n.put("hostname",  server.getHostname());
			n.put("verbunden", registry.isOnline(server.getId()));
			nodes.add(n);
		}
		m.put("nodes", nodes);
		return m;
	}

	/** Der Changelog als JSON-Baum, oder {@code null}. */
	private JsonNode changelogAlsBaum(KastraUpdate k) {
		// Parsed afresh on every call. A changelog that cannot be read yields null and a warning
		// instead of an exception.
		if (k.getChangelog() == null || k.getChangelog().isBlank()) return null;
		try {
			return json.readTree(k.getChangelog());
		} catch (Exception e) {
			log.warn("Changelog der Fassung {} ist nicht lesbar: {}", k.getAvailableVersion(), e.toString());
			return null;
		}
	}

	/** Die nicht leeren Texte unter einem Feld des Changelogs. */
	private List<String> liste(KastraUpdate k, String feld) {
		JsonNode baum = changelogAlsBaum(k);
		List<String> out = new ArrayList<>();
		if (baum == null) return out;
		// A missing field gives a node that iterates as empty. For an array, each element's text
		// is taken and blank entries are dropped.
		for (JsonNode n : baum.path(feld)) {
			String text = n.asText("").trim();
			if (!text.isEmpty()) out.add(text);
		}
		return out;
	}

	/**
	 * Zaehlt je Gattung, wie viel Bestand die neue Fassung neu rendern wuerde.
	 */
	private List<Map<String, Object>> bestand(List<String> gattungen) {
		List<Map<String, Object>> out = new ArrayList<>();
		// Output keeps the changelog's order, and a kind listed twice is counted twice.
		for (String gattung : gattungen) {
			Map<String, Object> e = new LinkedHashMap<>();
			e.put("gattung", gattung);
			switch (gattung) {
				case "nginx-vhost" -> { e.put("was", "Domains mit nginx-Konfiguration");        e.put("anzahl", vhosts.countByEnabledTrue()); }
				case "apache-vhost" -> { e.put("was", "Domains mit Apache als Backend");        e.put("anzahl", vhosts.countByEnabledTrueAndVhostMode("nginx_apache")); }
				case "fpm-pool" -> { e.put("was", "Domains mit PHP-FPM-Pool");                  e.put("anzahl", vhosts.countByEnabledTrueAndRuntime("php")); }
				case "node-unit" -> { e.put("was", "Node.js-Anwendungen");                      e.put("anzahl", vhosts.countByEnabledTrueAndRuntime("node")); }
				case "podman-unit" -> { e.put("was", "Domains mit Containern");                 e.put("anzahl", vhosts.countByEnabledTrueAndRuntime("docker")); }
				case "cron" -> { e.put("was", "Cronjobs");                                      e.put("anzahl", cronjobs.count()); }
				// Eine unbekannte Gattung wird genannt, aber nicht gezaehlt.
				default -> { e.put("was", "unbekannte Gattung \"" + gattung + "\""); e.put("anzahl", null); }
			}
			out.add(e);
		}
		return out;
	}

	/** Vermerkt, dass ein Benutzer die Fassung freigegeben hat. */
	@Transactional
	public KastraUpdate bestaetige(String version, String benutzer) {
		KastraUpdate k = einstellungen();
		// The approval is tied to this exact version string; istBestaetigt compares it literally.
		k.setConfirmedVersion(version);
		k.setConfirmedBy(benutzer);
		k.setConfirmedAt(Instant.now());
		return settings.save(k);
	}

	// =========================================================================
	// Der Alarm, dass der Bericht auf einen Menschen wartet
	// =========================================================================

	/**
	 * Meldet, dass eine Fassung auf eine Bestaetigung wartet -- einmal, solange
	 * der Alarm offen ist.
	 */
	@Transactional
	public void meldeAusstehendeBestaetigung(KastraUpdate k) {
		// The key includes the version, so each new version raises its own alert. A version that
		// is already alerted stays silent until its alert is closed.
		String schluessel = "UPDATE_CONFIRM:" + k.getAvailableVersion();
		if (alerts.istOffen(schluessel)) return;
		// The count comes from the current changelog, e.g. 1 gives "1 Eingriff" and 3 gives "3
		// Eingriffe".
		int eingriffe = liste(k, "eingriffe").size();
		alerts.alarm("UPDATE_CONFIRM", "warning", schluessel,
				"Kastra " + k.getAvailableVersion() + " wartet auf eine Bestätigung",
				"Diese Fassung greift in den Node ein (" + eingriffe + (eingriffe == 1 ? " Eingriff" : " Eingriffe")
						+ ") und wird deshalb nicht automatisch eingespielt. Der Bericht steht unter Einstellungen > Aktualisierung.");
	}

	/** Ist die Fassung freigegeben? */
	public boolean istBestaetigt(KastraUpdate k, String version) {
		// Exact string match: "1.2" and "1.2.0" count as different, and a null version is never
		// approved.
		return version != null && version.equals(k.getConfirmedVersion());
	}

	/** Verlangt die Fassung, dass ein Mensch sie abnimmt, bevor sie einspielt? */
	public boolean brauchtBestaetigung(KastraUpdate k) {
		// Only the kind "eingriff" needs approval. manifestEintragen maps unknown kinds to
		// "normal", so they never do.
		return "eingriff".equals(k.getReleaseKind());
	}

	// =========================================================================
	// Rollout starten / ausfuehren
	// =========================================================================

	/**
	 * Legt einen Rollout an. Lehnt ab, wenn schon einer laeuft, die
	 * Mindestfassung nicht erreicht ist oder kein Node teilnimmt.
	 */
	@Transactional
	public UpdateRollout starte(String version, String ausloeser) {
		// Reads the database, so a RUNNING rollout started by another process or left over from
		// before a restart also blocks a new start.
		Optional<UpdateRollout> bereitslaeuft = rollouts.findFirstByStatusOrderByStartedAtDesc("RUNNING");
		if (bereitslaeuft.isPresent()) {
			UpdateRollout r = bereitslaeuft.get();
			throw KastraException.of(ErrorCode.UPDATE_IN_PROGRESS,
					"Auf diese Installation wird bereits die Fassung " + r.getVersion() + " ausgerollt.")
					.hint("Warte, bis der laufende Rollout durch ist, oder brich ihn ab.");
		}
		// Zu alte Staende duerfen nicht direkt auf die Zielfassung springen.
		pruefeMindestfassung(einstellungen(), version);

		// Only online, participating nodes become steps; offline ones are not recorded at all.
		List<Server> ziele = reihenfolge();
		if (ziele.isEmpty()) {
			throw KastraException.of(ErrorCode.UPDATE_NOT_AVAILABLE,
					"Kein Node nimmt am Rollout teil. Es wurde nichts geändert.")
					.hint("Prüfe, ob die Nodes verbunden sind und am automatischen Rollout teilnehmen.");
		}

		UpdateRollout r = new UpdateRollout();
		r.setVersion(version);
		r.setTriggeredBy(ausloeser);
		// Die Eingriffe so festhalten, wie der Bericht sie beim Start nennt.
		r.setEingriffe(alsJsonListe(liste(einstellungen(), "eingriffe")));
		// Saved before the steps because each step needs the id that save gives r.
		rollouts.save(r);

		int pos = 0;
		for (Server s : ziele) {
			UpdateRolloutNode n = new UpdateRolloutNode();
			n.setRolloutId(r.getId());
			n.setServerId(s.getId());
			// Positions run 0 to n-1 in reihenfolge order; fuehreAusIntern reads them back sorted
			// by position.
			n.setPosition(pos++);
			// Records the agent version before the update so later steps can show where the node
			// came from.
			n.setVersionBefore(s.getAgentVersion());
			rolloutNodes.save(n);
		}
		audit.record(null, ausloeser, "KASTRA_UPDATE_START", "rollout",
				String.valueOf(r.getId()), "OK", "Zielfassung " + version);
		return r;
	}

	/**
	 * Die teilnehmenden, verbundenen Nodes in Rollout-Reihenfolge: Nodes mit
	 * Control Plane zuletzt, sonst nach Id.
	 */
	private List<Server> reihenfolge() {
		List<Server> alle = new ArrayList<>();
		for (Server s : servers.findAll()) {
			if (!s.isKastraUpdateEnabled()) continue;
			if (!registry.isOnline(s.getId())) continue;   // nur verbundene Nodes
			alle.add(s);
		}
		// einmal je Node fragen, nicht bei jedem Vergleich
		Map<Long, Boolean> panel = new LinkedHashMap<>();
		// Each hatControlPlane call is a remote command, so the result is cached once per node;
		// calling it inside the comparator would repeat it on every comparison.
		for (Server s : alle) panel.put(s.getId(), hatControlPlane(s.getId()));

		// Control-plane nodes get key 1 and sort last, the rest stay ordered by id. Example: ids 3
		// (control plane), 1 and 2 give the order 1, 2, 3, and a second control plane with id 0
		// would come after 2 but before 3.
		alle.sort(Comparator
				.comparing((Server s) -> Boolean.TRUE.equals(panel.get(s.getId())) ? 1 : 0)
				.thenComparing(Server::getId));
		return alle;
	}

	/**
	 * Ist auf dem Node das Paket {@code kastra-control-plane} installiert?
	 */
	private boolean hatControlPlane(long serverId) {
		try {
			// The same package-versions query as nodeStand, with the same limit of 120.
			var ergebnis = apply.run(serverId, CommandType.COMMAND_PACKAGE_VERSIONS, Map.of(), 120);
			JsonNode antwort = json.readTree(ergebnis.getPayload().toString(StandardCharsets.UTF_8));
			for (JsonNode p : antwort.path("pakete")) {
				// Matches on the package name only; the version of the package plays no part.
				if ("kastra-control-plane".equals(p.path("name").asText(""))) return true;
			}
		} catch (Exception e) {
			// Ein nicht lesbarer Paketstand gilt als keine Control Plane.
			log.warn("Paketstand von Node {} nicht lesbar: {}", serverId, e.toString());
		}
		return false;
	}

	/**
	 * Fuehrt den Rollout asynchron durch.
	 */
	@Async
	public void fuehreAus(long rolloutId) {
		// A missing rollout ends silently, and laeuftHier is left unchanged.
		UpdateRollout r = rollouts.findById(rolloutId).orElse(null);
		if (r == null) return;

		// Set before any step runs so that wachhund, on its next tick, sees this rollout as owned
		// by this process.
		laeuftHier.set(rolloutId);
		try {
			fuehreAusIntern(r, rolloutId);
		} finally {
			// Only clears the marker if it still holds this id, so a rollout that set its own id
			// in the meantime keeps its marker.
			laeuftHier.compareAndSet(rolloutId, -1);
		}
	}

	private void fuehreAusIntern(UpdateRollout r, long rolloutId) {
		List<UpdateRolloutNode> schritte = rolloutNodes.findByRolloutIdOrderByPositionAsc(rolloutId);
		for (int i = 0; i < schritte.size(); i++) {
			UpdateRolloutNode n = schritte.get(i);
			// The status is re-read from the database before each step. A cancel from abbrechen
			// therefore takes effect at the next step boundary, and the running step is not
			// interrupted.
			if (!"RUNNING".equals(aktuellerStatus(rolloutId))) {
				markiere(n, "SKIPPED", "Der Rollout wurde abgebrochen.");
				continue;
			}
			// Steps run one after another; fuehreAus is @Async, so the caller's thread is never
			// blocked.
			if (!schritt(r, n)) {
				// Inzwischen abgebrochen: abgebrochen bleibt abgebrochen.
				if (!"RUNNING".equals(aktuellerStatus(rolloutId))) continue;
				// Ein Fehler haelt den Rollout an; die uebrigen Nodes werden uebersprungen.
				for (UpdateRolloutNode rest : schritte.subList(i + 1, schritte.size())) {
					markiere(rest, "SKIPPED", "Der Rollout wurde vorher auf Node "
							+ n.getServerId() + " angehalten.");
				}
				beende(r, "FAILED",
						"Der Rollout wurde nach dem Fehler auf Node " + n.getServerId()
								+ " angehalten. Die übrigen Nodes bleiben auf dem alten Stand.");
				return;
			}
		}
		// Abgebrochen bleibt abgebrochen, auch wenn der laufende Schritt danach noch durchkam.
		if (!"RUNNING".equals(aktuellerStatus(rolloutId))) return;
		beende(r, "DONE", null);
	}

	/**
	 * Ein Node: Update anstossen, auf die Rueckmeldung mit der Zielfassung
	 * warten und danach die Wanderungen ausfuehren.
	 *
	 * Kehrt der Node mit einer neuen Verbindung, aber auf einer anderen Fassung
	 * zurueck, oder meldet er sich innerhalb von {@link #NODE_TIMEOUT} nicht mit
	 * der Zielfassung, scheitert der Schritt.
	 */
	private boolean schritt(UpdateRollout r, UpdateRolloutNode n) {
		// Saving the start time counts as movement for wachhund's letzteBewegung.
		n.setStatus("RUNNING");
		n.setStartedAt(Instant.now());
		rolloutNodes.save(n);

		String hostname = hostname(n.getServerId());
		// Das Protokoll abonnieren, bevor das Update angestossen wird.
		protokoll.abonniere(r.getId(), n.getServerId());
		protokoll.schreibe(r.getId(), n.getServerId(), hostname + ": Update auf " + r.getVersion() + " wird angefordert.");
		// Asks the node again rather than using reihenfolge's cache, since only a note in the log
		// depends on it.
		if (hatControlPlane(n.getServerId())) {
			protokoll.schreibe(r.getId(), n.getServerId(), hostname
					+ ": Auf diesem Node liegt die Control Plane. Sie startet beim Einspielen selbst neu"
					+ " und ist dabei ein bis zwei Minuten nicht erreichbar. Die Oberfläche verbindet sich"
					+ " von selbst wieder und holt die Ausgabe des Nodes nach.");
		}

		try {
			// Only triggers the update. The agent restarts itself, so the outcome is judged by the
			// polling loop below and not by this call's result.
			apply.run(n.getServerId(), CommandType.COMMAND_AGENT_UPDATE,
					Map.of("version", r.getVersion()), 120);
		} catch (Exception e) {
			protokoll.schreibe(r.getId(), n.getServerId(), "plane", "ERROR",
					hostname + ": Das Update ließ sich nicht anstoßen: " + e.getMessage());
			// The subscription opened above is ended again, because this node will produce no
			// further output.
			protokoll.beende(r.getId(), n.getServerId());
			markiere(n, "FAILED", "Das Update ließ sich nicht anstoßen: " + e.getMessage());
			return false;
		}

		protokoll.schreibe(r.getId(), n.getServerId(), hostname
				+ ": angefordert. Der Agent startet sich dabei selbst neu; es wird auf seine Rückkehr gewartet.");

		// Die Verbindung vor dem Neustart merken; eine andere danach zeigt, dass
		// der Agent neu verbunden ist.
		Object verbindungVorher = registry.connection(n.getServerId()).orElse(null);
		// Before this point a changed connection is not taken as proof of a rollback, which gives
		// the agent 60 s to install and report its new version.
		Instant fruehestens = Instant.now().plus(Duration.ofSeconds(60));
		Instant frist = Instant.now().plus(NODE_TIMEOUT);
		Instant begonnen = Instant.now();
		Instant letzterHinweis = Instant.now();
		// Starts as true so that the first poll that finds the agent offline writes the "agent is
		// gone" line.
		boolean warVerbunden = true;

		// With NODE_TIMEOUT 10 min and POLL 10 s, the loop checks at most about 60 times; each
		// check sleeps first.
		while (Instant.now().isBefore(frist)) {
			try {
				Thread.sleep(POLL.toMillis());
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				// The interrupt flag is restored before giving up, so the executor thread can see
				// it.
				markiere(n, "FAILED", "Das Warten auf den Node wurde unterbrochen.");
				return false;
			}

			// Verbindungswechsel und laengere Stille ins Protokoll schreiben,
			// damit der Operator sieht, was gerade geschieht.
			boolean online = registry.isOnline(n.getServerId());
			// Only changes in connection state are logged, so an agent that stays offline for
			// minutes produces one line, not one every 10 s.
			if (online != warVerbunden) {
				warVerbunden = online;
				protokoll.schreibe(r.getId(), n.getServerId(), hostname
						+ (online
								? ": Der Agent ist wieder verbunden."
								: ": Der Agent ist weg -- er spielt gerade sein eigenes Paket ein. Sobald er zurück ist, geht die Ausgabe weiter."));
				letzterHinweis = Instant.now();
			} else if (Duration.between(letzterHinweis, Instant.now()).compareTo(HINWEIS) >= 0
					&& stille(r.getId())) {
				letzterHinweis = Instant.now();
				protokoll.schreibe(r.getId(), n.getServerId(), hostname
						+ ": seit " + Duration.between(begonnen, Instant.now()).toSeconds()
						+ " s im Einspielen; es wird bis zu " + NODE_TIMEOUT.toMinutes()
						+ " Minuten auf die Rückmeldung mit Fassung " + r.getVersion() + " gewartet.");
			}

			// Success is judged from the stored agentVersion together with a live connection. A
			// stale database value from an offline agent does not count.
			Optional<Server> s = servers.findById(n.getServerId());
			if (s.isPresent() && r.getVersion().equals(s.get().getAgentVersion())
					&& registry.isOnline(n.getServerId())) {
				n.setVersionAfter(s.get().getAgentVersion());
				// Die Wanderungen ausfuehren, bevor der Node als erledigt gilt;
				// schlaegt eine fehl, scheitert der Schritt.
				String fehler = wanderungen(r, n.getServerId());
				if (fehler != null) {
					markiere(n, "FAILED", fehler);
					audit.record(null, r.getTriggeredBy(), "KASTRA_UPDATE_NODE", "server",
							String.valueOf(n.getServerId()), "FAILED", fehler);
					return false;
				}
				markiere(n, "DONE", null);
				audit.record(null, r.getTriggeredBy(), "KASTRA_UPDATE_NODE", "server",
						String.valueOf(n.getServerId()), "OK", "auf " + r.getVersion() + " aktualisiert");
				return true;
			}

			// Mit neuer Verbindung zurueck, aber nicht auf der Zielfassung: der
			// Node hat den vorherigen Stand zurueckgeholt.
			if (Instant.now().isAfter(fruehestens) && registry.isOnline(n.getServerId())) {
				Object jetzt = registry.connection(n.getServerId()).orElse(null);
				if (jetzt != null && jetzt != verbindungVorher) {
					// Fetches the node's missed output so the log shows what happened before the
					// step is marked failed.
					protokoll.nachholen(r.getId(), n.getServerId());
					// Uses the version read earlier in this poll; s may be empty if the server row
					// is gone, which yields null.
					String hat = s.map(Server::getAgentVersion).orElse(null);
					n.setVersionAfter(hat);
					markiere(n, "FAILED", "Der Node ist nach dem Update wieder da, läuft aber auf "
							+ (hat == null ? "einer unbekannten Fassung" : hat) + " statt auf " + r.getVersion()
							+ ". Er hat den vorherigen Stand selbst zurückgeholt; warum, steht in /var/log/kastra-selfupdate.log.");
					audit.record(null, r.getTriggeredBy(), "KASTRA_UPDATE_NODE", "server",
							String.valueOf(n.getServerId()), "FAILED", "zurückgekehrt auf " + hat + " statt " + r.getVersion());
					return false;
				}
			}
		}
		// Innerhalb der Frist nicht mit der Zielfassung zurueckgemeldet.
		Optional<Server> s = servers.findById(n.getServerId());
		n.setVersionAfter(s.map(Server::getAgentVersion).orElse(null));
		markiere(n, "FAILED", "Der Node hat sich innerhalb von " + NODE_TIMEOUT.toMinutes()
				+ " Minuten nicht mit der Fassung " + r.getVersion()
				+ " zurückgemeldet. Er hat den vorherigen Stand selbst zurückgeholt; sieh in /var/log/kastra-selfupdate.log nach.");
		audit.record(null, r.getTriggeredBy(), "KASTRA_UPDATE_NODE", "server",
				String.valueOf(n.getServerId()), "FAILED", "Zielfassung " + r.getVersion() + " nicht erreicht");
		return false;
	}

	// =========================================================================
	// Wanderungen
	// =========================================================================

	/**
	 * Fuehrt die Wanderungen des Rollouts aus, die auf dem Node noch fehlen.
	 *
	 * @return die Fehlermeldung der ersten gescheiterten Wanderung, sonst {@code null}
	 */
	private String wanderungen(UpdateRollout r, long serverId) {
		// Uses the snapshot stored at starte, not the current manifest.
		for (String eintrag : eingriffeDes(r)) {
			String kennung = kennungAus(eintrag);
			// Entries whose first word does not look like an id are free text and are skipped.
			if (kennung == null) continue;
			// Already recorded for this node, for example from an earlier rollout or an earlier
			// partial run, so it is not repeated.
			if (wanderungen.existsByServerIdAndWanderung(serverId, kennung)) continue;   // einmal je Node

			String ausgabe;
			try {
				// Allows a limit of 600 for a Wanderung, five times the 120 used for package
				// queries.
				var ergebnis = apply.run(serverId, CommandType.COMMAND_WANDERUNG,
						Map.of("wanderung", kennung), 600);
				JsonNode antwort = json.readTree(ergebnis.getPayload().toString(StandardCharsets.UTF_8));
				ausgabe = antwort.path("output").asText("");
			} catch (Exception e) {
				// Stops at the first failure. Wanderungen that already succeeded stay recorded, so
				// a later rollout continues with the failed one.
				return "Die Wanderung " + kennung + " ist auf diesem Node fehlgeschlagen: " + e.getMessage();
			}

			NodeWanderung w = new NodeWanderung();
			w.setServerId(serverId);
			w.setWanderung(kennung);
			w.setVersion(r.getVersion());
			w.setOutput(ausgabe);
			// The record is written only after success, which is what makes each Wanderung run
			// once per node.
			wanderungen.save(w);
			log.info("Wanderung {} auf Node {} ausgefuehrt", kennung, serverId);
		}
		return null;
	}

	/** Die Eingriffe, die beim Start <strong>dieses</strong> Rollouts festgehalten wurden. */
	private List<String> eingriffeDes(UpdateRollout r) {
		List<String> out = new ArrayList<>();
		// alsJsonListe stores null for an empty list, so null here means no eingriffe.
		if (r.getEingriffe() == null || r.getEingriffe().isBlank()) return out;
		try {
			for (JsonNode n : json.readTree(r.getEingriffe())) {
				String text = n.asText("").trim();
				if (!text.isEmpty()) out.add(text);
			}
		} catch (Exception e) {
			// An unreadable snapshot yields an empty list, so no Wanderung runs and the step can
			// still succeed.
			log.warn("Die Eingriffe des Rollouts {} sind nicht lesbar: {}", r.getId(), e.toString());
		}
		return out;
	}

	/**
	 * Die Kennung am Anfang des Eintrags; {@code null}, wenn keine dasteht.
	 *
	 * Der Eintrag darf danach Text fuer Menschen tragen -- uebernommen wird nur
	 * das erste Wort, und nur wenn es wie eine Kennung aussieht.
	 */
	static String kennungAus(String eintrag) {
		if (eintrag == null) return null;
		// Takes the first whitespace-separated word. "W-012-nginx-pfad adjusts paths" gives
		// "W-012-nginx-pfad", while "Adjusts W-012-x" gives null because the id is not first.
		String erstes = eintrag.trim().split("\\s+", 2)[0];
		// Needs exactly three digits after "W-" and then lowercase letters, digits or hyphens;
		// "W-12-a" and "W-012-A" are both rejected.
		return erstes.matches("W-[0-9]{3}-[a-z0-9-]+") ? erstes : null;
	}

	/** Bricht einen laufenden Rollout ab; bereits aktualisierte Nodes bleiben, wie sie sind. */
	@Transactional
	public void abbrechen(long rolloutId, String benutzer) {
		rollouts.findById(rolloutId).ifPresent(r -> {
			// Only a RUNNING rollout can be cancelled; a second call, or a call on a finished
			// rollout, does nothing.
			if (!"RUNNING".equals(r.getStatus())) return;
			r.setStatus("CANCELLED");
			r.setFinishedAt(Instant.now());
			r.setMessage("Von " + benutzer + " abgebrochen. Bereits aktualisierte Nodes bleiben auf der neuen Fassung.");
			rollouts.save(r);
			audit.record(null, benutzer, "KASTRA_UPDATE_CANCEL", "rollout",
					String.valueOf(rolloutId), "OK", null);
			// Ended at once, while the step that may still be running on the node keeps going
			// until its own loop finishes.
			abosBeenden(rolloutId);
		});
	}

	/**
	 * Beendet die Protokoll-Abos aller Nodes dieses Rollouts.
	 */
	private void abosBeenden(long rolloutId) {
		for (UpdateRolloutNode n : rolloutNodes.findByRolloutIdOrderByPositionAsc(rolloutId)) {
			try {
				// Each node is handled separately, so one failure does not stop the remaining
				// subscriptions from ending.
				protokoll.beende(rolloutId, n.getServerId());
			} catch (RuntimeException e) {
				// Das Aufraeumen des Protokolls darf den Rollout nicht aufhalten.
				log.debug("Abo von Node {} liess sich nicht beenden: {}", n.getServerId(), e.getMessage());
			}
		}
	}

	// =========================================================================
	// Befragen
	// =========================================================================

	@Transactional(readOnly = true)
	public String aktuellerStatus(long rolloutId) {
		// A rollout that no longer exists reads as FAILED, which makes fuehreAusIntern skip every
		// remaining step.
		return rollouts.findById(rolloutId).map(UpdateRollout::getStatus).orElse("FAILED");
	}

	@Transactional(readOnly = true)
	public Optional<UpdateRollout> laufender() {
		// Picks the most recently started RUNNING rollout if more than one exists.
		return rollouts.findFirstByStatusOrderByStartedAtDesc("RUNNING");
	}

	@Transactional(readOnly = true)
	public List<UpdateRolloutNode> schritte(long rolloutId) {
		return rolloutNodes.findByRolloutIdOrderByPositionAsc(rolloutId);
	}

	@Transactional(readOnly = true)
	public List<UpdateRollout> verlauf() {
		// Only the last ten rollouts, newest first.
		return rollouts.findTop10ByOrderByStartedAtDesc();
	}

	/** Kam seit {@link #HINWEIS} keine Zeile mehr ins Protokoll? */
	private boolean stille(long rolloutId) {
		// No line yet counts as silence, so the first hint is allowed once HINWEIS has passed.
		Instant letzte = protokoll.letzteZeile(rolloutId);
		return letzte == null || letzte.isBefore(Instant.now().minus(HINWEIS));
	}

	/** Der Hostname eines Nodes, ersatzweise "Node" mit seiner Id. */
	private String hostname(long serverId) {
		// Falls back to "Node 7" for id 7 when the server row is missing, so log lines never show
		// null.
		return servers.findById(serverId).map(Server::getHostname).orElse("Node " + serverId);
	}

	private void markiere(UpdateRolloutNode n, String status, String meldung) {
		n.setStatus(status);
		n.setMessage(meldung);
		// finishedAt is set for every status, including SKIPPED; wachhund's letzteBewegung counts
		// it as movement.
		n.setFinishedAt(Instant.now());
		rolloutNodes.save(n);
	}

	private void beende(UpdateRollout r, String status, String meldung) {
		r.setStatus(status);
		r.setMessage(meldung);
		r.setFinishedAt(Instant.now());
		rollouts.save(r);
		// Ends the log subscriptions for every outcome of fuehreAusIntern.
		abosBeenden(r.getId());
		audit.record(null, r.getTriggeredBy(), "KASTRA_UPDATE_ENDE", "rollout",
				String.valueOf(r.getId()), "DONE".equals(status) ? "OK" : "FAILED", meldung);

		String schluessel = "UPDATE_FAILED:" + r.getVersion();
		if ("DONE".equals(status)) {
			// Success clears every open UPDATE_FAILED alert, including those raised for other
			// versions.
			alerts.entwarnungFuerAlle("UPDATE_FAILED", "Kastra " + r.getVersion() + " ist eingespielt");
		} else if (!"CANCELLED".equals(status) && !alerts.istOffen(schluessel)) {
			alerts.alarm("UPDATE_FAILED", "warning", schluessel,
					"Das Update auf Kastra " + r.getVersion() + " ist fehlgeschlagen",
					meldung == null ? "" : meldung);
		}
	}

	/**
	 * Der Wachhund.
	 *
	 * Schliesst einen laufenden Rollout ab, der nicht in diesem Prozess
	 * ausgefuehrt wird und sich seit dem Start dieses Prozesses nicht mehr
	 * bewegt hat -- etwa weil die Control Plane waehrend des Rollouts neu
	 * gestartet ist.
	 */
	@Scheduled(fixedDelay = 15_000, initialDelay = 15_000)
	@Transactional
	public void wachhund() {
		// Runs every 15 s, first 15 s after startup, and only looks at the newest RUNNING rollout.
		UpdateRollout r = rollouts.findFirstByStatusOrderByStartedAtDesc("RUNNING").orElse(null);
		if (r == null) return;
		// Laeuft der Rollout in diesem Prozess, ist er nicht verwaist.
		if (laeuftHier.get() == r.getId()) return;

		List<UpdateRolloutNode> schritte = rolloutNodes.findByRolloutIdOrderByPositionAsc(r.getId());
		// Only start and finish times of the rollout and its steps count here, not log lines.
		Instant letzte = letzteBewegung(r, schritte);
		// Bewegung nach dem Start dieses Prozesses: der Rollout wird noch ausgefuehrt.
		if (letzte.isAfter(prozessStart)) return;

		// Die juengste Regung: letzte Schrittbewegung oder letzte Protokollzeile.
		Instant zeile = protokoll.letzteZeile(r.getId());
		// Example: process started at t=0, last step started at t=-5 min, last log line at t=+1
		// min. The log line wins, so closing happens at t=+4 min, or at t=+1:45 if every open step
		// has already reached the target.
		Instant regung = zeile != null && zeile.isAfter(letzte) ? zeile : letzte;
		boolean schonfristVorbei = regung.isBefore(Instant.now().minus(SCHONFRIST));
		boolean ruht = regung.isBefore(Instant.now().minus(RUHE));
		// Abschliessen nach der Schonfrist -- oder schon nach kurzer Ruhe, wenn
		// alle offenen Schritte ihr Ziel erreicht haben.
		if (!schonfristVorbei && !(ruht && zielErreicht(r, schritte))) return;

		String eigene = eigeneVersion();
		// The control plane's own version decides the outcome, because its restart is what
		// orphaned the rollout.
		boolean erreicht = r.getVersion().equals(eigene);
		protokoll.schreibe(r.getId(), null,
				"Auf dem Node rührt sich nichts mehr; der Rollout wird abgeschlossen. "
						+ "Die Control Plane läuft auf " + eigene + ".");

		// Offene Schritte abschliessen: erledigt, wenn die Control Plane die
		// Zielfassung erreicht hat, sonst fehlgeschlagen.
		for (UpdateRolloutNode n : schritte) {
			// Finished steps keep their outcome; only open ones (RUNNING, PENDING, SKIPPED) are
			// rewritten.
			if ("DONE".equals(n.getStatus()) || "FAILED".equals(n.getStatus())) continue;
			if (erreicht) {
				n.setVersionAfter(eigene);
				markiere(n, "DONE", "Mit diesem Schritt hat die Control Plane sich selbst erneuert "
						+ "und ihren Dienst neu gestartet.");
			} else {
				markiere(n, "FAILED", "Die Control Plane wurde während dieses Schritts neu gestartet. "
						+ "Was auf dem Node geschehen ist, steht in /var/log/kastra-selfupdate.log.");
			}
		}

		if (erreicht) {
			log.info("Rollout {} nach dem Neustart der Control Plane als abgeschlossen vermerkt "
					+ "(Fassung {})", r.getId(), eigene);
			beende(r, "DONE", "Die Control Plane hat sich im letzten Schritt selbst erneuert "
					+ "und läuft jetzt auf " + eigene + ".");
		} else {
			log.warn("Rollout {} haengt seit {} ohne Fortschritt; er wird beendet", r.getId(), letzte);
			beende(r, "FAILED", "Die Control Plane wurde während des Rollouts neu gestartet und "
					+ "läuft auf " + eigene + " statt auf " + r.getVersion()
					+ ". Bereits aktualisierte Nodes bleiben auf der neuen Fassung.");
		}
	}

	/**
	 * Gibt es offene Schritte, und laufen alle davon bereits verbunden auf der
	 * Zielfassung? Ein wartender oder uebersprungener offener Schritt zaehlt
	 * als nicht erreicht.
	 */
	private boolean zielErreicht(UpdateRollout r, List<UpdateRolloutNode> schritte) {
		boolean offen = false;
		for (UpdateRolloutNode n : schritte) {
			if ("DONE".equals(n.getStatus()) || "FAILED".equals(n.getStatus())) continue;
			offen = true;
			// A step that never started cannot have reached the target, so short quiet periods
			// never close such a rollout; only the 3 min SCHONFRIST does.
			if ("PENDING".equals(n.getStatus()) || "SKIPPED".equals(n.getStatus())) return false;
			if (!registry.isOnline(n.getServerId())) return false;
			String hat = servers.findById(n.getServerId()).map(Server::getAgentVersion).orElse(null);
			if (!r.getVersion().equals(hat)) return false;
		}
		// With no open step the result is false, so RUHE alone never closes a rollout; closing
		// then waits for SCHONFRIST.
		return offen;
	}

	/**
	 * Knuepft das Protokoll jedes laufenden Schritts wieder an, falls es
	 * abgerissen ist.
	 */
	@Scheduled(fixedDelay = 10_000, initialDelay = 10_000)
	public void protokollAnknuepfen() {
		// Runs every 10 s and touches only RUNNING steps of the newest RUNNING rollout.
		UpdateRollout r = rollouts.findFirstByStatusOrderByStartedAtDesc("RUNNING").orElse(null);
		if (r == null) return;

		for (UpdateRolloutNode n : rolloutNodes.findByRolloutIdOrderByPositionAsc(r.getId())) {
			if (!"RUNNING".equals(n.getStatus())) continue;
			try {
				// A note is written only when sicherstellen returns true, so an intact
				// subscription produces no log line every 10 s.
				if (protokoll.sicherstellen(r.getId(), n.getServerId())) {
					protokoll.schreibe(r.getId(), n.getServerId(),
							hostname(n.getServerId()) + ": Das Protokoll wird wieder mitgelesen.");
				}
			} catch (RuntimeException e) {
				// Der eigentliche Befehl laeuft weiter; es fehlt nur die
				// Mitschrift. Nicht im 10-Sekunden-Takt laut werden.
				log.debug("Protokoll von Node {} nicht anknuepfbar: {}", n.getServerId(), e.getMessage());
			}
		}
	}

	/**
	 * Setzt nach dem Start das Mitlesen der Protokolle aller laufenden
	 * Rollouts fort.
	 */
	@EventListener(ApplicationReadyEvent.class)
	@Async("nodeCommandExecutor")
	public void protokollNachholen() {
		// Runs once after startup on the nodeCommandExecutor pool and scans all rollouts, not just
		// the newest.
		for (UpdateRollout r : rollouts.findAll()) {
			if (!"RUNNING".equals(r.getStatus())) continue;
			protokoll.schreibe(r.getId(), null,
					"Die Control Plane ist wieder da und läuft auf " + eigeneVersion()
							+ ". Die Ausgabe der Nodes wird ab der letzten gelesenen Stelle fortgesetzt.");
			for (UpdateRolloutNode n : rolloutNodes.findByRolloutIdOrderByPositionAsc(r.getId())) {
				// Steps that never started have no output. Finished steps are included so that
				// output missed during the restart is caught up.
				if ("PENDING".equals(n.getStatus()) || "SKIPPED".equals(n.getStatus())) continue;
				try {
					protokoll.sicherstellen(r.getId(), n.getServerId());
				} catch (RuntimeException e) {
					log.debug("Protokoll von Node {} nicht nachholbar: {}", n.getServerId(), e.getMessage());
				}
			}
		}
	}

	/** Der juengste Start- oder Endzeitpunkt des Rollouts und seiner Schritte. */
	private static Instant letzteBewegung(UpdateRollout r, List<UpdateRolloutNode> schritte) {
		// Starts from the rollout's start time; steps without timestamps leave it unchanged.
		Instant letzte = r.getStartedAt();
		for (UpdateRolloutNode n : schritte) {
			for (Instant t : new Instant[] { n.getStartedAt(), n.getFinishedAt() }) {
				if (t != null && t.isAfter(letzte)) letzte = t;
			}
		}
		return letzte;
	}

	// =========================================================================
	// Hilfsfunktionen
	// =========================================================================

	/**
	 * Zerlegt eine Fassung in ihre Zahlen; {@code null}, wenn sie nicht lesbar ist.
	 */
	static int[] fassung(String s) {
		if (s == null || s.isBlank()) return null;
		// A leading "v" or empty parts such as "1..2" lead to null below, because that part has no
		// leading digit.
		String[] teile = s.trim().split("\\.");
		int[] out = new int[teile.length];
		for (int i = 0; i < teile.length; i++) {
			// "2a" zaehlt als 2; ein Zusatz darf den Vergleich nicht verhindern.
			String zahl = teile[i].replaceAll("[^0-9].*$", "");
			if (zahl.isEmpty()) return null;
			try {
				// Digit runs too long for int throw NumberFormatException, and the whole version
				// becomes unreadable.
				out[i] = Integer.parseInt(zahl);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return out.length == 0 ? null : out;
	}

	/**
	 * Lehnt den Sprung auf die verfuegbare Fassung ab, wenn die aelteste
	 * beteiligte Fassung unter der Mindestfassung des Manifests liegt.
	 */
	private void pruefeMindestfassung(KastraUpdate k, String ziel) {
		String mindest = k.getMinVersion();
		if (mindest == null || mindest.isBlank()) return;
		// Nur pruefen, wenn die verfuegbare Fassung das Ziel ist.
		if (!ziel.equals(k.getAvailableVersion())) return;

		int[] schwelle = fassung(mindest);
		if (schwelle == null) {
			// Eine Schwelle, die sich nicht lesen laesst, sperrt niemanden.
			log.warn("Mindestfassung {} ist nicht lesbar; der Sprung auf {} wird nicht geprueft",
					mindest, ziel);
			return;
		}

		// Die aelteste beteiligte Fassung entscheidet.
		String aeltester = null;
		int[] aeltesteFassung = null;
		// Includes the control plane's own version, so an outdated control plane also blocks the
		// jump.
		for (String kandidat : beteiligteFassungen()) {
			int[] f = fassung(kandidat);
			// Unreadable versions, such as "unbekannt" or a node with no recorded version, are
			// skipped instead of blocking.
			if (f == null) continue;
			if (aeltesteFassung == null || vergleiche(f, aeltesteFassung) < 0) {
				aeltesteFassung = f;
				aeltester = kandidat;
			}
		}
		if (aeltesteFassung == null) return;   // nichts vergleichbar
		// Equal to the threshold is enough. Example: minimum 1.4 and oldest 1.3.9 throws, while
		// oldest 1.4.0 passes because 1.4 is padded to 1.4.0.
		if (vergleiche(aeltesteFassung, schwelle) >= 0) return;

		throw KastraException.of(ErrorCode.UPDATE_STEP_TOO_LARGE,
						"Der installierte Stand " + aeltester + " ist zu alt für einen direkten Sprung auf " + ziel
								+ ". Es wurde nichts eingespielt.")
				.hint("Spiele zuerst die Fassung " + mindest + " ein und danach " + ziel + ".");
	}

	/**
	 * Die beteiligten Fassungen: die der Control Plane und die der
	 * teilnehmenden, verbundenen Nodes.
	 */
	private List<String> beteiligteFassungen() {
		List<String> out = new ArrayList<>();
		// The control plane comes first, followed by participating online nodes, the same set
		// reihenfolge would update.
		out.add(eigeneVersion());
		for (Server s : servers.findAll()) {
			if (s.isKastraUpdateEnabled() && registry.isOnline(s.getId())) {
				out.add(s.getAgentVersion());
			}
		}
		return out;
	}

	/** Vergleicht Fassungen stellenweise als Zahlen, z. B. 1.6.2 mit 1.10.0. */
	static int vergleiche(int[] a, int[] b) {
		// The shorter array is padded with zeros, so 1.6 equals 1.6.0. For 1.6.2 against 1.10.0,
		// position 1 gives 6 < 10 and the result is -1.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int links = i < a.length ? a[i] : 0;
			int rechts = i < b.length ? b[i] : 0;
			if (links != rechts) return links < rechts ? -1 : 1;
		}
		return 0;
	}

	/** Ist die erste Fassung aelter als die zweite? */
	private static boolean aelterAls(String ist, String soll) {
		int[] a = fassung(ist);
		int[] b = fassung(soll);
		// If either side is unreadable, any difference counts as older. For example "unbekannt"
		// against "1.2" gives true, and identical strings give false.
		if (a == null || b == null) return !soll.equals(ist);
		return vergleiche(a, b) < 0;
	}

	private static String leerZuNull(String s) {
		return s == null || s.isBlank() ? null : s;
	}

	private String alsJsonListe(List<String> texte) {
		// null instead of "[]", which keeps an empty snapshot out of the rollout row; eingriffeDes
		// reads both as empty.
		if (texte.isEmpty()) return null;
		try {
			return json.writeValueAsString(texte);
		} catch (Exception e) {
			// Der Verlauf darf ein Update nicht verhindern.
			log.warn("Eingriffe liessen sich nicht schreiben: {}", e.toString());
			// The rollout then starts with no eingriffe, so no Wanderung runs for it.
			return null;
		}
	}

	private static Instant zeitpunkt(String s) {
		if (s == null || s.isBlank()) return null;
		try {
			// Only ISO-8601 instants with a zone are accepted, such as a value ending in "Z";
			// anything else becomes null.
			return Instant.parse(s);
		} catch (Exception e) {
			return null;
		}
	}
}
