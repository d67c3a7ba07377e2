/*
 * Chooses the Worker that matches the configured ModoOperacao and drives its lifecycle, and
 * schedules a daily report. inicia picks the worker, starts it through OperationHelper with
 * cleanup and a 3-second pause in handleException, then arms the report timer. atualiza and
 * encerra forward to the same worker chosen by the last inicia, and encerra also stops the report
 * timer when the bean is destroyed.
 */
package co.torlenix.rapa.worker;

import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.ModoOperacao;
import co.torlenix.rapa.service.RelatorioService;
import co.torlenix.rapa.util.Operation;
import co.torlenix.rapa.util.OperationHelper;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

@Component
public class StrategyWorker {

    private final Map<ModoOperacao, Worker> workers;
    private final ConfigService configService;
    private final RelatorioService relatorioService;
    private Worker worker;
    private Timer relatorioTimer;

    public StrategyWorker(List<Worker> workers, ConfigService configService, RelatorioService relatorioService) {
        // Collectors.toMap throws IllegalStateException if two Worker beans return the same
        // ModoOperacao.
        this.workers = workers.stream().collect(Collectors.toMap(Worker::getModoOperacao, Function.identity()));
        this.configService = configService;
        this.relatorioService = relatorioService;
    }

    public void inicia() {
        // The mode is read again on every inicia, and atualiza keeps using the worker chosen here.
        worker = workers.get(configService.getModoOperacao());
        OperationHelper.doWithRetry(10, new Operation(RuntimeException.class) {
            @Override
            public void execute() {
                worker.inicia();
            }

            @Override
            public void handleException(Throwable e) {
                // Stopping the worker after a failed start clears its half-started state, so the
                // next inicia does not hit its not-finished guards.
                worker.encerra();

                try {
                    Thread.sleep(3_000);
                } catch (InterruptedException ex) {
                    // Fail silently
                }
            }
        });

        // The first report fires at the next local midnight, for example 15:20 plus one day
        // truncated to 00:00 of the next day, and then every 24 hours.
        relatorioTimer = new Timer();
        relatorioTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                relatorioService.enviaRelatorio();
            }
        }, Date.from(ZonedDateTime.now(ZoneId.systemDefault()).plusDays(1).truncatedTo(ChronoUnit.DAYS).toInstant()), 86_400_000);
    }

    /**
     * Both checks allow destruction when inicia never ran.
     */
    @PreDestroy
    public void encerra() {
        if (worker != null) {
            worker.encerra();
        }
        if (relatorioTimer != null) {
            relatorioTimer.cancel();
        }
    }

    public void atualiza() {
        // Unlike inicia, a failed atualiza is not followed by encerra; the handler only waits 3
        // seconds before the next attempt.
        OperationHelper.doWithRetry(10, new Operation(RuntimeException.class) {
            @Override
            public void execute() {
                worker.atualiza();
            }

            @Override
            public void handleException(Throwable e) {
                try {
                    Thread.sleep(3_000);
                } catch (InterruptedException ex) {
                    // Fail silently
                }
            }
        });
    }
}
