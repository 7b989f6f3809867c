/*
 * Handles the two agent RPCs. Enroll runs in one transaction: it looks up the presented bootstrap
 * token by hash, then checks the token state, the hostname syntax, the token's hostname binding
 * and whether an active node already holds the name. Only when all checks pass does it create or
 * reuse the Server row, sign the CSR and mark the token used. Connect returns a per-stream
 * observer that accepts traffic only after a Hello whose id matches the id the interceptor put in
 * the gRPC Context. It then claims the node in AgentRegistry and ClusterRouting, feeds later
 * messages to AgentEventHandler, and releases both again when the stream ends.
 */
package com.galrono.kastra.agent;

import com.galrono.kastra.cluster.ClusterRouting;
import com.galrono.kastra.domain.BootstrapToken;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.AgentServiceGrpc;
import com.galrono.kastra.grpc.v1.EnrollRequest;
import com.galrono.kastra.grpc.v1.EnrollResponse;
import com.galrono.kastra.grpc.v1.Error;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.pki.CaService;
import com.galrono.kastra.repo.BootstrapTokenRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.util.Hashing;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * gRPC-Server-Endpunkt für Agent-Verbindungen.
 *
 * Enroll-Ablauf: Token (nur der SHA-256-Hash gespeichert) prüfen, noch unbenutzt und
 * nicht abgelaufen, Hostname prüfen, Node anlegen, CSR des Agents gegen die interne CA
 * signieren, Zertifikat zurückgeben.
 *
 * Connect: bidirektionaler Strom; die Node-Identität kommt aus dem Client-Zertifikat
 * (siehe {@link AgentIdentitaetInterceptor}) und wird beim Hello geprüft.
 */
@Service
public class AgentGrpcService extends AgentServiceGrpc.AgentServiceImplBase {

    private static final Logger log = LoggerFactory.getLogger(AgentGrpcService.class);

    private final ServerRepository servers;
    private final BootstrapTokenRepository tokens;
    /**
     * registry and routing are changed in step: every register is followed by routing.belegen, and
     * every successful unregister or trennen by routing.freigeben.
     */
    private final AgentRegistry registry;
    private final CaService ca;
    private final AgentEventHandler handler;
    private final ClusterRouting routing;

    public AgentGrpcService(ServerRepository servers, BootstrapTokenRepository tokens,
                            AgentRegistry registry, CaService ca, AgentEventHandler handler,
                            ClusterRouting routing) {
        this.servers = servers;
        this.tokens = tokens;
        this.registry = registry;
        this.ca = ca;
        this.handler = handler;
        this.routing = routing;
    }

