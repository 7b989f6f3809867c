/*
 * The databases linked to the container of a domain, over ContainerDatabaseService: list, link a
 * database and one of its users to a compose service, unlink, preview of the compose override and
 * the .env lines, and the live status from the node. Each service method checks access itself,
 * so the endpoints only pass the request on.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.provisioning.ContainerDatabaseService;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Datenbanken am Container einer Domain. */
@RestController
@RequestMapping("/api/v1/domains/{vhostId}/container-datenbanken")
public class ContainerDatabaseController {

    private final ContainerDatabaseService service;

    public ContainerDatabaseController(ContainerDatabaseService service) {
        this.service = service;
    }

    @GetMapping
    public List<Map<String, Object>> liste(@PathVariable long vhostId) {
        return service.liste(vhostId);
    }

    /** Ohne {@code dbUserId} der erste Benutzer der Datenbank, ohne {@code vorlage} standard. */
    public record LinkRequest(long databaseId, Long dbUserId, String service, String envPrefix, String vorlage) {}

    @PostMapping
    public Map<String, Object> verknuepfen(@PathVariable long vhostId, @RequestBody LinkRequest body) {
        return service.verknuepfen(vhostId, body.databaseId(), body.dbUserId(), body.service(),
                body.envPrefix(), body.vorlage());
    }

    @DeleteMapping("/{linkId}")
    public Map<String, Object> loesen(@PathVariable long vhostId, @PathVariable long linkId) {
        service.loesen(vhostId, linkId);
        return Map.of("status", "deleted", "id", linkId);
    }

    @GetMapping("/vorschau")
    public Map<String, Object> vorschau(@PathVariable long vhostId) {
        return service.vorschau(vhostId);
    }

    @GetMapping("/status")
    public Map<String, Object> status(@PathVariable long vhostId) {
        return service.status(vhostId);
    }
}
