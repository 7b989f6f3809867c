/*
 * Forwards the WildFly management console paths to a node's agent and returns the agent's answer
 * as the HTTP response. durchreichen accepts only requests whose MARKE header is "1", and it takes
 * the node id from a cookie. It looks up the management port through the Spring proxy, so only
 * that lookup runs in a transaction. Method, path, filtered headers and a size-limited body go as
 * JSON in a COMMAND_WILDFLY_PROXY command. The reply's status, base64 body and string headers are
 * unpacked into the response, which gets its own Content-Security-Policy limiting connections and
 * form targets to the console paths of this origin and framing to the panel origins.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.WildflyInstanceRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Reicht die Verwaltungskonsole des WildFly auf einem Node — {@code /console}, {@code /management}
 * und die übrigen Pfade — über den Agenten durch, unter Kastras eigener Adresse.
 */
@RestController
@PreAuthorize("hasRole('ADMIN')")
public class WildflyKonsoleController {

	/** Port, auf dem die Konsole läuft. */
	public static final int KONSOLE_PORT = 8447;

	/** Kopf, den jede Anfrage an die Konsole tragen muss. */
	static final String MARKE = "X-Kastra-Konsole";

	/** Zeitlimit für den Durchgriff zum Node. */
	private static final int TIMEOUT = 90;

	/** Obergrenze für den Anfragerumpf: 40 MiB. */
	private static final int MAX_RUMPF = 40 << 20;

	private final ApplyService apply;
	private final WildflyInstanceRepository instanzen;
	private final KastraProperties props;
	/**
	 * Der eigene Spring-Proxy: Nur über ihn greift {@code @Transactional} an
	 * {@link #verwaltungsport}, ein direkter Selbstaufruf liefe daran vorbei.
	 */
	private final ObjectProvider<WildflyKonsoleController> self;
	/**
	 * Serializes the proxy request and parses the agent's reply.
	 */
	private final ObjectMapper json = new ObjectMapper();

	public WildflyKonsoleController(final ApplyService apply,
	                                final WildflyInstanceRepository instanzen,
	                                final KastraProperties props,
	                                final ObjectProvider<WildflyKonsoleController> self) {
		this.apply = apply;
		this.instanzen = instanzen;
		this.props = props;
		this.self = self;
	}

	/**
	 * Der Verwaltungsport des WildFly auf diesem Node, oder {@code WILDFLY_NOT_INSTALLED}.
	 */
	@Transactional(readOnly = true)
	public int verwaltungsport(final long serverId) {
		// The port is read from the node's stored WildFly instance, not from the request.
		return instanzen.findByServerId(serverId)
			.orElseThrow(() -> KastraException.of(ErrorCode.WILDFLY_NOT_INSTALLED, "Auf diesem Node ist kein WildFly eingerichtet.")
				.hint("Öffne die Konsole erneut über Laufzeiten."))
			.getManagementPort();
	}

