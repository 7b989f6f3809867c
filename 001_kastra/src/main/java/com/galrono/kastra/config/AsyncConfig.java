/*
 * Creates three thread pools of different sizes for general async work, node commands and alerts.
 * Each pool is wrapped so that a task runs with the security context of the thread that submitted
 * it. The general pool is also the default executor through AsyncConfigurer, and uncaught
 * exceptions from void async methods go to Spring's simple logging handler. The pools are shut
 * down when the context closes.
 */
package com.galrono.kastra.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.task.DelegatingSecurityContextAsyncTaskExecutor;

/**
 * Eigene Thread-Pools fuer allgemeine asynchrone Arbeit, Node-Befehle und Alarme. Jeder Pool
 * reicht den Security-Kontext an seine Threads weiter.
 */
@Configuration
public class AsyncConfig implements AsyncConfigurer, DisposableBean {

  private final List<ThreadPoolTaskExecutor> pools = new CopyOnWriteArrayList<>();

  /** Standard-Pool fuer allgemeine asynchrone Arbeit. */
  @Bean(name = "taskExecutor")
  public Executor getAsyncExecutor() {
    // A ThreadPoolTaskExecutor adds threads beyond the 4 core threads only once the 200-slot queue
    // is full, and stops at 16. After that, the default policy rejects further tasks.
    ThreadPoolTaskExecutor t = new ThreadPoolTaskExecutor();
    t.setThreadNamePrefix("kastra-async-");
    t.setCorePoolSize(4);
    t.setMaxPoolSize(16);
    t.setQueueCapacity(200);
    // The pool has to be initialized here because only the wrapper is returned as the bean, so
    // Spring never manages the inner executor itself.
    t.initialize();
    pools.add(t);
    return new DelegatingSecurityContextAsyncTaskExecutor(t);
  }

  /** Pool fuer Befehle an Nodes. */
  @Bean(name = "nodeCommandExecutor")
  public Executor nodeCommandExecutor() {
    ThreadPoolTaskExecutor t = new ThreadPoolTaskExecutor();
    t.setThreadNamePrefix("kastra-node-");
    t.setCorePoolSize(8);
    t.setMaxPoolSize(32);
    t.setQueueCapacity(500);
    t.initialize();
    pools.add(t);
    return new DelegatingSecurityContextAsyncTaskExecutor(t);
  }

  /** Pool fuer Alarme; ist die Queue voll, laeuft die Aufgabe im aufrufenden Thread. */
  @Bean(name = "alertExecutor")
  public Executor alertExecutor() {
    ThreadPoolTaskExecutor t = new ThreadPoolTaskExecutor();
    t.setThreadNamePrefix("kastra-alarm-");
    t.setCorePoolSize(2);
    t.setMaxPoolSize(4);
    t.setQueueCapacity(1000);
    // Once all 4 threads are busy and 1000 alerts are queued, the next alert runs synchronously in
    // the submitting thread. It is not dropped, but the caller is slowed down.
    t.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    t.initialize();
    pools.add(t);
    return new DelegatingSecurityContextAsyncTaskExecutor(t);
  }

  @Override
  public void destroy() {
    for (ThreadPoolTaskExecutor t : pools) {
      t.shutdown();
    }
    pools.clear();
  }

  @Override
  public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
    return new SimpleAsyncUncaughtExceptionHandler();
  }
}