    @Override
    @Transactional
    public void enroll(EnrollRequest request, StreamObserver<EnrollResponse> responseObserver) {
        // 1) Token prüfen (ehe irgendetwas registriert wird).
        String hash = Hashing.sha256Hex(request.getBootstrapToken());
        // Tokens are looked up only by the SHA-256 hex of the presented value, the same form in
        // which they are stored.
        var maybe = tokens.findByTokenHash(hash);
        // Missing, already used (usedAt set) and expired tokens are all rejected with the same
        // message, so the caller cannot tell which case applied. An expiry exactly equal to now
        // still passes, because isBefore is strict.
        if (maybe.isEmpty() || maybe.get().getUsedAt() != null
                || maybe.get().getExpiresAt().isBefore(Instant.now())) {
            log.warn("Enroll abgelehnt fuer {}: Token ungueltig oder verbraucht", request.getHostname());
            // Every rejection is sent as a normal EnrollResponse carrying an Error, followed by
            // onCompleted, and not as a gRPC error status, so the agent must inspect the error
            // field. Nothing has been written at this point.
            responseObserver.onNext(EnrollResponse.newBuilder()
                    .setError(Error.newBuilder()
                            .setCode(ErrorCode.AGENT_ENROLL_FAILED.name())
                            .setMessage("Die Anmeldung des Agents wurde abgelehnt. Der Node bleibt unregistriert.")
                            .setHint("Erzeuge ein neues Token: kastractl node token --hostname "
                                    + request.getHostname()).build()).build());
            responseObserver.onCompleted();
            return;
        }

        BootstrapToken token = maybe.get();

        // 2) Der gemeldete Hostname muss ein gültiger Rechnername sein.
        String hostname = request.getHostname();
        // This check runs after the token check but before any write, so a bad hostname leaves the
        // token unused and reusable.
        if (!gueltigerRechnername(hostname)) {
            // Only the length of the failed name is logged, so the rejected string itself stays
            // out of the log.
            log.warn("Enroll abgelehnt: kein gueltiger Rechnername ({} Zeichen)",
                    hostname == null ? 0 : hostname.length());
            responseObserver.onNext(EnrollResponse.newBuilder()
                    .setError(Error.newBuilder()
                            .setCode(ErrorCode.AGENT_ENROLL_FAILED.name())
                            .setMessage("Der gemeldete Hostname ist kein g\u00fcltiger Rechnername. "
                                    + "Die Anmeldung wurde abgelehnt; der Node bleibt unregistriert.")
                            .setHint("Erlaubt sind Buchstaben, Ziffern und Bindestriche, durch Punkte "
                                    + "getrennt, etwa node1.example.com. Pr\u00fcfe hostname -f auf dem Node.")
                            .build()).build());
            responseObserver.onCompleted();
            return;
        }

        // 2a) Token gebunden an einen Hostnamen: der Node muss ihn melden – sonst keine
        //     Anmeldung. Das Token wird dabei nicht verbraucht.
        if (!tokenGiltFuer(token.getHostname(), hostname)) {
            log.warn("Enroll abgelehnt fuer {}: das Token gilt nur fuer {}",
                    hostname, token.getHostname());
            // token.getHostname() cannot be blank here, because tokenGiltFuer returns true for a
            // blank value. The message trims it in the same way the comparison did.
            responseObserver.onNext(EnrollResponse.newBuilder()
                    .setError(Error.newBuilder()
                            .setCode(ErrorCode.AGENT_ENROLL_FAILED.name())
                            .setMessage("Das Token gilt nur f\u00fcr den Hostnamen "
                                    + token.getHostname().trim() + ", der Node meldet sich als "
                                    + hostname + ". Die Anmeldung wurde abgelehnt; der Node bleibt "
                                    + "unregistriert, das Token bleibt g\u00fcltig.")
                            .setHint("Melde den Node unter dem Namen aus dem Token an: kastra-agent "
                                    + "enroll --hostname " + token.getHostname().trim()
                                    + " \u2026 \u2014 oder erzeuge ein Token f\u00fcr " + hostname + ".")
                            .build()).build());
            responseObserver.onCompleted();
            return;
        }

        // 2b) Unter dem Namen ist schon ein nicht stillgelegter Node angemeldet: zweite
        //     Anmeldung abweisen, bevor irgendetwas überschrieben wird. Stillgelegte
        //     Nodes geben den Namen frei; ein Token, das auf genau diesen Namen lautet,
        //     darf den vorhandenen Node übernehmen.
        java.util.Optional<Server> vorhanden = servers.findByHostname(hostname);
        // Example: a token bound to web1, a node reporting WEB1 and an existing Server web1 pass,
        // because the comparison ignores case, and the existing row is taken over. An unbound
        // token for the same name is rejected unless the existing Server's status is DISABLED.
        if (vorhanden.isPresent()
                && !(token.getHostname() != null
                        && hostname.equalsIgnoreCase(token.getHostname().trim()))
                && !"DISABLED".equals(vorhanden.get().getStatus())) {
            log.warn("Enroll abgelehnt fuer {}: unter diesem Namen ist bereits Node {} angemeldet",
                    hostname, vorhanden.get().getId());
            responseObserver.onNext(EnrollResponse.newBuilder()
                    .setError(Error.newBuilder()
                            .setCode(ErrorCode.NODE_ALREADY_ENROLLED.name())
                            .setMessage("Unter dem Hostnamen " + hostname + " ist bereits ein Node "
                                    + "angemeldet. Die Anmeldung wurde abgelehnt; der vorhandene "
                                    + "Node bleibt unver\u00e4ndert.")
                            .setHint("Soll der Rechner ersetzt werden, lege den vorhandenen Node "
                                    + "zuerst still. Soll er dazukommen, erzeuge das Token mit "
                                    + "--hostname " + hostname + ".")
                            .build()).build());
            responseObserver.onCompleted();
            return;
        }

        // 3) Facts anwenden und Zertifikat ausstellen.
        Server server = vorhanden.orElseGet(Server::new);
        server.setHostname(hostname);
        server.setStatus("PENDING");
        server.setEnrolledAt(Instant.now());
        handler.applyFacts(server, request.getFacts());
        // Token roles are added to the server's existing role collection and never replace it, so
        // a reused node keeps its earlier roles.
        for (String role : token.getRoles()) {
            server.getRoles().add(role);
        }
        // The first save gives a new server its id, which is then passed to signAgentCsr. Connect
        // later requires the client certificate to carry that id as OU=agent-<id>.
        server = servers.save(server);

        String certPem = ca.signAgentCsr(request.getCsrPem(), hostname, server.getId());
        // This fingerprint is compared with the presented certificate on every Hello. Re-enrolling
        // replaces it, after which the node's older certificates are rejected on connect.
        server.setCertFingerprint(CaService.fingerprint(certPem));
        server = servers.save(server);

        // The token is consumed only after signing and saving have succeeded. Because the method
        // is @Transactional, a runtime exception from signing rolls back the server writes as well
        // and leaves the token unused.
        token.setUsedAt(Instant.now());
        token.setServerId(server.getId());
        tokens.save(token);

        log.info("Agent {} als Server {} registriert", hostname, server.getId());
        // The response carries the server id, the signed certificate and the CA certificate PEM
        // from ca.caPem().
        responseObserver.onNext(EnrollResponse.newBuilder()
                .setServerId(server.getId())
                .setCertificatePem(certPem)
                .setCaPem(ca.caPem())
                .build());
        responseObserver.onCompleted();
    }