	/**
	 * Der Durchgriff: nimmt alle Pfade der Konsole entgegen, schickt Methode, Pfad, Köpfe und
	 * Rumpf an den Agenten des Node und gibt dessen Antwort an den Browser zurück.
	 */
	@RequestMapping({"/console", "/console/**", "/management", "/management/**",
		"/management-upload", "/mgmt", "/mgmt/**"})
	public ResponseEntity<byte[]> durchreichen(final HttpServletRequest request) throws IOException {
		// Nur Anfragen mit der Marke werden durchgereicht.
		if (!"1".equals(request.getHeader(MARKE))) {
			// Requests without the marker are rejected before the cookie is read or the node is
			// contacted.
			throw KastraException.of(ErrorCode.WILDFLY_CONSOLE_FALSCHER_WEG)
				.hint("Öffne die Konsole unter Laufzeiten, Bereich WildFly. Sie läuft auf Port " + KONSOLE_PORT + "; steht der Port in der Firewall zu oder fehlt er im Panel-Vhost, bleibt sie leer.");
		}
		// A missing or non-numeric cookie ends the request here with WILDFLY_NOT_INSTALLED.
		final long serverId = nodeAusKeks(request);
		// Transaktion nur für den Nachschlag, nicht für den Durchgriff.
		final int managementPort = self.getObject().verwaltungsport(serverId);

		final Map<String, Object> anfrage = new LinkedHashMap<>();
		anfrage.put("methode", request.getMethod());
		anfrage.put("pfad", pfadMitAbfrage(request));
		anfrage.put("kopf", koepfe(request));
		// Reading the body can throw WILDFLY_CONSOLE_UPLOAD_TOO_LARGE, and it does so before any
		// command is sent.
		anfrage.put("rumpf", rumpf(request));

		// The management port goes as a string argument and the whole request as the JSON payload.
		final CommandResult ergebnis = apply.run(serverId, CommandType.COMMAND_WILDFLY_PROXY,
			Map.of("managementPort", String.valueOf(managementPort)),
			com.google.protobuf.ByteString.copyFrom(json.writeValueAsBytes(anfrage)), TIMEOUT);

		// A blank reply is parsed as {}, which leads to status 502 and an empty body below.
		@SuppressWarnings("unchecked")
		final Map<String, Object> antwort = json.readValue(ergebnis.getPayload().toString(StandardCharsets.UTF_8)
			.isBlank() ? "{}" : ergebnis.getPayload().toString(StandardCharsets.UTF_8), Map.class);

		// Any numeric status is accepted, e.g. 200.0 becomes 200; a missing or non-numeric one
		// becomes 502.
		final int status = antwort.get("status") instanceof Number n ? n.intValue() : 502;
		// A missing or empty rumpfBase64 gives an empty body.
		final byte[] rumpf = antwort.get("rumpfBase64") instanceof String b && !b.isEmpty()
			? Base64.getDecoder().decode(b) : new byte[0];

		final HttpHeaders headers = new HttpHeaders();
		// Only headers with a single string value are copied; list values and skipped names such
		// as Content-Length are dropped.
		if (antwort.get("kopf") instanceof Map<?, ?> k) {
			k.forEach((name, wert) -> {
				if (name instanceof String kopfName && wert instanceof String w && !uebergangen(kopfName)) {
					headers.add(kopfName, w);
				}
			});
		}
		headers.remove("X-Frame-Options"); // Das Einbetten regelt die CSP: nur für das Panel.
		// set() replaces any Content-Security-Policy the node sent with the one built here.
		headers.set("Content-Security-Policy", csp(request, panelHerkuenfte(request)));
		headers.set("X-Content-Type-Options", "nosniff");

		return ResponseEntity.status(status).headers(headers).body(rumpf);
	}

	// ---- Anfrage auseinandernehmen -------------------------------------------------------

	/** Rumpf bis zur Grenze; darüber ein Abbruch statt eines halb durchgereichten Uploads. */
	private static byte[] rumpf(final HttpServletRequest request) throws IOException {
		// One byte beyond the limit is requested, so a body of exactly 40 MiB passes and one byte
		// more is refused.
		final byte[] daten = request.getInputStream().readNBytes(MAX_RUMPF + 1);
		if (daten.length > MAX_RUMPF) {
			throw KastraException.of(ErrorCode.WILDFLY_CONSOLE_UPLOAD_TOO_LARGE,
				"Die Datei ist größer als " + (MAX_RUMPF >> 20) + " MiB. Sie wurde nicht an den Node geschickt.")
				.hint("Lege sie über SFTP oder den Dateimanager unter standalone/deployments ab.");
		}
		return daten;
	}

	private static long nodeAusKeks(final HttpServletRequest request) {
		final var kekse = request.getCookies();
		if (kekse != null) {
			for (final var c : kekse) {
				// A malformed value is skipped and the loop goes on, so a later cookie with the
				// same name can still supply the id.
				if ("kastra_wildfly_node".equals(c.getName())) {
					try {
						return Long.parseLong(c.getValue());
					} catch (NumberFormatException e) {
						// Ein kaputter Keks zählt wie kein Keks.
					}
				}
			}
		}
		throw KastraException.of(ErrorCode.WILDFLY_NOT_INSTALLED, "Es ist keine Verwaltungskonsole geöffnet.")
			.hint("Öffne sie unter Laufzeiten, Bereich WildFly.");
	}

	private static String pfadMitAbfrage(final HttpServletRequest request) {
		final String pfad = request.getRequestURI();
		final String abfrage = request.getQueryString();
		return abfrage == null || abfrage.isBlank() ? pfad : pfad + "?" + abfrage;
	}

