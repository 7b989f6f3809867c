/*
 * Runs before every gRPC call and decides whether the call may proceed. On the enroll listener it
 * lets only the Enroll method through and reads no certificate. Elsewhere it takes the first peer
 * certificate from the TLS session, parses the numeric node id from the subject's OU=agent-<id>,
 * computes the certificate's SHA-256 fingerprint, and attaches both to the call's Context.
 * AgentGrpcService reads them back through serverId() and certFingerprint() when a Hello arrives.
 * Calls without a readable id are closed with PERMISSION_DENIED before the service ever sees them.
 */
package com.galrono.kastra.agent;

import com.galrono.kastra.util.Hashing;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weist jede gRPC-Verbindung anhand ihres Client-Zertifikats einem Node zu und hält die
 * Kennung und den Zertifikat-Fingerabdruck im {@link Context} fest.
 *
 * Das Zertifikat wird aus der {@link Grpc#TRANSPORT_ATTR_SSL_SESSION} der Verbindung
 * gelesen; die Kennung steht in der Organization Unit ({@code OU=agent-<ID>}).
 *
 * Zwei Modi:
 *  - Enroll-Listener: erlaubt ist nur die Methode Enroll, jeder andere Aufruf wird
 *    abgewiesen.
 *  - sonst: ein Aufruf ohne lesbare Kennung im Zertifikat wird abgewiesen.
 */
public class AgentIdentitaetInterceptor implements ServerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AgentIdentitaetInterceptor.class);

    /**
     * This key is set only on the certificate path, never for calls on the enroll listener.
     */
    public static final Context.Key<Long> SERVER_ID = Context.key("kastra.serverId");

    /** SHA-256-Fingerabdruck des vorgelegten Client-Zertifikats – für den Abgleich beim Hello. */
    public static final Context.Key<String> CERT_FINGERPRINT = Context.key("kastra.certFingerprint");

    /** Kennung in der Organization Unit – z. B. {@code OU=agent-42}. */
    private static final Pattern OU_AGENT = Pattern.compile("OU=agent-(\\d+)");

    /**
     * The full method name is compared literally, so it must match the package and service
     * declared in the proto.
     */
    private static final String ENROLL = "kastra.v1.AgentService/Enroll";

    /**
     * The mode is fixed at construction, so one instance serves a single listener mode.
     */
    private final boolean enrollListener;

    public AgentIdentitaetInterceptor(boolean enrollListener) {
        this.enrollListener = enrollListener;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {

        String methode = call.getMethodDescriptor().getFullMethodName();

        if (enrollListener) {
            // Ohne Client-Zertifikat: ausschließlich Enroll ist erlaubt.
            if (!ENROLL.equals(methode)) {
                log.warn("Aufruf {} auf dem Enroll-Listener abgewiesen: dort ist nur Enroll erlaubt", methode);
                call.close(Status.PERMISSION_DENIED
                        .withDescription("Dieser Aufruf verlangt ein Client-Zertifikat. Auf dem "
                                + "Enroll-Port ist ausschließlich Enroll erlaubt."), new Metadata());
                // The call is already closed, so the empty listener just ignores anything the
                // client still sends.
                return new ServerCall.Listener<>() {};
            }
            // Enroll proceeds with no id in the Context, so serverId() returns null inside it.
            return next.startCall(call, headers);
        }

        X509Certificate cert = peerCert(call);
        // A missing certificate and a certificate without a matching OU are rejected in the same
        // way.
        Long id = cert == null ? null : kennung(cert);
        if (id == null) {
            log.warn("Aufruf {} ohne lesbare Agent-Kennung im Zertifikat abgewiesen", methode);
            call.close(Status.PERMISSION_DENIED
                    .withDescription("Im Client-Zertifikat steht keine Agent-Kennung "
                            + "(OU=agent-<id>). Der Node muss sich neu anmelden."), new Metadata());
            return new ServerCall.Listener<>() {};
        }
        // The fingerprint may be null if encoding fails; pruefeIdentitaet then skips the
        // fingerprint comparison.
        Context ctx = Context.current()
                .withValue(SERVER_ID, id)
                .withValue(CERT_FINGERPRINT, fingerabdruck(cert));
        // Contexts.interceptCall makes ctx current while the call's listener callbacks run, which
        // is where the service reads these values.
        return Contexts.interceptCall(ctx, call, headers, next);
    }

    /** Node-Kennung des Aufrufers aus dem Client-Zertifikat; {@code null}, wenn keine gesetzt ist. */
    public static Long serverId() {
        return SERVER_ID.get();
    }

    /** Fingerabdruck des vorgelegten Client-Zertifikats (kann null sein). */
    public static String certFingerprint() {
        return CERT_FINGERPRINT.get();
    }

    /**
     * Das zur Verbindung vorgelegte Client-Zertifikat aus der SSLSession.
     * {@code null}, wenn keine Session, kein Zertifikat oder nichts Lesbares vorliegt.
     */
    private static X509Certificate peerCert(ServerCall<?, ?> call) {
        SSLSession sitzung = call.getAttributes().get(Grpc.TRANSPORT_ATTR_SSL_SESSION);
        if (sitzung == null) {
            return null;
        }
        try {
            Certificate[] kette = sitzung.getPeerCertificates();
            // Only the first entry of the chain, the peer's own certificate, is used. A first
            // entry that is not X.509 counts as no certificate.
            if (kette == null || kette.length == 0 || !(kette[0] instanceof X509Certificate x)) {
                return null;
            }
            return x;
        } catch (Exception e) {
            log.debug("Client-Zertifikat nicht lesbar: {}", e.toString());
            return null;
        }
    }

    /** Node-Kennung aus der Organization Unit ({@code OU=agent-<id>}) – sonst null. */
    private static Long kennung(X509Certificate x) {
        Matcher m = OU_AGENT.matcher(x.getSubjectX500Principal().getName());
        // find() searches the whole subject name, so "CN=x,OU=agent-42,O=y" yields 42. Only the
        // first match counts, and only its digits are parsed.
        return m.find() ? Long.parseLong(m.group(1)) : null;
    }

    /** SHA-256 (HEX) des Zertifikat-DER-Blobs – null bei Fehler. */
    private static String fingerabdruck(X509Certificate x) {
        try {
            return Hashing.sha256Hex(x.getEncoded());
        } catch (Exception e) {
            return null;
        }
    }
}
