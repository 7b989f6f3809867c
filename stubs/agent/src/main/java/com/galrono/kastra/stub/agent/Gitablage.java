/*
 * The stand-in's Git commands, done with the git program of this machine on the folder under root:
 *
 *   GIT_SYNC    fetches the branch from cloneUrl into targetDir (the repository lives in targetDir/.git)
 *               and checks it out; with discardLocal local changes are overwritten, with submodules
 *               they are fetched too. Answers {commit, commitMessage, branch}. Mirroring with include
 *               or exclude patterns (spiegeln) is not supported.
 *   GIT_STATUS  reports the checkout in targetDir: {vorhanden, branch, commit, commitMessage, geaendert[],
 *               gitVersion}; with entferntPruefen=true also entfernt {erreichbar, gitVersion, art, ausgabe}
 *               from git ls-remote against cloneUrl, art being name, route, tls, token or fassung.
 *
 * The token goes to git as an "Authorization: Basic" header and the resolve pin as http.curloptResolve,
 * both through GIT_CONFIG_* variables, not on the command line. The node's trusted certificates are
 * root/etc/ssl/certs/ca-certificates.crt when that file exists (a test puts the Git stand-in's
 * certificate there; it goes to git as GIT_SSL_CAINFO), otherwise those of this machine.
 */
