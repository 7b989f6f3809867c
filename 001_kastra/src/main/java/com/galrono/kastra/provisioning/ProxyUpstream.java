/*
 * Validates a proxy target before it goes into an nginx proxy_pass line and returns the form to
 * write. normalize trims the input and rejects empty or over-long values and any whitespace,
 * control or directive-breaking character. It then sends unix: sockets to unixSocket (administrators
 * only) and everything else to httpZiel. httpZiel adds a missing http scheme, parses with java.net.URI and
 * passes host and port to pruefeZieladresse for the loopback and private-network rules. Every
 * rejection comes from ungueltig with PROXY_UPSTREAM_INVALID, except an empty target, which uses
 * PROXY_UPSTREAM_MISSING.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Prueft und formt das Ziel einer {@code proxy_pass}-Zeile, bevor es in eine nginx-Konfiguration wandert.
 *
 * <p>Abgewiesen werden Zeichen, die eine nginx-Direktive beenden oder erweitern koennten, fremde Schemata,
 * Zugangsdaten, Abfragen und Fragmente, Loopback-Ports ausserhalb der eigenen Zuteilung und Unix-Sockets
 * (ausser fuer Administratoren) sowie Adressen im privaten Netz.
 */
public final class ProxyUpstream {

    private ProxyUpstream() {
    }

    /**
     * Zeichen, die in einer nginx-Direktive nie stehen duerfen: Semikolon, Klammern, Anfuehrungszeichen,
     * Backslash, Backtick und {@code $}. Dazu kommen Steuerzeichen und Leerraum.
     */
    private static final String VERBOTEN = ";{}\"'\\`$";

    /**
     * The length is measured after trimming and before any scheme is added.
     */
    private static final int MAX_LAENGE = 255;

    /** Die beiden Portbereiche, die Kastra auf seiner Maschine selbst vergibt. */
    private static final int NODE_PORT_VON = 10_000;
    private static final int NODE_PORT_BIS = 19_999;
    private static final int DOCKER_PORT_VON = 20_000;
    private static final int DOCKER_PORT_BIS = 29_999;

    /**
     * Prueft einen Upstream-Wert.
     *
     * @param raw    Wert aus dem Portal/der API
     * @param eigenePorts Ports, die dieser Subscription zugeteilt sind; sie sind auf Loopback immer erreichbar
     * @param administrator darf Loopback-Ports ausserhalb der eigenen Zuteilung ansprechen
     * @return der gepruefte, normalisierte Wert fuer die nginx-Zeile
     */
    public static String normalize(String raw, Set<Integer> eigenePorts, boolean administrator) {
        // Both null and whitespace-only input end in the missing-target error.
        String wert = raw == null ? "" : raw.trim();
        if (wert.isEmpty()) {
            throw KastraException.of(ErrorCode.PROXY_UPSTREAM_MISSING,
                            "Es wurde kein Proxy-Ziel angegeben. Es wurde nichts gespeichert.")
                    .hint("Trage die Gegenstelle ein, zum Beispiel http://127.0.0.1:10000 oder unix:/run/dienst.sock.");
        }
        if (wert.length() > MAX_LAENGE) {
            throw ungueltig(wert, "Das Ziel ist länger als 255 Zeichen.", "Kürze die Adresse.");
        }
        for (int i = 0; i < wert.length(); i++) {
            char c = wert.charAt(i);
            // c <= 0x20 covers space, tab, line breaks and every ASCII control character, and 0x7F
            // is DEL. Characters above 0x7F are not rejected by this loop.
            if (c <= 0x20 || c == 0x7F || VERBOTEN.indexOf(c) >= 0) {
                throw ungueltig(wert,
                        "Das Ziel enthält ein Zeichen, das in einer nginx-Direktive nicht stehen darf.",
                        "Erlaubt sind Adressen ohne Leerraum und ohne die Zeichen ;{}\"'\\`$.");
            }
        }
        // The prefix test is case-sensitive, so anything other than lowercase unix: goes down the
        // HTTP path.
        if (wert.startsWith("unix:")) {
            return unixSocket(wert, administrator);
        }
        return httpZiel(wert, eigenePorts, administrator);
    }

