/*
 * Lets admins read, edit and restore a node's WildFly standalone.xml, and keeps a per-node history
 * of its versions in the database. Each endpoint first resolves the server and, wherever the node
 * must be asked, checks that a WildFly instance exists. The node is then reached through vomNode
 * for reading or schreiben for writing, and both parse the agent's JSON reply through karte.
 * Content that was read or written is passed to merken with the checksum the node reported. merken
 * stores it only when that checksum differs from the newest stored one, then trims the history to
 * FASSUNGEN_MAX. Save and restore also write an audit entry and return the node's reply together
 * with the refreshed version list.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.WildflyKonfigFassung;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.WildflyInstanceRepository;
import com.galrono.kastra.repo.WildflyKonfigFassungRepository;
import com.galrono.kastra.security.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die standalone.xml des WildFly auf einem Node: lesen, ändern und zurückschreiben, mit einer
 * Liste der Fassungen je Node. Nur für Admins.
 */
@RestController
@RequestMapping("/api/v1/nodes/{serverId}/wildfly/konfig")
@PreAuthorize("hasRole('ADMIN')")
public class WildflyKonfigController {

	/**
	 * Passed as the timeout argument of every apply.run call in this controller, for reads and
	 * writes alike.
	 */
	private static final int TIMEOUT = 120;
	/** Wie viele Fassungen je Node aufbewahrt werden. Ältere werden gelöscht. */
	private static final int FASSUNGEN_MAX = 50;

	private final ServerRepository servers;
	private final WildflyInstanceRepository instanzen;
	private final WildflyKonfigFassungRepository fassungen;
	private final ApplyService apply;
	private final AuditService audit;
	private final CurrentUser currentUser;
	/**
	 * One mapper both serializes write jobs and parses every node reply.
	 */
	private final ObjectMapper json = new ObjectMapper();

	public WildflyKonfigController(final ServerRepository servers,
	                               final WildflyInstanceRepository instanzen,
	                               final WildflyKonfigFassungRepository fassungen,
	                               final ApplyService apply, final AuditService audit,
	                               final CurrentUser currentUser) {
		this.servers = servers;
		this.instanzen = instanzen;
		this.fassungen = fassungen;
		this.apply = apply;
		this.audit = audit;
		this.currentUser = currentUser;
	}

	/**
	 * Liest die Datei vom Node. Der gelesene Inhalt wird zugleich als Fassung gemerkt, sofern er
	 * sich von der letzten unterscheidet.
	 */
	@Transactional
	@GetMapping
	public Map<String, Object> lesen(@PathVariable final long serverId) {
		// server() throws NOT_FOUND before any other check, and instanzPruefen then stops the
		// request before a command is sent to a node without WildFly.
		final Server server = server(serverId);
		instanzPruefen(serverId);

		// An empty backup name makes vomNode send no arguments, so the live file is read rather
		// than a backup.
		final Map<String, Object> vomNode = vomNode(serverId, "");

		// Was gerade auf dem Node liegt, wird als aktuelle Fassung festgehalten.
		final String pruefsumme = str(vomNode.get("pruefsumme"));
		final String inhalt = str(vomNode.get("inhalt"));
		// A reply without a checksum key becomes "" through str, so nothing is recorded; merken
		// would skip it as well.
		if (!pruefsumme.isEmpty()) {
			merken(server, inhalt, pruefsumme, WildflyKonfigFassung.Herkunft.NODE, null, null);
		}

		// The node's keys are copied first and the version list is appended after them, in
		// insertion order.
		final Map<String, Object> m = new LinkedHashMap<>(vomNode);
		m.put("fassungen", fassungsliste(serverId));
		return m;
	}

