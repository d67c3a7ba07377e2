/*
 * Extracts a zip archive named by an Arquivo into a directory and returns that directory. The
 * record's status is saved as DESCOMPACTANDO, then as DESCOMPACTADO on success, or as INTERROMPIDO
 * when a non-IO exception occurs. If TarefaInterrompidaException stops the extraction, the partly
 * extracted tree is deleted and the exception continues upward. IOExceptions are reported as
 * ArquivoNaoEncontradoException.
 */
package co.torlenix.rapa.service;

import co.torlenix.rapa.exception.ArquivoNaoEncontradoException;
import co.torlenix.rapa.exception.TarefaInterrompidaException;
import co.torlenix.rapa.model.Arquivo;
import co.torlenix.rapa.model.ArquivoService;
import co.torlenix.rapa.model.Status;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ZipService {
    private static final Logger logger = LoggerFactory.getLogger(ZipService.class);

    private final ArquivoService arquivoService;

    public ZipService(ArquivoService arquivoService) {
        this.arquivoService = arquivoService;
    }

    public Path descompactaArquivo(Arquivo arquivo, boolean tempDir) {
        logger.info("O arquivo {} é um ZIP. Iniciando descompactação", arquivo.getPath());
        arquivo.setStatus(Status.DESCOMPACTANDO.getCodigo());
        arquivoService.salvar(arquivo);

        try {
            // With tempDir false, the files land beside the archive in a folder named after its
            // base name, so /dados/lote.zip extracts into /dados/lote. With tempDir true, a new
            // temporary directory prefixed "rapa" is used.
            Path destDir = tempDir
                    ? Files.createTempDirectory("rapa")
                    : Path.of(arquivo.getPath()).getParent().resolve(FilenameUtils.getBaseName(arquivo.getPath()));

            try (ZipFile zip = new ZipFile(arquivo.getPath())) {
                zip.extractAll(destDir.toString());
            } catch (TarefaInterrompidaException e) {
                logger.info("Descompactação do arquivo {} interrompida. " +
                        "Removendo arquivos descompactados do diretório {}", arquivo.getPath(), destDir.toAbsolutePath());
                Files.walkFileTree(destDir, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }
                });
                throw e;
            }

            arquivo.setStatus(Status.DESCOMPACTADO.getCodigo());
            arquivoService.salvar(arquivo);
            logger.info("Arquivo {} descompactado", arquivo.getPath());

            return destDir;
        } catch (IOException e) {
            throw new ArquivoNaoEncontradoException("Erro ao descompactar arquivo", e);
        } catch (Exception e) {
            arquivo.setStatus(Status.INTERROMPIDO.getCodigo());
            arquivoService.salvar(arquivo);
            throw e;
        }
    }
}
