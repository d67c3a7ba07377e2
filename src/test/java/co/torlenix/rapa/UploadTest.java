/*
 * Drives UploadService directly, with the background worker stopped, against a TorlenixStub server
 * that caps each login at three accepted uploads, logging in as a group account. The first test
 * maps the server's answers to statuses: refused account, sent, sent through the large-file API,
 * and limit exceeded. The second takes the server down and up again to check the API probe, the
 * renewal of the login after a restart and a failed login. Both tests share the server, the
 * context and the upload count, so their order matters.
 */
package co.torlenix.rapa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.torlenix.rapa.exception.LoginInvalidoException;
import co.torlenix.rapa.model.Arquivo;
import co.torlenix.rapa.model.ArquivoService;
import co.torlenix.rapa.model.ConfigRepository;
import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.Diretorio;
import co.torlenix.rapa.model.DiretorioService;
import co.torlenix.rapa.model.Status;
import co.torlenix.rapa.service.UploadService;
import co.torlenix.rapa.util.ApiTester;
import co.torlenix.rapa.worker.StrategyWorker;

import java.nio.file.Files;
import java.nio.file.Path;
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
 * The answers of the upload API that end a file in another status, for a group account.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UploadTest {

    @TempDir
    static Path pasta;
    static Path raiz;
    static TorlenixStub stub;
    static ConfigurableApplicationContext contexto;

    @BeforeAll
    static void inicia() throws Exception {
        // The limit of 3 is counted by the server on accepted uploads only. The port this server
        // gets is reused when the second test restarts it.
        stub = Apoio.stub(pasta, 0, "1.0", 3L);
        raiz = Files.createDirectories(pasta.resolve("notas"));
        List<String> args = Apoio.ambiente(stub, pasta);
        args.addAll(List.of("--usuario=grupo@torlenix.co", Apoio.SENHA, "--diretorio=" + raiz,
                "--rapa.arquivo-grande.tamanho=100"));
        contexto = Apoio.console(args);
        // Stopped so that uploads happen only through envia, in the order the tests set.
        contexto.getBean(StrategyWorker.class).encerra();
    }

    @AfterAll
    static void encerra() {
        contexto.close();
        stub.stop();
    }

    /**
     * Writes the file, saves its row as A_ENVIAR and uploads it. Callers read the status from the
     * returned instance, so they rely on upload updating that object.
     */
    private Arquivo envia(String nome, String conteudo) throws Exception {
        Path path = Apoio.escreve(raiz.resolve(nome), conteudo);
        Arquivo arquivo = contexto.getBean(ArquivoService.class).salvar(new Arquivo().setPath(path.toString())
                .setUltimaModificacao(Files.getLastModifiedTime(path).toInstant()).setStatus(Status.A_ENVIAR.getCodigo()));
        contexto.getBean(UploadService.class).upload(arquivo);
        return arquivo;
    }

    @Test
    @Order(1)
    void contaDoDiretorioLimiteEArquivoGrande(CapturedOutput saida) throws Exception {
        assertThat(contexto.getBean(ConfigService.class).isGrupo()).isTrue();
        // The accounts of the group login are read back as the program's next start reads them.
        ConfigService lidoDeNovo = new ConfigService(contexto.getBean(ConfigRepository.class));
        lidoDeNovo.init();
        // The two accounts the server lists for this login.
        assertThat(lidoDeNovo.getContas()).isEqualTo("101,102");
        // With no account set on the directory yet, the upload ends PROIBIDO. Refused uploads do
        // not count toward the limit.
        assertThat(Status.of(envia("sem-conta.xml", "<nota/>").getStatus())).isEqualTo(Status.PROIBIDO);

        DiretorioService diretorioService = contexto.getBean(DiretorioService.class);
        Diretorio diretorio = diretorioService.findAll().get(0);
        // 102 is in the login's list, so the upload is accepted, and the output shows the account
        // passed as --conta-processo.
        diretorioService.saveAll(List.of(diretorio.setConta(102L)));
        Arquivo enviado = envia("a.xml", "<nota>a</nota>");
        assertThat(Status.of(enviado.getStatus())).isEqualTo(Status.ENVIADO);
        assertThat(enviado.getProcesso()).isNotNull();
        assertThat(enviado.getDataEnvio()).isNotNull();
        assertThat(saida).contains("upload de grupo@torlenix.co [--conta-processo=102]");

        contexto.getBean(ConfigService.class).setArquivosGrandes(true);
        // The body is over the 100-byte threshold set at start.
        assertThat(Status.of(envia("grande.xml", "<nota>" + "x".repeat(200) + "</nota>").getStatus())).isEqualTo(Status.ENVIADO);
        assertThat(saida).contains("upload-large de grupo@torlenix.co");

        // Counting accepted uploads gives a as 1, grande as 2 and b as 3. With the limit of 3
        // reached, c is refused and ends LIMITE_EXCEDIDO.
        assertThat(Status.of(envia("b.xml", "<nota>b</nota>").getStatus())).isEqualTo(Status.ENVIADO);
        assertThat(Status.of(envia("c.xml", "<nota>c</nota>").getStatus())).isEqualTo(Status.LIMITE_EXCEDIDO);
    }

    @Test
    @Order(2)
    void apisForaDoArERenovacaoDoLogin() throws Exception {
        // Kept so that the restarted server listens where the context already sends its requests.
        int porta = stub.porta();
        stub.stop();
        // With the server down, the probe names all four APIs as unreachable. After the restart it
        // names none.
        assertThat(contexto.getBean(ApiTester.class).test()).containsExactlyInAnyOrder("Upload", "Upload Large", "Login", "Core");
        // The new server has no limit and no tokens, so uploads are allowed again, but the token
        // the context holds is no longer valid.
        stub = Apoio.stub(pasta, porta, "1.0", null);
        assertThat(contexto.getBean(ApiTester.class).test()).isEmpty();

        // Succeeds only if the upload logs in again after the old token is refused.
        assertThat(Status.of(envia("d.xml", "<nota>d</nota>").getStatus())).isEqualTo(Status.ENVIADO);

        // The stored password no longer matches the server's, and the restart below drops the
        // current token, so the next upload must log in again and fail.
        contexto.getBean(ConfigService.class).setSenha("trocada");
        stub.stop();
        stub = Apoio.stub(pasta, porta, "1.0", null);
        assertThrows(LoginInvalidoException.class, () -> envia("e.xml", "<nota>e</nota>"));
    }
}