	/** Inhalt einer alten Fassung oder einer Sicherung, zum Ansehen *vor* dem Zurückschreiben. */
	@Transactional(readOnly = true)
	@GetMapping("/inhalt")
	public Map<String, Object> inhalt(@PathVariable final long serverId,
	                                  @RequestParam(required = false) final Long fassung,
	                                  @RequestParam(required = false) final String sicherung) {
		// Only the node's existence is checked here; a stored version is served from the database
		// without asking the node.
		server(serverId);

		// When both parameters are given, the stored version wins and the backup name is ignored.
		if (fassung != null) {
			// fassung() also rejects an id that belongs to a different node.
			final WildflyKonfigFassung f = fassung(serverId, fassung);
			final Map<String, Object> m = new LinkedHashMap<>();
			m.put("inhalt", f.getInhalt());
			m.put("pruefsumme", f.getPruefsumme());
			m.put("groesse", f.getGroesse());
			m.put("fassung", f.getId());
			return m;
		}
		if (sicherung == null || sicherung.isBlank()) {
			throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Es wurde weder eine Fassung noch eine Sicherung genannt.");
		}
		// The instance check is needed only on this branch, because a backup has to be read from
		// the node.
		instanzPruefen(serverId);
		return vomNode(serverId, sicherung);
	}

	/** Neuer Inhalt der Datei, mit erwarteter Prüfsumme, Anmerkung und Erzwingen-Schalter. */
	public record SpeichernRequest(String inhalt, String erwartet, String anmerkung,
	                               boolean erzwingen) {}

	@Transactional
	@PutMapping
	public Map<String, Object> speichern(@PathVariable final long serverId,
	                                     @RequestBody final SpeichernRequest body) {
		final Server server = server(serverId);
		instanzPruefen(serverId);

		// A null body field counts as "", so null and whitespace-only content both fail here,
		// before anything reaches the node.
		final String inhalt = body.inhalt() == null ? "" : body.inhalt();
		if (inhalt.isBlank()) {
			throw KastraException.of(ErrorCode.WILDFLY_CONFIG_INVALID, "Eine leere standalone.xml wäre kein Server. Es wurde nichts geschrieben.")
				.field("inhalt", "die vollständige Datei");
		}

		// The note is normalized once and used for both the stored version and the audit detail.
		final String anmerkung = kurz(body.anmerkung());
		// The expected checksum and the force flag are passed to the node unchanged through
		// schreiben.
		final Map<String, Object> erg = schreiben(serverId, inhalt, body.erwartet(), body.erzwingen());

		// The checksum comes from the node's reply and is not computed here; if the reply has
		// none, merken stores nothing.
		merken(server, inhalt, str(erg.get("pruefsumme")), WildflyKonfigFassung.Herkunft.PANEL,
			currentUser.usernameOrSystem(), anmerkung);

		// The audit detail reads "standalone.xml" alone, or "standalone.xml — " followed by the
		// note when a note was given.
		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
			"WILDFLY_CONFIG_SAVE", "server", String.valueOf(serverId), "OK",
			anmerkung == null ? "standalone.xml" : "standalone.xml — " + anmerkung);

