/*
 * Holds per-vhost run settings (entrypoint, working directory, port, environment, install and
 * build commands) in a row keyed by the vhost's id.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(name = "node_settings")
public class NodeSettings {

    @Id
    @Column(name = "vhost_id")
    private Long vhostId;

    /**
     * MapsId shares the primary key with the vhost, so setting vhost is enough and vhostId is
     * taken from it on persist.
     */
    @MapsId
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    @Column(nullable = false)
    private String version = "";

    @Column(nullable = false)
    private String entrypoint = "server.js";

    @Column(name = "working_dir", nullable = false)
    private String workingDir = "app";

    private Integer port;

    /**
     * Held as a string but written as jsonb through Hibernate's JSON type, so any value must be
     * valid JSON.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb", nullable = false)
    private String env = "{}";

    @Column(name = "install_command", nullable = false)
    private String installCommand = "npm ci";

    @Column(name = "build_command")
    private String buildCommand;
}
