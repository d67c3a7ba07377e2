/*
 * Runs queued files on the processamentoExecutor pool. Both public entry points are @Async and
 * lead into processa, which detects the media type, unpacks ZIPs through ZipService and hands
 * other files to UploadService. The NAO_MOVER_ARQUIVOS overload also sends each unpacked entry as
 * a child of its ZIP, while the MOVER_ARQUIVOS overload then moves the file by its resulting
 * status. arquivosEmAndamento holds the files in work, and every change to it goes through altera.
 */
package co.torlenix.rapa.service;

import co.torlenix.rapa.exception.ArquivoNaoEncontradoException;
import co.torlenix.rapa.exception.LoginInvalidoException;
import co.torlenix.rapa.model.Arquivo;
import co.torlenix.rapa.model.ArquivoService;
import co.torlenix.rapa.model.ArquivoTransiente;
import co.torlenix.rapa.model.Status;
import co.torlenix.rapa.util.MediaTypeHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;

/**
 * Processa os arquivos na fila: descompacta os ZIPs e envia os demais arquivos para a API de upload.
 */
@Service
public class ProcessamentoService {

    private static final Logger logger = LoggerFactory.getLogger(ProcessamentoService.class);
    private final ArquivoService arquivoService;
    private final UploadService uploadService;
    private final ZipService zipService;
    private final ThreadPoolTaskExecutor processamentoExecutor;
    private final boolean isGraphical;
    /**
     * Returned as-is by getArquivosEmAndamento, so callers observe the live list.
     */
    private final ObservableList<Arquivo> arquivosEmAndamento = FXCollections.observableArrayList();

    public ProcessamentoService(ArquivoService arquivoService, UploadService uploadService, ZipService zipService,
                                ThreadPoolTaskExecutor processamentoExecutor, ApplicationArguments args) {
        this.arquivoService = arquivoService;
        this.uploadService = uploadService;
        this.zipService = zipService;
        this.processamentoExecutor = processamentoExecutor;
        // Sem JavaFX no modo console, a lista é alterada na própria thread.
        this.isGraphical = !args.containsOption("console");
    }

    public ObservableList<Arquivo> getArquivosEmAndamento() {
        return arquivosEmAndamento;
    }

    /**
     * Arquivos na fila do executor mais os que estão sendo processados.
     */
    public int getTotalArquivosEmProcessamento() {
        // Queued tasks plus busy threads: with 3 calls waiting and 2 running this returns 5.
        return processamentoExecutor.getThreadPoolExecutor().getQueue().size() + processamentoExecutor.getActiveCount();
    }

    /**
     * Modo NAO_MOVER_ARQUIVOS: as entradas de um ZIP são descompactadas numa pasta temporária e enviadas uma a
     * uma, tendo o ZIP como pai.
     */
    @Async("processamentoExecutor")
    public Future<Void> processaArquivo(Arquivo arquivo) {
        // true makes a ZIP unpack into a temporary folder whose entries are then sent and deleted.
        processa(arquivo, true);
        return new AsyncResult<>(null);
    }

    /**
     * Modo MOVER_ARQUIVOS: um ZIP é descompactado ao lado dele mesmo, e o arquivo vai para a pasta do seu status.
     */
    @Async("processamentoExecutor")
    public Future<Void> processaArquivo(Path path, Instant ultimaModificacao, Path raiz, Path diretorioSucesso,
                                        Path diretorioErro, Path diretorioDescompactado,
                                        Path diretorioLimiteExcedido, Path diretorioProibido) {
        // Starts in FILA; the status it holds after processa decides the destination folder below.
        Arquivo arquivo = new ArquivoTransiente(path, ultimaModificacao, Status.FILA);
        processa(arquivo, false);
        // The move time is the send date converted with the system zone, or the current instant
        // when none was set.
        arquivoService.moveArquivo(Status.of(arquivo.getStatus()), path, raiz, diretorioSucesso, diretorioErro,
                diretorioDescompactado, diretorioLimiteExcedido, diretorioProibido, arquivo.getDataEnvio() != null
                        ? arquivo.getDataEnvio().atZone(ZoneId.systemDefault()).toInstant()
                        : Instant.now());
        return new AsyncResult<>(null);
    }

    private void processa(Arquivo arquivo, boolean tempDir) {
        // Added before any work and removed in finally, so the list shows the file while it is
        // being handled.
        altera(() -> arquivosEmAndamento.add(arquivo));
        try {
            MediaType mediaType = MediaTypeHelper.get(arquivo.getPath());
            if (MediaType.APPLICATION_ZIP.equals(mediaType)) {
                Path destDir = zipService.descompactaArquivo(arquivo, tempDir);
                // In MOVER_ARQUIVOS mode the entries stay beside the ZIP and nothing is sent from
                // here.
                if (tempDir) {
                    enviaEntradas(arquivo, destDir);
                }
            } else {
                uploadService.upload(arquivo);
            }
        } catch (ArquivoNaoEncontradoException e) {
            // Only these two exceptions are caught and logged; any other propagates to the async
            // caller after finally runs.
            logger.info("Arquivo '{}' não encontrado: {}", arquivo.getPath(), e.getMessage());
        } catch (LoginInvalidoException e) {
            logger.error("Erro ao processar arquivo '{}': {}", arquivo.getPath(), e.getMessage());
        } finally {
            altera(() -> arquivosEmAndamento.remove(arquivo));
        }
    }

    private void enviaEntradas(Arquivo zip, Path destDir) {
        try (Stream<Path> walk = Files.walk(destDir)) {
            // Collected into a list first so the walk is complete before entries are processed;
            // directories are dropped.
            List<Path> entradas = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path entrada : entradas) {
                Arquivo arquivo = new Arquivo()
                        .setPath(entrada.toString())
                        .setUltimaModificacao(Files.getLastModifiedTime(entrada).toInstant())
                        .setStatus(Status.FILA.getCodigo());
                // The entry records the ZIP as parent and runs through processa on this same
                // thread, so a nested ZIP is unpacked into its own temporary folder.
                arquivo.setPai(zip);
                processa(arquivo, true);
            }
        } catch (IOException e) {
            logger.error(String.format("Erro ao enviar as entradas do arquivo '%s'", zip.getPath()), e);
        } finally {
            FileSystemUtils.deleteRecursively(destDir.toFile());
        }
    }

    private void altera(Runnable alteracao) {
        // In the desktop program changes are posted to the JavaFX thread in call order, since the
        // list may be bound to the UI. In console mode they run at once under the list's own lock,
        // because several pool threads may change it.
        if (isGraphical) {
            Platform.runLater(alteracao);
        } else {
            synchronized (arquivosEmAndamento) {
                alteracao.run();
            }
        }
    }
}
