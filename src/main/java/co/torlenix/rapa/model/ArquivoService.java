/*
 * Keeps the Arquivo table in step with files on disk and moves processed files into result
 * directories. esperaPeloArquivo polls until a file can be opened, then calls sincronizaArquivo.
 * That inserts an A_ENVIAR row unless the path already has a row with the same modification time,
 * or one still in progress. Search, count and status-reset methods wrap ArquivoRepository, and
 * salvar and deletar skip ArquivoTransiente instances. moveArquivo files each result under a
 * directory chosen by status, mirroring its path below the root, and prunes emptied source
 * directories.
 */
package co.torlenix.rapa.model;

import co.torlenix.rapa.exception.TarefaInterrompidaException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Classe para persistência e manipulação de arquivos pendentes para envio
 */
@Service
public class ArquivoService
{

    private static final Logger logger = LoggerFactory.getLogger(ArquivoService.class);

    private final ArquivoRepository arquivoRepository;
    /**
     * Suffixes bound from the property rapa.extensoes-ignoradas; arquivoIgnorado lowercases only
     * the file name, so an entry containing uppercase letters never matches.
     */
    private final List<String> extensoesIgnoradas;

    @Autowired
    public ArquivoService(ArquivoRepository arquivoRepository, @Value("${rapa.extensoes-ignoradas}") List<String> extensoesIgnoradas)
    {
        this.arquivoRepository = arquivoRepository;
        this.extensoesIgnoradas = extensoesIgnoradas;
    }

    public Page<Arquivo> buscaArquivos(String path, Status status, Pageable pageable)
    {
        // A null status and the null maxId switch off those filters in the repository query, so
        // only path narrows the result unless a status is given.
        return this.arquivoRepository.findAll(path, status != null ? status.getCodigo() : null, null, pageable);
    }

    public Page<Arquivo> buscaArquivosExportacao(String path, Status status, Long maxId, Pageable pageable)
    {
        return this.arquivoRepository.findAll(path, status != null ? status.getCodigo() : null, maxId, pageable);
    }

    public Page<Arquivo> buscaArquivosExportacao(List<Integer> status, LocalDateTime inicio, LocalDateTime fim,
                                                 Pageable pageable)
    {
        return this.arquivoRepository.findAll(status, inicio, fim, pageable);
    }

    /**
     * Takes the first page of quantidade A_ENVIAR rows with no sort order; PageRequest.of rejects
     * a quantidade below 1.
     */
    public List<Arquivo> buscaArquivosAProcessar(int quantidade)
    {
        return this.arquivoRepository.findByStatus(Status.A_ENVIAR.getCodigo(), PageRequest.of(0, quantidade));
    }

    public List<Arquivo> buscaArquivosDiretorio(String path, Long limit)
    {
        // Appending the platform separator makes the prefix match whole directories: for
        // '/dados/x' the query uses '/dados/x/', which matches '/dados/x/a.xml' but not
        // '/dados/xy/a.xml'.
        return this.arquivoRepository.buscaArquivoDiretorio(path + FileSystems.getDefault().getSeparator(), limit);
    }

    public Long buscaMaxId()
    {
        Arquivo ultimoArquivo = this.arquivoRepository.findFirstByOrderByIdDesc();
        // Returns 0 on an empty table; passed as maxId to buscaArquivosExportacao, it keeps rows
        // inserted afterwards out of the pages.
        return ultimoArquivo != null ? ultimoArquivo.getId() : 0L;
    }

    public int contaArquivosPendentes()
    {
        return this.arquivoRepository.countByStatusIn(
            Status.A_ENVIAR.getCodigo(),
            Status.FILA.getCodigo(),
            Status.DESCOMPACTANDO.getCodigo(),
            Status.ENVIANDO.getCodigo()
        );
    }

    @Transactional
    public void recuperaArquivosNaoProcessados()
    {
        logger.info("Recuperando arquivos não processados...");
        // Returns rows in FILA, ENVIANDO, DESCOMPACTANDO, INTERROMPIDO or PROIBIDO to the code 100
        // set by restauraStatusDisponivel, within the transaction the bulk update needs.
        int count = this.arquivoRepository.restauraStatusDisponivel(List.of(
            Status.FILA.getCodigo(),
            Status.ENVIANDO.getCodigo(),
            Status.DESCOMPACTANDO.getCodigo(),
            Status.INTERROMPIDO.getCodigo(),
            Status.PROIBIDO.getCodigo()
        ));
        logger.info("{} arquivos não processados recuperados", count);
    }