package com.galrono.kastra.stub.agent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Gitablage {

    /** Where a node keeps its trusted certificates (Debian). */
    private static final String CA_DATEI = "/etc/ssl/certs/ca-certificates.crt";

    private final Befehle befehle;
    private final Gson json = new GsonBuilder().disableHtmlEscaping().create();

    Gitablage(Befehle befehle) {
        this.befehle = befehle;
    }

    /** What a git call printed and whether it succeeded. */
    private record Lauf(int code, String ausgabe) {
        boolean gut() {
            return code == 0;
        }
    }

    String sync(Map<String, String> a) throws IOException {
        if ("true".equals(a.get("spiegeln"))) {
            throw new Befehle.Fehler("GIT_SYNC_FAILED",
                    "Spiegeln mit Ein- und Ausschlussmustern wird vom Ersatz-Agent nicht unterstützt.");
        }
        Path ziel = befehle.aufKnoten(pflicht(a, "targetDir"));
        String branch = pflicht(a, "branch");
        Files.createDirectories(ziel);
        Map<String, String> umgebung = umgebung(a);
        if (!Files.isDirectory(ziel.resolve(".git"))) {
            erfolg(git(ziel, umgebung, "init", "-q"));
        }
        erfolg(git(ziel, umgebung, "fetch", "-q", pflicht(a, "cloneUrl"),
                "+refs/heads/" + branch + ":refs/remotes/kastra/" + branch));
        List<String> auschecken = new ArrayList<>(List.of("checkout", "-q"));
        if ("true".equals(a.get("discardLocal"))) {
            auschecken.add("-f");
        }
        auschecken.addAll(List.of("-B", branch, "refs/remotes/kastra/" + branch));
        erfolg(git(ziel, umgebung, auschecken.toArray(String[]::new)));
        if ("true".equals(a.get("submodules"))) {
            erfolg(git(ziel, umgebung, "submodule", "update", "-q", "--init", "--recursive"));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("commit", erfolg(git(ziel, umgebung, "rev-parse", "HEAD")));
        m.put("commitMessage", erfolg(git(ziel, umgebung, "log", "-1", "--format=%s")));
        m.put("branch", branch);
        return json.toJson(m);
    }

    String status(Map<String, String> a) throws IOException {
        Path ziel = befehle.aufKnoten(pflicht(a, "targetDir"));
        Map<String, String> umgebung = umgebung(a);
        String fassung = gitFassung();
        Map<String, Object> m = new LinkedHashMap<>();
        boolean vorhanden = Files.isDirectory(ziel.resolve(".git"));
        m.put("vorhanden", vorhanden);
        if (vorhanden) {
            Lauf kopf = git(ziel, umgebung, "rev-parse", "HEAD");
            Lauf zweig = git(ziel, umgebung, "symbolic-ref", "--short", "HEAD");
            m.put("branch", zweig.gut() ? zweig.ausgabe() : null);
            m.put("commit", kopf.gut() ? kopf.ausgabe() : null);
            m.put("commitMessage", kopf.gut() ? git(ziel, umgebung, "log", "-1", "--format=%s").ausgabe() : null);
            List<String> geaendert = new ArrayList<>();
            for (String zeile : erfolg(git(ziel, umgebung, "status", "--porcelain")).split("\n")) {
                if (!zeile.isBlank()) {
                    geaendert.add(zeile);
                }
            }
            m.put("geaendert", geaendert);
        }
        m.put("gitVersion", fassung);
        if ("true".equals(a.get("entferntPruefen"))) {
            m.put("entfernt", entfernt(a, umgebung, fassung));
        }
        return json.toJson(m);
    }

    /** Whether the remote answers with the account's token: git ls-remote on the branch. */
    private Map<String, Object> entfernt(Map<String, String> a, Map<String, String> umgebung, String fassung)
            throws IOException {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("gitVersion", fassung);
        if (a.containsKey("resolve") && !mindestens(fassung, 2, 37)) {
            e.put("erreichbar", false);
            e.put("art", "fassung");
            e.put("ausgabe", "git " + fassung + " kennt http.curloptResolve noch nicht.");
            return e;
        }
        Lauf l = git(befehle.aufKnoten("/"), umgebung, "ls-remote", "--heads", pflicht(a, "cloneUrl"),
                pflicht(a, "branch"));
        e.put("erreichbar", l.gut());
        if (!l.gut()) {
            e.put("art", art(l.ausgabe()));
        }
        e.put("ausgabe", l.ausgabe());
        return e;
    }

    /** Sorts git's error text the way the panel reads it. */
    static String art(String ausgabe) {
        String t = ausgabe.toLowerCase();
        if (t.contains("could not resolve host")) {
            return "name";
        }
        if (t.contains("ssl certificate") || t.contains("certificate verif") || t.contains("ssl_")) {
            return "tls";
        }
        if (t.contains("authentication failed") || t.contains("could not read username")
                || t.contains(" 401") || t.contains(" 403")) {
            return "token";
        }
        if (t.contains("failed to connect") || t.contains("connection refused") || t.contains("timed out")
                || t.contains("no route to host")) {
            return "route";
        }
        return "";
    }

    /** Token, resolve pin, trusted certificates; git never asks on a terminal. */
    private Map<String, String> umgebung(Map<String, String> a) {
        Map<String, String> einstellungen = new LinkedHashMap<>();
        String token = a.get("token");
        if (token != null && !token.isBlank()) {
            String paar = a.getOrDefault("tokenUser", "x-access-token") + ":" + token;
            einstellungen.put("http.extraHeader", "Authorization: Basic "
                    + Base64.getEncoder().encodeToString(paar.getBytes(StandardCharsets.UTF_8)));
        }
        if (a.get("resolve") != null && !a.get("resolve").isBlank()) {
            einstellungen.put("http.curloptResolve", a.get("resolve"));
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("GIT_TERMINAL_PROMPT", "0");
        // As an environment variable: it wins over a GIT_SSL_CAINFO this machine may have set.
        Path ca = befehle.aufKnoten(CA_DATEI);
        if (Files.isRegularFile(ca)) {
            m.put("GIT_SSL_CAINFO", ca.toString());
        }
        m.put("GIT_CONFIG_COUNT", String.valueOf(einstellungen.size()));
        int i = 0;
        for (Map.Entry<String, String> e : einstellungen.entrySet()) {
            m.put("GIT_CONFIG_KEY_" + i, e.getKey());
            m.put("GIT_CONFIG_VALUE_" + i, e.getValue());
            i++;
        }
        return m;
    }

    private static String gitFassung() throws IOException {
        Lauf l = git(Path.of("").toAbsolutePath(), Map.of(), "--version");
        return l.gut() ? l.ausgabe().replaceFirst("^git version ", "").trim() : null;
    }

    /** Whether the version is at least major.minor. */
    static boolean mindestens(String fassung, int haupt, int neben) {
        if (fassung == null) {
            return false;
        }
        String[] t = fassung.split("[^0-9]+");
        try {
            int h = Integer.parseInt(t[0]);
            int n = t.length > 1 ? Integer.parseInt(t[1]) : 0;
            return h > haupt || (h == haupt && n >= neben);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    private static String erfolg(Lauf l) {
        if (!l.gut()) {
            throw new Befehle.Fehler("GIT_SYNC_FAILED", l.ausgabe().isBlank() ? "git ist gescheitert." : l.ausgabe());
        }
        return l.ausgabe();
    }

    private static String pflicht(Map<String, String> a, String name) {
        String w = a.get(name);
        if (w == null || w.isBlank()) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Es fehlt " + name + ".");
        }
        return w;
    }

    private static Lauf git(Path dir, Map<String, String> umgebung, String... args) throws IOException {
        List<String> befehl = new ArrayList<>(List.of("git", "-C", dir.toString()));
        befehl.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(befehl).redirectErrorStream(true);
        pb.environment().putAll(umgebung);
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            throw new Befehle.Fehler("GIT_SYNC_FAILED", "git ist auf diesem Rechner nicht ausführbar: " + e.getMessage());
        }
        p.getOutputStream().close();
        // Reading to the end waits for git; the panel's own timeout covers a git that hangs.
        String aus = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        try {
            return new Lauf(p.waitFor(), aus);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            p.destroyForcibly();
            return new Lauf(-1, "git " + args[0] + " wurde unterbrochen.");
        }
    }
}
