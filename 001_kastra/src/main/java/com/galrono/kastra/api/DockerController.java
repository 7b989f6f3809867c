/*
 * Reads and saves the compose file and published port of a domain (DockerSettings, keyed by the
 * vhost id). save checks the file with ComposeValidator against the subscription's home and the
 * ports of the domain's container routes before anything is stored; the first violation refuses
 * the save with its line, message and hint, and detail lists all of them. A saved file is audited
 * and, if the subscription has a server, rolled out asynchronously.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.DockerSettings;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostRoute;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.ComposeValidator;
import com.galrono.kastra.provisioning.RouteService;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.repo.DockerSettingsRepository;
import com.galrono.kastra.security.CurrentUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Compose-Datei und veröffentlichter Port einer Domain. */
@RestController
@RequestMapping("/api/v1/domains/{vhostId}/docker")
public class DockerController {

    private final VhostService vhostService;
    private final RouteService routeService;
    private final DockerSettingsRepository dockerSettings;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public DockerController(VhostService vhostService, RouteService routeService,
                            DockerSettingsRepository dockerSettings, ApplyService apply,
                            AuditService audit, CurrentUser currentUser) {
        this.vhostService = vhostService;
        this.routeService = routeService;
        this.dockerSettings = dockerSettings;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> get(@PathVariable long vhostId) {
        // requireVisible checks that the caller may see the domain before its settings are read;
        // the settings row has the same id as the vhost.
        Vhost vhost = vhostService.requireVisible(vhostId);
        DockerSettings d = dockerSettings.findById(vhostId).orElse(null);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("vhostId", vhostId);
        m.put("hostname", vhost.getHostname());
        m.put("runtime", vhost.getRuntime());
        // A domain without a settings row is still answered: configured is false, the compose text
        // is empty and the port is null.
        m.put("configured", d != null);
        m.put("composeYaml", d == null ? "" : d.getComposeYaml());
        m.put("publishedPort", d == null ? null : d.getPublishedPort());
        return m;
    }

    public record DockerRequest(String composeYaml, Integer publishedPort) {}

    @Transactional
    @PutMapping
    public Map<String, Object> save(@PathVariable long vhostId, @RequestBody DockerRequest body) {
        Vhost vhost = vhostService.requireVisible(vhostId);
        // A missing compose text is treated as empty and still goes through validation.
        String compose = body.composeYaml() == null ? "" : body.composeYaml();
        // Only routes that target the container and have a port count; these are the ports
        // checkPorts checks the compose file against.
        List<Integer> ports = routeService.liste(vhostId).stream()
                .filter(r -> VhostRoute.ZIEL_CONTAINER.equals(r.getTargetKind()))
                .map(VhostRoute::getPort).filter(Objects::nonNull).toList();

        // The result is copied into a new list so that the port violations can be added to the
        // ones found for the subscription's home directory.
        List<ComposeValidator.Violation> verstoesse = new ArrayList<>(
                ComposeValidator.validate(compose, vhost.getSubscription().getHomeDir()));
        verstoesse.addAll(ComposeValidator.checkPorts(compose, ports));
        if (!verstoesse.isEmpty()) {
            // The first violation supplies the message, the hint and the source line; a line of
            // zero or less means no line and is passed as null. The detail lists every violation,
            // one per line, for example "Zeile 4: …" followed by a violation without a line.
            ComposeValidator.Violation v = verstoesse.get(0);
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, v.message() + " Es wurde nichts gespeichert.")
                    .hint(v.hint())
                    .source(null, v.line() > 0 ? v.line() : null)
                    .detail(verstoesse.stream()
                            .map(x -> (x.line() > 0 ? "Zeile " + x.line() + ": " : "") + x.message())
                            .collect(Collectors.joining("\n")));
        }

        // If a row exists it is updated, otherwise a new one is created; setting the vhost id
        // either way keys a new row to the domain.
        DockerSettings d = dockerSettings.findById(vhostId).orElseGet(DockerSettings::new);
        d.setVhostId(vhostId);
        d.setComposeYaml(compose);
        // The published port is stored as sent, null included; only the compose file is checked
        // above.
        d.setPublishedPort(body.publishedPort());
        dockerSettings.save(d);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "DOCKER_UPDATE",
                "vhost", String.valueOf(vhostId), "OK", vhost.getHostname());

        // A rollout is queued only when the subscription has a server, and it runs asynchronously,
        // so the answer does not wait for the node.
        Server server = vhost.getSubscription().getServer();
        if (server != null) {
            apply.applyAsync(server.getId(), vhost.getSubscription().getId(), vhostId,
                    "Compose-Datei von " + vhost.getHostname() + " geändert");
        }
        // The answer is built by get, so a save returns the same shape as a read and shows the
        // values just stored.
        return get(vhostId);
    }
}