    @Transactional
    public void recuperaArquivosInterrompidos()
    {
        logger.info("Recuperando arquivos interrompidos...");
        int count = this.arquivoRepository.restauraStatusDisponivel(List.of(Status.INTERROMPIDO.getCodigo()));
        logger.info("{} arquivos interrompidos recuperados", count);
    }

    @Transactional
    public void recuperaArquivosLimiteExcedido()
    {
        logger.info("Recuperando arquivos com limite excedido...");
        int count = this.arquivoRepository.restauraStatusDisponivel(List.of(Status.LIMITE_EXCEDIDO.getCodigo()));
        logger.info("{} arquivos com limite excedido recuperados", count);
    }

    public Arquivo salvar(Arquivo arquivo)
    {
        // Transient instances come back as given, unsaved and without an id; others come back as
        // the entity save returns.
        if (!(arquivo instanceof ArquivoTransiente))
        {
            return this.arquivoRepository.save(arquivo);
        }
        
        return arquivo;
    }

    public void deletar(Arquivo arquivo)
    {
        if (!(arquivo instanceof ArquivoTransiente))
        {
            this.arquivoRepository.delete(arquivo);
        }
    }

    @Transactional
    public void truncaTabelaArquivo()
    {
        this.arquivoRepository.truncaTabelaArquivo();
    }

    /**
     * synchronized makes lookup and insert one step for this service instance, so concurrent
     * esperaPeloArquivo tasks for one path cannot both insert.
     */
    public synchronized Arquivo sincronizaArquivo(Path path, Instant ultimaModificacao)
    {
        var arquivos = this.arquivoRepository.findByPath(path.toString());
        // Exact Instant match against any earlier row, whatever its status, so an unchanged file
        // that was already sent is not queued again.
        if (arquivos.stream().anyMatch(a -> a.getUltimaModificacao().equals(ultimaModificacao)))
        {
            logger.debug("Ignorando arquivo '{}' porque já foi enviado ou está em fila", path);
            return null;
        }
        // A new modification time still adds no row while an older row for the path sits in one of
        // these five states; both skip cases return null.
        if (arquivos.stream().anyMatch(a -> List.of(Status.A_ENVIAR.getCodigo(), Status.FILA.getCodigo(), Status.ENVIANDO.getCodigo(),
            Status.DESCOMPACTANDO.getCodigo(), Status.INTERROMPIDO.getCodigo()).contains(a.getStatus())))
        {
            logger.debug("Ignorando arquivo '{}' porque foi modificado novamente, mas já está em fila", path);
            return null;
        }

        logger.debug("Adicionando arquivo '{}'", path);
        return this.arquivoRepository.save(
            new Arquivo()
                .setPath(path.toString())
                .setUltimaModificacao(ultimaModificacao)
                .setStatus(Status.A_ENVIAR.getCodigo()));
    }

