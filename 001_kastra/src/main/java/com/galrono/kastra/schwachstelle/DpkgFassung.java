/*
 * Compares Debian package version strings the way dpkg orders them. zerlege splits each string
 * into a numeric epoch, an upstream part and a revision. vergleiche decides on the epoch first,
 * then runs teil on the upstream parts, and only on a tie on the revisions. teil walks both
 * strings in alternating non-digit and digit runs, ranking single characters through ordnung and
 * digit runs by value. Only the sign of a result carries meaning, never its size.
 */
package com.galrono.kastra.schwachstelle;

/**
 * Paketversionen nach der Debian-/dpkg-Regel.
 * Format: [Epoche:]Upstream[-Revision]. Ziffernläufe zählen numerisch (9 < 10),
 * Nicht-Ziffern nach {@link #ordnung}: ~ vor dem Ende, dann Buchstaben, dann alle übrigen Zeichen.
 */
public final class DpkgFassung {

    private DpkgFassung() {}

    public static int vergleiche(String a, String b) {
        Teile x = zerlege(a);
        Teile y = zerlege(b);
        // The epoch outranks everything else, so "1:0.1" is newer than "9.9", which has epoch 0.
        if (x.epoche != y.epoche) return Long.compare(x.epoche, y.epoche);
        int r = teil(x.upstream, y.upstream);
        if (r != 0) return r;
        return teil(x.revision, y.revision);
    }

    /** true, wenn die installierte Fassung älter ist als die Fix-Fassung. */
    public static boolean aelter(String installiert, String fix) {
        return vergleiche(installiert, fix) < 0;
    }

    /** Die Upstream-Teilfassung ohne Debian-Revision und Epoche. */
    public static String upstream(String fassung) {
        return zerlege(fassung).upstream;
    }

    private record Teile(long epoche, String upstream, String revision) {}

    private static Teile zerlege(String fassung) {
        // Null becomes the empty string, which gives epoch 0 and empty upstream and revision
        // parts.
        String v = fassung == null ? "" : fassung.trim();
        long epoche = 0;
        int doppelpunkt = v.indexOf(':');
        // A colon counts only if something stands before it and that prefix parses as a long.
        // Otherwise, as with "abc:1.0", the colon stays in the upstream part. Example:
        // "2:1.4-3+b1" yields epoch 2, upstream "1.4" and revision "3+b1".
        if (doppelpunkt > 0) {
            try {
                epoche = Long.parseLong(v.substring(0, doppelpunkt));
                v = v.substring(doppelpunkt + 1);
            } catch (NumberFormatException ignoriert) {
                // kein gültiges Epochenfeld – gesamter Rest bleibt Upstream
            }
        }
        // Die Revision beginnt beim LETZTEN Bindestrich.
        int strich = v.lastIndexOf('-');
        // Cutting at the last hyphen lets the upstream part keep its own hyphens: "1.0-beta-2"
        // gives upstream "1.0-beta" and revision "2".
        if (strich >= 0) return new Teile(epoche, v.substring(0, strich), v.substring(strich + 1));
        return new Teile(epoche, v, "");
    }

    /** dpkg-Teilvergleich: wechselnde Läufe aus Ziffern und Nicht-Ziffern. */
    private static int teil(String a, String b) {
        int i = 0;
        int j = 0;
        // Trace of "1.10" against "1.9": the runs "1" and "." tie. The digit run then records 1 -
        // 9 = -8, but a still has the digit 0 left, so the longer run wins and 1 is returned.
        while (i < a.length() || j < b.length()) {
            int ersterUnterschied = 0;
            // Nicht-Ziffernlauf: zeichenweise nach ordnung vergleichen, an Ziffer oder Ende stoppen.
            while ((i < a.length() && !ziffer(a.charAt(i))) || (j < b.length() && !ziffer(b.charAt(j)))) {
                int ac = ordnung(zeichen(a, i));
                int bc = ordnung(zeichen(b, j));
                // The raw difference is returned. Because '~' ranks -1, below the end's 0,
                // "1.0~rc1" sorts before "1.0".
                if (ac != bc) return ac - bc;
                i++;
                j++;
            }
            // Nullen vor einem Ziffernlauf überspringen.
            while (i < a.length() && a.charAt(i) == '0') i++;
            while (j < b.length() && b.charAt(j) == '0') j++;
            // Ziffernlauf: numerisch vergleichen (nur die Differenz).
            while (i < a.length() && j < b.length() && ziffer(a.charAt(i)) && ziffer(b.charAt(j))) {
                // After the leading zeros are skipped, the first differing digit decides only when
                // both runs have the same length. A longer run returns 1 or -1 just below.
                if (ersterUnterschied == 0) ersterUnterschied = a.charAt(i) - b.charAt(j);
                i++;
                j++;
            }
            if (i < a.length() && ziffer(a.charAt(i))) return 1;
            if (j < b.length() && ziffer(b.charAt(j))) return -1;
            if (ersterUnterschied != 0) return ersterUnterschied;
        }
        return 0;
    }

    private static char zeichen(String s, int i) {
        return i < s.length() ? s.charAt(i) : '\0';
    }

    private static boolean ziffer(char c) {
        return c >= '0' && c <= '9';
    }

    /** Ordnung eines Nicht-Ziffernzeichens nach Debian: ~ < Ende(0) < Buchstaben < Rest. */
    private static int ordnung(char c) {
        // A digit ranks like the end of the string. Letters keep their char code, so uppercase
        // sorts before lowercase. All other characters are shifted by 256 to land after every
        // letter.
        if (ziffer(c)) return 0;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) return c;
        if (c == '~') return -1;
        if (c != '\0') return c + 256;
        return 0; // Zeichenende
    }
}
