/*
 * Walks a directory tree on the sincronizacaoExecutor pool and passes each eligible file to
 * ArquivoService, which either records it now or waits for it to be ready. The walk stops early
 * when the worker thread is interrupted, by throwing TarefaInterrompidaException out of the
 * visitor, and it skips entries it cannot read. The returned Future completes with null once the
 * walk ends, so callers can call get() to wait for the pass.
 */
package co.torlenix.rapa.service;

import co.torlenix.rapa.exception.TarefaInterrompidaException;
import co.torlenix.rapa.model.ArquivoService;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;

/**
 * Registra os arquivos que já estão num diretório, como os que chegaram com o programa fechado.
 */
@Service
public class SincronizacaoService {

    private static final Logger logger = LoggerFactory.getLogger(SincronizacaoService.class);
    private final ArquivoService arquivoService;

    public SincronizacaoService(ArquivoService arquivoService) {
        this.arquivoService = arquivoService;
    }

    /**
     * Percorre o diretório e registra cada arquivo comum, não vazio e não ignorado. Para quando a thread é
     * interrompida.
     */
    @Async("sincronizacaoExecutor")
    public Future<Void> inicia(Path diretorio) {
        logger.info("Sincronizando diretório '{}'...", diretorio);
        try {
            Files.walkFileTree(diretorio, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Checked once per file without clearing the interrupt flag; the exception
                    // unwinds walkFileTree and is caught below.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new TarefaInterrompidaException(
                                String.format("Sincronização do diretório '%s' interrompida", diretorio));
                    }
                    // Directories, empty files and files that ArquivoService marks as ignored are
                    // passed over.
                    if (attrs.isRegularFile() && attrs.size() > 0 && !arquivoService.arquivoIgnorado(file)) {
                        if (arquivoService.verificaArquivoPronto(file)) {
                            arquivoService.sincronizaArquivo(file, attrs.lastModifiedTime().toInstant());
                        } else {
                            // A file that verificaArquivoPronto does not accept yet goes to
                            // esperaPeloArquivo with its attributes instead.
                            arquivoService.esperaPeloArquivo(file, attrs);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    logger.warn("Não foi possível ler '{}': {}", file, exc.getMessage());
                    // Continuing means one unreadable entry costs only that entry, not the rest of
                    // the walk.
                    return FileVisitResult.CONTINUE;
                }
            });
            logger.info("Diretório '{}' sincronizado", diretorio);
        } catch (TarefaInterrompidaException e) {
            logger.info(e.getMessage());
        } catch (IOException e) {
            logger.error(String.format("Erro ao sincronizar diretório '%s'", diretorio), e);
        }
        return new AsyncResult<>(null);
    }
}