    public boolean verificaArquivoPronto(Path path)
    {
        // The file counts as ready when it can be opened for reading; any IOException, including a
        // missing file, gives false.
        try (var raf = new RandomAccessFile(path.toFile(), "r"))
        {
            raf.seek(path.toFile().length());
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Async
    public Future<Void> esperaPeloArquivo(Path path, BasicFileAttributes attrs)
    {
        // Polls once a second until the file is ready or gone; the ready test comes first, so a
        // missing file fails it and then ends the wait at the exists check.
        while (true)
        {
            if (Thread.currentThread().isInterrupted())
            {
                throw new TarefaInterrompidaException(String.format("Espera pelo arquivo '%s' interrompida", path));
            }
            if (this.verificaArquivoPronto(path))
            {
                // Uses the modification time from the attributes passed in, not a fresh read, and
                // ignores whether a row was added.
                this.sincronizaArquivo(path, attrs.lastModifiedTime().toInstant());
                return new AsyncResult<>(null);
            }
            if (!path.toFile().exists())
            {
                logger.info("Deletando arquivo '{}'", path);
                return new AsyncResult<>(null);
            }
            logger.debug("Esperando a finalização do arquivo '{}'", path);
            try
            {
                //noinspection BusyWait
                Thread.sleep(1000);
            }
            catch (InterruptedException interrupted)
            {
                // Sleep clears the interrupt flag when it throws, so the wait ends here rather
                // than at the flag check above.
                throw new TarefaInterrompidaException(String.format("Espera pelo arquivo '%s' interrompida", path));
            }
        }
    }

    public void moveArquivo(Status status, Path origem, Path raiz, Path diretorioSucesso, Path diretorioErro,
                            Path diretorioDescompactado, Path diretorioLimiteExcedido,
                            Path diretorioProibido, Instant dataEnvio)
    {
        Path destino;

        try
        {
            if (status == Status.ENVIADO)
            {
                // Mirrors the path below raiz: origem '/in/a/b.xml' with raiz '/in' and
                // diretorioSucesso '/ok' gives '/ok/a/b.xml'.
                destino = diretorioSucesso.resolve(raiz.relativize(origem));
            }
            else if (status == Status.DESCOMPACTADO)
            {
                destino = diretorioDescompactado.resolve(raiz.relativize(origem));
            }
            else if (status == Status.NAO_IDENTIFICADO)
            {
                destino = diretorioErro.resolve(raiz.relativize(origem));
            }
            else if (status == Status.LIMITE_EXCEDIDO)
            {
                destino = diretorioLimiteExcedido.resolve(raiz.relativize(origem));
            }
            else if (status == Status.PROIBIDO)
            {
                destino = diretorioProibido.resolve(raiz.relativize(origem));
            }
            else
            {
                // Any other status leaves the file where it is.
                return;
            }

            Files.createDirectories(destino.getParent());
            logger.info("Movendo arquivo '{}' para '{}'...", origem, destino);
            // An existing file at the destination is overwritten.
            Files.move(origem, destino, StandardCopyOption.REPLACE_EXISTING);
            logger.info("Arquivo '{}' movido para '{}'", origem, destino);
            // The moved file's modification time becomes dataEnvio; an IOException at any step is
            // logged, and the steps after it are skipped.
            Files.setLastModifiedTime(destino, FileTime.from(dataEnvio));
            this.deletaDiretoriosPai(origem, raiz);
        }
        catch (IOException e)
        {
            logger.error(String.format("Erro ao mover arquivo '%s'", origem), e);
        }
    }

    public boolean arquivoIgnorado(Path path)
    {
        return this.arquivoIgnorado(path, false, null, null);
    }

    public boolean arquivoIgnorado(Path path, boolean moveArquivo, Path diretorioIgnorado, Path raiz)
    {
        // Temporary names are a trailing '~', a '.tmp' suffix in any case, or a '~$' prefix.
        if (path.getFileName().toString().endsWith("~") ||
            path.getFileName().toString().toLowerCase().endsWith(".tmp") ||
            path.getFileName().toString().startsWith("~$"))
        {
            logger.info("Ignorando arquivo temporário '{}'", path);
            if (moveArquivo)
            {
                // Moves only when asked; with moveArquivo false, diretorioIgnorado and raiz are
                // never read and may be null.
                this.moveArquivo(path, diretorioIgnorado, raiz);
            }
            return true;
        }

        // For example, 'NOTA.PDF' lowercases to 'nota.pdf' and matches an entry '.pdf'.
        if (this.extensoesIgnoradas.stream().anyMatch(e -> path.getFileName().toString().toLowerCase().endsWith(e)))
        {
            logger.info("Ignorando arquivo de extensão não suportada '{}'", path);
            if (moveArquivo)
            {
                this.moveArquivo(path, diretorioIgnorado, raiz);
            }
            return true;
        }

        return false;
    }

    private void moveArquivo(Path origem, Path diretorioIgnorado, Path raiz)
    {
        try
        {
            // Unlike the status move, this keeps the file's own modification time and logs
            // failures as warnings.
            Path destino = diretorioIgnorado.resolve(raiz.relativize(origem));
            Files.createDirectories(destino.getParent());
            Files.move(origem, destino, StandardCopyOption.REPLACE_EXISTING);
            this.deletaDiretoriosPai(origem, raiz);
        }
        catch (IOException e)
        {
            logger.warn("Erro ao mover arquivo ignorado '{}'", origem, e);
        }
    }

    private void deletaDiretoriosPai(Path origem, Path raiz) throws IOException
    {
        // Walks from the file's directory up to raiz, excluding raiz, deleting each empty
        // directory; for '/in/a/b/x.xml' it checks '/in/a/b' then '/in/a'. The walk stops only at
        // raiz, so origem must lie below it.
        Path parent = origem.getParent();
        while (!parent.equals(raiz))
        {
            if (Files.isDirectory(parent))
            {
                try (var directory = Files.newDirectoryStream(parent))
                {
                    if (!directory.iterator().hasNext())
                    {
                        Files.delete(parent);
                    }
                }
            }
            parent = parent.getParent();
        }
    }

}
