/*
 * Compares the mail server's host name with the panel's name and suggests a separate name for the
 * SMTP greeting. Both helpers work on text alone: case, surrounding blanks and one trailing dot do
 * not count, and no DNS lookup takes place.
 */
package com.galrono.kastra.provisioning;

import java.util.Locale;

/** Der Name des Mailservers im Verhältnis zum Namen des Panels. */
public final class MailserverName {

    private MailserverName() {
    }

    /**
     * Ob beide Namen denselben Host meinen. Groß- und Kleinschreibung, Leerraum und ein
     * abschließender Punkt zählen nicht; ein leerer Name ist keinem gleich.
     */
    public static boolean gleich(String a, String b) {
        String x = normal(a);
        return !x.isEmpty() && x.equals(normal(b));
    }

    /**
     * Ein eigener Name für den Mailserver neben dem Panel: {@code mail.} vor der Domain des
     * Panels, also {@code mail.example.org} für {@code panel.example.org}. Heißt das Panel selbst
     * schon so, wird {@code smtp.} vorgeschlagen. Ohne Panel-Namen {@code null}.
     */
    public static String vorschlag(String panelHost) {
        String panel = normal(panelHost);
        if (panel.isEmpty()) {
            return null;
        }
        int punkt = panel.indexOf('.');
        // A name with at most two labels is taken as the domain itself: example.org gives
        // mail.example.org, panel.example.org drops its first label.
        String domain = punkt < 0 || panel.indexOf('.', punkt + 1) < 0 ? panel : panel.substring(punkt + 1);
        String vorschlag = "mail." + domain;
        return gleich(vorschlag, panel) ? "smtp." + domain : vorschlag;
    }

    private static String normal(String name) {
        if (name == null) {
            return "";
        }
        String n = name.trim().toLowerCase(Locale.ROOT);
        return n.endsWith(".") ? n.substring(0, n.length() - 1) : n;
    }
}
