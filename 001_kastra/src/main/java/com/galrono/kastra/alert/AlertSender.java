/*
 * Delivers one alert over one channel. An email channel gets the message's subject and plain text
 * over SMTP, with host, port, login, STARTTLS and sender read from the alert.smtp.* and alert.from
 * setting rows on every call (same defaults as AlertController shows). A webhook channel gets the
 * JSON body as an HTTP POST; when the channel has a secret, the body is signed with HMAC-SHA256
 * and the hex digest goes along as "X-Kastra-Signature: sha256=<hex>". senden returns a short
 * delivery note and throws when the delivery failed; AlertService records either.
 */
package com.galrono.kastra.alert;

import com.galrono.kastra.domain.AlertChannel;
import com.galrono.kastra.domain.Setting;
import com.galrono.kastra.repo.SettingRepository;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

/** Stellt eine Meldung über einen Weg zu: Mail per SMTP oder Webhook per HTTP-POST. */
@Service
public class AlertSender {

    /** Kopfzeile mit der Signatur des Rumpfs, wenn der Webhook ein Geheimnis hat. */
    public static final String SIGNATUR = "X-Kastra-Signature";

    private static final int TIMEOUT_MS = 15_000;

    private final SettingRepository settings;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(TIMEOUT_MS))
            .build();

    public AlertSender(SettingRepository settings) {
        this.settings = settings;
    }

    /**
     * Stellt zu und liefert eine kurze Notiz zur Zustellung, nie {@code null}.
     *
     * @throws MessagingException wenn der Mailserver die Mail nicht annimmt
     * @throws IOException wenn der Webhook nicht erreichbar ist oder nicht mit 2xx antwortet
     */
    public String senden(AlertChannel channel, AlertText.Nachricht nachricht, String rumpf)
            throws MessagingException, IOException {
        return switch (channel.getKind()) {
            case "email" -> mail(channel.getTarget(), nachricht);
            case "webhook" -> webhook(channel, rumpf);
            default -> throw new IllegalArgumentException("Unbekannte Art \"" + channel.getKind() + "\"");
        };
    }

    private String mail(String an, AlertText.Nachricht nachricht) throws MessagingException {
        String host = wert("alert.smtp.host", "localhost");
        String port = wert("alert.smtp.port", "25");
        String user = wert("alert.smtp.user", "");
        String starttls = String.valueOf(Boolean.parseBoolean(wert("alert.smtp.starttls", "false")));

        Properties p = new Properties();
        p.put("mail.smtp.host", host);
        p.put("mail.smtp.port", port);
        p.put("mail.smtp.auth", String.valueOf(!user.isBlank()));
        // Mit STARTTLS wird es auch verlangt: kein stiller Rückfall auf Klartext.
        p.put("mail.smtp.starttls.enable", starttls);
        p.put("mail.smtp.starttls.required", starttls);
        p.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT_MS));
        p.put("mail.smtp.timeout", String.valueOf(TIMEOUT_MS));
        p.put("mail.smtp.writetimeout", String.valueOf(TIMEOUT_MS));

        MimeMessage m = new MimeMessage(Session.getInstance(p));
        m.setFrom(new InternetAddress(wert("alert.from", "kastra@localhost")));
        m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(an));
        m.setSubject(nachricht.betreff(), "UTF-8");
        m.setText(nachricht.text(), "UTF-8");
        m.setSentDate(new Date());
        if (user.isBlank()) {
            Transport.send(m);
        } else {
            Transport.send(m, user, wert("alert.smtp.password", ""));
        }
        return "an " + an + " über " + host + ":" + port;
    }

    private String webhook(AlertChannel channel, String rumpf) throws IOException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(channel.getTarget()))
                .timeout(Duration.ofMillis(TIMEOUT_MS))
                .header("Content-Type", "application/json")
                .header("User-Agent", "kastra")
                .POST(HttpRequest.BodyPublishers.ofString(rumpf, StandardCharsets.UTF_8));
        if (channel.getSecret() != null && !channel.getSecret().isBlank()) {
            b.header(SIGNATUR, "sha256=" + hmac(channel.getSecret(), rumpf));
        }
        HttpResponse<String> res;
        try {
            res = http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Zustellung an " + channel.getTarget() + " unterbrochen", e);
        } catch (IOException e) {
            // Ein Verbindungsfehler kommt oft ohne eigenen Text; die Meldung nennt dann Ziel und Art.
            throw new IOException(channel.getTarget() + " nicht erreichbar: " + e, e);
        }
        if (res.statusCode() < 200 || res.statusCode() >= 300) {
            String antwort = res.body() == null ? "" : res.body().strip();
            throw new IOException("HTTP " + res.statusCode() + " von " + channel.getTarget()
                    + (antwort.isEmpty() ? "" : ": " + antwort));
        }
        return "HTTP " + res.statusCode();
    }

    /** HMAC-SHA256 des UTF-8-Rumpfs, als Kleinbuchstaben-Hex. */
    static String hmac(String secret, String rumpf) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(rumpf.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 ist nicht verfügbar", e);
        }
    }

    private String wert(String key, String fallback) {
        return settings.findById(key).map(Setting::getValue).orElse(fallback);
    }
}
