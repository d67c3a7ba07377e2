/*
 * When e-mail reports are enabled, exports the files that reached a final status in the last 24
 * hours to a CSV. It hands the CSV to CoreApiService with the configured recipients and deletes
 * the temporary file afterwards.
 */
package co.torlenix.rapa.service;

import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.ModoOperacao;
import co.torlenix.rapa.model.Status;

import java.io.File;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Relatório diário por e-mail dos arquivos que chegaram a um status final nas últimas 24 horas.
 */
@Service
public class RelatorioService {

    private static final Logger logger = LoggerFactory.getLogger(RelatorioService.class);
    /**
     * The five statuses counted as final; any other status, such as FILA, is left out of the
     * report.
     */
    private static final List<Integer> STATUS_FINAIS = List.of(Status.ENVIADO.getCodigo(),
            Status.DESCOMPACTADO.getCodigo(), Status.NAO_IDENTIFICADO.getCodigo(),
            Status.LIMITE_EXCEDIDO.getCodigo(), Status.PROIBIDO.getCodigo());
    private final ConfigService configService;
    private final ExportService exportService;
    private final CoreApiService coreApiService;

    public RelatorioService(ConfigService configService, ExportService exportService, CoreApiService coreApiService) {
        this.configService = configService;
        this.exportService = exportService;
        this.coreApiService = coreApiService;
    }

    public void enviaRelatorio() {
        if (!configService.isRelatorioEmail()) {
            return;
        }
        logger.info("Enviando relatório diário para {}...", configService.getDestinatarios());
        File csv = null;
        try {
            LocalDateTime fim = LocalDateTime.now();
            // A rolling window ending now: a run at 08:00 covers 08:00 of the previous day up to
            // 08:00 today.
            LocalDateTime inicio = fim.minusDays(1);
            // The mode decides whether the CSV comes from the file-system export or the database
            // export.
            csv = configService.getModoOperacao() == ModoOperacao.MOVER_ARQUIVOS
                    ? exportService.exportFs(STATUS_FINAIS, inicio, fim)
                    : exportService.exportDb(STATUS_FINAIS, inicio, fim);
            coreApiService.enviaRelatorio(csv, configService.getDestinatarios());
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers never see an exception from here.
            logger.error("Erro ao gerar relatório diário", e);
        } finally {
            // csv stays null when the export failed; a failed delete only logs a warning.
            if (csv != null && !csv.delete()) {
                logger.warn("Não foi possível remover o arquivo temporário '{}'", csv);
            }
        }
    }
}
