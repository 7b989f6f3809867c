/*
 * After the application is ready, loads the current CA material and starts two Netty gRPC servers
 * that share one bounded thread pool and the same AgentGrpcService. The main-port server requires
 * a client certificate signed by the CA, while the enroll-port server uses server-side TLS only.
 * Both present the server certificate followed by the CA certificate. Any startup failure closes
 * whatever already started and rethrows as IllegalStateException. stop also runs on shutdown and
 * tolerates fields that are still null.
 */
package com.galrono.kastra.config;

import com.galrono.kastra.agent.AgentGrpcService;
import com.galrono.kastra.agent.AgentIdentitaetInterceptor;
import com.galrono.kastra.domain.Pki;
import com.galrono.kastra.pki.CaService;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.protobuf.services.ProtoReflectionService;

import jakarta.annotation.PreDestroy;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Startet nach dem {@link ApplicationReadyEvent} zwei gRPC-Server fuer die Agents: einen mit
 * verpflichtendem, gegen die Kastra-CA geprueftem Client-Zertifikat und einen fuer die
 * Einschreibung ohne Client-Zertifikat.
 */
@Component
public class GrpcServerConfig implements ApplicationListener<ApplicationReadyEvent> {

  private static final Logger log = LoggerFactory.getLogger(GrpcServerConfig.class);

  private final KastraProperties props;
  private final CaService ca;
  private final AgentGrpcService service;

  /**
   * Stays null until its server has started, which stop relies on when skipping unset entries.
   */
  private Server mtlsServer;
  private Server enrollServer;
  /** Eigener Pool, den sich beide Server teilen. */
  private ExecutorService grpcPool;

  public GrpcServerConfig(KastraProperties props, CaService ca, AgentGrpcService service) {
    this.props = props;
    this.ca = ca;
    this.service = service;
  }

  @Override
  public void onApplicationEvent(ApplicationReadyEvent event) {
    try {
      var pki = ca.current();

      var port = props.getGrpc().getPort();
      // 8 core threads and at most 64. Like any ThreadPoolExecutor, it adds threads beyond 8 only
      // once the 1000-slot queue is full, and then rejects with the default abort policy. Idle
      // threads above the core count end after 60 seconds.
      this.grpcPool = new ThreadPoolExecutor(
          8, 64, 60, TimeUnit.SECONDS,
          new LinkedBlockingQueue<>(1000),
          r -> {
            Thread t = new Thread(r);
            t.setName("kastra-grpc-" + t.getId());
            // Daemon threads do not keep the JVM alive if shutdown leaves tasks unfinished.
            t.setDaemon(true);
            return t;
          });

      // ClientAuth.REQUIRE together with the CA as trust anchor makes the handshake fail for any
      // client without a certificate issued by that CA. Only this server adds the reflection
      // service and the larger limits below.
      mtlsServer =
          NettyServerBuilder.forPort(port)
              .executor(grpcPool)
              .sslContext(GrpcSslContexts.configure(
                      SslContextBuilder
                          .forServer(kette(pki), pem(pki.getServerKeyPem()))
                          .trustManager(pem(pki.getCaCertPem()))
                          .clientAuth(ClientAuth.REQUIRE))
                  .build())
              .intercept(new AgentIdentitaetInterceptor(false))
              .addService(service)
              .addService(ProtoReflectionService.newInstance())
              .maxInboundMessageSize(64 * 1024 * 1024)
              .keepAliveTime(30, TimeUnit.SECONDS)
              .keepAliveTimeout(10, TimeUnit.SECONDS)
              .permitKeepAliveTime(15, TimeUnit.SECONDS)
              .permitKeepAliveWithoutCalls(true)
              .build()
              .start();
      log.info("gRPC (mTLS) hoert auf Port {}", port);

      // Einschreibung: dieselbe Serverkette, aber ohne Client-Zertifikat.
      var enrollPort = props.getGrpc().getEnrollPort();
      // No trust manager and no clientAuth, so clients connect without presenting a certificate.
      // The interceptor receives true instead of false.
      enrollServer =
          NettyServerBuilder.forPort(enrollPort)
              .executor(grpcPool)
              .sslContext(
                  GrpcSslContexts.configure(SslContextBuilder.forServer(kette(pki), pem(pki.getServerKeyPem())))
                      .build())
              .intercept(new AgentIdentitaetInterceptor(true))
              .addService(service)
              .build()
              .start();
      log.info("gRPC (Enroll, ohne Client-Zertifikat) hoert auf Port {}", enrollPort);
    } catch (Exception e) {
      // Bereits gestartete Server und der Pool werden wieder geschlossen, dann bricht der Start ab.
      stop();
      throw new IllegalStateException("gRPC-Server konnte nicht gestartet werden", e);
    }
  }

  private static ByteArrayInputStream pem(String s) {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  /** Serverzertifikat samt CA-Zertifikat als PEM-Kette. */
  private static ByteArrayInputStream kette(Pki pki) {
    // Trimming each PEM and appending one newline keeps exactly one line break between the blocks
    // whatever whitespace is stored. The server certificate must come first in the chain.
    return pem(pki.getServerCertPem().trim() + "\n" + pki.getCaCertPem().trim() + "\n");
  }

  @PreDestroy
  public void stop() {
    // shutdown lets queued tasks finish but takes no new ones. Each server then gets up to 5
    // seconds to end in-flight calls, so stop can block for about 10 seconds.
    if (grpcPool != null) grpcPool.shutdown();
    for (Server s : new Server[] {mtlsServer, enrollServer}) {
      if (s != null) {
        s.shutdown();
        try {
          s.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          // Restores the interrupt flag. The loop still moves on to shut down the next server, but
          // without waiting for it.
          Thread.currentThread().interrupt();
        }
      }
    }
  }
}
