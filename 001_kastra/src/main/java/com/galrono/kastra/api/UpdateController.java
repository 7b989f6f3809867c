/*
 * Serves the admin-only self-update API and leaves the update work to `UpdateService`. The
 * controller checks input, demands a step-up when the package source changes, writes an audit
 * entry for each change, and turns entities into ordered maps through the two `beschreibe`
 * overloads. The expected order of calls is: `pruefen` fetches the manifest and sets the available
 * version or a check error, `bestaetigen` confirms that version, and `einspielen` checks these
 * results before it starts and runs a rollout. Rollout logs can be read by polling `protokoll` or
 * pushed as Server-Sent Events by `strom`. Both walk the log lines by increasing line ID.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.KastraUpdate;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.UpdateRollout;
import com.galrono.kastra.domain.UpdateRolloutNode;
import com.galrono.kastra.domain.UpdateRolloutZeile;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.UpdateProtokoll;
import com.galrono.kastra.provisioning.UpdateService;
import com.galrono.kastra.repo.KastraUpdateRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.UpdateRolloutRepository;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.security.StepUp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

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
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Self-Update-API: Einstellungen, Prüfung, Bericht, Bestätigung und Rollout
 * der Kastra-Pakete über alle Nodes. Nur für {@code ROLE_ADMIN}.
 */
@RestController
@RequestMapping("/api/v1/updates")
@PreAuthorize("hasRole('ADMIN')")
public class UpdateController {

  private final UpdateService updates;
  private final KastraUpdateRepository settings;
  private final ServerRepository servers;
  private final AuditService audit;
  private final CurrentUser currentUser;
  private final UpdateProtokoll protokoll;
  private final UpdateRolloutRepository rollouts;
  private final StepUp stepUp;
  // Je offenem Protokollstrom ein Daemon-Thread.
  private final ExecutorService strom = Executors.newCachedThreadPool(r -> {
    // Each stream loop gets its own named thread from the cached pool. Daemon threads never keep
    // the JVM from exiting while a stream is open.
    Thread t = new Thread(r, "update-strom");
    t.setDaemon(true);
    return t;
  });

  /** Die Kanäle, die {@code KastraUpdate.channel} haben darf. */
  private static final Set<String> KANAELE = Set.of("stabil", "test");

  /** Obergrenze für einen eingefügten Signaturschlüssel. */
  private static final int MAX_SCHLUESSEL = 64 * 1024;

  public UpdateController(UpdateService updates, KastraUpdateRepository settings, ServerRepository servers,
                          AuditService audit, CurrentUser currentUser, UpdateProtokoll protokoll,
                          com.galrono.kastra.repo.UpdateRolloutRepository rollouts, StepUp stepUp) {
    this.updates = updates;
    this.settings = settings;
    this.servers = servers;
    this.audit = audit;
    this.currentUser = currentUser;
    this.protokoll = protokoll;
    this.rollouts = rollouts;
    this.stepUp = stepUp;
  }

  @GetMapping
  @Transactional(readOnly = true)
  public Map<String, Object> uebersicht() {
    KastraUpdate k = updates.einstellungen();
    // Calls `nodeStand` once for every server in the table, so the list has one entry per stored
    // server.
    List<Map<String, Object>> nodes = new ArrayList<>();
    for (Server s : servers.findAll()) {
      nodes.add(updates.nodeStand(s.getId()));
    }
    // Copies the settings map so the status keys below follow the settings keys in the JSON order.
    java.util.Map<String, Object> m = new java.util.LinkedHashMap<>(beschreibe(k));
    // Ist-Stand der Control Plane.
    m.put("controlPlaneVersion", updates.eigeneVersion());
    // Ob Control Plane oder Nodes hinter der verfügbaren Fassung liegen.
    m.put("rueckstaendig", updates.rueckstaendig(k.getAvailableVersion()));
    m.put("nodes", nodes);
    // Stays present as null when no rollout is running.
    m.put("rollout", updates.laufender().map(this::beschreibe).orElse(null));
    m.put("verlauf", updates.verlauf().stream().map(this::beschreibe).toList());
    return m;
  }

