/*
 * Switches every monitored directory between two ways of keeping files. When moving files, each
 * database record is read in repeated queries. A file outside the standard subfolders is moved by
 * ArquivoService. A file already inside one only gets its modification time set to the send date.
 * Each record is deleted as it is handled, and the table is truncated at the end. Otherwise the
 * directory tree is walked and one record is saved per file, with its status taken from the
 * subfolder it sits in. Configured folder names are resolved against each directory's root.
 */
package co.torlenix.rapa.service;

import co.torlenix.rapa.model.Arquivo;
import co.torlenix.rapa.model.ArquivoService;
import co.torlenix.rapa.model.Diretorio;
import co.torlenix.rapa.model.DiretorioService;
import co.torlenix.rapa.model.ModoOperacao;
import co.torlenix.rapa.model.Status;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Lida com operações relacionadas ao modo de operação
 */
@Service
public class ModoOperacaoService {

    private static final Logger logger = LoggerFactory.getLogger(ModoOperacaoService.class);
    private final DiretorioService diretorioService;
    private final ArquivoService arquivoService;
    /**
     * Subfolder names from configuration, resolved against each directory root. For example, root
     * /dados with name "sucesso" gives /dados/sucesso.
     */
    private final String nomePastaSucesso;
    private final String nomePastaErro;
    private final String nomePastaDescompactado;
    private final String nomePastaLimiteExcedido;
    private final String nomePastaProibido;

    public ModoOperacaoService(
            DiretorioService diretorioService,
            ArquivoService arquivoService,
            @Value("${rapa.nome-pasta-sucesso}") String nomePastaSucesso,
            @Value("${rapa.nome-pasta-erro}") String nomePastaErro,
            @Value("${rapa.nome-pasta-descompactado}") String nomePastaDescompactado,
            @Value("${rapa.nome-pasta-limite-excedido}") String nomePastaLimiteExcedido,
            @Value("${rapa.nome-pasta-proibido}") String nomePastaProibido) {
        this.diretorioService = diretorioService;
        this.arquivoService = arquivoService;
        this.nomePastaSucesso = nomePastaSucesso;
        this.nomePastaErro = nomePastaErro;
        this.nomePastaDescompactado = nomePastaDescompactado;
        this.nomePastaLimiteExcedido = nomePastaLimiteExcedido;
        this.nomePastaProibido = nomePastaProibido;
    }

    /**
     * Altera as pastas dos arquivos com base no {@link ModoOperacao} informado
     * @param modoOperacao Novo modo de operação
     */
    public void alterarModoOperacao(ModoOperacao modoOperacao) {
        logger.info("Alterando modo de operação para: {}...", modoOperacao);

        // The check uses ==, so any other mode, including null, takes the non-moving branch.
        if (modoOperacao == ModoOperacao.MOVER_ARQUIVOS) {
            alterarParaMoverArquivos();
        } else {
            alterarParaNaoMoverArquivos();
        }

        logger.info("Modo de operação alterado");
    }

