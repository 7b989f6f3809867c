/*
 * Serves admin-only REST endpoints for notification channels, the most recent alert events and the
 * mail delivery settings. Every channel write sends the request fields through one merge step,
 * which checks kind, severity and target before the repository save. Each write then ends with an
 * audit entry naming the acting user. The probe endpoint first stores a pending event, then hands
 * its id and the single chosen channel to the alert service for immediate delivery. Delivery
 * settings have no table of their own: each is a key-value row, read with a fallback default and
 * written by insert-or-update.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.AlertChannel;
import com.galrono.kastra.domain.AlertEvent;
import com.galrono.kastra.domain.Setting;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.AlertChannelRepository;
import com.galrono.kastra.repo.AlertEventRepository;
import com.galrono.kastra.repo.SettingRepository;
import com.galrono.kastra.security.CurrentUser;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Meldewege, gesendete Meldungen und Versandeinstellungen. Lesen und Schreiben nur als Admin.
 */
@RestController
@RequestMapping("/api/v1/alerts")
@PreAuthorize("hasRole('ADMIN')")
public class AlertController {

    /**
     * Accepted channel kinds in their normalized lowercase form. The list also supplies the text
     * of the validation hint, joined as "email und webhook".
     */
    private static final List<String> ARTEN = List.of("email", "webhook");
    /**
     * Accepted minimum severities, compared after the request value is lowercased and trimmed, so
     * " Critical" is accepted as "critical".
     */
    private static final List<String> STUFEN = List.of("warning", "critical");

    private final AlertChannelRepository channels;
    private final AlertEventRepository events;
    private final SettingRepository settings;
    private final AlertService alerts;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public AlertController(AlertChannelRepository channels, AlertEventRepository events,
                           SettingRepository settings, AlertService alerts, AuditService audit,
                           CurrentUser currentUser) {
        this.channels = channels;
        this.events = events;
        this.settings = settings;
        this.alerts = alerts;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    /**
     * Every field is nullable, and in the merge step a null field leaves the stored value
     * unchanged. An update can therefore send only the fields it changes, such as just
     * enabled=false.
     */
    public record ChannelRequest(String label, String kind, String target, String minSeverity,
                                 String secret, Boolean enabled) {
    }

    @Transactional(readOnly = true)
    @GetMapping("/channels")
    public List<Map<String, Object>> channels() {
        // Loads every channel and renders each with channelOf, so a secret appears only as the
        // secretSet flag.
        return channels.findAll().stream().map(AlertController::channelOf).toList();
    }

    @Transactional
    @PostMapping("/channels")
    public Map<String, Object> create(@RequestBody ChannelRequest body) {
        var channel = new AlertChannel();
        // Merging with neu=true lets an empty label be filled from kind and target. A validation
        // error thrown here stops the method before anything is saved.
        uebernehmen(channel, body, true);
        channels.save(channel);
        // The id is read only after the save, so the audit entry carries the stored channel's id.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "ALERT_CHANNEL_CREATE", "alert_channel", String.valueOf(channel.getId()),
                "OK", channel.getKind() + " " + channel.getTarget());
        return channelOf(channel);
    }