		final Map<String, Object> m = new LinkedHashMap<>(erg);
		m.put("fassungen", fassungsliste(serverId));
		return m;
	}

	/** Schreibt eine alte Fassung oder eine Sicherung zurück. */
	public record ZurueckRequest(Long fassung, String sicherung, String erwartet, boolean erzwingen) {}

	@Transactional
	@PostMapping("/zurueck")
	public Map<String, Object> zurueck(@PathVariable final long serverId,
	                                   @RequestBody final ZurueckRequest body) {
		final Server server = server(serverId);
		instanzPruefen(serverId);

		final String inhalt;
		final String woher;
		// A stored version takes precedence over a backup name, as in inhalt().
		if (body.fassung() != null) {
			final WildflyKonfigFassung f = fassung(serverId, body.fassung());
			inhalt = f.getInhalt();
			woher = "Fassung #" + f.getId();
		} else if (body.sicherung() != null && !body.sicherung().isBlank()) {
			// An empty content value in the node's reply is taken to mean the backup is gone, and
			// this is reported as NOT_FOUND.
			final Map<String, Object> s = vomNode(serverId, body.sicherung());
			inhalt = str(s.get("inhalt"));
			woher = "Sicherung " + body.sicherung();
			if (inhalt.isEmpty()) {
				throw KastraException.of(ErrorCode.NOT_FOUND, "Diese Sicherung liegt nicht mehr auf dem Node.");
			}
		} else {
			throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Es wurde weder eine Fassung noch eine Sicherung genannt.");
		}

		// Restoring uses the same write path as saving, so the expected checksum and the force
		// flag act the same way.
		final Map<String, Object> erg = schreiben(serverId, inhalt, body.erwartet(), body.erzwingen());

		// The note records where the content came from, e.g. "zurück auf Fassung #12".
		merken(server, inhalt, str(erg.get("pruefsumme")), WildflyKonfigFassung.Herkunft.PANEL,
			currentUser.usernameOrSystem(), "zurück auf " + woher);

		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
			"WILDFLY_CONFIG_RESTORE", "server", String.valueOf(serverId), "OK", woher);

		final Map<String, Object> m = new LinkedHashMap<>(erg);
		m.put("fassungen", fassungsliste(serverId));
		m.put("meldung", "Zurückgeschrieben: " + woher);
		return m;
	}

	// ---- Node --------------------------------------------------------------------------------

	/** Schickt den neuen Inhalt als JSON-Auftrag an den Node und liefert dessen Antwort. */
	private Map<String, Object> schreiben(final long serverId, final String inhalt,
	                                      final String erwartet, final boolean erzwingen) {
		// A null expected checksum is sent as "" so that the job always has all three keys.
		final Map<String, Object> auftrag = new LinkedHashMap<>();
		auftrag.put("inhalt", inhalt);
		auftrag.put("erwartet", erwartet == null ? "" : erwartet);
		auftrag.put("erzwingen", erzwingen);

		final byte[] payload;
		try {
			// A serialization failure is reported as INTERNAL_ERROR before any command is sent.
			payload = json.writeValueAsBytes(auftrag);
		} catch (Exception e) {
			throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Konfiguration ließ sich nicht an den Node übergeben. Es wurde nichts geschrieben.").detail(e.getMessage());
		}

		// The content travels as payload bytes and the command arguments stay empty.
		final CommandResult ergebnis = apply.run(serverId, CommandType.COMMAND_WILDFLY_CONFIG_WRITE,
			Map.of(), com.google.protobuf.ByteString.copyFrom(payload), TIMEOUT);

		return karte(ergebnis.getPayload().toString(StandardCharsets.UTF_8));
	}

	private Map<String, Object> vomNode(final long serverId, final String sicherung) {
		// A null or blank name sends no arguments, which reads the live file; otherwise the name
		// is passed as "sicherung".
		final Map<String, String> args = (sicherung == null || sicherung.isBlank())
			? Map.of() : Map.of("sicherung", sicherung);
		final CommandResult ergebnis = apply.run(serverId, CommandType.COMMAND_WILDFLY_CONFIG_READ, args, TIMEOUT);
		return karte(ergebnis.getPayload().toString(StandardCharsets.UTF_8));
	}

	/**
	 * A blank payload becomes an empty map, so callers see missing keys as "" through str.
	 * Unparsable text raises WILDFLY_CONFIG_FAILED, with the raw payload as detail.
	 */
	private Map<String, Object> karte(final String payload) {
		try {
			@SuppressWarnings("unchecked")
			final Map<String, Object> m = json.readValue(payload.isBlank() ? "{}" : payload, Map.class);
			return m;
		} catch (Exception e) {
			throw KastraException.of(ErrorCode.WILDFLY_CONFIG_FAILED, "Der Node hat auf die Konfiguration mit etwas geantwortet, das nicht zu lesen war.").detail(payload);
		}
	}

	// ---- Fassungen ---------------------------------------------------------------------------

	/**
	 * Nimmt eine Fassung auf, wenn sich die Prüfsumme von der letzten Fassung unterscheidet.
	 * Danach werden überzählige alte Fassungen gelöscht.
	 */
	private void merken(final Server server, final String inhalt, final String pruefsumme,
	                    final WildflyKonfigFassung.Herkunft herkunft, final String benutzer,
	                    final String anmerkung) {
		// Nothing is stored without both a checksum and non-empty content.
		if (pruefsumme == null || pruefsumme.isBlank() || inhalt == null || inhalt.isEmpty()) {
			return;
		}
		// The new checksum is compared only with the newest entry, ordered by time and then id.
		// Going back to an older state therefore adds a new entry: the sequence A, B, A gives
		// three rows.
		final Optional<WildflyKonfigFassung> letzte =
			fassungen.findFirstByServerIdOrderByErstelltAmDescIdDesc(server.getId());
		if (letzte.isPresent() && pruefsumme.equals(letzte.get().getPruefsumme())) {
			return;
		}

		final WildflyKonfigFassung f = new WildflyKonfigFassung();
		f.setServer(server);
		f.setErstelltAm(Instant.now());
		f.setInhalt(inhalt);
		f.setPruefsumme(pruefsumme);
		// The size is counted in UTF-8 bytes, so "ä" counts as 2.
		f.setGroesse(inhalt.getBytes(StandardCharsets.UTF_8).length);
		f.setHerkunft(herkunft);
		f.setBenutzer(benutzer);
		f.setAnmerkung(anmerkung);
		fassungen.save(f);

		// Trimming runs after saving, so the new entry counts toward the limit.
		aufraeumen(server.getId());
	}

	private void aufraeumen(final long serverId) {
		final List<WildflyKonfigFassung> alle =
			fassungen.findByServerIdOrderByErstelltAmDescIdDesc(serverId);
		// The list is ordered newest first, so the slice from FASSUNGEN_MAX onward holds the
		// oldest entries. With 51 rows, only index 50, the oldest, is deleted.
		if (alle.size() <= FASSUNGEN_MAX) {
			return;
		}
		fassungen.deleteAll(alle.subList(FASSUNGEN_MAX, alle.size()));
	}

	private List<Map<String, Object>> fassungsliste(final long serverId) {
		final List<Map<String, Object>> out = new ArrayList<>();
		// Only metadata is listed, newest first; the content itself is fetched through inhalt().
		for (final WildflyKonfigFassung f : fassungen.findByServerIdOrderByErstelltAmDescIdDesc(serverId)) {
			final Map<String, Object> m = new LinkedHashMap<>();
			m.put("id", f.getId());
			m.put("erstelltAm", f.getErstelltAm());
			m.put("benutzer", f.getBenutzer());
			m.put("anmerkung", f.getAnmerkung());
			m.put("herkunft", f.getHerkunft().name());
			m.put("pruefsumme", f.getPruefsumme());
			m.put("groesse", f.getGroesse());
			out.add(m);
		}
		return out;
	}

	// ---- Wächter ------------------------------------------------------------------------------

	private Server server(final long serverId) {
		return servers.findById(serverId)
			.orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
	}

	/** Ohne eingerichteten WildFly wird nichts getan. */
	private void instanzPruefen(final long serverId) {
		if (instanzen.findByServerId(serverId).isEmpty()) {
			throw KastraException.of(ErrorCode.WILDFLY_NOT_INSTALLED,
				"Auf diesem Node ist kein WildFly eingerichtet. Es wurde nichts getan.")
				.hint("Richte es unter Laufzeiten ein.");
		}
	}

	private WildflyKonfigFassung fassung(final long serverId, final long id) {
		final WildflyKonfigFassung f = fassungen.findById(id)
			.orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Fassung gibt es nicht."));
		// A version with no server, or with another node's id, gets NOT_FOUND, so it can't be
		// viewed or restored under a different node's URL.
		if (f.getServer() == null || !Long.valueOf(serverId).equals(f.getServer().getId())) {
			throw KastraException.of(ErrorCode.NOT_FOUND, "Diese Fassung gehört zu einem anderen Node.");
		}
		return f;
	}

	/**
	 * Maps null to "" and anything else to its string form, so callers can test with isEmpty().
	 */
	private static String str(final Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	/** Kürzt eine Anmerkung auf eine Zeile mit höchstens 200 Zeichen; leer wird zu null. */
	private static String kurz(final String s) {
		if (s == null) {
			return null;
		}
		// Trimming happens before line breaks become spaces, so "a\r\nb" turns into "a  b" with
		// two spaces.
		final String t = s.trim().replace('\n', ' ').replace('\r', ' ');
		if (t.isEmpty()) {
			return null;
		}
		// The 200 limit counts Java chars, and anything longer is cut off without an ellipsis.
		return t.length() > 200 ? t.substring(0, 200) : t;
	}
}