	private static Map<String, String> koepfe(final HttpServletRequest request) {
		final Map<String, String> out = new LinkedHashMap<>();
		for (final String name : Collections.list(request.getHeaderNames())) {
			final String klein = name.toLowerCase();
			// The browser's cookies and Host header are never forwarded to the node. Names are
			// compared in lower case, but the original spelling is kept as the key. getHeader
			// yields only the first value of a repeated header.
			if (uebergangen(klein) || "cookie".equals(klein) || "host".equals(klein)) {
				continue;
			}
			out.put(name, request.getHeader(name));
		}
		return out;
	}

	// ---- Antwort und Ausgang -------------------------------------------------------------

	/**
	 * Köpfe, die nicht durchgereicht werden: die Hop-by-hop-Köpfe der Verbindung zum Node und
	 * {@code Content-Length}.
	 */
	private static boolean uebergangen(final String name) {
		// Lower-casing makes the match case-insensitive for names coming from the request and from
		// the node alike.
		return switch (name.toLowerCase()) {
			case "connection", "keep-alive", "transfer-encoding", "upgrade",
				"proxy-authenticate", "proxy-authorization", "te", "trailer",
				"content-length" -> true;
			default -> false;
		};
	}

	/**
	 * Content-Security-Policy für die Antworten der Konsole: Verbindungen und Formulare nur zu den
	 * Konsolenpfaden dieser Herkunft, einbetten dürfen nur die übergebenen Panel-Herkünfte.
	 */
	static String csp(final HttpServletRequest request, final String panel) {
		final String basis = herkunft(request);
		return "default-src 'self' 'unsafe-inline' 'unsafe-eval' data: blob:; "
			+ "connect-src " + pfade(basis) + "; form-action " + pfade(basis) + "; "
			+ "frame-ancestors " + panel + "; base-uri 'none'";
	}

	/**
	 * Die Herkünfte, die die Konsole einbetten dürfen: die WebAuthn-Origins des Panels, ohne
	 * Schrägstrich am Ende. Gibt es keine, der Host dieser Anfrage über https.
	 */
	private String panelHerkuenfte(final HttpServletRequest request) {
		final LinkedHashSet<String> herkuenfte = new LinkedHashSet<>();
		for (final String o : props.getWebauthn().getOrigins()) {
			final String s = o == null ? "" : o.trim();
			if (s.startsWith("https://") || s.startsWith("http://")) {
				herkuenfte.add(s.endsWith("/") ? s.substring(0, s.length() - 1) : s);
			}
		}
		if (herkuenfte.isEmpty()) {
			final String wirt = request.getHeader("Host");
			// The fallback always uses https and drops the port, from the Host header or else the
			// server name.
			herkuenfte.add("https://" + ohnePort(wirt != null && !wirt.isBlank() ? wirt.trim() : request.getServerName()));
		}
		return String.join(" ", herkuenfte);
	}

	/**
	 * Der Hostname ohne {@code :port}, auch für {@code [ipv6]:port}.
	 */
	public static String ohnePort(final String wirt) {
		// A bracketed host keeps its brackets, e.g. "[::1]:8447" becomes "[::1]"; without a
		// closing bracket the value is returned unchanged.
		if (wirt.startsWith("[")) {
			final int zu = wirt.indexOf(']');
			return zu > 0 ? wirt.substring(0, zu + 1) : wirt;
		}
		// Everything from the last colon on is dropped, e.g. "host:8447" becomes "host"; a colon
		// at index 0 leaves the value as is.
		final int doppelpunkt = wirt.lastIndexOf(':');
		return doppelpunkt > 0 ? wirt.substring(0, doppelpunkt) : wirt;
	}

	private static String pfade(final String basis) {
		// /console appears only with a trailing slash, while /management and /mgmt appear both
		// with and without one.
		return basis + "/console/ " + basis + "/management " + basis + "/management/ "
			+ basis + "/management-upload " + basis + "/mgmt " + basis + "/mgmt/";
	}

	private static String herkunft(final HttpServletRequest request) {
		// A forwarded scheme takes precedence over the scheme the servlet container saw.
		String schema = request.getHeader("X-Forwarded-Proto");
		if (schema == null || schema.isBlank()) {
			schema = request.getScheme();
		}
		String wirt = request.getHeader("Host");
		if (wirt == null || wirt.isBlank()) {
			wirt = request.getServerName();
		}
		return schema + "://" + wirt;
	}

}
