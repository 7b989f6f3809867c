/*
 * After a repository pull, brings the vhost's application up to date by sending up to two
 * asynchronous commands to the subscription's node. The first installs and builds a Node.js
 * application when the vhost has NodeSettings and NodePorts reports a unit. The second restarts
 * containers for enabled docker or mixed-routing vhosts that have a compose file. Both go through
 * ApplyService.commandAsync with a callback that re-enters through the self proxy to finish a
 * NodeDeploy row and write audit entries. The two steps are independent of each other, and nothing
 * is sent when the subscription has no server.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.DockerSettings;
import com.galrono.kastra.domain.GitRepository;
import com.galrono.kastra.domain.NodeDeploy;
import com.galrono.kastra.domain.NodeSettings;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.DockerSettingsRepository;
import com.galrono.kastra.repo.NodeDeployRepository;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Zieht die Anwendung eines Vhosts nach, wenn sein Repository einen neuen
 * Stand geholt hat: eine Node.js-Anwendung wird neu installiert und gebaut,
 * ein Container-Stapel neu gestartet.
 *
 * <p>
 * Beides laeuft asynchron; das Ergebnis landet im Audit-Log.
 */
@Service
public class AnwendungNachHolen
{
	private static final Logger log = LoggerFactory.getLogger(AnwendungNachHolen.class);

	/** Timeout fuer Installation und Build in Sekunden. */
	static final int DEPLOY_TIMEOUT = 1800;

	/** Timeout fuer den Container-Neustart in Sekunden. */
	static final int NEUSTART_TIMEOUT = 300;

	private final NodePorts nodePorts;
	private final DockerSettingsRepository dockerSettings;
	private final NodeDeployRepository deploys;
	private final ApplyService apply;
	private final AuditService audit;
	private final ObjectProvider<AnwendungNachHolen> self;
	private final ObjectMapper json = new ObjectMapper();

	public AnwendungNachHolen(NodePorts nodePorts,
							  DockerSettingsRepository dockerSettings,
							  NodeDeployRepository deploys,
							  ApplyService apply,
							  AuditService audit,
							  ObjectProvider<AnwendungNachHolen> self)
	{
		this.nodePorts = nodePorts;
		this.dockerSettings = dockerSettings;
		this.deploys = deploys;
		this.apply = apply;
		this.audit = audit;
		this.self = self;
	}

	/**
	 * Startet alle Nachzuege fuer den Vhost dieses Repositories.
	 *
	 * Fehler beim Starten werden nur protokolliert, nicht weitergereicht.
	 */
	@Transactional
	public void nachziehen(GitRepository repo)
	{
		// Vhost and subscription are dereferenced outside the try blocks, so a missing one reaches
		// the caller instead of being logged.
		Vhost vhost = repo.getVhost();
		Subscription sub = vhost.getSubscription();
		Server server = sub.getServer();
		if (server == null)
			return;
		// Each step has its own try, so a deploy that fails to start still lets the restart be
		// attempted. Only RuntimeExceptions are caught.
		try
		{
			nodeDeploy(repo, vhost, server);
		}
		catch (RuntimeException e)
		{
			log.warn("Deploy nach dem Holen von {} nicht gestartet: {}", repo.getFullName(), e.getMessage());
		}
		try
		{
			containerNeustart(repo, vhost, server);
		}
		catch (RuntimeException e)
		{
			log.warn("Container-Neustart nach dem Holen von {} nicht gestartet: {}", repo.getFullName(), e.getMessage());
		}
	}

	// ---- Node: einrichten, bauen ------------------------------------------------------

	/**
	 * Installiert und baut die Node.js-Anwendung des Vhosts und traegt den
	 * Lauf als {@link NodeDeploy} ein.
	 */
	private void nodeDeploy(GitRepository repo, Vhost vhost, Server server)
	{
		NodeSettings settings = vhost.getNodeSettings();
		if (settings == null)
			return; // keine Node.js-Anwendung
		if (!nodePorts.unitEntsteht(vhost))
			return; // keine Unit fuer diesen Vhost
		NodeDeploy lauf = new NodeDeploy();
		lauf.setVhostId(vhost.getId());
		// The row is saved before the command is sent, so the callback can find it later by its
		// generated id.
		lauf = deploys.save(lauf);
		// Plain values are captured for the callback instead of the vhost entity.
		final long deployId = lauf.getId();
		final long vhostId = vhost.getId();
		final String hostname = vhost.getHostname();

		// Fehlende Befehle werden als leere Zeichenketten uebergeben.
		Map<String, String> args = new LinkedHashMap<>();
		args.put("unixUser", vhost.getSubscription().getUnixUser());
		// Example: directory "/srv/a" with working dir "app" gives "/srv/a/app".
		args.put("workDir", vhost.getDirectory() + "/" + settings.getWorkingDir());
		args.put("nodeVersion", settings.getVersion());
		args.put("installCommand", nz(settings.getInstallCommand()));
		args.put("buildCommand", nz(settings.getBuildCommand()));
		args.put("unit", nodeUnit(vhost));

		apply.commandAsync(server.getId(), CommandType.COMMAND_NODE_DEPLOY, args, DEPLOY_TIMEOUT,
				"Node.js-Anwendung von " + hostname + " deployen (neuer Stand aus " + repo.getFullName() + ")",
				(payload, fehler) -> self.getObject().deployAbschliessen(deployId, vhostId, hostname, payload, fehler));
	}