    /**
     * Identitätsprüfung am Stromanfang: die im Hello gemeldete Node-Kennung muss mit
     * der aus dem Client-Zertifikat übereinstimmen, der Node muss existieren und darf
     * nicht stillgelegt sein, und ist ein Zertifikat-Fingerabdruck hinterlegt, muss der
     * vorgelegte dazu passen. Jeder Fehler schließt den Strom.
     */
    private boolean pruefeIdentitaet(Long belegt, long gemeldet, StreamObserver<ServerMessage> out) {
        // belegt is the certificate id taken from the Context and may be null. After the null
        // check it is unboxed, so the two ids are compared by value and not by reference.
        if (belegt == null || belegt != gemeldet) {
            log.warn("Agent meldet Server {}, sein Zertifikat lautet aber auf {} - abgewiesen",
                    gemeldet, belegt);
            out.onError(Status.PERMISSION_DENIED
                    .withDescription("Die gemeldete Node-Kennung passt nicht zum Client-Zertifikat.")
                    .asRuntimeException());
            return false;
        }
        // The node is read fresh from the repository on every Hello, so a node deleted or disabled
        // since enrollment is caught here.
        Server node = servers.findById(gemeldet).orElse(null);
        if (node == null) {
            log.warn("Agent {} verbindet sich, den Node gibt es nicht mehr - abgewiesen", gemeldet);
            out.onError(Status.NOT_FOUND
                    .withDescription("Diesen Node gibt es nicht mehr.")
                    .asRuntimeException());
            return false;
        }
        if ("DISABLED".equals(node.getStatus())) {
            log.warn("Agent {} ({}) ist stillgelegt - abgewiesen", gemeldet, node.getHostname());
            out.onError(Status.PERMISSION_DENIED
                    .withDescription("Dieser Node ist stillgelegt.")
                    .asRuntimeException());
            return false;
        }
        // Passt das vorgelegte Zertifikat zu dem, unter dem der Node angemeldet wurde?
        String vorgelegt = AgentIdentitaetInterceptor.certFingerprint();
        String gespeichert = node.getCertFingerprint();
        if (gespeichert != null && !gespeichert.isBlank()
                && vorgelegt != null && !gespeichert.equals(vorgelegt)) {
            log.warn("Agent {} ({}) legt einen anderen Zertifikat-Fingerabdruck vor als beim "
                    + "Enroll gespeichert - abgewiesen", gemeldet, node.getHostname());
            out.onError(Status.PERMISSION_DENIED
                    .withDescription("Das Client-Zertifikat passt nicht zum angemeldeten Node. "
                            + "Der Node muss sich neu anmelden.")
                    .asRuntimeException());
            return false;
        }
        return true;
    }

