/*
 * Stores one JSON document of PHP directives per row, tagged with a server id and a PHP version
 * string, under a database-generated key.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "php_direktiven")
@Getter @Setter
public class PhpDirektiven {

  @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Long id;

  @Column(name = "server_id", nullable = false) private Long serverId;
  @Column(nullable = false) private String version;

  /**
   * The JSON is held as raw text; the JSON type code makes Hibernate bind it as JSON for the jsonb
   * column, so the string must be valid JSON.
   */
  @JdbcTypeCode(SqlTypes.JSON)
  @Column(nullable = false, columnDefinition = "jsonb")
  private String direktiven;

  @Column(name = "updated_at", nullable = false) private Instant updatedAt = Instant.now();
}