    private static String unixSocket(String wert, boolean administrator) {
        // Ein Socket kann jedem Dienst und jedem Kunden auf der Maschine gehören; wie fremde
        // Loopback-Ports darf ihn nur ein Administrator ansprechen.
        if (!administrator) {
            throw ungueltig(wert, "Ein Unix-Socket als Ziel ist Administratoren vorbehalten.",
                    "Trage den Port deiner Anwendung ein, zum Beispiel http://127.0.0.1:10000.");
        }
        String pfad = wert.substring("unix:".length());
        // Only absolute socket paths are accepted, so unix:run/dienst.sock is refused.
        if (!pfad.startsWith("/")) {
            throw ungueltig(wert, "Der Socket-Pfad beginnt nicht mit \"/\".",
                    "Schreibe zum Beispiel unix:/run/dienst.sock.");
        }
        // Double slashes and .. segments are refused. A name that merely contains dots, such as
        // /run/a..b.sock, passes, because only /../ and a trailing /.. are matched.
        if (pfad.contains("//") || pfad.contains("/../") || pfad.endsWith("/..")) {
            throw ungueltig(wert, "Der Socket-Pfad ist nicht eindeutig.",
                    "Gib den vollständigen Pfad ohne \"..\" an.");
        }
        return "unix:" + pfad;
    }

    private static String httpZiel(String wert, Set<Integer> eigenePorts, boolean administrator) {
        // Ohne Schema wird http angenommen; andere Schemata sind nicht zugelassen.
        String mitSchema = wert;
        if (!mitSchema.startsWith("http://") && !mitSchema.startsWith("https://")) {
            if (mitSchema.contains("://")) {
                throw ungueltig(wert, "Nur http und https sind als Schema möglich.",
                        "Schreibe http://… oder https://…, oder nur Host und Port.");
            }
            mitSchema = "http://" + mitSchema;
        }
        URI uri;
        try {
            uri = new URI(mitSchema);
        } catch (URISyntaxException e) {
            throw ungueltig(wert, "Die Adresse ließ sich nicht lesen.",
                    "Schreibe zum Beispiel http://10.0.0.5:8080/app.");
        }
        // java.net.URI returns no host when the authority cannot be parsed as a server host, for
        // example one containing an underscore.
        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw ungueltig(wert, "In der Adresse fehlt der Host.",
                    "Schreibe zum Beispiel http://10.0.0.5:8080.");
        }
        if (uri.getUserInfo() != null) {
            throw ungueltig(wert, "Zugangsdaten gehören nicht in die Adresse.",
                    "nginx reicht sie nicht weiter. Trage nur Host und Port ein.");
        }
        // getPort is -1 when no port is written. A written port such as 99999 still parses, so the
        // range is checked here.
        if (uri.getPort() != -1 && (uri.getPort() < 1 || uri.getPort() > 65535)) {
            throw ungueltig(wert, "Der Port liegt außerhalb von 1 bis 65535.", "Prüfe die Portangabe.");
        }
        if (uri.getQuery() != null || uri.getFragment() != null) {
            throw ungueltig(wert, "Das Ziel darf keine Abfrage und kein Fragment enthalten.",
                    "nginx hängt den Pfad der Anfrage selbst an.");
        }

