/*
 * Enables @Async and @Scheduled support and defines four thread pools. Three are sized by core
 * pool size: the general and synchronization pools from properties, and the processing pool from
 * the ConfigService value when it is set, otherwise from a property. The observation pool is fixed
 * at one thread. All pools use daemon threads and do not wait on shutdown, so queued work does not
 * keep the JVM alive or delay exit.
 */
package co.torlenix.rapa.config;

import co.torlenix.rapa.model.ConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
@EnableScheduling
public class AsyncConfig {

    private final ConfigService configService;

    private final Integer threadsGeral;
    private final Integer threadsSincronizacao;
    private final Integer threadsProcessamento;

    @Autowired
    public AsyncConfig(final ConfigService configService,
                       @Value("${rapa.threads.geral}") final Integer threadsGeral,
                       @Value("${rapa.threads.sincronizacao}") final Integer threadsSincronizacao,
                       @Value("${rapa.threads.processamento}") final Integer threadsProcessamento) {

        this.configService = configService;
        this.threadsGeral = threadsGeral;
        this.threadsSincronizacao = threadsSincronizacao;
        this.threadsProcessamento = threadsProcessamento;
    }

    @Bean
    public ThreadPoolTaskExecutor taskExecutor() {
        final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Pending tasks are dropped at shutdown rather than awaited.
        executor.setWaitForTasksToCompleteOnShutdown(false);
        executor.setDaemon(true);
        // Only the core size is set. With ThreadPoolTaskExecutor's default unbounded queue, extra
        // tasks wait in the queue instead of adding threads. The bean name taskExecutor is the one
        // Spring's @Async looks for by default.
        executor.setCorePoolSize(threadsGeral);

        return executor;
    }

    @Bean
    public ThreadPoolTaskExecutor sincronizacaoExecutor() {
        final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setWaitForTasksToCompleteOnShutdown(false);
        executor.setDaemon(true);
        executor.setCorePoolSize(threadsSincronizacao);

        return executor;
    }

    @Bean
    public ThreadPoolTaskExecutor processamentoExecutor() {
        final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setWaitForTasksToCompleteOnShutdown(false);
        executor.setDaemon(true);
        // A stored setting takes precedence, e.g. ConfigService returning 8 with the property at 4
        // gives 8 threads, and null gives 4.
        executor.setCorePoolSize(configService.getThreadsProcessamento() != null ? configService.getThreadsProcessamento() : threadsProcessamento);

        return executor;
    }

    @Bean
    public ThreadPoolTaskExecutor observacaoExecutor() {
        final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setWaitForTasksToCompleteOnShutdown(false);
        executor.setDaemon(true);
        // One thread means tasks on this executor run one at a time, in submission order.
        executor.setCorePoolSize(1);

        return executor;
    }

}