  /**
   * Einstellungen des Self-Updates. Wer die Paketquelle oder den Signaturschlüssel
   * ändert, muss sich mit TOTP-Code bzw. aktuellem Passwort erneut ausweisen.
   */
  public record EinstellungRequest(String channel, Boolean autoEnabled, List<String> windowDays,
                                   String windowStart, String repoUrl, String manifestUrl,
                                   String signingKey, String totpCode, String aktuellesPasswort) {}

  @PutMapping
  @Transactional
  public Map<String, Object> speichern(@RequestBody EinstellungRequest b) {
    KastraUpdate k = updates.einstellungen();
    // Null means "leave unchanged". An empty string passes validation and is stored, which clears
    // the value.
    String repo = b.repoUrl() == null ? null : b.repoUrl().trim();
    String manifest = b.manifestUrl() == null ? null : b.manifestUrl().trim();
    // Erst alles prüfen, dann ändern: Eine ungültige Eingabe ändert nichts.
    adressePruefen("repoUrl", repo);
    adressePruefen("manifestUrl", manifest);
    // The key is checked in trimmed form but compared and stored exactly as sent.
    schluesselPruefen(b.signingKey());
    // Eine Änderung der Paketquelle verlangt den Step-up.
    boolean quelleAendert = (repo != null && !repo.equals(nz(k.getRepoUrl())))
        || (manifest != null && !manifest.equals(nz(k.getManifestUrl())))
        || (b.signingKey() != null && !b.signingKey().equals(nz(k.getSigningKey())));
    // `nz` makes an unset stored value equal to "". Sending an empty URL when none is stored is
    // therefore no change and needs no step-up. Clearing a stored URL is a change and does need
    // one.
    if (quelleAendert) {
      // Runs before any setter. A rejected step-up throws while the entity is still untouched.
      stepUp.verlange(currentUser.require(), b.totpCode(), b.aktuellesPasswort());
    }
    if (b.channel() != null) {
      String kanal = b.channel().trim();
      // The check is exact and after trimming: " test " is accepted as "test", while "Stabil" is
      // rejected. No setter has run yet, so nothing changes.
      if (!KANAELE.contains(kanal)) {
        throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Den Kanal \"" + kanal + "\" gibt es nicht. Es wurde nichts geändert.")
            .hint("Möglich sind stabil und test.");
      }
      k.setChannel(kanal);
    }
    if (b.autoEnabled() != null) {
      k.setAutoEnabled(b.autoEnabled());
    }
    if (b.windowDays() != null) {
      k.setWindowDays(b.windowDays().toArray(String[]::new));
    }
    if (b.windowStart() != null) {
      k.setWindowStart(b.windowStart().trim());
    }
    if (repo != null) {
      k.setRepoUrl(repo);
    }
    if (manifest != null) {
      k.setManifestUrl(manifest);
    }
    if (b.signingKey() != null) {
      k.setSigningKey(b.signingKey());
    }
    // Saved before the audit entry. The audit detail names only the channel, the auto flag and
    // whether the source changed, never the URLs or the key.
    settings.save(k);
    audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
        "KASTRA_UPDATE_SETTINGS", "kastra_update", "1", "OK",
        "Kanal " + k.getChannel() + ", automatisch " + k.isAutoEnabled()
            + (quelleAendert ? ", Paketquelle geändert" : ""));
    // After saving, `applyFor` is called for every server, inside the same transaction.
    for (Server s : servers.findAll()) {
      updates.applyFor(s.getId());
    }
    return beschreibe(k);
  }

  /**
   * Turns a null stored value into "" so it can be compared with trimmed input.
   */
  private static String nz(String s) {
    return s == null ? "" : s;
  }

  /** Leer ist erlaubt; sonst muss es eine schlichte http- oder https-Adresse sein. */
  private static void adressePruefen(String feld, String adresse) {
    // Null or empty passes, which matches `speichern`, where both mean "no change" or "clear".
    if (adresse == null || adresse.isEmpty()) {
      return;
    }
    // This cheap filter runs before parsing. It caps the length at 2048 and rejects control
    // characters, space, DEL, square brackets, quotes and backslashes. Because brackets are
    // rejected, bracketed IPv6 hosts never pass.
    boolean gut = adresse.length() <= 2048 && adresse.chars().noneMatch(c -> c <= ' ' || c == 127
        || c == '[' || c == ']' || c == '"' || c == '\'' || c == '\\');
    if (gut) {
      try {
        java.net.URI u = new java.net.URI(adresse);
        gut = ("https".equalsIgnoreCase(u.getScheme()) || "http".equalsIgnoreCase(u.getScheme()))
            && u.getHost() != null && !u.getHost().isBlank()
            && u.getRawUserInfo() == null && u.getRawQuery() == null && u.getRawFragment() == null;
      } catch (java.net.URISyntaxException e) {
        gut = false;
      }
    }
    if (!gut) {
      // Passes the field name so the client can mark the input that failed.
      throw KastraException.of(ErrorCode.VALIDATION_FAILED,
              "Die Adresse ist keine gültige http- oder https-Adresse. Es wurde nichts geändert.")
          .hint("Etwa https://pakete.example/apt — ohne Leerzeichen, Anmeldedaten, Abfrage oder Anker.")
          .field(feld, "http(s)://rechner/pfad");
    }
  }

  /** Leer ist erlaubt; sonst muss es ein öffentlicher PGP-Schlüssel in ASCII-Armor sein. */
  private static void schluesselPruefen(String schluessel) {
    if (schluessel == null || schluessel.isEmpty()) {
      return;
    }
    String t = schluessel.trim();
    // The length limit (64 × 1024 = 65536 characters) applies to the raw input. Only the marker
    // checks use the trimmed text.
    boolean gut = schluessel.length() <= MAX_SCHLUESSEL
        && t.startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----")
        && t.endsWith("-----END PGP PUBLIC KEY BLOCK-----");
    if (!gut) {
      throw KastraException.of(ErrorCode.VALIDATION_FAILED,
              "Der Signaturschlüssel ist kein öffentlicher PGP-Schlüssel in Textform. Es wurde nichts geändert.")
          .hint("Er beginnt mit -----BEGIN PGP PUBLIC KEY BLOCK----- und endet mit "
              + "-----END PGP PUBLIC KEY BLOCK-----; auf dem Repository-Host liegt er als kastra-archive-keyring.asc.")
          .field("signingKey", "Öffentlicher PGP-Schlüssel");
    }
  }

  /**
   * „Nach Update suchen": das Manifest holen und prüfen. Schlägt die Prüfung
   * fehl, antwortet der Endpunkt mit einem Fehler statt mit dem alten Stand.
   */
  @PostMapping("/pruefen")
  public Map<String, Object> pruefen() {
    KastraUpdate k = updates.pruefe();
    // The audit entry is written before a failure is thrown, so failed checks are recorded too,
    // with status FAILED.
    audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
        "KASTRA_UPDATE_CHECK", "kastra_update", "1",
        k.getCheckError() == null ? "OK" : "FAILED", k.getAvailableVersion());
    if (k.getCheckError() != null) {
      throw KastraException.of(ErrorCode.UPDATE_MANIFEST_UNREACHABLE)
          .hint("Prüfe, ob der Node ins Netz kommt und ob die Adresse in den Einstellungen stimmt.")
          .detail(k.getCheckError());
    }
    return beschreibe(k);
  }

  /** Der Bericht zur verfügbaren Fassung. */
  @Transactional(readOnly = true)
  @GetMapping("/bericht")
  public Map<String, Object> bericht() {
    return updates.bericht();
  }

  /** Zustimmung zu den Eingriffen einer Fassung; leer = die verfügbare. */
  public record BestaetigungRequest(String version) {}

  @Transactional
  @PostMapping("/bestaetigen")
  public Map<String, Object> bestaetigen(@RequestBody BestaetigungRequest b) {
    KastraUpdate k = updates.einstellungen();
    // A missing or blank version falls back to the available version from the last check.
    String version = b != null && b.version() != null && !b.version().isBlank()
        ? b.version().trim() : k.getAvailableVersion();
    if (version == null || version.isBlank()) {
      throw KastraException.of(ErrorCode.UPDATE_NOT_AVAILABLE,
              "Es ist keine Zielfassung bekannt. Es wurde nichts bestätigt.")
          .hint("Prüfe zuerst, welche Fassung vorliegt.");
    }
    // Bestätigt werden kann nur die Fassung, die gerade verfügbar ist.
    if (!version.equals(k.getAvailableVersion())) {
      // Protects against a stale report. For example, if the report showed 1.4.0 but a newer check
      // made 1.5.0 available, confirming 1.4.0 is rejected.
      throw KastraException.of(ErrorCode.VALIDATION_FAILED,
              "Bestätigt wurde " + version + ", verfügbar ist aber "
                  + k.getAvailableVersion() + ". Es wurde nichts bestätigt.")
          .hint("Lade den Bericht neu -- inzwischen liegt eine andere Fassung vor.");
    }
    updates.bestaetige(version, currentUser.usernameOrSystem());
    audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
        "KASTRA_UPDATE_CONFIRM", "kastra_update", "1", "OK", version);
    // Reads the settings again so the response reflects the confirmation that `bestaetige`
    // recorded.
    return beschreibe(updates.einstellungen());
  }

  /** Version leer lassen = die verfügbare aus dem Manifest. */
  public record RolloutRequest(String version) {}

  /** „Jetzt einspielen": Rollout über alle beteiligten Nodes starten. */
  @PostMapping("/einspielen")
  public Map<String, Object> einspielen(@RequestBody(required = false) RolloutRequest b) {
    KastraUpdate k = updates.einstellungen();
    // The body is optional, so a null `b` falls back to the available version.
    String version = b != null && b.version() != null && !b.version().isBlank()
        ? b.version().trim() : k.getAvailableVersion();
    if (version == null || version.isBlank()) {
      throw KastraException.of(ErrorCode.UPDATE_NOT_AVAILABLE,
              "Es ist keine Zielfassung bekannt. Es wurde nichts geändert.")
          .hint("Prüfe zuerst, welche Fassung vorliegt.");
    }
    // Eine ausdrücklich gewählte Fassung übergeht die Prüf- und Rückstandsschranken.
    boolean ausgewaehlt = b != null && b.version() != null && !b.version().isBlank();
    // `ausgewaehlt` is true only when the caller names a non-blank version. The check-error and
    // "already up to date" gates below apply only without one.
    if (!ausgewaehlt && k.getCheckError() != null) {
      throw KastraException.of(ErrorCode.UPDATE_MANIFEST_INVALID,
              "Die letzte Prüfung der Versionsauskunft ist fehlgeschlagen. Es wurde nichts eingespielt.")
          .hint("Prüfe erneut; die Pakete kämen aus derselben Quelle.")
          .detail(k.getCheckError());
    }
    if (!ausgewaehlt && !updates.rueckstaendig(version)) {
      throw KastraException.of(ErrorCode.UPDATE_NOT_AVAILABLE,
              "Die Control Plane und alle verbundenen Nodes laufen bereits auf "
                  + version + ". Es wurde nichts eingespielt.")
          .hint("Sieh zuerst nach, ob eine neuere Fassung vorliegt.");
    }
    // Verlangt die Fassung eine Bestätigung, startet der Rollout erst danach.
    if (updates.brauchtBestaetigung(k) && !updates.istBestaetigt(k, version)) {
      // Unlike the gates above, the confirmation requirement also applies to an explicitly chosen
      // version.
      throw KastraException.of(ErrorCode.UPDATE_NOT_CONFIRMED)
          .hint("Öffne den Bericht zur Fassung " + version + " und stimme den genannten Eingriffen zu.");
    }
    // `starte` creates the rollout record and `fuehreAus` runs it by ID. The response describes
    // the entity that `starte` returned.
    UpdateRollout r = updates.starte(version, currentUser.usernameOrSystem());
    updates.fuehreAus(r.getId());
    return beschreibe(r);
  }

  /** Protokollzeilen eines Rollouts ab einer Zeilen-ID, höchstens {@code max} Stück. */
  @Transactional(readOnly = true)
  @GetMapping("/rollouts/{id}/protokoll")
  public Map<String, Object> protokoll(@PathVariable long id,
                                       @RequestParam(defaultValue = "0") long ab,
                                       @RequestParam(defaultValue = "500") int max) {
    List<Map<String, Object>> out = new ArrayList<>();
    for (UpdateRolloutZeile z : protokoll.ab(id, ab, max)) {
      out.add(zeile(z));
    }
    // "letzte" ist die ID, ab der der nächste Abruf weiterliest.
    java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
    m.put("rolloutId", id);
    m.put("zeilen", out);
    m.put("letzte", out.isEmpty() ? ab : out.get(out.size() - 1).get("id"));
    return m;
  }

  /**
   * Das Rollout-Protokoll als Server-Sent Events, bis der Rollout nicht mehr läuft.
   *
   * @param ab Zeilen-ID, ab der geliefert wird — für einen Strom, der unterbrochen war.
   */
  @GetMapping(value = "/rollouts/{id}/strom", produces = org.springframework.http.MediaType.TEXT_EVENT_STREAM_VALUE)
  public org.springframework.web.servlet.mvc.method.annotation.SseEmitter strom(
      @PathVariable long id, @RequestParam(defaultValue = "0") long ab) {
    // 0 = kein Zeitlimit; geschlossen wird am Ende des Rollouts oder vom Client.
    var emitter = new org.springframework.web.servlet.mvc.method.annotation.SseEmitter(0L);
    // The stream cursor. It starts at the client's `ab` and moves forward after each line is sent.
    var letzte = new java.util.concurrent.atomic.AtomicLong(ab);
    // The emitter callbacks run on other threads, so the loop reads this flag through an
    // `AtomicBoolean` on every round.
    var offen = new java.util.concurrent.atomic.AtomicBoolean(true);
    Runnable schliessen = () -> offen.set(false);
    emitter.onCompletion(schliessen);
    emitter.onTimeout(schliessen);
    emitter.onError(e -> schliessen.run());

    // The request thread returns the emitter at once, and the polling loop runs on the `strom`
    // pool.
    strom.execute(() -> {
      long letzterHerzschlag = System.currentTimeMillis();
      try {
        while (offen.get()) {
          // Each poll asks for at most 200 lines from the cursor on. With the 500 ms pause, a
          // large backlog drains in 200-line batches.
          List<UpdateRolloutZeile> neue = protokoll.ab(id, letzte.get(), 200);
          for (UpdateRolloutZeile z : neue) {
            emitter.send(org.springframework.web.servlet.mvc.method.annotation.SseEmitter.event()
                .id(String.valueOf(z.getId())).name("zeile").data(zeile(z)));
            // Set only after `send` succeeds. A failed send goes to the catch block without moving
            // the cursor.
            letzte.set(z.getId());
          }
          // Herzschlag, damit eine stille Verbindung nicht abreißt.
          if (System.currentTimeMillis() - letzterHerzschlag > 15_000) {
            // Heartbeats are timed only from the last heartbeat, not from the last line, so one is
            // sent about every 15 s even on a busy stream. SSE clients ignore comment events.
            emitter.send(org.springframework.web.servlet.mvc.method.annotation.SseEmitter.event()
                .comment("still"));
            letzterHerzschlag = System.currentTimeMillis();
          }
          // Ende erst, wenn der Rollout nicht mehr läuft und alle Zeilen draußen sind.
          var r = rollouts.findById(id).orElse(null);
          // Ending also requires an empty poll, so lines written before the status changed are
          // still sent before "ende".
          if (r != null && !"RUNNING".equals(r.getStatus()) && neue.isEmpty()) {
            emitter.send(org.springframework.web.servlet.mvc.method.annotation.SseEmitter.event()
                .name("ende").data(java.util.Map.of("status", r.getStatus(),
                    "message", r.getMessage() == null ? "" : r.getMessage())));
            emitter.complete();
            return;
          }
          // An interrupt during the pause leaves the loop through the `InterruptedException`
          // handler, which restores the thread's interrupt flag.
          Thread.sleep(500);
        }
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        // Verbindung tot oder Abfrage gescheitert: Strom mit Fehler beenden.
        emitter.completeWithError(e);
      }
    });
    return emitter;
  }

  /**
   * Polling and streaming use the same line shape, so clients can handle both alike.
   */
  private static Map<String, Object> zeile(UpdateRolloutZeile z) {
    Map<String, Object> m = new java.util.LinkedHashMap<>();
    m.put("id", z.getId());
    m.put("serverId", z.getServerId());
    m.put("quelle", z.getQuelle());
    m.put("schwere", z.getSchwere());
    m.put("text", z.getText());
    m.put("zeit", z.getZeit());
    return m;
  }

  /** Bricht den laufenden Rollout ab. */
  @PostMapping("/abbrechen")
  public Map<String, Object> abbrechen() {
    UpdateRollout r = updates.laufender()
        .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Es läuft kein Rollout."));
    updates.abbrechen(r.getId(), currentUser.usernameOrSystem());
    // If no rollout is running after the abort, the response falls back to `r` as it was loaded
    // before the abort call.
    return beschreibe(updates.laufender().orElse(r));
  }

  /** Ob ein Node an Self-Updates teilnimmt. */
  public record NodeRequest(boolean teilnahme) {}

  @Transactional
  @PutMapping("/nodes/{serverId}")
  public Map<String, Object> node(@PathVariable long serverId, @RequestBody NodeRequest body) {
    Server s = servers.findById(serverId)
        .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Den Node gibt es nicht."));
    // The flag is saved and audited before `applyFor` runs for this server. The response is the
    // node's state read afterwards.
    s.setKastraUpdateEnabled(body.teilnahme());
    servers.save(s);
    audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
        "KASTRA_UPDATE_NODE_SETTING", "server", String.valueOf(serverId), "OK",
        body.teilnahme() ? "nimmt teil" : "ausgenommen");
    updates.applyFor(serverId);
    return updates.nodeStand(serverId);
  }

  private Map<String, Object> beschreibe(KastraUpdate k) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("channel", k.getChannel());
    m.put("autoEnabled", k.isAutoEnabled());
    m.put("windowDays", k.getWindowDays());
    m.put("windowStart", k.getWindowStart());
    m.put("repoUrl", k.getRepoUrl());
    m.put("manifestUrl", k.getManifestUrl());
    // Nur ob ein Signaturschlüssel gesetzt ist, nicht der Schlüssel selbst.
    m.put("signingKeySet", k.getSigningKey() != null && !k.getSigningKey().isBlank());
    m.put("availableVersion", k.getAvailableVersion());
    m.put("publishedAt", k.getPublishedAt());
    m.put("minVersion", k.getMinVersion());
    m.put("releaseNotes", k.getReleaseNotes());
    m.put("checkedAt", k.getCheckedAt());
    m.put("checkError", k.getCheckError());
    m.put("releaseKind", k.getReleaseKind());
    m.put("bestaetigungNoetig", updates.brauchtBestaetigung(k));
    // Always reports the confirmation state of the available version, not of any explicitly chosen
    // one.
    m.put("bestaetigt", updates.istBestaetigt(k, k.getAvailableVersion()));
    return m;
  }

  private Map<String, Object> beschreibe(UpdateRollout r) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", r.getId());
    m.put("version", r.getVersion());
    m.put("status", r.getStatus());
    m.put("startedAt", r.getStartedAt());
    m.put("finishedAt", r.getFinishedAt());
    m.put("triggeredBy", r.getTriggeredBy());
    m.put("message", r.getMessage());
    List<Map<String, Object>> schritte = new ArrayList<>();
    for (UpdateRolloutNode n : updates.schritte(r.getId())) {
      Map<String, Object> s = new LinkedHashMap<>();
      s.put("serverId", n.getServerId());
      // Looks up each step's server separately and shows "?" when that server no longer exists.
      s.put("hostname", servers.findById(n.getServerId()).map(Server::getHostname).orElse("?"));
      s.put("position", n.getPosition());
      s.put("status", n.getStatus());
      s.put("versionBefore", n.getVersionBefore());
      s.put("versionAfter", n.getVersionAfter());
      s.put("startedAt", n.getStartedAt());
      s.put("finishedAt", n.getFinishedAt());
      s.put("message", n.getMessage());
      schritte.add(s);
    }
    m.put("schritte", schritte);
    return m;
  }
}