        pruefeZieladresse(wert, uri, eigenePorts, administrator);
        // The value is returned as typed plus any added scheme, not re-serialized from the URI, so
        // the path stays exactly as entered.
        return mitSchema;
    }

    private static void pruefeZieladresse(String wert, URI uri, Set<Integer> eigenePorts, boolean administrator) {
        // Lowercasing lets LOCALHOST match. java.net.URI keeps the brackets around an IPv6
        // literal, so [::1] is reduced to ::1 before the tests.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        int port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);

        if (istLoopback(host)) {
            // Auf der eigenen Maschine: Administratoren duerfen jeden Port, sonst nur die eigenen.
            if (administrator) {
                return;
            }
            // A port allocated to this subscription passes, whatever range it lies in.
            if (eigenePorts.contains(port)) {
                return;
            }
            // A port inside a managed range but not owned gets a message listing the
            // subscription's own ports in sorted order, for example "Zugeteilt sind: 10003,
            // 20001."
            if (port >= NODE_PORT_VON && port <= NODE_PORT_BIS
                    || port >= DOCKER_PORT_VON && port <= DOCKER_PORT_BIS) {
                throw ungueltig(wert, "Der Port " + port + " gehört nicht zu dieser Subscription.",
                        eigenePorts.isEmpty()
                                ? "Dieser Subscription ist noch kein Port zugeteilt. Richte zuerst eine "
                                        + "Anwendung oder einen Container ein; der Port steht danach im "
                                        + "Bereich Anwendung der Domain."
                                : "Zugeteilt sind: " + eigenePorts.stream().sorted()
                                        .map(String::valueOf).collect(Collectors.joining(", ")) + ".");
            }
            // Any other loopback port, such as 5432 or 80, is refused with the list of the two
            // managed ranges.
            throw ungueltig(wert, "Auf dieser Maschine ist nur ein Port erreichbar, den Kastra selbst "
                    + "vergeben hat.",
                    "Erlaubt sind " + NODE_PORT_VON + "-" + NODE_PORT_BIS + " für Anwendungen und "
                            + DOCKER_PORT_VON + "-" + DOCKER_PORT_BIS + " für Container. "
                            + "Der Port deiner Anwendung steht im Bereich Anwendung der Domain.");
        }

        if (istPrivat(host)) {
            throw ungueltig(wert, "Adressen im privaten Netz sind als Proxy-Ziel nicht zugelassen.",
                    "Trage einen öffentlich erreichbaren Namen ein, oder die eigene Anwendung auf dieser "
                            + "Maschine.");
        }
    }

    /** {@code localhost}, IPv6-Loopback und {@code 127.*}, auch als IPv4-gemappte IPv6-Adresse. */
    private static boolean istLoopback(String host) {
        // These strings are compared exactly after lowercasing, while IPv4 loopback is matched by
        // the 127. prefix.
        if ("localhost".equals(host) || "::1".equals(host) || "0:0:0:0:0:0:0:1".equals(host)) {
            return true;
        }
        String v4 = host.startsWith("::ffff:") ? host.substring("::ffff:".length()) : host;
        return v4.startsWith("127.");
    }

    /** RFC-1918-, Link-Local- und ULA-Bereiche sowie {@code 0.*}. Keine DNS-Auflösung. */
    private static boolean istPrivat(String host) {
        String v4 = host.startsWith("::ffff:") ? host.substring("::ffff:".length()) : host;
        if (v4.startsWith("10.") || v4.startsWith("192.168.") || v4.startsWith("169.254.")
                || v4.startsWith("0.")) {
            return true;
        }
        if (v4.startsWith("172.")) {
            int punkt = v4.indexOf('.', 4);
            if (punkt > 4) {
                try {
                    int zweites = Integer.parseInt(v4.substring(4, punkt));
                    if (zweites >= 16 && zweites <= 31) {
                        return true;
                    }
                } catch (NumberFormatException ignoriert) {
                }
            }
        }
        // This tests the lowercased host, not v4. IPv6 unique-local addresses begin with fc or fd,
        // and link-local ones with fe80:; only a literal with a colon is one, not a name such as
        // fdroid.example.
        return host.contains(":") && (host.startsWith("fc") || host.startsWith("fd") || host.startsWith("fe80:"));
    }

    /**
     * The message quotes the rejected value and adds that nothing was saved, and the hint is
     * attached to the exception.
     */
    private static KastraException ungueltig(String wert, String was, String hinweis) {
        return KastraException.of(ErrorCode.PROXY_UPSTREAM_INVALID,
                        "\"" + wert + "\": " + was + " Es wurde nichts gespeichert.")
                .hint(hinweis);
    }
}
