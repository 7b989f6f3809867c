/*
 * Builds bilingual error pages from a classpath HTML template. The template is loaded once and
 * cached, its placeholders are filled from the per-status text table, the action buttons are
 * chosen by status, and the finished page is turned into pure ASCII with numeric character
 * references. alle renders a page for every code in FehlerseitenService.CODES and stores null for
 * codes without text. All members are static and the class cannot be instantiated.
 */
package com.galrono.kastra.provisioning;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rendert zweisprachige Fehlerseiten aus einer HTML-Vorlage im Klassenpfad.
 *
 * <p>Die fertige Seite enthält nur ASCII; alle anderen Zeichen werden als
 * HTML-Entitäten geschrieben.
 */
public final class KastraFehlerseiten {

	private static final String VORLAGE_PFAD = "/fehlerseiten/vorlage.html";

	/** Titel und Text je Statuscode, deutsch und englisch. */
	private static final Map<Integer, Text> TEXTE = new LinkedHashMap<>();
	static {
		// The table is filled once by the static initializer and only read afterwards.
		TEXTE.put(400, new Text("Ungültige Anfrage",
			"Der Browser hat eine Anfrage geschickt, die der Server nicht verarbeiten kann. Laden Sie die Seite neu oder versuchen Sie es später noch einmal.",
			"Bad request", "The server could not understand the request."));
		TEXTE.put(401, new Text("Anmeldung erforderlich",
			"Dieser Bereich ist geschützt. Bitte melden Sie sich mit gültigen Zugangsdaten an.",
			"Authentication required", "This area is protected. Please sign in with valid credentials."));
		TEXTE.put(403, new Text("Zugriff verweigert",
			"Sie haben keine Berechtigung, diese Seite aufzurufen.",
			"Access denied", "You do not have permission to access this page."));
		TEXTE.put(404, new Text("Seite nicht gefunden",
			"Die aufgerufene Adresse gibt es auf dieser Website nicht. Vielleicht wurde die Seite verschoben, oder der Link enthält einen Tippfehler.",
			"Page not found", "The page you requested does not exist. It may have been moved, or the link may contain a typo."));
		TEXTE.put(405, new Text("Methode nicht erlaubt",
			"Diese Adresse lässt die gewählte Art der Anfrage nicht zu.",
			"Method not allowed", "This address does not accept the request method used."));
		TEXTE.put(413, new Text("Anfrage zu groß",
			"Die gesendeten Daten überschreiten die zulässige Größe. Versuchen Sie es mit einer kleineren Datei.",
			"Request too large", "The data sent exceeds the permitted size. Please try a smaller file."));
		TEXTE.put(500, new Text("Interner Fehler",
			"Auf dem Server ist ein unerwarteter Fehler aufgetreten. Bitte versuchen Sie es in einigen Minuten erneut.",
			"Internal server error", "An unexpected error occurred. Please try again in a few minutes."));
		TEXTE.put(502, new Text("Dienst antwortet nicht",
			"Die Anwendung hinter dieser Website antwortet gerade nicht. Bitte versuchen Sie es in einigen Minuten erneut.",
			"Bad gateway", "The application behind this website is not responding. Please try again in a few minutes."));
		TEXTE.put(503, new Text("Vorübergehend nicht verfügbar",
			"Diese Website wird gerade gewartet oder ist ausgelastet. Bitte versuchen Sie es in Kürze erneut.",
			"Service unavailable", "This website is undergoing maintenance or is overloaded. Please try again shortly."));
		TEXTE.put(504, new Text("Zeitüberschreitung",
			"Die Anwendung hinter dieser Website hat zu lange für eine Antwort gebraucht. Bitte versuchen Sie es erneut.",
			"Gateway timeout", "The application behind this website took too long to respond. Please try again."));
	}
	/**
	 * volatile, so a reader sees either null or the fully prepared template. Two threads that load
	 * it at the same time both store the same text.
	 */
	private static volatile String vorlage;

	private KastraFehlerseiten() {}

	/**
	 * Die Seiten für alle Codes aus {@link FehlerseitenService#CODES}; Codes ohne
	 * Text ergeben {@code null}.
	 */
	public static Map<Integer, String> alle() {
		Map<Integer, String> seiten = new LinkedHashMap<>();
		for (int code : FehlerseitenService.CODES) {
			// Codes missing from TEXTE are kept as keys with a null page.
			seiten.put(code, html(code));
		}
		return seiten;
	}

	/**
	 * Rendert eine Fehlerseite. Unbekannte Codes liefern {@code null}.
	 */
	public static String html(int code) {
		Text t = TEXTE.get(code);
		if (t == null) {
			return null;
		}
		// 5xx codes get style class k5 and 4xx codes get k4.
		boolean serverseitig = code >= 500;
		// For 401 and 5xx codes the first button has an empty href, which reloads the current
		// address; all other codes get only the link to the start page.
		String aktionen = serverseitig || code == 401
			? "<a class=\"knopf voll\" href=\"\">Erneut versuchen</a>"
			+ "<a class=\"knopf\" href=\"/\">Zur Startseite</a>"
			: "<a class=\"knopf voll\" href=\"/\">Zur Startseite</a>";

		// Placeholders are replaced in this order, and the texts are inserted unchanged.
		String seite = vorlage()
			.replace("{{KLASSE}}", serverseitig ? "k5" : "k4")
			.replace("{{CODE}}", String.valueOf(code))
			.replace("{{TITEL}}", t.titel())
			.replace("{{TEXT}}", t.text())
			.replace("{{TITLE_EN}}", t.titleEn())
			.replace("{{TEXT_EN}}", t.textEn())
			.replace("{{AKTIONEN}}", aktionen);
		return nurAscii(seite);
	}

	/** Lädt die Vorlage einmal und schneidet alles vor {@code <!doctype} ab. */
	private static String vorlage() {
		// The field is read once into a local, so the check and the return use the same value.
		String v = vorlage;
		if (v == null) {
			try (InputStream in = KastraFehlerseiten.class.getResourceAsStream(VORLAGE_PFAD)) {
				if (in == null) {
					throw new IllegalStateException(VORLAGE_PFAD + " fehlt im Klassenpfad");
				}
				// CRLF line endings are normalized to LF.
				v = new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("\r\n", "\n");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// The search is case-sensitive and matches only lowercase "<!doctype"; if it is
			// missing, the whole template is kept.
			int beginn = v.indexOf("<!doctype");
			v = beginn < 0 ? v : v.substring(beginn);
			vorlage = v;
		}
		return v;
	}

	/**
	 * Ersetzt alles ausserhalb von ASCII durch HTML-Entitaeten.
	 */
	private static String nurAscii(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 64);
		// Works on code points, so a character outside the BMP becomes one reference rather than
		// two; "ß" becomes "&#223;".
		s.codePoints().forEach(c -> {
			if (c < 128) {
				sb.append((char) c);
			} else {
				sb.append("&#").append(c).append(';');
			}
		});
		return sb.toString();
	}

	private record Text(String titel, String text, String titleEn, String textEn) {}
}
