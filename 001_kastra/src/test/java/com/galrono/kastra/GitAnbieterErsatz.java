/*
 * Der Ersatz für die Git-Anbieter (stubs/git/GitStandIn.java) im Testlauf. Vor dem ersten Test, also
 * bevor das Panel startet, kommt sein Zertifikat in den Truststore dieser JVM (die HttpClients des
 * Panels lesen ihn beim Start), und die GitHub-Adressen des Panels (kastra.github.*) zeigen auf einen
 * freien Port. Gestartet wird der Ersatz dort beim ersten Gebrauch; fehlen Schlüssel und Truststore
 * noch, schon beim Vorbereiten, denn er legt sie selbst an.
 */
package com.galrono.kastra;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

public final class GitAnbieterErsatz implements LauncherSessionListener {

    public static final Path ORDNER = Path.of("../stubs/git").toAbsolutePath().normalize();
    /** Das Zertifikat des Ersatzes als PEM, etwa für die vertrauten Zertifikate eines Nodes. */
    public static final Path ZERTIFIKAT = ORDNER.resolve("standin.crt");
    private static final Path TRUSTSTORE = ORDNER.resolve("standin-trust.p12");

    private static int port;
    private static Process prozess;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            vorbereiten();
        } catch (Exception e) {
            // Die übrigen Tests laufen auch ohne; die Git-Tests scheitern dann beim Start des Ersatzes.
            System.err.println("Git-Ersatz nicht vorbereitet: " + e);
        }
    }

    private static synchronized void vorbereiten() throws Exception {
        if (port != 0) return;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        if (!Files.exists(TRUSTSTORE)) starten();
        System.setProperty("javax.net.ssl.trustStore", TRUSTSTORE.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("kastra.github.web-base", "https://localhost:" + port + "/github");
        System.setProperty("kastra.github.api-base", "https://localhost:" + port + "/github/api");
        System.setProperty("kastra.github.client-id", "standin-github");
        System.setProperty("kastra.github.client-secret", "standin-github-secret");
    }

    /** Die Adresse des laufenden Ersatzes, https://localhost:PORT; startet ihn beim ersten Aufruf. */
    public static synchronized String basis() throws Exception {
        vorbereiten();
        if (prozess == null) starten();
        return "https://localhost:" + port;
    }

    private static void starten() throws Exception {
        Path log = Files.createTempFile("kastra-git-standin-", ".log");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                ORDNER.resolve("GitStandIn.java").toString(), "--port", String.valueOf(port),
                "--config", ORDNER.resolve("standin.json").toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 600 && p.isAlive(); i++) {
            if (Files.readString(log).contains("Truststore fuer das Panel")) {
                prozess = p;
                return;
            }
            Thread.sleep(100);
        }
        p.destroy();
        p.waitFor(5, TimeUnit.SECONDS);
        throw new IllegalStateException("Git-Ersatz startet nicht: " + Files.readString(log));
    }
}