	/** Schreibt den Lauf fort, sobald der Node seinen Bericht abgegeben hat. */
	@Transactional
	public void deployAbschliessen(long deployId, long vhostId, String hostname, String payload, String fehler)
	{
		// If the row no longer exists, only the audit entry is written.
		deploys.findById(deployId).ifPresent(lauf -> {
			lauf.setStatus(fehler == null ? "SUCCEEDED" : "FAILED");
			// The node's output is stored even on failure, next to the error.
			lauf.setOutput(payload);
			lauf.setError(fehler);
			lauf.setFinishedAt(Instant.now());
			deploys.save(lauf);
		});
		// Recorded with a null user id under "system", since no request user is involved.
		audit.record(null, "system", "NODE_DEPLOY", "vhost", String.valueOf(vhostId),
				fehler == null ? "OK" : "FAILED",
				fehler == null ? hostname + " (nach dem Holen des Repositories)" : fehler);
	}

	// ---- Container: neu starten -------------------------------------------------------

	/**
	 * Startet die Container eines aktiven Docker- oder Mixed-Vhosts mit
	 * Compose-Datei neu — nur, wenn ihre Unit bereits laeuft.
	 */
	private void containerNeustart(GitRepository repo, Vhost vhost, Server server)
	{
		// Skips disabled vhosts and suspended subscriptions.
		if (!(vhost.isEnabled() && !vhost.getSubscription().isSuspended()))
			return; // kein Dienst, den man neu starten koennte
		// Only the "docker" runtime or mixed routing qualifies; a Node.js vhost without either
		// gets no restart.
		if (!("docker".equals(vhost.getRuntime()) || vhost.isMixedRouting()))
			return;
		DockerSettings settings = dockerSettings.findById(vhost.getId()).orElse(null);
		// A missing settings row, a null compose file or a blank compose file all mean there is
		// nothing to restart.
		if (settings == null || settings.getComposeYaml() == null || settings.getComposeYaml().isBlank())
			return;

		final long vhostId = vhost.getId();
		final String hostname = vhost.getHostname();
		apply.commandAsync(server.getId(), CommandType.COMMAND_PODMAN_UP,
				Map.of("unit", containerUnit(vhost), "nurWennAktiv", "true"), NEUSTART_TIMEOUT,
				"Container von " + hostname + " neu starten (neuer Stand aus " + repo.getFullName() + ")",
				(payload, fehler) -> self.getObject().neustartProtokollieren(vhostId, hostname, payload, fehler));
	}

	/** Haelt das Ergebnis fest; ein uebersprungener Neustart wird nicht protokolliert. */
	public void neustartProtokollieren(long vhostId, String hostname, String payload, String fehler)
	{
		// Only a successful run whose payload reports uebersprungen as true is left out of the
		// audit log.
		if (fehler == null && uebersprungen(payload))
			return; // nichts zu starten, nichts zu loggen
		audit.record(null, "system", "CONTAINER_RESTART", "vhost", String.valueOf(vhostId),
				fehler == null ? "OK" : "FAILED",
				fehler == null ? hostname + " (nach dem Holen des Repositories)" : fehler);
	}

	/** {@code true}, wenn der Node meldete, er habe nichts zu tun gehabt. */
	private boolean uebersprungen(String payload)
	{
		try
		{
			// A null or blank payload is parsed as an empty object, so it counts as not skipped
			// and gets audited.
			JsonNode n = json.readTree(payload == null || payload.isBlank() ? "{}" : payload);
			// asText turns both a JSON boolean true and the string "true" into "true", so either
			// form counts as skipped.
			return "true".equals(n.path("uebersprungen").asText());
		}
		catch (Exception e)
		{
			// An unparsable payload is treated as not skipped and is audited.
			return false;
		}
	}

	private static String nodeUnit(Vhost vhost)
	{
		// Example: subscription 7 and vhost 12 give kastra-node-sub7-12.service.
		return "kastra-node-sub" + vhost.getSubscription().getId() + "-" + vhost.getId() + ".service";
	}

	private static String containerUnit(Vhost vhost)
	{
		// Same pattern as nodeUnit: subscription 7 and vhost 12 give
		// kastra-podman-sub7-12.service.
		return "kastra-podman-sub" + vhost.getSubscription().getId() + "-" + vhost.getId() + ".service";
	}

	private static String nz(String s)
	{
		// Turns null into an empty string so the install and build arguments are never null.
		return s == null ? "" : s;
	}
}
