package co.torlenix.rapa.service;

import co.torlenix.rapa.exception.TarefaInterrompidaException;
import co.torlenix.rapa.model.ArquivoService;
import co.torlenix.rapa.model.Diretorio;
import co.torlenix.rapa.model.DiretorioService;

import com.sun.nio.file.ExtendedWatchEventModifier;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

/**
 * Observa eventos nos diretórios monitorados
 */
@Component
public class ObservacaoService {

    private static final Logger logger = LoggerFactory.getLogger(ObservacaoService.class);
    private final DiretorioService diretorioService;
    private final ArquivoService arquivoService;
    private final SincronizacaoService sincronizacaoService;

    @Autowired
    public ObservacaoService(
            DiretorioService diretorioService,
            ArquivoService arquivoService,
            SincronizacaoService sincronizacaoService) {
        this.diretorioService = diretorioService;
        this.arquivoService = arquivoService;
        this.sincronizacaoService = sincronizacaoService;
    }

    /**
     * Runs on the observacaoExecutor and holds that thread until observation ends; only then is
     * the future returned.
     */
    @Async("observacaoExecutor")
    public Future<Void> inicia() {
        try {
            final RegistroEvento registroEvento = registraDiretorios();
            observaDiretorios(registroEvento);
        } catch (IOException e) {
            // Reached when the WatchService cannot be created or closed; nothing is observed then.
            logger.error("Erro ao obter WatchService", e);
        }

        return new AsyncResult<>(null);
    }

    /**
     * Registra todos os pastas monitoradas no {@link WatchService}
     *
     * @return Contendo o {@link WatchService} e o mapa relacionando a chave de registro com o path do diretório
     * @throws IOException caso não seja possível obter o {@link WatchService}
     */
    private RegistroEvento registraDiretorios() throws IOException {
        final RegistroEvento registroEvento = new RegistroEvento();

        for (Diretorio diretorio : diretorioService.findAll()) {
            try {
                final Path path = Path.of(diretorio.getPath());

                // Registra o diretório
                try {
                    // Tries a single registration covering the whole tree. Where FILE_TREE is not
                    // supported, UnsupportedOperationException is thrown and each subdirectory is
                    // registered on its own instead.
                    registraEvento(path, registroEvento);
                    registroEvento.setModificadorSuportado(true);
                    logger.info("ExtendedWatchEventModifier.FILE_TREE suportado");
                } catch (UnsupportedOperationException e) {
                    // Registra recursivamente o diretório e seus subdiretórios
                    registraEventoRecursivamente(path, registroEvento);
                    registroEvento.setModificadorSuportado(false);
                    logger.info("ExtendedWatchEventModifier.FILE_TREE não suportado");
                }

                logger.info("Diretório '{}' registrado para monitorar modificações", diretorio.getPath());
            } catch (IOException e) {
                // A directory that fails to register, or whose stored path is invalid, is logged
                // and skipped; the others are still registered.
                logger.error(String.format("Erro ao registrar diretório '%s'", diretorio.getPath()), e);
            } catch (InvalidPathException e) {
                logger.error("Diretório não encontrado: '{}'", diretorio.getPath());
            }
        }

        return registroEvento;
    }

