/*
 * Serves the Node.js application of one domain over REST: reading and changing its settings,
 * running a deploy, restarting the unit and listing past deploys. Every endpoint first resolves
 * the vhost through VhostService, and changes are written to the audit log. Deploy and restart
 * split their work into transactional steps called through the Spring proxy in self, so that the
 * long remote call in ApplyService.run happens between two transactions rather than inside one. A
 * deploy creates a NodeDeploy row before the call and fills in its status, output and error
 * afterwards.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.NodeDeploy;
import com.galrono.kastra.domain.NodeSettings;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.NodePorts;
import com.galrono.kastra.provisioning.NodeRuntimes;
import com.galrono.kastra.provisioning.PortService;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.repo.NodeDeployRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.CurrentUser;

import jakarta.persistence.EntityManager;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/domains/{vhostId}/node")
public class NodeAppController {

  private final VhostRepository vhosts;
  private final VhostService vhostService;
  private final NodeDeployRepository deploys;
  private final PortService ports;
  private final NodePorts nodePorts;
  private final ApplyService apply;
  private final AuditService audit;
  private final CurrentUser currentUser;
  private final EntityManager entityManager;
  /**
   * Used only to turn the env map from the request into the JSON text that NodeSettings stores.
   */
  private final ObjectMapper json = new ObjectMapper();
  private final ObjectProvider<NodeAppController> self;

  public NodeAppController(
      VhostRepository vhosts,
      VhostService vhostService,
      NodeDeployRepository deploys,
      PortService ports,
      NodePorts nodePorts,
      ApplyService apply,
      AuditService audit,
      CurrentUser currentUser,
      EntityManager entityManager,
      ObjectProvider<NodeAppController> self) {
    this.self = self;
    this.vhosts = vhosts;
    this.vhostService = vhostService;
    this.deploys = deploys;
    this.ports = ports;
    this.nodePorts = nodePorts;
    this.apply = apply;
    this.audit = audit;
    this.currentUser = currentUser;
    this.entityManager = entityManager;
  }

  /** Einstellungen, verfügbare Fassungen und die letzten Deploys der Domain. */
  @Transactional(readOnly = true)
  @GetMapping
  public Map<String, Object> get(@PathVariable long vhostId) {
    Vhost vhost = require(vhostId);
    NodeSettings s = vhost.getNodeSettings();
    Map<String, Object> m = new LinkedHashMap<>();
    // When false, the response carries only the version choices, the default version and the
    // deploys, with no settings keys.
    m.put("configured", s != null);
    if (s != null) {
      m.put("version", s.getVersion());
      m.put("entrypoint", s.getEntrypoint());
      m.put("workingDir", s.getWorkingDir());
      m.put("port", s.getPort());
      m.put("installCommand", s.getInstallCommand());
      m.put("buildCommand", s.getBuildCommand());
      m.put("env", s.getEnv());
      m.put("unit", unitName(vhost));
    }
    // Zur Auswahl darf nur das stehen, was auf diesem Node wirklich liegt.
    Server node = vhost.getSubscription() == null ? null : vhost.getSubscription().getServer();
    m.put("verfuegbareVersionen", NodeRuntimes.versionen(node, "RUNTIME_NODE"));
    m.put("standardVersion", node == null ? null : node.getDefaultNodeVersion());
    // The ordering is by id descending, so these are the ten most recent runs, newest first;
    // history returns all of them.
    m.put(
        "deploys",
        deploys.findByVhostIdOrderByIdDesc(vhostId).stream()
            .limit(10)
            .map(NodeAppController::describeDeploy)
            .toList());
    return m;
  }

  /**
   * Eine gewünschte Fassung muss auf dem Node im Bestand stehen, sofern der Node überhaupt einen
   * Bestand meldet.
   */
  private static String pruefeVersion(Vhost vhost, String gewuenscht) {
    // Input is trimmed, so " 20 " is stored as "20". An empty or blank value comes back as ""
    // without any inventory check.
    String v = gewuenscht.trim();
    if (v.isEmpty()) return v;
    Server node = vhost.getSubscription() == null ? null : vhost.getSubscription().getServer();
    List<String> vorhanden = NodeRuntimes.versionen(node, "RUNTIME_NODE");
    // An empty inventory means the node reports nothing, and then any version is accepted.
    if (vorhanden.isEmpty() || vorhanden.contains(v)) return v;
    throw KastraException.of(
            ErrorCode.RUNTIME_NOT_INSTALLED,
            "Node.js "
                + v
                + " ist auf "
                + (node == null ? "diesem Node" : node.getHostname())
                + " nicht installiert. Es wurde nichts gespeichert.")
        .field("version", "vorhanden: " + String.join(", ", vorhanden))
        .hint(
            "Wähle eine vorhandene Fassung oder spiele "
                + v
                + " unter Laufzeiten ein.");
  }

  /**
   * Every field is optional; null leaves the stored value unchanged, so a PUT can change single
   * fields.
   */
  public record SettingsRequest(
      String version,
      String entrypoint,
      String workingDir,
      String installCommand,
      String buildCommand,
      Map<String, String> env) {}

  /** Anlegen und Ändern in einem; der Port wird nur vergeben, solange noch keiner gesetzt ist. */
  @Transactional
  @PutMapping
  public Map<String, Object> update(@PathVariable long vhostId, @RequestBody SettingsRequest body) {
    Vhost vhost = require(vhostId);
    NodeSettings s = vhost.getNodeSettings();
    // First call for this domain: a new settings object is tied to the vhost and inserted by
    // persist below.
    if (s == null) {
      s = new NodeSettings();
      s.setVhost(vhost);
    }
    if (body.version() != null) {
      s.setVersion(pruefeVersion(vhost, body.version()));
    }
    // Alles, was in die systemd-Unit wandert, ist Text: ein Zeilenumbruch darin
    // wäre eine neue Zeile dort.
    if (body.entrypoint() != null)
      s.setEntrypoint(ohneUmbruch("entrypoint", "Das Startskript", body.entrypoint()));
    if (body.workingDir() != null)
      s.setWorkingDir(ohneUmbruch("workingDir", "Das Arbeitsverzeichnis", body.workingDir()));
    // Install and build commands are not checked for line breaks; they go into the deploy
    // command's arguments, not into the unit.
    if (body.installCommand() != null) s.setInstallCommand(body.installCommand());
    if (body.buildCommand() != null) s.setBuildCommand(body.buildCommand());
    if (body.env() != null) {
      try {
        // The env map is stored as JSON text, and get returns that text unchanged.
        s.setEnv(json.writeValueAsString(body.env()));
      } catch (Exception e) {
        throw KastraException.of(
                ErrorCode.VALIDATION_FAILED, "Die Umgebungsvariablen konnten nicht gespeichert werden.")
            .detail(e.getMessage());
      }
    }
    // A port is allocated only once, on the node from the subscription. Later updates keep it, so
    // a settings change never moves the application to another port.
    if (s.getPort() == null) {
      // Der Port gehört zum Node, auf dem der Prozess läuft.
      s.setPort(ports.allocate(vhost.getSubscription().getServer(), vhost, "node"));
    }
    // For a new object this inserts the row; for settings already loaded with the vhost, JPA
    // treats persist on a managed entity as a no-op and the changes are flushed on commit.
    entityManager.persist(s);
    vhost.setNodeSettings(s);
    audit.record(
        currentUser.userIdOrNull(),
        currentUser.usernameOrSystem(),
        "NODE_SETTINGS",
        "vhost",
        String.valueOf(vhostId),
        "OK",
        "Node.js " + s.getVersion() + " auf Port " + s.getPort());
    // The rollout is only started asynchronously, and only when a server is assigned. get is then
    // called directly, so it runs inside this transaction and shows the values just written.
    applyFor(vhost, "Node.js-Einstellungen geändert");
    return get(vhostId);
  }

  /** Alles, was der Node-Aufruf braucht – festgehalten vor dem Netz. */
  private record DeployAuftrag(
      long deployId,
      long vhostId,
      long serverId,
      String hostname,
      String unixUser,
      String workDir,
      String nodeVersion,
      String installCommand,
      String buildCommand,
      String unit) {}

  /** Synchron. Das Ergebnis steht hinterher im Verlauf, mit der Ausgabe des Laufs. */
  @PostMapping("/deploy")
  public Map<String, Object> deploy(@PathVariable long vhostId) {
    // Vorbereiten, dann der Node-Aufruf, dann das Ergebnis: der Aufruf selbst
    // läuft außerhalb jeder Transaktion.
    DeployAuftrag auftrag = self.getObject().deployVorbereiten(vhostId);
    // Only KastraException is caught. It marks the run FAILED and is rethrown, so the caller still
    // receives the error.
    try {
      // The payload is decoded as UTF-8 text and stored as the run's output.
      String payload =
          apply
              .run(
                  auftrag.serverId(),
                  CommandType.COMMAND_NODE_DEPLOY,
                  Map.of(
                      "unixUser", auftrag.unixUser(),
                      "workDir", auftrag.workDir(),
                      "nodeVersion", auftrag.nodeVersion(),
                      "installCommand", auftrag.installCommand(),
                      "buildCommand", auftrag.buildCommand(),
                      "unit", auftrag.unit()),
                  1800)
              .getPayload()
              .toString(StandardCharsets.UTF_8);
      return self.getObject().deployAbschliessen(auftrag, payload, null);
    } catch (KastraException e) {
      // The error text is the exception message, followed on a new line by its detail when one
      // exists.
      self.getObject()
          .deployAbschliessen(
              auftrag, null, e.getMessage() + (e.detail() == null ? "" : "\n" + e.detail()));
      throw e;
    }
  }

  /** Prüfungen und Verlaufszeile in eigener Transaktion. */
  @Transactional
  public DeployAuftrag deployVorbereiten(long vhostId) {
    // All checks run before the NodeDeploy row is saved, so a rejected deploy leaves no entry in
    // the history.
    Vhost vhost = require(vhostId);
    NodeSettings s = requireSettings(vhost);
    Server server = requireServer(vhost);
    // Node-Ausführung braucht eine Dienste-Unit — nicht nur den geschriebenen Pfad.
    requireUnit(vhost, "Der Deploy wurde nicht gestartet.");
    NodeDeploy run = new NodeDeploy();
    run.setVhostId(vhostId);
    run.setCreatedBy(currentUser.userIdOrNull());
    // save assigns the id that deployAbschliessen later uses to find the row again in its own
    // transaction.
    run = deploys.save(run);
    return new DeployAuftrag(
        run.getId(),
        vhostId,
        server.getId(),
        vhost.getHostname(),
        vhost.getSubscription().getUnixUser(),
        vhost.getDirectory() + "/" + s.getWorkingDir(),
        s.getVersion(),
        nz(s.getInstallCommand()),
        nz(s.getBuildCommand()),
        unitName(vhost));
  }

  /** Finalisieren — nur die Zeile, nie wieder der Node-Aufruf. */
  @Transactional
  public Map<String, Object> deployAbschliessen(
      DeployAuftrag auftrag, String payload, String fehler) {
    // The run is loaded again by id, because the object from the preparing transaction is no
    // longer attached here.
    NodeDeploy run =
        deploys
            .findById(auftrag.deployId())
            .orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Der Deploy-Lauf ist verschwunden."));
    // The status depends only on whether an error text was passed; on failure the output is null,
    // and on success the error is null.
    run.setStatus(fehler == null ? "SUCCEEDED" : "FAILED");
    run.setOutput(payload);
    run.setError(fehler);
    run.setFinishedAt(Instant.now());
    audit.record(
        currentUser.userIdOrNull(),
        currentUser.usernameOrSystem(),
        "NODE_DEPLOY",
        "vhost",
        String.valueOf(auftrag.vhostId()),
        fehler == null ? "OK" : "FAILED",
        fehler == null ? auftrag.hostname() : fehler);
    return describeDeploy(deploys.save(run));
  }

  record Neustartziel(long serverId, String unit, String hostname) {}

  @PostMapping("/restart")
  public Map<String, Object> restart(@PathVariable long vhostId) {
    // Checks and name lookup run in a read-only transaction; the restart command afterwards runs
    // outside it.
    Neustartziel ziel = self.getObject().neustartziel(vhostId);
    apply.run(
        ziel.serverId(), CommandType.COMMAND_NODE_RESTART, Map.of("unit", ziel.unit()), 120);
    // Recorded only after run returns normally; if the command throws, the exception propagates
    // and nothing is audited.
    audit.record(
        currentUser.userIdOrNull(),
        currentUser.usernameOrSystem(),
        "NODE_RESTART",
        "vhost",
        String.valueOf(vhostId),
        "OK",
        ziel.hostname());
    return Map.of("status", "restarted", "unit", ziel.unit());
  }

  /** Prüft in eigener Transaktion, welche Unit auf welchem Server neu gestartet wird. */
  @Transactional(readOnly = true)
  public Neustartziel neustartziel(long vhostId) {
    Vhost vhost = require(vhostId);
    requireSettings(vhost);
    Server server = requireServer(vhost);
    requireUnit(vhost, "Es wurde nichts neu gestartet.");
    return new Neustartziel(server.getId(), unitName(vhost), vhost.getHostname());
  }

  @Transactional(readOnly = true)
  @GetMapping("/deploys")
  public List<Map<String, Object>> history(@PathVariable long vhostId) {
    require(vhostId);
    return deploys.findByVhostIdOrderByIdDesc(vhostId).stream()
        .map(NodeAppController::describeDeploy)
        .toList();
  }

  /** Name der systemd-Unit aus Subscription und Domain. */
  private static String unitName(Vhost vhost) {
    // Built from both ids, for example subscription 7 and vhost 42 give
    // "kastra-node-sub7-42.service".
    return "kastra-node-sub"
        + vhost.getSubscription().getId()
        + "-"
        + vhost.getId()
        + ".service";
  }

  private Vhost require(long id) {
    return vhostService.requireVisible(id);
  }

  private NodeSettings requireSettings(Vhost vhost) {
    NodeSettings s = vhost.getNodeSettings();
    if (s == null) {
      throw KastraException.of(
              ErrorCode.VALIDATION_FAILED,
              "Für diese Domain ist keine Node.js-Anwendung eingerichtet.")
          .hint("Lege zuerst die Einstellungen an.");
    }
    return s;
  }

  /**
   * Ohne entstehende Unit hätte ein Node-Befehl kein Ziel. Die Meldung sagt darum selbst, warum
   * hier nichts geschehen ist.
   */
  private void requireUnit(Vhost vhost, String auswirkung) {
    // When nodePorts reports that a unit comes into being, nothing is thrown. Otherwise the
    // branches below choose the first matching reason, in this order: domain disabled,
    // subscription suspended, no Node.js path, no route.
    if (nodePorts.unitEntsteht(vhost)) return;
    final String grund;
    final String hint;
    if (!vhost.isEnabled()) {
      grund = vhost.getHostname() + " ist abgeschaltet, die Anwendung läuft deshalb nicht.";
      hint = "Schalte die Domain wieder ein.";
    } else if (vhost.getSubscription().isSuspended()) {
      grund =
          "Die Subscription von "
              + vhost.getHostname()
              + " ist gesperrt, die Anwendung läuft deshalb nicht.";
      hint = "Hebe die Sperre der Subscription auf.";
    } else if (!vhost.isMixedRouting() && !"docker".equals(vhost.getRuntime())) {
      grund = vhost.getHostname() + " gibt keinen Pfad an eine Node.js-Anwendung.";
      hint =
          "Stelle die Laufzeitumgebung auf Node.js, oder schalte den Mischbetrieb ein"
              + " und lege im Bereich Routen einen Pfad auf die Node.js-Anwendung an.";
    } else {
      grund = "Keine Route von " + vhost.getHostname() + " zeigt auf die Node.js-Anwendung.";
      hint =
          "Lege im Bereich Routen einen Pfad wie /api mit dem Ziel Node.js-Anwendung an."
              + " Nach dem Rollout läuft die Anwendung, danach geht der Deploy.";
    }
    // The message joins the reason with the caller's text about what was not done, for example "…
    // Der Deploy wurde nicht gestartet."
    throw KastraException.of(ErrorCode.NODE_UNIT_MISSING, grund + " " + auswirkung).hint(hint);
  }

  private Server requireServer(Vhost vhost) {
    Server server = vhost.getSubscription().getServer();
    // Thrown before any deploy row is created or any command is sent.
    if (server == null) throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
    return server;
  }

  private void applyFor(Vhost vhost, String reason) {
    // Without an assigned server the rollout is skipped without an error; the settings are still
    // saved.
    Server server = vhost.getSubscription().getServer();
    if (server != null) {
      apply.applyAsync(
          server.getId(), vhost.getSubscription().getId(), vhost.getId(), reason);
    }
  }

  private static Map<String, Object> describeDeploy(NodeDeploy d) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", d.getId());
    m.put("startedAt", d.getStartedAt());
    m.put("finishedAt", d.getFinishedAt());
    m.put("status", d.getStatus());
    m.put("output", d.getOutput());
    m.put("error", d.getError());
    return m;
  }

  private static String nz(String s) {
    return s == null ? "" : s;
  }

  /** Lehnt Werte mit Zeilenumbruch ab; sie stehen in einer einzigen Zeile der systemd-Unit. */
  private static String ohneUmbruch(String feld, String was, String wert) {
    // Both '\n' and '\r' are rejected, so "a\r\nb" fails as well. A value without them is returned
    // unchanged.
    if (wert.indexOf('\n') < 0 && wert.indexOf('\r') < 0) return wert;
    throw KastraException.of(
            ErrorCode.VALIDATION_FAILED,
            was + " darf keinen Zeilenumbruch enthalten. Es wurde nichts geändert.")
        .hint(
            "Der Wert steht in einer einzigen Zeile der systemd-Unit; ein Umbruch wäre dort eine"
                + " weitere Einstellung.")
        .field(feld, "Eine Zeile, ohne Umbruch");
  }
}