    @Transactional
    @PutMapping("/channels/{id}")
    public Map<String, Object> update(@PathVariable long id, @RequestBody ChannelRequest body) {
        var channel = channels.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Dieser Weg existiert nicht."));
        // Unlike create, an update never fills in the label itself, so a blank label sent by the
        // client is kept as sent.
        uebernehmen(channel, body, false);
        channels.save(channel);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "ALERT_CHANNEL_UPDATE", "alert_channel", String.valueOf(id),
                "OK", channel.getKind() + " " + channel.getTarget());
        return channelOf(channel);
    }

    @Transactional
    @DeleteMapping("/channels/{id}")
    public Map<String, Object> delete(@PathVariable long id) {
        var channel = channels.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Dieser Weg existiert nicht."));
        // The loaded entity is deleted rather than just the id, so its target is still available
        // for the audit detail.
        channels.delete(channel);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "ALERT_CHANNEL_DELETE", "alert_channel", String.valueOf(id),
                "OK", channel.getTarget());
        return Map.of("deleted", true);
    }

    /** Schickt sofort eine Probemeldung über diesen Weg. */
    @PostMapping("/channels/{id}/test")
    public Map<String, Object> test(@PathVariable long id) {
        var channel = channels.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Dieser Weg existiert nicht."));
        // The probe is built as a regular alert event with kind TEST and a key derived from the
        // channel id, e.g. "TEST:7" for channel 7, so it appears in the events list like any other
        // alert.
        var probe = new AlertEvent();
        probe.setKind("TEST");
        probe.setSeverity("warning");
        probe.setAlertKey("TEST:" + id);
        probe.setSubject("Probemeldung von Kastra");
        probe.setDetail("Diese Meldung wurde von Hand ausgelöst. Kommt sie an, ist der Weg richtig eingerichtet.");
        probe.setStatus("PENDING");
        // The probe must be saved first because the alert service receives only its id, together
        // with a list holding just this one channel.
        events.save(probe);
        var nachher = alerts.zustellenJetzt(probe.getId(), List.of(channel));
        // When the service returns no event, the response falls back to the probe as it was saved,
        // which still carries status PENDING.
        if (nachher == null) {
            nachher = probe;
        }
        var m = new LinkedHashMap<String, Object>();
        m.put("status", nachher.getStatus());
        m.put("delivery", nachher.getDelivery());
        // The audit outcome is OK only for status SENT. Any other status, including PENDING from
        // the fallback, is recorded as FAILED, with the delivery text as detail.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "ALERT_TEST", "alert_channel", String.valueOf(id),
                "SENT".equals(nachher.getStatus()) ? "OK" : "FAILED",
                nachher.getDelivery());
        return m;
    }

    @Transactional(readOnly = true)
    @GetMapping("/events")
    public List<Map<String, Object>> events() {
        // Returns at most the 50 newest events, newest first, as the derived repository query
        // orders them by creation time descending.
        return events.findTop50ByOrderByCreatedAtDesc().stream()
                .map(AlertController::eventOf).toList();
    }

    /** Einstellungen, die für den Versand gebraucht werden. */
    public record SettingsRequest(Integer cooldownMinutes, String smtpHost, Integer smtpPort,
                                  String smtpUser, String smtpPassword, Boolean smtpStarttls,
                                  String from) {
    }

    @Transactional(readOnly = true)
    @GetMapping("/settings")
    public Map<String, Object> settings() {
        var m = new LinkedHashMap<String, Object>();
        // The cooldown is taken from the alert service, unlike the other values, which are read
        // straight from setting rows with a fixed fallback.
        m.put("cooldownMinutes", alerts.cooldownMinutes());
        m.put("smtpHost", wert("alert.smtp.host", "localhost"));
        // The stored port string is parsed here. saveSettings only ever writes it from a
        // range-checked Integer, for example "587".
        m.put("smtpPort", Integer.parseInt(wert("alert.smtp.port", "25")));
        m.put("smtpUser", wert("alert.smtp.user", ""));
        // Only whether a password exists is exposed, never its value. A blank stored value counts
        // as not set.
        m.put("smtpPasswordSet", !wert("alert.smtp.password", "").isBlank());
        m.put("smtpStarttls", Boolean.parseBoolean(wert("alert.smtp.starttls", "false")));
        m.put("from", wert("alert.from", "kastra@localhost"));
        return m;
    }

    @Transactional
    @PutMapping("/settings")
    public Map<String, Object> saveSettings(@RequestBody SettingsRequest body) {
        // Each field is applied only when present, so a body with just smtpPort changes only the
        // port row.
        if (body.cooldownMinutes() != null) {
            // The upper bound 1440 is the number of minutes in a day (24 × 60). Per the field
            // hint, 0 turns the cooldown off.
            if (body.cooldownMinutes() < 0 || body.cooldownMinutes() > 1440) {
                // The exception is unchecked and the method is transactional, so rows already
                // written earlier in this request are rolled back. The "nothing was changed"
                // wording of the message relies on this.
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Die Sperrfrist muss zwischen 0 und 1440 Minuten liegen. Es wurde nichts geändert.")
                        .field("cooldownMinutes", "0 schaltet die Sperre ab");
            }
            setzen("alert.cooldownMinutes", String.valueOf(body.cooldownMinutes()));
        }
        if (body.smtpHost() != null) setzen("alert.smtp.host", body.smtpHost().trim());
        if (body.smtpPort() != null) {
            // Valid TCP ports run from 1 to 65535. When 0 or 70000 is rejected here, cooldown and
            // host may already have been written in this transaction, and the rollback undoes
            // them.
            if (body.smtpPort() < 1 || body.smtpPort() > 65535) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Der Port liegt außerhalb des gültigen Bereichs. Es wurde nichts geändert.");
            }
            setzen("alert.smtp.port", String.valueOf(body.smtpPort()));
        }
        if (body.smtpUser() != null) setzen("alert.smtp.user", body.smtpUser().trim());
        // Das Passwort wird nur geändert, wenn ein neues genannt wird. Leer heißt: behalten.
        if (body.smtpPassword() != null && !body.smtpPassword().isBlank()) {
            // The password is stored untrimmed, unlike host, user and sender, so leading or
            // trailing spaces stay part of it.
            setzen("alert.smtp.password", body.smtpPassword());
        }
        if (body.smtpStarttls() != null) {
            setzen("alert.smtp.starttls", String.valueOf(body.smtpStarttls()));
        }
        if (body.from() != null) setzen("alert.from", body.from().trim());
        // Host and port are read back from the rows after writing, so the detail shows the
        // resulting pair, e.g. "SMTP mail.example.de:587", even when the request changed only one
        // of them.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "ALERT_SETTINGS", "setting", "alert", "OK",
                "SMTP " + wert("alert.smtp.host", "") + ":" + wert("alert.smtp.port", ""));
        // Answers with the same view as the GET endpoint, so the password again appears only as
        // smtpPasswordSet.
        return settings();
    }

    // Werte ohne eigene Tabelle: je ein Setting-Eintrag unter seinem Schlüssel.

    private String wert(String key, String fallback) {
        // An absent row yields the fallback. A row that exists is returned as stored, even if its
        // value is empty.
        return settings.findById(key).map(Setting::getValue).orElse(fallback);
    }

    private void setzen(String key, String value) {
        // Insert-or-update: an existing row is overwritten; otherwise a new Setting is created
        // under this key before the value is set.
        var s = settings.findById(key).orElseGet(() -> {
            var neu = new Setting();
            neu.setKey(key);
            return neu;
        });
        s.setValue(value);
        settings.save(s);
    }

    /**
     * The neu flag controls only the default label. Every other field follows the same rule, where
     * null means keep the current value.
     */
    private static void uebernehmen(AlertChannel channel, ChannelRequest body, boolean neu) {
        if (body.label() != null) channel.setLabel(body.label().trim());
        if (body.kind() != null) {
            // Normalizing before the membership check accepts "Webhook " and stores it as
            // "webhook". The error message still quotes the original input.
            var art = body.kind().toLowerCase(Locale.ROOT).trim();
            if (!ARTEN.contains(art)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Unbekannte Art \"" + body.kind() + "\". Es wurde nichts gespeichert.")
                        .hint("Möglich sind " + String.join(" und ", ARTEN) + ".");
            }
            channel.setKind(art);
        }
        if (body.minSeverity() != null) {
            var stufe = body.minSeverity().toLowerCase(Locale.ROOT).trim();
            if (!STUFEN.contains(stufe)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Unbekannte Dringlichkeit \"" + body.minSeverity()
                                + "\". Es wurde nichts gespeichert.")
                        .hint("Möglich sind warning und critical.");
            }
            channel.setMinSeverity(stufe);
        }
        if (body.target() != null) channel.setTarget(body.target().trim());
        // Ein leeres Geheimnis löscht den Wert; fehlt das Feld, bleibt er.
        if (body.secret() != null) channel.setSecret(body.secret().isBlank() ? null : body.secret());
        if (body.enabled() != null) channel.setEnabled(body.enabled());
        if (neu && (channel.getLabel() == null || channel.getLabel().isBlank())) {
            channel.setLabel(channel.getKind() + " " + channel.getTarget());
        }
        // The target is checked against the merged channel. An update that changes only the kind
        // to email therefore still checks the existing target as a mail address.
        pruefeZiel(channel);
    }

    private static void pruefeZiel(AlertChannel channel) {
        // A missing target is treated like an empty one, so a new channel without a target is
        // rejected.
        var ziel = channel.getTarget() == null ? "" : channel.getTarget().trim();
        if (ziel.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Ohne Ziel geht keine Meldung hinaus. Es wurde nichts gespeichert.");
        }
        if ("email".equals(channel.getKind())) {
            if (!ziel.matches("[^@\\s]+@[^@\\s.]+\\.[^@\\s]+")) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "\"" + ziel + "\" ist keine Mailadresse. Es wurde nichts gespeichert.")
                        .field("target", "z. B. rufbereitschaft@example.de");
            }
            // Mail channels end here. Every other kind, including a channel whose kind is still
            // null, is checked below as a webhook URL.
            return;
        }
        try {
            // URI.create throws IllegalArgumentException on malformed syntax. The two checks below
            // throw the same type, so one catch turns all three cases into the same validation
            // error.
            var uri = URI.create(ziel);
            if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
                throw new IllegalArgumentException("kein http oder https");
            }
            if (uri.getHost() == null) {
                throw new IllegalArgumentException("kein Rechnername");
            }
        } catch (IllegalArgumentException e) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "\"" + ziel + "\" ist keine gültige Adresse für einen Webhook. Es wurde nichts gespeichert.")
                    .field("target", "z. B. https://chat.example.de/hooks/abc");
        }
    }

    private static Map<String, Object> channelOf(AlertChannel c) {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", c.getId());
        m.put("label", c.getLabel());
        m.put("kind", c.getKind());
        m.put("target", c.getTarget());
        m.put("minSeverity", c.getMinSeverity());
        // Geheimniswerte nie zurückgeben, nicht einmal den Anfang.
        m.put("secretSet", c.getSecret() != null && !c.getSecret().isBlank());
        m.put("enabled", c.isEnabled());
        m.put("createdAt", c.getCreatedAt());
        return m;
    }

    /**
     * Renders an alert event including its status and delivery text, the same two fields the probe
     * endpoint reports.
     */
    private static Map<String, Object> eventOf(AlertEvent e) {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", e.getId());
        m.put("kind", e.getKind());
        m.put("severity", e.getSeverity());
        m.put("key", e.getAlertKey());
        m.put("subject", e.getSubject());
        m.put("detail", e.getDetail());
        m.put("resolved", e.isResolved());
        m.put("status", e.getStatus());
        m.put("delivery", e.getDelivery());
        m.put("createdAt", e.getCreatedAt());
        return m;
    }
}
