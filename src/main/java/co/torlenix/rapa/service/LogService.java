package co.torlenix.rapa.service;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Lida com as ações relacionadas aos arquivos de {@code log}
 */
@Service
public class LogService {

    private final CoreApiService coreApiService;
    private final String caminhoArquivoLog;

    public LogService(
            CoreApiService coreApiService,
            @Value("${logging.file.name}") String caminhoArquivoLog) {
        this.coreApiService = coreApiService;
        this.caminhoArquivoLog = caminhoArquivoLog;
    }

    /**
     * Envia via API os arquivos de {@code log} compactados em ZIP
     * @throws IOException em caso de falha de IO
     */
    public void enviarLogs() throws IOException {

        // Cria o arquivo de .zip que será enviado
        Path arquivoZip = Files.createTempFile("logs", ".zip");

        // The inner try closes the ZipOutputStream before the upload, which finishes the archive,
        // so only a complete zip is sent. The finally block deletes the zip even when compression
        // or the upload fails.
        try {
            // Compacta o arquivo de log atual + os arquivos antigos em .zip
            try (FileOutputStream fos = new FileOutputStream(arquivoZip.toFile());
                ZipOutputStream zos = new ZipOutputStream(fos)) {

                Path arquivoLog = Paths.get(caminhoArquivoLog);

                // Takes every file in the log's folder whose name starts with the configured log
                // file name, so rolled files like app.log.1 go along with app.log. A bare file
                // name uses the working directory.
                final List<Path> logs;
                try (Stream<Path> lista = Files.list(arquivoLog.getParent() != null ? arquivoLog.getParent() : Paths.get("."))) {
                    logs = lista
                            .filter(path -> path.getFileName().toString().startsWith(arquivoLog.getFileName().toString()))
                            .collect(Collectors.toList());
                }

                // Adiciona entrada e conteúdo para cada um dos arquivos
                for (Path log : logs) {
                    try (FileInputStream fis = new FileInputStream(log.toFile())) {
                        // Entries carry only the file name, so the archive is flat.
                        ZipEntry zipEntry = new ZipEntry(log.getFileName().toString());
                        zos.putNextEntry(zipEntry);
                        fis.transferTo(zos);
                    }
                }
            }

            // Envia o .zip criado para a API
            coreApiService.enviaLogs(arquivoZip.toFile());
        } finally {
            // Deleta o .zip criado
            Files.delete(arquivoZip);
        }
    }
}
