/*
 * Starts the console program once per bad option set against one shared stub. It checks that
 * startup ends the context, logs the expected error and never reaches the watcher's start message.
 * A second test points only the login URL at a server that answers 500 to every request.
 */
package co.torlenix.rapa;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import torlenix.TorlenixStub;

/**
 * Each wrong console option, and a login that the server fails, prints the program's own message and ends the
 * program before the worker starts.
 */
@ExtendWith(OutputCaptureExtension.class)
class ConsoleOpcoesTest {

    /**
     * One folder and one stub serve all parameterized runs, so every run's database goes to the
     * same folder.
     */
    @TempDir
    static Path pasta;
    static TorlenixStub stub;

    @BeforeAll
    static void inicia() throws Exception {
        stub = Apoio.stub(pasta, 0, "1.0", null);
    }

    @AfterAll
    static void encerra() {
        stub.stop();
    }

    /**
     * Each row holds the space-separated options, then, after the bar, the message the program
     * must log; DIR is replaced with the temporary folder.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "--senha=senha123 --diretorio=DIR | O parâmetro --usuario é obrigatório",
            "--usuario=usuario@torlenix.co --senha=senha123 --diretorio=DIR --modo=mover | Valor informado para o parâmetro --modo inválido. Os valores possíveis são: MOVER_ARQUIVOS, NAO_MOVER_ARQUIVOS",
            "--usuario=usuario@torlenix.co --senha=senha123 --diretorio=DIR --threads=0 | Número de threads deve ser >= a 1 e <= a 10",
            "--usuario=usuario@torlenix.co --senha=senha123 --diretorio=DIR --relatorio-email=nao-e-email | Email nao-e-email inválido",
            "--usuario=usuario@torlenix.co --senha=errada --diretorio=DIR | Usuário ou senha inválidos"})
    void opcaoInvalidaEncerraOPrograma(String opcoes, String mensagem, CapturedOutput saida) {
        List<String> args = Apoio.ambiente(stub, pasta);
        for (String opcao : opcoes.split(" ")) {
            args.add(opcao.replace("DIR", pasta.toString()));
        }

        ConfigurableApplicationContext contexto = Apoio.console(args);

        // An inactive context shows that startup stopped instead of leaving the program running.
        assertThat(contexto.isActive()).isFalse();
        // The watcher's start message must be absent, so the failure happened before watching
        // began.
        assertThat(saida).contains("ERROR").contains(mensagem).doesNotContain("Observação iniciada");
    }

    @Test
    void erroDoServidorDeLoginEncerraOPrograma(CapturedOutput saida) throws Exception {
        HttpServer erro = Apoio.comErro(0);
        List<String> args = Apoio.ambiente(stub, pasta);
        // Only the login URL changes; the other APIs still point at the stub, so the failure comes
        // from login alone.
        args.replaceAll(a -> a.startsWith("--torlenix.login.api.url=")
                ? "--torlenix.login.api.url=http://localhost:" + erro.getAddress().getPort() : a);
        args.addAll(List.of(Apoio.USUARIO, Apoio.SENHA, "--diretorio=" + pasta));
        try {
            assertThat(Apoio.console(args).isActive()).isFalse();
            assertThat(saida).contains("Não foi possível efetuar o login").doesNotContain("Observação iniciada");
        } finally {
            // stop(0) closes the server without waiting for exchanges to finish.
            erro.stop(0);
        }
    }
}
