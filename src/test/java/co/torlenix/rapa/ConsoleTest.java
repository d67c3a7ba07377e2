/*
 * Starts the console program once for all tests, with one watched folder, reports to two
 * recipients and a stub reporting version 9.9. The tests run in a fixed order because each builds
 * on what the previous one left: files sent in the first fill the report in the second, and the
 * last one swaps the stub for a failing server.
 */
package co.torlenix.rapa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.torlenix.rapa.model.ArquivoRepository;
import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.Status;
import co.torlenix.rapa.service.LogService;
import co.torlenix.rapa.service.RelatorioService;
import co.torlenix.rapa.service.SincronizacaoService;
import co.torlenix.rapa.task.ManutencaoTasks;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import torlenix.TorlenixStub;

/**
 * Console start in NAO_MOVER_ARQUIVOS mode against the stand-in, and the jobs that run beside the worker.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsoleTest {

    @TempDir
    static Path pasta;
    static Path diretorio;
    static TorlenixStub stub;
    static ConfigurableApplicationContext contexto;

    @BeforeAll
    static void inicia() throws Exception {
        // The program logs its own version as 1.0, so 9.9 here produces the outdated-version
        // message checked later.
        stub = Apoio.stub(pasta, 0, "9.9", null);
        diretorio = Files.createDirectories(pasta.resolve("notas"));
        // Written before startup, so only the initial pass over the folder can pick it up.
        Apoio.escreve(diretorio.resolve("antes.xml"), "<nota>antes</nota>");
        List<String> args = Apoio.ambiente(stub, pasta);
        // Recipients are joined with a semicolon, and the report's side file must show them in
        // that form.
        args.addAll(List.of(Apoio.USUARIO, Apoio.SENHA, "--diretorio=" + diretorio, "--relatorio-email=a@b.com;c@d.com"));
        contexto = Apoio.console(args);
    }

    @AfterAll
    static void encerra() {
        contexto.close();
        stub.stop();
    }

    @Test
    @Order(1)
    void enviaOsArquivosDosDiretorios(CapturedOutput saida) throws Exception {
        Path novo = Apoio.escreve(diretorio.resolve("novo.xml"), "<nota>novo</nota>");
        Path zip = Apoio.zip(diretorio.resolve("lote.zip"), "e1.xml", "e2.xml");
        Path texto = Apoio.escreve(diretorio.resolve("leia.txt"), "não é uma nota");
        Files.createDirectories(diretorio.resolve("sub"));
        // Pauses after creating sub so the program has time to notice the new folder before c.xml
        // is written inside it.
        Thread.sleep(1500);
        Path sub = Apoio.escreve(diretorio.resolve("sub/c.xml"), "<nota>c</nota>");

        for (Path enviado : List.of(diretorio.resolve("antes.xml"), novo, sub)) {
            Apoio.espera(enviado + " enviado", () -> Apoio.status(contexto, enviado) == Status.ENVIADO);
        }
        Apoio.espera("leia.txt", () -> Apoio.status(contexto, texto) == Status.NAO_IDENTIFICADO);
        Apoio.espera("lote.zip", () -> Apoio.status(contexto, zip) == Status.DESCOMPACTADO);
        ArquivoRepository repositorio = contexto.getBean(ArquivoRepository.class);
        // The two ZIP entries are separate rows whose parent is the ZIP, each sent and with a
        // processo set.
        Apoio.espera("entradas do zip", () -> repositorio.findAll().stream()
                .filter(a -> a.getPai() != null && a.getPai().getPath().equals(zip.toString()))
                .filter(a -> a.getStatus() == Status.ENVIADO.getCodigo() && a.getProcesso() != null).count() == 2);
        // antes.xml, novo.xml, c.xml and the two entries; neither the text file nor the ZIP was
        // sent.
        assertThat(Apoio.recebidos(pasta, "usuario@torlenix.co")).hasSize(5);

        // A new pass over the folder records nothing that was already handled.
        long linhas = repositorio.count();
        // get() blocks until the async pass ends, so the row count is compared after it.
        contexto.getBean(SincronizacaoService.class).inicia(diretorio).get();
        assertThat(repositorio.count()).isEqualTo(linhas);

        assertThat(saida).contains("Versão 1.0").contains("Versão desatualizada: 9.9 disponível");

        // A burst that overflows the watch queue doesn't end the watching.
        for (int i = 0; i < 600; i++) {
            Files.createFile(diretorio.resolve("vazio" + i + ".xml"));
        }
        // The pause lets the burst of events be handled before depois.xml is written.
        Thread.sleep(2500);
        Path depois = Apoio.escreve(diretorio.resolve("depois.xml"), "<nota>depois</nota>");
        Apoio.espera("depois.xml enviado", () -> Apoio.status(contexto, depois) == Status.ENVIADO);
    }

    @Test
    @Order(2)
    void enviaORelatorioDiarioSoQuandoLigado() throws Exception {
        RelatorioService relatorioService = contexto.getBean(RelatorioService.class);
        relatorioService.enviaRelatorio();

        List<Path> relatorios = Apoio.recebidos(pasta, "relatorio");
        assertThat(relatorios).hasSize(1);
        assertThat(Files.readString(relatorios.get(0), java.nio.charset.StandardCharsets.ISO_8859_1))
                .contains("novo.xml;Enviado").contains("antes.xml;Enviado");
        assertThat(Path.of(relatorios.get(0) + ".txt")).content().contains("destinatarios=a@b.com;c@d.com");

        // With reports switched off, a second call sends nothing and the count stays at 1.
        contexto.getBean(ConfigService.class).setRelatorioEmail(false);
        relatorioService.enviaRelatorio();
        assertThat(Apoio.recebidos(pasta, "relatorio")).hasSize(1);
    }

    @Test
    @Order(3)
    void enviaOsLogsCompactados() throws Exception {
        contexto.getBean(LogService.class).enviarLogs();

        List<Path> logs = Apoio.recebidos(pasta, "logs");
        assertThat(logs).hasSize(1);
        try (ZipFile zip = new ZipFile(logs.get(0).toFile())) {
            assertThat(zip.getEntry("rapa.log")).isNotNull();
        }
    }

    @Test
    @Order(4)
    void fazOBackupDoBanco() throws Exception {
        // db/backup.zip is relative to the working directory, not the temp folder; deleting it
        // first means only a fresh backup passes.
        Path backup = Path.of("db/backup.zip");
        Files.deleteIfExists(backup);

        contexto.getBean(ManutencaoTasks.class).backupDb();

        assertThat(backup).isNotEmptyFile();
    }

    @Test
    @Order(5)
    void erroDoCoreNaoContaComoEnvio(CapturedOutput saida) throws Exception {
        int porta = stub.porta();
        // Stopping the stub and binding the error server to the same port makes every configured
        // API answer 500.
        stub.stop();
        HttpServer erro = Apoio.comErro(porta);
        try {
            assertThrows(RuntimeException.class, () -> contexto.getBean(LogService.class).enviarLogs());

            // Test 2 turned reports off, so they are switched on again before calling
            // enviaRelatorio.
            contexto.getBean(ConfigService.class).setRelatorioEmail(true);
            contexto.getBean(RelatorioService.class).enviaRelatorio();
            assertThat(saida).contains("Erro ao enviar relatório").doesNotContain("Relatório enviado com sucesso");
        } finally {
            erro.stop(0);
            // Restarts the stub on the same port so @AfterAll can stop it and the program's URLs
            // still match.
            stub = Apoio.stub(pasta, porta, "9.9", null);
        }
    }
}
