/*
 * Stand-in for the node agent (the real agent is a separate program that is not part of this
 * repository). Entry point with two subcommands. "enroll" creates a key pair and a CSR, presents a
 * bootstrap token on the panel's enroll port (server-side TLS, trusted blindly for this one call)
 * and keeps the returned server id, certificate and CA in the agent folder. "run" opens the mTLS
 * stream with that identity and serves it (see Verbindung) until the process is stopped.
 *
 * Files in the agent folder: agent.properties (serverId, hostname, ipv4, services, agentVersion),
 * agent.key (PKCS#8 PEM), agent.crt, ca.crt and state.json (the last applied NodeState).
 */
package com.galrono.kastra.stub.agent;

import com.galrono.kastra.grpc.v1.AgentServiceGrpc;
import com.galrono.kastra.grpc.v1.EnrollRequest;
import com.galrono.kastra.grpc.v1.EnrollResponse;

import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.TlsChannelCredentials;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public final class ErsatzAgent {

    /** Version reported until an AGENT_UPDATE names another one. */
    static final String VERSION = "0.1.0-ersatz";

    private static final String AUFRUF = """
            Ersatz-Agent (stand-in for the Kastra node agent)
              enroll --panel HOST:ENROLLPORT --token T --hostname H --dir D [--ipv4 A,B] [--services S,T]
              run    --panel HOST:PORT --dir D [--root R] [--authority NAME] [--ipv4 A,B] [--heartbeat SECONDS]
            """;

    private ErsatzAgent() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !(args[0].equals("enroll") || args[0].equals("run"))) {
            System.err.print(AUFRUF);
            System.exit(2);
        }
        Map<String, String> opt = optionen(args);
        Path dir = Path.of(pflicht(opt, "dir")).toAbsolutePath();
        if (args[0].equals("enroll")) {
            System.exit(enroll(opt, dir));
        }
        Properties einst = laden(dir);
        if (einst.getProperty("serverId") == null) {
            System.err.println("In " + dir + " liegt keine Anmeldung. Zuerst: enroll ...");
            System.exit(2);
        }
        if (opt.containsKey("ipv4")) {
            einst.setProperty("ipv4", opt.get("ipv4"));
        }
        Path root = Path.of(opt.getOrDefault("root", dir.resolve("root").toString())).toAbsolutePath().normalize();
        Files.createDirectories(root);
        int herzschlag = Integer.parseInt(opt.getOrDefault("heartbeat", "10"));
        new Verbindung(pflicht(opt, "panel"), opt.get("authority"), herzschlag, dir, root, einst).laufen();
    }

    /** Enroll: key pair and CSR, one unary call on the enroll port, then store what came back. */
    static int enroll(Map<String, String> opt, Path dir) throws Exception {
        String hostname = pflicht(opt, "hostname");
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair paar = gen.generateKeyPair();
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(
                new X500Name("CN=" + hostname), paar.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(paar.getPrivate()));
        StringWriter csrPem = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(csrPem)) {
            w.writeObject(csr);
        }

        Properties einst = new Properties();
        einst.setProperty("hostname", hostname);
        einst.setProperty("ipv4", opt.getOrDefault("ipv4", "127.0.0.1"));
        einst.setProperty("services", opt.getOrDefault("services", ""));
        einst.setProperty("agentVersion", VERSION);

        // The agent has no CA yet: this one call trusts whatever certificate the enroll port shows.
        ManagedChannel kanal = Grpc.newChannelBuilder(pflicht(opt, "panel"),
                TlsChannelCredentials.newBuilder().trustManager(new AllesVertrauen()).build()).build();
        EnrollResponse antwort;
        try {
            antwort = AgentServiceGrpc.newBlockingStub(kanal)
                    .withDeadlineAfter(60, TimeUnit.SECONDS)
                    .enroll(EnrollRequest.newBuilder()
                            .setBootstrapToken(pflicht(opt, "token"))
                            .setHostname(hostname)
                            .setCsrPem(csrPem.toString())
                            .setFacts(Knoten.fakten(einst, dir))
                            .build());
        } catch (StatusRuntimeException e) {
            System.err.println("Das Panel war nicht erreichbar: " + e.getStatus());
            return 1;
        } finally {
            kanal.shutdownNow();
        }
        if (antwort.hasError()) {
            System.err.println("Anmeldung abgelehnt [" + antwort.getError().getCode() + "]: "
                    + antwort.getError().getMessage());
            if (!antwort.getError().getHint().isEmpty()) {
                System.err.println("Hinweis: " + antwort.getError().getHint());
            }
            return 1;
        }

        Files.createDirectories(dir);
        Files.writeString(dir.resolve("agent.key"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(paar.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        Files.setPosixFilePermissions(dir.resolve("agent.key"), PosixFilePermissions.fromString("rw-------"));
        Files.writeString(dir.resolve("agent.crt"), antwort.getCertificatePem());
        Files.writeString(dir.resolve("ca.crt"), antwort.getCaPem());
        einst.setProperty("serverId", String.valueOf(antwort.getServerId()));
        speichern(dir, einst);
        System.out.println("Angemeldet als Server " + antwort.getServerId() + " (" + hostname + "), Daten in " + dir);
        return 0;
    }

    static Properties laden(Path dir) throws IOException {
        Properties p = new Properties();
        Path datei = dir.resolve("agent.properties");
        if (Files.exists(datei)) {
            try (Reader r = Files.newBufferedReader(datei, StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    static void speichern(Path dir, Properties einst) throws IOException {
        try (Writer w = Files.newBufferedWriter(dir.resolve("agent.properties"), StandardCharsets.UTF_8)) {
            einst.store(w, "Ersatz-Agent (stand-in for the node agent)");
        }
    }

    private static Map<String, String> optionen(String[] args) {
        Map<String, String> opt = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) {
                System.err.print("Unerwartetes Argument " + args[i] + "\n" + AUFRUF);
                System.exit(2);
            }
            opt.put(args[i].substring(2), args[i + 1]);
        }
        return opt;
    }

    private static String pflicht(Map<String, String> opt, String name) {
        String wert = opt.get(name);
        if (wert == null || wert.isBlank()) {
            System.err.print("--" + name + " fehlt\n" + AUFRUF);
            System.exit(2);
        }
        return wert;
    }

    /** Accepts every server certificate and skips the host name check (enroll only). */
    private static final class AllesVertrauen extends X509ExtendedTrustManager {
        @Override public void checkClientTrusted(X509Certificate[] c, String a) { }
        @Override public void checkServerTrusted(X509Certificate[] c, String a) { }
        @Override public void checkClientTrusted(X509Certificate[] c, String a, Socket s) { }
        @Override public void checkServerTrusted(X509Certificate[] c, String a, Socket s) { }
        @Override public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) { }
        @Override public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
