/*
 * Runs the mode that tracks files through ArquivoService records instead of moving them on disk.
 * Starting launches one observation future and one synchronization future per configured
 * directory, then four timers. The 500 ms polling timer turns pending records into processing
 * futures, the recovery timers re-run service cleanups, and an hourly timer restarts observation
 * and synchronization when nothing is pending. Polling and recovery act only while at least one
 * observation or synchronization future is still running, so encerra and atualiza control queuing
 * through those futures. The futures, the task map and the timers are shared between the caller's
 * thread and the timer threads.
 */
package co.torlenix.rapa.worker;

import co.torlenix.rapa.model.Arquivo;
import co.torlenix.rapa.model.ArquivoService;
import co.torlenix.rapa.model.Diretorio;
import co.torlenix.rapa.model.DiretorioService;
import co.torlenix.rapa.model.ModoOperacao;
import co.torlenix.rapa.model.Status;
import co.torlenix.rapa.service.ObservacaoService;
import co.torlenix.rapa.service.ProcessamentoService;
import co.torlenix.rapa.service.SincronizacaoService;
import co.torlenix.rapa.util.Operation;
import co.torlenix.rapa.util.OperationHelper;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ArquivoWorker implements Worker {

    private static final Logger logger = LoggerFactory.getLogger(ArquivoWorker.class);
    private final ArquivoService arquivoService;
    private final DiretorioService diretorioService;
    private final ObservacaoService observacaoService;
    private final SincronizacaoService sincronizacaoService;
    private final ProcessamentoService processamentoService;
    /**
     * filaBatch caps how many records one poll asks buscaArquivosAProcessar for; filaMin is the
     * in-processing count below which a poll runs at all.
     */
    private final Integer filaBatch;
    private final Integer filaMin;
    /**
     * Null until the first iniciaObservacao; a cancelled future counts as done, so it does not
     * block a restart.
     */
    private Future<Void> observacaoTask;
    /**
     * Copy-on-write, because the resync timer clears and refills it while the polling timer reads
     * it.
     */
    private List<Future<Void>> sincronizacaoTasks = new CopyOnWriteArrayList<>();
    /**
     * Keyed by Arquivo, so duplicate detection depends on Arquivo's equals and hashCode; finished
     * or cancelled entries stay until the next poll removes them.
     */
    private Map<Arquivo, Future<Void>> processamentoTasks = new ConcurrentHashMap<>();
    private Timer arquivoPollingTimer;
    private Timer recuperaArquivoInterrompidoTimer;
    private Timer recuperaArquivoExcedidoTimer;
    private Timer ressincronizaTimer;

    @Autowired
    public ArquivoWorker(
            ArquivoService arquivoService,
            DiretorioService diretorioService,
            ObservacaoService observacaoService,
            SincronizacaoService sincronizacaoService,
            ProcessamentoService processamentoService, @Value("${rapa.fila.batch}") Integer filaBatch, @Value("${rapa.fila.min}") Integer filaMin) {
        this.arquivoService = arquivoService;
        this.diretorioService = diretorioService;
        this.observacaoService = observacaoService;
        this.sincronizacaoService = sincronizacaoService;
        this.processamentoService = processamentoService;
        this.filaBatch = filaBatch;
        this.filaMin = filaMin;
    }

    @Override
    public ModoOperacao getModoOperacao() {
        return ModoOperacao.NAO_MOVER_ARQUIVOS;
    }

    @Override
    public void inicia() {
        // Observation and synchronization start before the timers so isRunning is already true on
        // the first poll; pending records are recovered last.
        iniciaObservacao();
        iniciaSincronizacao();
        iniciaTimers();

        arquivoService.recuperaArquivosNaoProcessados();
    }

    @Override
    public void encerra() {
        finalizaObservacao();
        finalizaSincronizacao();
        arquivoPollingTimer.cancel();
        recuperaArquivoInterrompidoTimer.cancel();
        recuperaArquivoExcedidoTimer.cancel();
        ressincronizaTimer.cancel();
        // Timers are cancelled before the tasks, so no poll can add a new future after the map has
        // been cleared.
        processamentoTasks.values().forEach(t -> t.cancel(true));
        processamentoTasks.clear();
    }

    @Override
    public void atualiza() {
        // cancel(true) makes each future report done at once, which lets the guards in
        // iniciaObservacao and iniciaSincronizacao pass straight away.
        finalizaObservacao();
        finalizaSincronizacao();
        iniciaObservacao();
        iniciaSincronizacao();

        // Only processing of records for which arquivoTemDiretorio returns false is cancelled;
        // those entries leave the map on a later poll.
        processamentoTasks.entrySet().stream()
                .filter(e -> !diretorioService.arquivoTemDiretorio(e.getKey()))
                .forEach(e -> e.getValue().cancel(true));
    }

    private void iniciaObservacao() {
        // Throws instead of starting a second observation, so callers must call finalizaObservacao
        // first.
        if (observacaoTask != null && !observacaoTask.isDone()) {
            throw new RuntimeException("A tarefa não pode ser iniciada pois a observação não foi finalizada");
        }
        observacaoTask = observacaoService.inicia();
    }

    private void iniciaSincronizacao() {
        // Passes when the list is empty or every future is done; done futures stay in the list
        // until finalizaSincronizacao clears it.
        if (!sincronizacaoTasks.isEmpty() && !sincronizacaoTasks.stream().allMatch(Future::isDone)) {
            throw new RuntimeException("A tarefa não pode ser iniciada pois a sincronização não foi finalizada");
        }
        for (Diretorio diretorio : diretorioService.findAll()) {
            // One future per directory returned by findAll, so a directory added later is only
            // synchronized after a restart.
            sincronizacaoTasks.add(sincronizacaoService.inicia(Path.of(diretorio.getPath())));
        }
    }

    private void finalizaObservacao() {
        if (observacaoTask != null) {
            observacaoTask.cancel(true);
        }
    }

    private void finalizaSincronizacao() {
        sincronizacaoTasks.forEach(t -> t.cancel(true));
        sincronizacaoTasks.clear();
    }

    public void iniciaTimers() {
        // Enqueue arquivo a cada 500ms
        arquivoPollingTimer = new Timer();
        arquivoPollingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // With filaMin 10 and 12 files in processing, the tick does nothing; at 9, done
                // entries are removed and up to filaBatch records are fetched.
                if (processamentoService.getTotalArquivosEmProcessamento() < filaMin) {
                    // Clearing finished entries first lets a record whose earlier run ended be
                    // queued again.
                    processamentoTasks.entrySet().removeIf(e -> e.getValue().isDone());

                    List<Arquivo> arquivos = arquivoService.buscaArquivosAProcessar(filaBatch);
                    arquivos.forEach(arquivo -> {
                        // Checked for every record, so stopping observation and synchronization
                        // halfway through a batch stops the rest of that batch from being queued.
                        if (isRunning()) {
                            if (!processamentoTasks.containsKey(arquivo)) {
                                // The FILA status is saved before the future is submitted, so the
                                // stored record shows it as queued while it waits.
                                arquivo.statusProperty().set(Status.FILA);
                                arquivoService.salvar(arquivo);

                                processamentoTasks.put(arquivo, processamentoService.processaArquivo(arquivo));
                            } else {
                                logger.debug("Arquivo '{}' ignorado, pois já está em processamento", arquivo);
                            }
                        }
                    });
                }
            }
        }, 0, 500);
        recuperaArquivoInterrompidoTimer = new Timer();
        // Interrupted-file recovery first runs 5 minutes after start (300,000 ms) and then every
        // 30 minutes (1,800,000 ms).
        recuperaArquivoInterrompidoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isRunning()) {
                    arquivoService.recuperaArquivosInterrompidos();
                }
            }
        }, 300_000, 1_800_000);
        recuperaArquivoExcedidoTimer = new Timer();
        // Limit-exceeded recovery first runs 10 minutes after start and then every 24 hours
        // (86,400,000 ms).
        recuperaArquivoExcedidoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isRunning()) {
                    arquivoService.recuperaArquivosLimiteExcedido();
                }
            }
        }, 600_000, 86_400_000);
        ressincronizaTimer = new Timer();
        ressincronizaTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The hourly restart runs only when contaArquivosPendentes is exactly zero, so
                // running work is never cut off by it.
                if (arquivoService.contaArquivosPendentes() == 0) {
                    logger.info("Reiniciando observação e sincronização para compensar eventuais problemas de diretórios de rede...");
                    finalizaObservacao();
                    finalizaSincronizacao();

                    // Passes 10 and an Operation whose handleException cancels whatever a failed
                    // attempt started and sleeps 3 seconds, so the next execute finds everything
                    // done and the start guards pass.
                    OperationHelper.doWithRetry(10, new Operation(RuntimeException.class) {
                        @Override
                        public void execute() {
                            iniciaObservacao();
                            iniciaSincronizacao();

                            logger.info("Observação e sincronização reiniciadas");
                        }

                        @Override
                        public void handleException(Throwable e) {
                            finalizaObservacao();
                            finalizaSincronizacao();

                            try {
                                Thread.sleep(3_000);
                            } catch (InterruptedException ex) {
                                // Fail silently
                            }
                        }
                    });
                }
            }
        }, 3_600_000, 3_600_000);
    }

    private boolean isRunning() {
        // Polling and recovery act only while this is true.
        return isObservacaoRunning() || isSincronizacaoRunning();
    }

    private boolean isObservacaoRunning() {
        return observacaoTask != null && !observacaoTask.isDone();
    }

    private boolean isSincronizacaoRunning() {
        // allMatch on an empty list is true, so with no directories synchronization counts as not
        // running.
        return !sincronizacaoTasks.stream().allMatch(Future::isDone);
    }

}
