/*
 * One application-wide key/value setting, such as alert.cooldownMinutes or audit.keepDays. The key
 * is assigned by the caller; the value is free text that each reader parses itself.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Einstellung ohne eigene Tabelle: ein Wert unter seinem Schlüssel. */
@Getter
@Setter
@Entity
@Table(name = "setting")
public class Setting {

    /** Not generated; the caller sets it before the first save. */
    @Id
    @Column(name = "key")
    private String key;

    /** Stored as written; an empty string is a value of its own, distinct from a missing row. */
    @Column(name = "value")
    private String value;
}