    /**
     * Move os arquivos cadastrados no Rapa para as pastas padrão
     */
    private void alterarParaMoverArquivos() {
        for (Diretorio diretorio : diretorioService.findAll()) {
            final Path raiz = Path.of(diretorio.getPath());
            final Path diretorioSucesso = raiz.resolve(nomePastaSucesso);
            final Path diretorioErro = raiz.resolve(nomePastaErro);
            final Path diretorioDescompactado = raiz.resolve(nomePastaDescompactado);
            final Path diretorioLimiteExcedido = raiz.resolve(nomePastaLimiteExcedido);
            // The forbidden folder is only passed to moveArquivo as a destination. The check below
            // does not look at it.
            final Path diretorioProibido = raiz.resolve(nomePastaProibido);

            List<Arquivo> arquivos;

            // The loop repeats until a query returns no records. It ends because the finally block
            // deletes every fetched record, so the next query cannot return it again.
            do {
                arquivos = arquivoService.buscaArquivosDiretorio(diretorio.getPath(), 1000L);

                // Para cada arquivo, tenta mover para uma pasta padrão, se aplicável
                for (Arquivo arquivo : arquivos) {
                    try {
                        final Path path = Path.of(arquivo.getPath());

                        // Se o arquivo não estiver em uma das pastas padrão, tenta mover
                        if (!path.startsWith(diretorioSucesso)
                                && !path.startsWith(diretorioErro)
                                && !path.startsWith(diretorioDescompactado)
                                && !path.startsWith(diretorioLimiteExcedido)) {
                            logger.info("Movendo arquivo '{}'...", arquivo.getPath());

                            // The send date is a LocalDateTime read in the system zone. When it is
                            // null, the current instant is passed instead.
                            arquivoService.moveArquivo(arquivo.statusProperty().get(), path, raiz,
                                    diretorioSucesso, diretorioErro, diretorioDescompactado, diretorioLimiteExcedido,
                                    diretorioProibido, arquivo.getDataEnvio() != null
                                            ? arquivo.getDataEnvio().atZone(ZoneId.systemDefault()).toInstant()
                                            : Instant.now());

                        } else {
                            logger.info("Arquivo '{}' não movido pois já está nas pastas padrão", arquivo.getPath());

                            // Files already in place keep their location. Only their modification
                            // time is aligned with the recorded send date, and a failure there is
                            // logged without stopping the batch.
                            if (arquivo.getDataEnvio() != null) {
                                try {
                                    Files.setLastModifiedTime(path, FileTime.from(arquivo.getDataEnvio().atZone(ZoneId.systemDefault()).toInstant()));
                                } catch (IOException e) {
                                    logger.warn("Não foi possível alterar a data de envio: {}", e.getMessage());
                                }
                            }
                        }
                    } catch(InvalidPathException e) {
                        // A path string that cannot be converted is skipped. Its record is still
                        // deleted in the finally block, as is the record of a file whose move
                        // throws.
                        logger.info("Erro ao mover arquivo '{}'. Path inválido", arquivo.getPath());
                    } finally {
                        arquivoService.deletar(arquivo);
                    }
                }
            } while (!arquivos.isEmpty());
        }

        // Runs once, after every directory is handled. It clears whatever records remain,
        // including any that no directory query returned.
        arquivoService.truncaTabelaArquivo();
    }

    /**
     * Em vez de mover arquivos, cria entradas no banco de dados para os arquivos que estão na raiz e nas pastas padrão
     */
    private void alterarParaNaoMoverArquivos() {
        for (Diretorio diretorio : diretorioService.findAll()) {
            final Path raiz = Path.of(diretorio.getPath());
            final Path diretorioSucesso = raiz.resolve(nomePastaSucesso);
            final Path diretorioErro = raiz.resolve(nomePastaErro);
            final Path diretorioDescompactado = raiz.resolve(nomePastaDescompactado);
            final Path diretorioLimiteExcedido = raiz.resolve(nomePastaLimiteExcedido);

            try {
                // Walks each root, and an IOException stops only that directory's walk. Records
                // saved before the failure stay, and the next directory is still processed.
                Files.walkFileTree(raiz, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        // Only the root and the four standard folders, with their subfolders, are
                        // entered. Any other subfolder is skipped with all its contents, so the
                        // forbidden folder gets no records.
                        if (dir.equals(raiz) || dir.startsWith(diretorioSucesso) || dir.startsWith(diretorioErro)
                                || dir.startsWith(diretorioDescompactado) || dir.startsWith(diretorioLimiteExcedido)) {
                            return FileVisitResult.CONTINUE;
                        }
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        logger.info("Criando entrada no banco para o arquivo '{}'", file);

                        final Status status;
                        // The first matching folder decides the status. Files lying directly in
                        // the root become A_ENVIAR.
                        if (file.startsWith(diretorioSucesso)) {
                            status = Status.ENVIADO;
                        } else if (file.startsWith(diretorioErro)) {
                            status = Status.NAO_IDENTIFICADO;
                        } else if (file.startsWith(diretorioDescompactado)) {
                            status = Status.DESCOMPACTADO;
                        } else if (file.startsWith(diretorioLimiteExcedido)) {
                            status = Status.LIMITE_EXCEDIDO;
                        } else {
                            status = Status.A_ENVIAR;
                        }

                        // Both the modification time and the send date come from the file's
                        // current last-modified time, so the send date here is approximate.
                        arquivoService.salvar(new Arquivo().setPath(file.toString())
                                .setUltimaModificacao(attrs.lastModifiedTime().toInstant())
                                .setDataEnvio(LocalDateTime.ofInstant(attrs.lastModifiedTime().toInstant(),
                                        ZoneId.systemDefault()))
                                .setStatus(status.getCodigo()));

                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                logger.error("Erro ao mudar modo de operação do diretório '{}': {}", diretorio.getPath(),
                        e.getMessage());
            }
        }
    }
}
