/*
 * Holds the Docker settings for one Vhost in docker_settings, keyed by the vhost id itself, with
 * plain getters and setters instead of Lombok.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/** Docker-Einstellungen je Vhost: Compose-YAML und veroeffentlichter Host-Port. */
@Entity
@Table(name = "docker_settings")
public class DockerSettings {

    /**
     * Not generated, so the caller must set it before saving. It is a bare id with no mapped
     * relation to Vhost.
     */
    @Id
    @Column(name = "vhost_id")
    private Long vhostId;

    @Column(name = "compose_yaml", nullable = false)
    private String composeYaml = "";

    @Column(name = "published_port")
    private Integer publishedPort;

    public Long getVhostId() { return vhostId; }
    public String getComposeYaml() { return composeYaml; }
    public Integer getPublishedPort() { return publishedPort; }
    public void setVhostId(final Long vhostId) { this.vhostId = vhostId; }
    public void setComposeYaml(final String composeYaml) { this.composeYaml = composeYaml; }
    public void setPublishedPort(final Integer publishedPort) { this.publishedPort = publishedPort; }
}
