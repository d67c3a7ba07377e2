/*
 * Starts the console application in MOVER_ARQUIVOS mode against a TorlenixStub server, with a
 * temporary folder as the watched root. It then checks the whole cycle in order. Files dropped in
 * the root are moved into enviados, erros, ignorados or descompactados. The e-mail report is built
 * from those folders. Switching to NAO_MOVER_ARQUIVOS and back first rebuilds the database rows
 * and then clears them. The three tests share one context, one server and one folder, so each
 * relies on the state the previous one leaves.
 */
package co.torlenix.rapa;

import static org.assertj.core.api.Assertions.assertThat;

import co.torlenix.rapa.model.Arquivo;
import co.torlenix.rapa.model.ArquivoRepository;
import co.torlenix.rapa.model.ArquivoService;
import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.ModoOperacao;
import co.torlenix.rapa.model.Status;
import co.torlenix.rapa.service.ModoOperacaoService;
import co.torlenix.rapa.service.RelatorioService;
import co.torlenix.rapa.worker.StrategyWorker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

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
 * Console start in MOVER_ARQUIVOS mode: files end in the folders of their status; then the report and the change
 * of mode both ways.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MoverArquivosTest {

    @TempDir
    static Path pasta;
    static Path raiz;
    static TorlenixStub stub;
    static ConfigurableApplicationContext contexto;

    @BeforeAll
    static void inicia() throws Exception {
        // The null limit, unlike the 3 in UploadTest, puts no cap on accepted uploads.
        stub = Apoio.stub(pasta, 0, "1.0", null);
        raiz = Files.createDirectories(pasta.resolve("notas"));
        // Written before the context starts, so this file is already in the root at the first
        // scan, unlike the ones the first test adds while the worker runs.
        Apoio.escreve(raiz.resolve("antes.xml"), "<nota>antes</nota>");
        List<String> args = Apoio.ambiente(stub, pasta);
        args.addAll(List.of(Apoio.USUARIO, Apoio.SENHA, "--diretorio=" + raiz, "--modo=MOVER_ARQUIVOS", "--threads=3"));
        contexto = Apoio.console(args);
    }

    @AfterAll
    static void encerra() {
        contexto.close();
        stub.stop();
    }

    @Test
    @Order(1)
    void moveOsArquivosParaAsPastasDoStatus(CapturedOutput saida) throws Exception {
        // A ZIP with two entries, a file in a subfolder, a non-XML file and a .tmp file together
        // cover all four destination folders.
        Apoio.zip(raiz.resolve("lote.zip"), "e1.xml", "e2.xml");
        Apoio.escreve(raiz.resolve("sub/c.xml"), "<nota>c</nota>");
        Apoio.escreve(raiz.resolve("leia.txt"), "não é uma nota");
        Apoio.escreve(raiz.resolve("rascunho.tmp"), "temporário");

        // Each destination is polled because the moves happen outside the test thread. Under
        // enviados the subfolder is kept, and a ZIP's entries go under a folder named after it, as
        // in enviados/lote/e1.xml.
        for (String movido : List.of("enviados/antes.xml", "enviados/sub/c.xml", "descompactados/lote.zip",
                "enviados/lote/e1.xml", "enviados/lote/e2.xml", "erros/leia.txt", "ignorados/rascunho.tmp")) {
            Apoio.espera(movido, () -> Files.isRegularFile(raiz.resolve(movido)));
        }
        // The folders left empty by the moves, sub and the lote folder named after the ZIP, must
        // be removed as well.
        Apoio.espera("pastas vazias removidas", () -> !Files.exists(raiz.resolve("lote")) && !Files.exists(raiz.resolve("sub")));
        // In this mode no rows remain once the files sit in their status folders.
        assertThat(contexto.getBean(ArquivoRepository.class).count()).isZero();
        assertThat(saida).contains("Versão atualizada");
    }

    @Test
    @Order(2)
    void enviaORelatorioDasPastas() throws Exception {
        ConfigService configService = contexto.getBean(ConfigService.class);
        configService.setRelatorioEmail(true);
        configService.setDestinatarios("fiscal@empresa.com");

        // Called directly. Apoio.recebidos then finds the uploaded report among what the server
        // stored in pasta.
        contexto.getBean(RelatorioService.class).enviaRelatorio();

        List<Path> relatorios = Apoio.recebidos(pasta, "relatorio");
        assertThat(relatorios).hasSize(1);
        // Read as ISO-8859-1 so that accented labels such as Não identificado match. Each line
        // pairs a path with its status label, and ignored files are left out. Since no rows are
        // left after the first test, these lines come from the status folders.
        assertThat(Files.readString(relatorios.get(0), StandardCharsets.ISO_8859_1))
                .contains(raiz.resolve("enviados/lote/e1.xml") + ";Enviado")
                .contains(raiz.resolve("erros/leia.txt") + ";Não identificado")
                .doesNotContain("rascunho.tmp");
    }

    @Test
    @Order(3)
    void mudaOModoDeOperacaoNosDoisSentidos() throws Exception {
        // Stops the worker so that the rows checked below are only those the mode changes write,
        // with no scan moving files in between.
        contexto.getBean(StrategyWorker.class).encerra();
        ModoOperacaoService modoOperacaoService = contexto.getBean(ModoOperacaoService.class);
        ArquivoRepository repositorio = contexto.getBean(ArquivoRepository.class);

        // Leaving the move mode records each file in the status folders with the status of its
        // folder. Files in ignorados get no status.
        modoOperacaoService.alterarModoOperacao(ModoOperacao.NAO_MOVER_ARQUIVOS);

        assertThat(Apoio.status(contexto, raiz.resolve("enviados/sub/c.xml"))).isEqualTo(Status.ENVIADO);
        assertThat(Apoio.status(contexto, raiz.resolve("erros/leia.txt"))).isEqualTo(Status.NAO_IDENTIFICADO);
        assertThat(Apoio.status(contexto, raiz.resolve("descompactados/lote.zip"))).isEqualTo(Status.DESCOMPACTADO);
        assertThat(Apoio.status(contexto, raiz.resolve("ignorados/rascunho.tmp"))).isNull();

        // A ZIP's row whose entry points at it, and a sent file still in the root.
        Arquivo zip = repositorio.findByPath(raiz.resolve("descompactados/lote.zip").toString()).get(0);
        // The entry's path lies outside the root. It is tied to the ZIP only through setPai and
        // carries the ZIP's last modification.
        Arquivo entrada = new Arquivo().setPath(pasta.resolve("tmp/e1.xml").toString())
                .setUltimaModificacao(zip.getUltimaModificacao()).setStatus(Status.ENVIADO.getCodigo());
        entrada.setPai(zip);
        ArquivoService arquivoService = contexto.getBean(ArquivoService.class);
        arquivoService.salvar(entrada);
        Path solto = Apoio.escreve(raiz.resolve("solto.xml"), "<nota>solto</nota>");
        // Marked as sent at dataEnvio while still in the root, so the switch back has to move it.
        LocalDateTime dataEnvio = LocalDateTime.of(2026, 12, 1, 10, 30);
        arquivoService.salvar(new Arquivo().setPath(solto.toString()).setUltimaModificacao(Files.getLastModifiedTime(solto).toInstant())
                .setStatus(Status.ENVIADO.getCodigo()).setDataEnvio(dataEnvio));

        // Back in the move mode every row is dropped, including the ZIP entry's, and the sent file
        // goes to enviados.
        modoOperacaoService.alterarModoOperacao(ModoOperacao.MOVER_ARQUIVOS);

        assertThat(repositorio.count()).isZero();
        Path movido = raiz.resolve("enviados/solto.xml");
        assertThat(movido).isRegularFile();
        // The moved file's last-modified time is set to dataEnvio, read in the system time zone,
        // so 10:30 local time becomes the matching instant.
        assertThat(Files.getLastModifiedTime(movido).toInstant()).isEqualTo(dataEnvio.atZone(ZoneId.systemDefault()).toInstant());
    }
}
