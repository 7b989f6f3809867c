/*
 * Binds the kastra.* settings (application.yml, environment, /etc/kastra/control-plane.env) into
 * nested groups: operating layers, gRPC ports, session, login lockout, WebAuthn, acme-dns, GitHub,
 * port ranges and paths. Every group is created up front and lists start empty, so callers never
 * see null. The defaults below are the ones a local start uses when nothing is configured.
 * The kastra.cluster.* keys are read with @Value and are not part of this class.
 */
package com.galrono.kastra.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Einstellungen unter {@code kastra.*}. */
@Getter
@Setter
@ConfigurationProperties(prefix = "kastra")
public class KastraProperties {

    private Betrieb betrieb = new Betrieb();
    private Grpc grpc = new Grpc();
    private Session session = new Session();
    private Security security = new Security();
    private Webauthn webauthn = new Webauthn();
    private AcmeDns acmeDns = new AcmeDns();
    private Github github = new Github();
    private Ports ports = new Ports();
    private Paths paths = new Paths();

    /** Betriebsebenen, die sich abschalten lassen (siehe {@link com.galrono.kastra.config.Betrieb}). */
    @Getter
    @Setter
    public static class Betrieb {
        private boolean kunden = true;
        private boolean reseller = true;
        private boolean subscriptions = true;
        private boolean nodes = true;
    }

    /** Ports des Agent-gRPC-Servers: mTLS und Erstanmeldung. */
    @Getter
    @Setter
    public static class Grpc {
        private int port = 9443;
        private int enrollPort = 9444;
    }

    /** Sitzungs-Cookie: leeres Geheimnis heißt Zufallswert je Start (sonst mindestens 64 Byte). */
    @Getter
    @Setter
    public static class Session {
        private String secret = "";
        private int ttlMinutes = 480;
    }

    /** Sperre nach Fehlanmeldungen. */
    @Getter
    @Setter
    public static class Security {
        private int maxFailedLogins = 5;
        private int lockoutMinutes = 15;
    }

    /** Passkeys; die Origins dienen zugleich als Herkunftsliste und als Panel-Adresse. */
    @Getter
    @Setter
    public static class Webauthn {
        private String rpId = "localhost";
        private String rpName = "Kastra";
        private List<String> origins = new ArrayList<>();
        private int challengeTtlSeconds = 300;
    }

    /** Eingebauter acme-dns-Dienst für DNS-01-Prüfungen. */
    @Getter
    @Setter
    public static class AcmeDns {
        private String apiUrl = "";
        private String zone = "";
        private int ttl = 60;
        private int soaMinimum = 60;
        private int werte = 2;
        private int rateProKonto = 30;
        private int rateProAdresse = 60;
    }

    /** GitHub-Anbindung (OAuth-App oder Gerätecode). */
    @Getter
    @Setter
    public static class Github {
        private String apiBase = "https://api.github.com";
        private String webBase = "https://github.com";
        private String clientId = "";
        private String clientSecret = "";
        private String panelUrl = "";
    }

    /** Portbereiche auf den Nodes. */
    @Getter
    @Setter
    public static class Ports {
        private int apacheBase = 9000;
        private int nodeRangeStart = 20000;
        private int nodeRangeEnd = 20999;
        private int dockerRangeStart = 21000;
        private int dockerRangeEnd = 21999;
        private int wildflyHttp = 8080;
        private int wildflyHttps = 8443;
        private int wildflyManagement = 9990;
        private List<Integer> reserviert = new ArrayList<>();
    }

    /** Verzeichnisse auf den Nodes. */
    @Getter
    @Setter
    public static class Paths {
        private String wwwRoot = "/var/www/vhosts";
    }
}