    /**
     * Observa os eventos nos diretórios monitorados. Arquivos vazios ou ignorados são descartados; para os demais
     * arquivos, aguarda até que estejam prontos
     *
     * @param registroEvento Classe contendo o {@link WatchService} e o mapa relacionando as chaves de registro nesse
     *                       serviço com o path do diretório
     * @throws IOException caso não seja possível fechar o {@link WatchService}
     */
    private void observaDiretorios(RegistroEvento registroEvento) throws IOException {
        logger.info("Observação iniciada");

        final List<Future<Void>> tarefas = new ArrayList<>();

        try {
            // Runs until no valid key is left or the thread is interrupted. The 10-second poll
            // timeout lets both checks and the task pruning run even when no events arrive.
            while (!registroEvento.getMap().isEmpty() && !Thread.currentThread().isInterrupted()) {
                final WatchKey key = registroEvento.getWatchService().poll(10L, TimeUnit.SECONDS);

                // After a key is signalled, the one-second sleep lets more events of the same
                // burst queue on it, so one pollEvents call reads them together. An interrupt
                // during the sleep ends observation.
                if (key != null) {
                    // Delay
                    Thread.sleep(1000L);

                    // Captura os eventos gerados nos arquivos do diretório na rajada atual
                    final List<WatchEvent<?>> events = key.pollEvents();

                    for (WatchEvent<?> event : events) {
                        // An OVERFLOW event has no context: the events it stands for are lost.
                        if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }
                        try {
                            // Gera o path absoluto do arquivo
                            final Path path = registroEvento.getMap().get(key);
                            // The key maps to the directory it was registered for, and the event
                            // context is relative to it; under FILE_TREE that relative path may
                            // include subfolders. If the path is gone when its attributes are
                            // read, the IOException below drops the event.
                            final Path observado = path.resolve((Path) event.context());
                            final BasicFileAttributes attrs = Files.readAttributes(observado,
                                    BasicFileAttributes.class);

                            logger.debug("Evento: {}. Criação: {}. Modificação: {}. Acesso: {}.",
                                    event.kind(), attrs.creationTime(), attrs.lastModifiedTime(), attrs.lastAccessTime());

                            // Se for arquivo e vazio ou se estiver sendo ignorado pelo usuário, ignora evento
                            if ((attrs.isRegularFile() && (attrs.size() == 0L ||
                                    arquivoService.arquivoIgnorado(observado)))) {
                                // An empty file is skipped; once content is written, a later
                                // ENTRY_MODIFY event brings it back here.
                                continue;
                            }

                            // The wait's future is kept so it can be cancelled when observation
                            // stops.
                            if (attrs.isRegularFile()) {
                                tarefas.add(arquivoService.esperaPeloArquivo(observado, attrs));
                            }

                            // Registra subdiretórios se modificador não for suportado
                            if (!registroEvento.isModificadorSuportado() && attrs.isDirectory()
                                    && event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                                // Needed only without FILE_TREE: a new subdirectory is covered by
                                // no key until it is registered here. It is then passed to
                                // sincronizacaoService.
                                try {
                                    registraEventoRecursivamente(observado, registroEvento);
                                    sincronizacaoService.inicia(observado);

                                    logger.info("Subdiretório '{}' registrado para monitorar modificações", observado);
                                } catch (IOException e) {
                                    logger.error(String.format("Erro ao registrar diretório '%s'", observado), e);
                                }
                            }
                        } catch (IOException e) {
                            logger.debug("Path '{}' não é mais valido. Ignorando evento", event.context());
                        }
                    }

                    // Verifica se a key ainda é valida
                    final boolean valid = key.reset();

                    // reset must be called to get further events on this key. False means the
                    // directory can no longer be watched, so its entry is removed; an empty map
                    // ends the loop.
                    if (!valid) {
                        logger.info("Chave do diretório '{}' inválida. Removendo...", registroEvento.getMap().get(key));
                        registroEvento.getMap().remove(key);
                    }
                }

                // Keeps only pending waits in the list.
                tarefas.removeIf(Future::isDone);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared.
            Thread.currentThread().interrupt();
        } finally {
            // On any exit, pending waits are cancelled with interruption and the watch service is
            // closed.
            tarefas.forEach(t -> t.cancel(true));
            registroEvento.getWatchService().close();
        }

        logger.info("Observação encerrada");
    }

    /**
     * Registra o evento no {@code path} informado para detecção de mudança
     *
     * @param path           {@link Path} do diretório
     * @param registroEvento Classe contendo o {@link WatchService} e o mapa relacionando as chaves de registro com
     *                       o path do diretório
     * @throws IOException caso ocorra algum problema de IO
     */
    private void registraEvento(Path path, RegistroEvento registroEvento) throws IOException {
        // FILE_TREE makes one key cover the directory and all its descendants, including those
        // created later.
        final WatchKey key = path.register(registroEvento.getWatchService(), new WatchEvent.Kind[]{
                StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY },
                ExtendedWatchEventModifier.FILE_TREE);
        registroEvento.getMap().put(key, path);
    }

    /**
     * Registra todos os pastas e subdiretórios a partir do {@code path} fornecido para monitorar modificações
     *
     * @param inicio         {@link Path} do qual se começará a registrar recursivamente
     * @param registroEvento Classe contendo o {@link WatchService} e o mapa relacionando as chaves de registro com
     *                       o path do diretório
     * @throws IOException caso ocorra algum problema de IO ao percorrer ou registrar os diretórios
     */
    private void registraEventoRecursivamente(Path inicio, RegistroEvento registroEvento) throws IOException {
        Files.walkFileTree(inicio, new SimpleFileVisitor<>() {

            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
                // Checked for each directory so a long walk stops soon after an interrupt.
                if (Thread.currentThread().isInterrupted()) {
                    throw new TarefaInterrompidaException(
                            String.format("Registro do diretório '%s' interrompido", inicio));
                }

                // Without FILE_TREE a key covers a single directory level, so each directory gets
                // its own key mapped to its path. Registering an already registered directory
                // returns the same key.
                final WatchKey key = path.register(registroEvento.getWatchService(),
                        StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
                registroEvento.getMap().put(key, path);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Classe que auxilia o registro de eventos
     */
    private static class RegistroEvento {

        private WatchService watchService;
        private Map<WatchKey, Path> map;
        private boolean isModificadorSuportado;

        /**
         * Opens a WatchService on the default file system. The flag starts true and is set by
         * registraDiretorios.
         */
        public RegistroEvento() throws IOException {
            this.watchService = FileSystems.getDefault().newWatchService();
            this.map = new HashMap<>();
            this.isModificadorSuportado = true;
        }

        public WatchService getWatchService() {
            return watchService;
        }

        public RegistroEvento setWatchService(WatchService watchService) {
            this.watchService = watchService;
            return this;
        }

        public Map<WatchKey, Path> getMap() {
            return map;
        }

        public RegistroEvento setMap(Map<WatchKey, Path> map) {
            this.map = map;
            return this;
        }

        public boolean isModificadorSuportado() {
            return isModificadorSuportado;
        }

        public RegistroEvento setModificadorSuportado(boolean modificadorSuportado) {
            isModificadorSuportado = modificadorSuportado;
            return this;
        }
    }
}
