/*
 * Runs the mode that works directly on the file system and moves files. Every 5 seconds, if the
 * processing queue is below filaMin, one daemon thread walks each configured directory root. The
 * walk skips the result folders, empty files and files that arquivoIgnorado matches, and submits
 * each ready file to ProcessamentoService together with the root and every destination folder. A
 * second timer moves the contents of each root's limit-exceeded folder back under the root, where
 * later walks pick them up again. In-flight work is tracked by Path, so a file is never submitted
 * twice while its future is unfinished.
 */
package co.torlenix.rapa.worker;

import co.torlenix.rapa.model.ArquivoService;
import co.torlenix.rapa.model.Diretorio;
import co.torlenix.rapa.model.DiretorioService;
import co.torlenix.rapa.model.ModoOperacao;
import co.torlenix.rapa.service.ProcessamentoService;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TransientArquivoWorker implements Worker {

    private static final Logger logger = LoggerFactory.getLogger(TransientArquivoWorker.class);
    private final DiretorioService diretorioService;
    private final ArquivoService arquivoService;
    private final ProcessamentoService processamentoService;
    /**
     * Folder names, not paths; each one is resolved under every directory root on each walk.
     */
    private final String nomePastaSucesso;
    private final String nomePastaErro;
    private final String nomePastaDescompactado;
    private final String nomePastaLimiteExcedido;
    private final String nomePastaIgnorado;
    private final String nomePastaProibido;
    private final Integer filaMin;
    private Timer arquivoPollingTimer;
    private Timer recuperaArquivoLimiteExcedidoTimer;
    /**
     * The current walk thread; the polling tick skips while it is alive, so walks never overlap.
     */
    private Thread task;

    /**
     * Keyed by the file's Path; entries stay after completion until the next tick removes those
     * that are done.
     */
    private final Map<Path, Future<Void>> processamentoTasks = new ConcurrentHashMap<>();

    public TransientArquivoWorker(DiretorioService diretorioService, ArquivoService arquivoService, ProcessamentoService processamentoService, @Value("${rapa.nome-pasta-sucesso}") String nomePastaSucesso, @Value("${rapa.nome-pasta-erro}") String nomePastaErro, @Value("${rapa.nome-pasta-descompactado}") String nomePastaDescompactado, @Value("${rapa.nome-pasta-limite-excedido}") String nomePastaLimiteExcedido, @Value("${rapa.nome-pasta-ignorado}") String nomePastaIgnorado, @Value("${rapa.nome-pasta-proibido}") String nomePastaProibido, @Value("${rapa.fila.min}") Integer filaMin) {
        this.diretorioService = diretorioService;
        this.arquivoService = arquivoService;
        this.processamentoService = processamentoService;
        this.nomePastaSucesso = nomePastaSucesso;
        this.nomePastaErro = nomePastaErro;
        this.nomePastaDescompactado = nomePastaDescompactado;
        this.nomePastaIgnorado = nomePastaIgnorado;
        this.nomePastaLimiteExcedido = nomePastaLimiteExcedido;
        this.nomePastaProibido = nomePastaProibido;
        this.filaMin = filaMin;
    }

    @Override
    public ModoOperacao getModoOperacao() {
        return ModoOperacao.MOVER_ARQUIVOS;
    }

    @Override
    public void inicia() {
        // Refuses to start while a walk from an earlier run is still alive; encerra only
        // interrupts it, so it may take a moment to end.
        if (task != null && task.isAlive()) {
            throw new RuntimeException("A tarefa não pode ser iniciada pois o polling ainda não foi finalizada");
        }

        arquivoPollingTimer = new Timer();
        arquivoPollingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (task != null && task.isAlive()) {
                    logger.debug("Pulando... Task ainda não terminou");
                    return;
                }

                // Walks happen only while fewer than filaMin files are in processing; otherwise
                // the tick ends at once.
                if (processamentoService.getTotalArquivosEmProcessamento() < filaMin) {
                    // Removing done entries before walking lets a file whose earlier processing
                    // ended, for example one moved back from the limit folder, be submitted again.
                    processamentoTasks.entrySet().removeIf(e -> e.getValue().isDone());

                    // findAll is called on every walk, so directory changes take effect on the
                    // next tick without a restart.
                    task = new Thread(() -> {
                        for (Diretorio diretorio : diretorioService.findAll()) {
                            try {
                                Path raiz = Path.of(diretorio.getPath());
                                Path diretorioSucesso = raiz.resolve(nomePastaSucesso);
                                Path diretorioErro = raiz.resolve(nomePastaErro);
                                Path diretorioDescompactado = raiz.resolve(nomePastaDescompactado);
                                Path diretorioLimiteExcedido = raiz.resolve(nomePastaLimiteExcedido);
                                Path diretorioIgnorado = raiz.resolve(nomePastaIgnorado);
                                Path diretorioProibido = raiz.resolve(nomePastaProibido);

                                Files.walkFileTree(raiz, new SimpleFileVisitor<>() {
                                    @Override
                                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                                        // encerra interrupts this thread; returning TERMINATE at
                                        // the next directory or file ends the walk.
                                        if (Thread.currentThread().isInterrupted()) {
                                            return FileVisitResult.TERMINATE;
                                        }

                                        // Result folders are skipped so files already moved into
                                        // them are not processed again.
                                        if (dir.equals(diretorioSucesso)
                                                || dir.equals(diretorioErro)
                                                || dir.equals(diretorioDescompactado)
                                                || dir.equals(diretorioLimiteExcedido)
                                                || dir.equals(diretorioIgnorado)
                                                || dir.equals(diretorioProibido)) {
                                            return FileVisitResult.SKIP_SUBTREE;
                                        }

                                        return FileVisitResult.CONTINUE;
                                    }

                                    @Override
                                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                                        if (Thread.currentThread().isInterrupted()) {
                                            return FileVisitResult.TERMINATE;
                                        }

                                        // Only regular files are checked here: an empty one is
                                        // skipped without calling arquivoIgnorado, and any other
                                        // entry goes on to the ready check.
                                        if (attrs.isRegularFile() && (attrs.size() == 0 || arquivoService.arquivoIgnorado(file, true, diretorioIgnorado, raiz))) {
                                            return FileVisitResult.CONTINUE;
                                        }

                                        // A file that is not ready is only logged; it is checked
                                        // again on the next walk.
                                        if (arquivoService.verificaArquivoPronto(file)) {
                                            // containsKey together with the earlier removal of
                                            // done entries means that at most one unfinished
                                            // future exists for each Path.
                                            if (!processamentoTasks.containsKey(file)) {
                                                processamentoTasks.put(file, processamentoService.processaArquivo(file, attrs.lastModifiedTime().toInstant(), raiz, diretorioSucesso, diretorioErro, diretorioDescompactado, diretorioLimiteExcedido, diretorioProibido));
                                            } else {
                                                logger.debug("Arquivo '{}' ignorado, pois já está em processamento", file);
                                            }
                                        } else {
                                            logger.info("Ignorando arquivo '{}', pois está sendo modificado por outro processo", file);
                                        }

                                        return FileVisitResult.CONTINUE;
                                    }

                                    // An entry that can't be read, such as a file moved away
                                    // during the walk, is skipped; the walk goes on.
                                    @Override
                                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                                        logger.warn("Não foi possível ler '{}': {}", file, exc.getMessage());
                                        return FileVisitResult.CONTINUE;
                                    }
                                });
                            } catch (IOException | InvalidPathException e) {
                                // A failing root is logged and the loop goes on to the next
                                // directory.
                                logger.error(String.format("Erro ao sincronizar diretório '%s'", diretorio.getPath()), e);
                            }
                        }
                    });
                    // As a daemon thread, a walk does not keep the JVM alive at shutdown.
                    task.setDaemon(true);
                    task.start();
                }
            }
        }, 0, 5_000);
        recuperaArquivoLimiteExcedidoTimer = new Timer();
        // First run 5 minutes after start (300,000 ms), then every 24 hours (86,400,000 ms); it
        // runs without the filaMin gate.
        recuperaArquivoLimiteExcedidoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.info("Recuperando arquivos com limite excedido...");

                for (Diretorio diretorio : diretorioService.findAll()) {
                    try {
                        Path raiz = Path.of(diretorio.getPath());
                        Path diretorioLimiteExcedido = raiz.resolve(nomePastaLimiteExcedido);

                        // Only files are moved; the emptied subfolders inside the limit folder
                        // stay where they are.
                        Files.walkFileTree(diretorioLimiteExcedido, new SimpleFileVisitor<>() {
                            @Override
                            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                                if (Thread.currentThread().isInterrupted()) {
                                    return FileVisitResult.TERMINATE;
                                }

                                // With root /data, limit folder /data/lim and file
                                // /data/lim/a/b.txt, relativize gives a/b.txt and the target
                                // becomes /data/a/b.txt.
                                Path destino = raiz.resolve(diretorioLimiteExcedido.relativize(path));
                                Files.createDirectories(destino.getParent());
                                // REPLACE_EXISTING overwrites a file with the same relative path
                                // under the root.
                                Files.move(path, destino, StandardCopyOption.REPLACE_EXISTING);

                                return FileVisitResult.CONTINUE;
                            }
                        });
                    } catch (NoSuchFileException e) {
                        // A root without a limit folder raises NoSuchFileException, which is
                        // expected and logged only at debug level.
                        logger.debug(String.format("Erro ao sincronizar diretório '%s'", diretorio.getPath()), e);
                    } catch (IOException | InvalidPathException e) {
                        logger.error(String.format("Erro ao sincronizar diretório '%s'", diretorio.getPath()), e);
                    }
                }

                logger.info("Arquivos com limite excedido recuperados");
            }
        }, 300_000, 86_400_000);
    }

    @Override
    public void encerra() {
        // Timers are cancelled first so no new walk starts; the running walk is then interrupted
        // and every processing future is cancelled.
        arquivoPollingTimer.cancel();
        recuperaArquivoLimiteExcedidoTimer.cancel();
        if (task != null) {
            task.interrupt();
        }
        processamentoTasks.values().forEach(t -> t.cancel(true));
        processamentoTasks.clear();
    }

    @Override
    public void atualiza() {
        // Cancels only processing of paths for which pathTemDiretorio returns false; no restart is
        // needed because each walk reads the directories again.
        processamentoTasks.entrySet().stream()
                .filter(e -> !diretorioService.pathTemDiretorio(e.getKey()))
                .forEach(e -> e.getValue().cancel(true));
    }
}
