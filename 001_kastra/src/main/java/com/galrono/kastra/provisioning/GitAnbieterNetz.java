/*
 * Turns an unauthenticated HTTP request to a provider's address into an Erreichbarkeit result and
 * never throws. pruefe parses the host and sends a GET with a 15-second timeout. It either maps a
 * network exception through fehler or hands status and body to ergebnis. fehler classifies the
 * exception with art and attaches the cause chain built by kette as detail. ergebnis reads an
 * optional version field from a successful JSON answer. The shared ObjectMapper is the only state,
 * and it is only read from.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.time.Duration;

import javax.net.ssl.SSLException;

/**
 * Netzhilfen für die Erreichbarkeitsprüfung der Git-Anbieter.
 */
final class GitAnbieterNetz {

    /**
     * Woran eine Verbindung scheiterte.
     */
    enum Art { NAME, ROUTE, TLS, ANDERES }

    /**
     * Used only for readTree. Once configured, an ObjectMapper can be shared between threads, so
     * one instance serves all calls.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private GitAnbieterNetz() {
    }

    /**
     * Ordnet eine Ausnahme anhand ihrer Ursachenkette ein: Namensfehler vor TLS-Fehlern vor
     * Verbindungsfehlern.
     */
    static Art art(Throwable t) {
        // Each category scans the whole cause chain before the next category is tried, so
        // precedence depends on category, not on position. A ConnectException wrapping an
        // UnknownHostException, for example, yields NAME.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof UnresolvedAddressException
                    || c instanceof UnknownHostException) {
                return Art.NAME;
            }
        }
        // TLS-Fehler gehen Verbindungsfehlern vor.
        for (Throwable c = t; c != null; c = c.getCause()) {
            // An SSLException anywhere in the chain wins over a refused connection or a timeout
            // found elsewhere in it.
            if (c instanceof SSLException || c instanceof CertificateException) {
                return Art.TLS;
            }
        }
        for (Throwable c = t; c != null; c = c.getCause()) {
            // HttpConnectTimeoutException is a subclass of HttpTimeoutException, so both connect
            // and response timeouts map to ROUTE.
            if (c instanceof NoRouteToHostException
                    || c instanceof ConnectException
                    || c instanceof HttpConnectTimeoutException
                    || c instanceof HttpTimeoutException
                    || c instanceof SocketTimeoutException) {
                return Art.ROUTE;
            }
        }
        // A chain with no recognised exception is classified as ANDERES.
        return Art.ANDERES;
    }

    /**
     * Die Adresse und die Ursachenkette, eine Ausnahme je Zeile, als Detail für die Meldung.
     */
    static String kette(String url, Throwable t) {
        // The output starts with the url and adds one line per exception: the class name, followed
        // by ": message" when a message exists. A ConnectException without a message adds only its
        // class name.
        StringBuilder sb = new StringBuilder(url);
        for (Throwable c = t; c != null; c = c.getCause()) {
            sb.append("\n").append(c.getClass().getName());
            if (c.getMessage() != null) sb.append(": ").append(c.getMessage());
            if (c.getCause() == c) break; // Selbstverweis beendet die Kette
        }
        return sb.toString();
    }

    /** Übersetzt einen Netzfehler in eine Meldung mit Hinweis für die Benutzerin. */
    static KastraException fehler(Throwable t, String url, String name, String host) {
        // The detail is built once, and every case keeps the original throwable as cause. Only
        // ANDERES comes without a hint.
        String detail = kette(url, t);
        return switch (art(t)) {
            case NAME -> KastraException.of(ErrorCode.GIT_PROVIDER_UNREACHABLE,
                            "Der Name " + host + " von " + name
                                    + " lässt sich nicht auflösen. Es wurde nichts geändert.")
                    .hint("Steht der Name nur im internen DNS, trage am Anbieter unter Einstellungen › Git eine feste Adresse ein.")
                    .detail(detail).cause(t);
            case ROUTE -> KastraException.of(ErrorCode.GIT_PROVIDER_UNREACHABLE,
                            name + " antwortet nicht. Es wurde nichts geändert.")
                    .hint("Gibt es eine Route zu " + host
                            + "? Liegt der Anbieter hinter einem Tunnel, muss der Tunnel auf diesem Rechner stehen.")
                    .detail(detail).cause(t);
            case TLS -> KastraException.of(ErrorCode.GIT_PROVIDER_TLS,
                            "Das Zertifikat von " + name + " passt nicht zum Namen " + host
                                    + " oder ist nicht vertrauenswürdig. Es wurde nichts geändert.")
                    .hint("Die Adresse des Anbieters muss den Namen nennen, auf den das Zertifikat ausgestellt ist, "
                            + "nicht die IP-Adresse.")
                    .detail(detail).cause(t);
            case ANDERES -> KastraException.of(ErrorCode.GIT_PROVIDER_UNREACHABLE,
                            name + " ist nicht erreichbar. Es wurde nichts geändert.")
                    .detail(detail).cause(t);
        };
    }

    /**
     * Ruft die Adresse ohne Anmeldung ab und macht aus Antwort oder Netzfehler eine
     * {@link GitAnbieterClient.Erreichbarkeit}.
     */
    static GitAnbieterClient.Erreichbarkeit pruefe(HttpClient http, String url, String name) {
        String host;
        try {
            // Parsed separately so that an unreadable address returns VALIDATION_FAILED before any
            // request is built. The host is then needed for the messages in fehler.
            host = URI.create(url).getHost();
        } catch (RuntimeException e) {
            return new GitAnbieterClient.Erreichbarkeit(ErrorCode.VALIDATION_FAILED.name(),
                    "Die Adresse " + url + " ist nicht lesbar.", null, e.getMessage(), null);
        }
        HttpResponse<String> res;
        try {
            // No credentials are sent, so the answer shows only whether something answers at this
            // address.
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("Accept", "application/json")
                    .header("User-Agent", "kastra")
                    .GET().build();
            res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Unterbrechung für den Aufrufer erhalten.
            Thread.currentThread().interrupt();
            // This catch must come before the general Exception catch, which would otherwise take
            // the InterruptedException too. The result carries no hint and no detail.
            return new GitAnbieterClient.Erreichbarkeit(ErrorCode.GIT_PROVIDER_UNREACHABLE.name(),
                    "Die Prüfung wurde abgebrochen.", null, null, null);
        } catch (Exception e) {
            // The exception from fehler is never thrown. Its code, message, hint and detail are
            // copied into the result, and fassung stays null.
            KastraException k = fehler(e, url, name, host);
            return new GitAnbieterClient.Erreichbarkeit(
                    k.code().name(), k.getMessage(), k.hint(), k.detail(), null);
        }
        return ergebnis(res.statusCode(), res.body(), url, name);
    }

    /**
     * Bewertet Status und Antworttext des Anbieters; ohne Netz, damit es sich einzeln prüfen lässt.
     *
     * @param status der HTTP-Status der Antwort
     */
    static GitAnbieterClient.Erreichbarkeit ergebnis(int status, String body, String url, String name) {
        // Example: 200 with a body whose version is "x" gives a null code and fassung "x". 404
        // falls to default and, being outside 200 to 299, gives GIT_PROVIDER_API_FAILED. 401 never
        // reaches the range check.
        return switch (status) {
            // Die API verlangt Anmeldung: erreichbar, aber ohne lesbare Fassung.
            case 401, 403 -> new GitAnbieterClient.Erreichbarkeit(
                    null, name + ZUGANG_HALB, null, null, null);
            default -> {
                if (status < 200 || status >= 300) {
                    yield new GitAnbieterClient.Erreichbarkeit(ErrorCode.GIT_PROVIDER_API_FAILED.name(),
                            name + " ist erreichbar, antwortet unter " + url
                                    + " aber mit HTTP " + status + ".",
                            "Stimmt die Adresse? Bei Forgejo liegt die API unter <Adresse>/api/v1.",
                            kurz(body), null);
                }
                // Die Fassung aus dem Feld "version" lesen, wenn die Antwort eines hat.
                String fassung = null;
                try {
                    // A null or blank body is read as an empty object, so a 204 answer counts as
                    // reachable with no version instead of failing to parse.
                    JsonNode n = JSON.readTree(body == null || body.isBlank() ? "{}" : body);
                    // hasNonNull skips a version that is JSON null, and asText turns a numeric
                    // version into text.
                    if (n.hasNonNull("version")) fassung = n.get("version").asText();
                } catch (Exception ignorieren) {
                    // ohne lesbare Fassung bleibt der Anbieter erreichbar
                }
                // Any 2xx status ends here with a null code, whether or not a version was found.
                yield new GitAnbieterClient.Erreichbarkeit(
                        null, name + " ist erreichbar.", null, null, fassung);
            }
        };
    }

    /**
     * Meldung bei 401/403: der Anbieter ist erreichbar, beantwortet die API aber nur mit Anmeldung.
     */
    private static final String ZUGANG_HALB =
            " ist erreichbar. Die Instanz beantwortet ihre API nur mit Anmeldung;"
                    + " die Fassung lässt sich deshalb nicht lesen.";

    /**
     * Kürzt einen Antworttext auf höchstens 2000 Zeichen.
     */
    static String kurz(String s) {
        // A missing body gives an empty detail rather than null.
        if (s == null) return "";
        // Example: a 2500-character body becomes its first 2000 characters plus " …", 2002
        // characters in all.
        return s.length() <= 2000 ? s : s.substring(0, 2000) + " …";
    }
}