    @Override
    public StreamObserver<AgentMessage> connect(StreamObserver<ServerMessage> out) {
        // The id is read once, when the call starts, from the Context set by
        // AgentIdentitaetInterceptor, and the observer below captures it. It is null when the
        // interceptor set no value.
        Long belegt = AgentIdentitaetInterceptor.serverId();
        return new StreamObserver<>() {

            // serverId stays null until a Hello passes the identity check. It belongs to this
            // stream only, and the null guards in the heartbeat and teardown paths rely on it.
            private Long serverId;

            @Override
            public void onNext(AgentMessage msg) {
                // Ein Fehler in einer Nachricht darf den Strom nicht beenden.
                try {
                    if (serverId == null && msg.getPayloadCase() != AgentMessage.PayloadCase.HELLO) {
                        log.debug("Agent-Nachricht {} vor gueltigem Hello verworfen", msg.getPayloadCase());
                        return;
                    }
                    switch (msg.getPayloadCase()) {
                        case HELLO -> {
                            long gemeldet = msg.getHello().getServerId();
                            // When the check fails, pruefeIdentitaet has already closed the stream
                            // with an error status, and nothing is registered or claimed.
                            if (!pruefeIdentitaet(belegt, gemeldet, out)) {
                                return;
                            }
                            serverId = gemeldet;
                            // register comes first, so that an older stream of the same node is
                            // closed and replaced. Routing is claimed next, and only then does the
                            // handler process the Hello.
                            registry.register(serverId, out, msg.getHello().getAgentVersion());
                            routing.belegen(serverId);
                            handler.onHello(msg.getHello());
                        }
                        case HEARTBEAT -> {
                            // The handler runs first and the disable check second. The check
                            // queries the repository on every heartbeat and applies only after a
                            // successful Hello.
                            handler.onHeartbeat(serverId, msg.getHeartbeat());
                            // Stillgelegt während der Strom offen ist: beim nächsten
                            // Heartbeat wird der Strom getrennt und freigegeben.
                            if (serverId != null
                                    && servers.existsByIdAndStatus(serverId, "DISABLED")
                                    && registry.trennen(serverId,
                                            "Dieser Node ist stillgelegt.")) {
                                // trennen returns true only if a stream of this node was still
                                // registered and is now removed. Routing is therefore released
                                // once, even if several heartbeats observe the DISABLED status.
                                log.warn("Agent {} ist stillgelegt - Strom getrennt", serverId);
                                routing.freigeben(serverId);
                            }
                        }
                        // Results are matched only by command id through the registry's pending
                        // table, not by the sending node.
                        case RESULT -> registry.complete(msg.getResult());
                        case LOG -> {
                            // dispatchLog drops chunks whose sink belongs to another node, while
                            // the handler still receives every chunk.
                            registry.dispatchLog(msg.getLog(), serverId);
                            handler.onLog(msg.getLog());
                        }
                        case PROGRESS -> handler.onProgress(msg.getProgress());
                        case TERMINAL -> handler.onTerminal(msg.getTerminal());
                        case DRIFT -> handler.onDrift(serverId, msg.getDrift());
                        case FACTS -> handler.onFacts(serverId, msg.getFacts());
                        // Unknown or unset payloads are only logged at debug level, and the stream
                        // stays open.
                        default -> log.debug("Unbekannte Agent-Nachricht {}", msg.getPayloadCase());
                    }
                } catch (RuntimeException e) {
                    // Nur diese Nachricht ist verloren; protokollieren, von welchem Node sie kam.
                    log.error("Fehler bei Agent-Nachricht von Server {}", serverId, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Nur den Eintrag dieses Stroms entfernen – ein neuerer Strom desselben
                // Nodes bleibt unberührt (siehe AgentRegistry.unregister). Dann den Node
                // als offline markieren.
                if (serverId != null && registry.unregister(serverId, out)) {
                    routing.freigeben(serverId);
                    handler.markOffline(serverId);
                }
                log.info("Agent-Stream beendet (Server {}): {}", serverId, t.getMessage());
            }

            @Override
            public void onCompleted() {
                if (serverId != null && registry.unregister(serverId, out)) {
                    routing.freigeben(serverId);
                    handler.markOffline(serverId);
                }
                // The server side of the stream is completed in every case, including when no
                // Hello was ever accepted.
                out.onCompleted();
            }
        };
    }

    // === Hostname-Prüfungen (Agent-Nachricht, ungetraut) ============================

    private static final java.util.regex.Pattern LABEL =
            java.util.regex.Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    /**
     * Stimmt der vom Agent gemeldete Name mit dem auf dem Token hinterlegten überein?
     * Ohne hinterlegten Namen gilt jeder Rechnername. Verglichen wird ohne Rücksicht
     * auf Groß- und Kleinschreibung.
     */
    static boolean tokenGiltFuer(String tokenHostname, String gemeldet) {
        if (tokenHostname == null || tokenHostname.isBlank()) {
            return true;
        }
        // Example: a token hostname of " web1 " matches a reported "WEB1", because only the token
        // side is trimmed and case is ignored.
        return gemeldet != null
                && tokenHostname.trim().equalsIgnoreCase(gemeldet);
    }

    /**
     * Ist der Name ein erlaubter Rechnername? Punktgetrennte DNS-Labels (Buchstaben,
     * Ziffern, innenliegende Bindestriche), höchstens 253 Zeichen. Wirft nicht.
     */
    static boolean gueltigerRechnername(String name) {
        // 253 characters is the upper bound for a whole dotted name. Null and empty names fail
        // before any split.
        if (name == null || name.isEmpty() || name.length() > 253) {
            return false;
        }
        for (String teil : name.split("[.]", -1)) {
            // Split limit -1 keeps empty parts, so "a..b", ".a" and "a." each contain an empty
            // label and fail. LABEL allows 1 to 63 letters, digits or hyphens, with no hyphen at
            // either end, so "node-1" passes and "-node" fails.
            if (!LABEL.matcher(teil).matches()) {
                return false;
            }
        }
        return true;
    }
}
