/*
 * Drives the graphical program through TestFX. One application is started before all tests on a
 * primary stage registered with FxToolkit. The tests run in order, each starting from the screens
 * and settings the previous one left. The first logs in and completes the setup wizard, later ones
 * use history, folders, proxy and preferences, and the last logs out and stops the application.
 * espera polls a condition, then waits for pending FX events, and fechaDialogo waits for a message
 * and clicks the visible dialog button.
 */
package co.torlenix.rapa;

import static org.assertj.core.api.Assertions.assertThat;

import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.Diretorio;
import co.torlenix.rapa.model.DiretorioService;
import co.torlenix.rapa.model.ModoOperacao;
import co.torlenix.rapa.model.Status;
import co.torlenix.rapa.service.ExportService;

import com.jfoenix.controls.JFXTextField;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyCode;

import org.controlsfx.control.StatusBar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.testfx.api.FxRobot;
import org.testfx.api.FxRobotInterface;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import torlenix.TorlenixStub;

/**
 * The desktop program, started as RapaApplication starts it without --console, used through its screens.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopTest extends FxRobot {

    @TempDir
    static Path pasta;
    static Path raiz;
    static TorlenixStub stub;
    static Application aplicacao;

    @BeforeAll
    static void inicia() throws Exception {
        // The stub reports version 2.0, which brings up the new-version dialog closed at the end
        // of setup.
        stub = Apoio.stub(pasta, 0, "2.0", null);
        raiz = Files.createDirectories(pasta.resolve("notas"));
        // 21 files so the history shows two pages of 20.
        for (int i = 1; i <= 21; i++) {
            Apoio.escreve(raiz.resolve(String.format("nota%02d.xml", i)), "<nota>" + i + "</nota>");
        }
        FxToolkit.registerPrimaryStage();
        // Starts JavaFxInitializer with ambiente's options and no --console, so the graphical mode
        // runs.
        aplicacao = FxToolkit.setupApplication(JavaFxInitializer.class,
                Apoio.ambiente(stub, pasta).toArray(String[]::new));
    }

    @AfterAll
    static void encerra() {
        stub.stop();
    }

    private static ConfigurableApplicationContext contexto() {
        // Reads the Application's private applicationContext field by reflection.
        return (ConfigurableApplicationContext) ReflectionTestUtils.getField(aplicacao, "applicationContext");
    }

    private void espera(String oQue, java.util.concurrent.Callable<Boolean> condicao) throws Exception {
        try {
            // 60 seconds at most; a timeout becomes an AssertionError naming what was awaited, and
            // pending FX events are flushed once the condition holds.
            WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, condicao);
        } catch (java.util.concurrent.TimeoutException e) {
            throw new AssertionError("Tempo esgotado esperando: " + oQue, e);
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void esperaTexto(String texto) throws Exception {
        // Matches only a visible Label with exactly this text.
        espera(texto, () -> lookup(n -> n instanceof Label && texto.equals(((Label) n).getText())
                && n.isVisible()).tryQuery().isPresent());
    }

    private FxRobotInterface substitui(String id, String texto) {
        // Ctrl+A selects the field's current text so write replaces it.
        return clickOn(id).push(KeyCode.CONTROL, KeyCode.A).write(texto);
    }

    private void clicaNoBotao(String id, String texto) {
        // Several screens reuse the same id, for example okButton reads Próximo in the wizard and
        // OK elsewhere, so the button is picked by its text.
        clickOn(lookup(id).match((Node n) -> texto.equals(((javafx.scene.control.Labeled) n).getText())).queryButton());
    }

    private void fechaDialogo(String mensagem) throws Exception {
        esperaTexto(mensagem);
        // Waits for the dialog's opening animation to end.
        Thread.sleep(800);
        clickOn(lookup(".jfx-dialog-layout .jfx-button").match((Node n) -> n.isVisible()).queryButton());
        // Done once no visible label in a scene still shows the message.
        espera("diálogo fechado", () -> lookup(n -> n instanceof Label && mensagem.equals(((Label) n).getText())
                && n.getScene() != null && n.isVisible()).tryQuery().isEmpty());
    }

    @Test
    @Order(1)
    void primeiroAcessoLevaAJanelaPrincipal() throws Exception {
        espera("tela de login", () -> lookup("#emailField").tryQuery().isPresent());

        clickOn("#emailField").write("usuario@torlenix.co");
        // A wrong password first, which must produce the invalid-login dialog.
        clickOn("#passwordField").write("errada");
        clickOn("#loginButton");
        fechaDialogo("Usuário ou senha inválidos.");

        substitui("#passwordField", "senha123");
        // lembrarCheck is ticked before the real login; test 6 expects the email field to still
        // hold this user after logout.
        clickOn("#lembrarCheck").clickOn("#loginButton");
        espera("preferências", () -> lookup("#threadsTextField").tryQuery().isPresent());
        // 0 threads is refused with the generic validation dialog; 3 is accepted and checked
        // below.
        substitui("#threadsTextField", "0");
        clicaNoBotao("#okButton", "Próximo");
        fechaDialogo("Verifique os erros!");
        substitui("#threadsTextField", "3");
        clicaNoBotao("#okButton", "Próximo");

        espera("diretórios", () -> lookup("#novoButton").tryQuery().isPresent());
        clickOn("#novoButton");
        espera("diretório e conta", () -> lookup("#caminhoTextField").tryQuery().isPresent());
        // ENTER confirms the chosen path, which then appears in the folder table.
        clickOn("#caminhoTextField").write(raiz.toString()).type(KeyCode.ENTER);
        espera("diretório na tabela", () -> lookup(raiz.toString()).tryQuery().isPresent());
        clicaNoBotao("#okButton", "Próximo");

        fechaDialogo("Uma nova versão do Rapa está disponível na Central de Downloads! Por favor, instale a nova "
                + "versão para não perder novas funcionalidades e correções de erros.");
        ConfigService configService = contexto().getBean(ConfigService.class);
        // Finishing the wizard clears the setup flag and keeps the thread count.
        assertThat(configService.isSetup()).isFalse();
        assertThat(configService.getThreadsProcessamento()).isEqualTo(3);
        Path ultima = raiz.resolve("nota21.xml");
        // Every one of the 21 files must have reached the server, not just the last one.
        espera("arquivos enviados", () -> Apoio.status(contexto(), ultima) == Status.ENVIADO
                && Apoio.recebidos(pasta, "usuario@torlenix.co").size() == 21);
        StatusBar statusBar = lookup("#statusBar").query();
        // Once the backlog is sent, the status bar settles on the monitoring text.
        espera("barra de status", () -> statusBar.getText().equals("Monitorando novos arquivos"));
    }

    @Test
    @Order(2)
    void historicoListaBuscaPaginaEExporta() throws Exception {
        clickOn("Todos");
        Label pagina = lookup("#pageLabel").query();
        // The label reads first - last de total: 20 rows on page one, the 21st alone on page two.
        espera("primeira página", () -> "1 - 20 de 21".equals(pagina.getText()));
        clickOn("#proximoButton");
        espera("segunda página", () -> "21 - 21 de 21".equals(pagina.getText()));
        // Typing nota07 narrows the list to that one file.
        clickOn("#buscaPath").write("nota07");
        espera("busca", () -> "1 - 1 de 1".equals(pagina.getText()));
        assertThat(lookup(raiz.resolve("nota07.xml").toString()).tryQuery()).isPresent();
        // Cleared on the FX thread so the search does not filter later lists.
        interact(() -> ((JFXTextField) lookup("#buscaPath").query()).clear());

        Path csv = pasta.resolve("historico.csv");
        // An empty text filter with ENVIADO exports the 21 sent files; the file has 22 lines in
        // all.
        contexto().getBean(ExportService.class).exportDb(csv.toFile(), "", Status.ENVIADO);
        fechaDialogo("Exportação do relatório concluída!");
        assertThat(Files.readAllLines(csv, StandardCharsets.ISO_8859_1)).hasSize(22)
                .anyMatch(l -> l.startsWith(raiz.resolve("nota01.xml") + ";Enviado;"));
    }

    @Test
    @Order(3)
    void diretoriosRecusamSubdiretorioEditamERemovem() throws Exception {
        // sub lies inside the already mapped raiz, so saving it must be refused.
        Path sub = Files.createDirectories(raiz.resolve("sub"));
        Path outra = Files.createDirectories(pasta.resolve("outra"));
        clickOn("Arquivo").clickOn("Diretórios");
        espera("diretórios", () -> lookup("#novoButton").tryQuery().isPresent());
        clickOn("#novoButton");
        espera("diretório e conta", () -> lookup("#caminhoTextField").tryQuery().isPresent());
        clickOn("#caminhoTextField").write(sub.toString()).type(KeyCode.ENTER);
        espera("subdiretório na tabela", () -> lookup(sub.toString()).tryQuery().isPresent());
        clicaNoBotao("#okButton", "OK");
        fechaDialogo("Há diretórios duplicados ou subdiretórios já mapeados por outro diretório. "
                + "Por favor, verifique e remova os diretórios redundantes.");

        doubleClickOn(sub.toString());
        espera("edição", () -> lookup("#caminhoTextField").tryQuery().isPresent());
        // While the dialog is open, another double-click or "Novo" opens no second one.
        doubleClickOn(lookup((Node n) -> n instanceof TableCell && sub.toString().equals(((TableCell<?, ?>) n).getText()))
                .<Node>query());
        clickOn("#novoButton");
        WaitForAsyncUtils.waitForFxEvents();
        // A single caminhoTextField means only the edit dialog opened by the first double-click is
        // showing.
        assertThat(lookup("#caminhoTextField").queryAll()).hasSize(1);
        // The same edit dialog changes the path from sub to outra, a folder outside raiz, which is
        // accepted.
        substitui("#caminhoTextField", outra.toString()).type(KeyCode.ENTER);
        espera("diretório editado", () -> lookup(outra.toString()).tryQuery().isPresent());
        clicaNoBotao("#okButton", "OK");
        espera("diretórios fechado", () -> lookup("#novoButton").tryQuery().isEmpty());
        DiretorioService diretorioService = contexto().getBean(DiretorioService.class);
        assertThat(diretorioService.findAll()).extracting(Diretorio::getPath)
                .containsExactlyInAnyOrder(raiz.toString(), outra.toString());
        // A file in the newly added folder being sent shows that folder is watched without a
        // restart.
        Path nova = Apoio.escreve(outra.resolve("outra.xml"), "<nota>outra</nota>");
        espera("arquivo da pasta nova enviado", () -> Apoio.status(contexto(), nova) == Status.ENVIADO);

        clickOn("Arquivo").clickOn("Diretórios");
        espera("diretórios", () -> lookup(outra.toString()).tryQuery().isPresent());
        clickOn(outra.toString()).clickOn("#excluirButton");
        clicaNoBotao("#okButton", "OK");
        espera("diretórios fechado", () -> lookup("#novoButton").tryQuery().isEmpty());
        assertThat(diretorioService.findAll()).extracting(Diretorio::getPath).containsExactly(raiz.toString());
    }

    @Test
    @Order(4)
    void proxyEEnvioDeLogs() throws Exception {
        clickOn("Arquivo").clickOn("Proxy");
        espera("proxy", () -> lookup("#portaTextField").tryQuery().isPresent());
        clickOn("#hostTextField").write("proxy.local");
        // A non-numeric port keeps the window open behind an error dialog.
        clickOn("#portaTextField").write("abc");
        clicaNoBotao("#okButton", "OK");
        fechaDialogo("A porta deve ser um número inteiro.");
        substitui("#portaTextField", "3128");
        clicaNoBotao("#okButton", "OK");
        espera("proxy fechado", () -> lookup("#portaTextField").tryQuery().isEmpty());
        ConfigService configService = contexto().getBean(ConfigService.class);
        assertThat(configService.hasProxy()).isTrue();
        assertThat(configService.getProxyPort()).isEqualTo(3128);
        // The host is cleared again on the FX thread before the log upload below.
        interact(() -> configService.setProxyHost(""));

        clickOn("Ajuda").clickOn("Enviar relatório de erros");
        fechaDialogo("Relatório enviado com sucesso!");
        // The help menu's upload leaves one logs ZIP on the server.
        assertThat(Apoio.recebidos(pasta, "logs")).hasSize(1);
    }

    @Test
    @Order(5)
    void mudancaDeModoConfirmadaEscondeATabTodos() throws Exception {
        clickOn("Arquivo").clickOn("Preferências");
        espera("preferências", () -> lookup("#operacaoComboBox").tryQuery().isPresent());
        clickOn("#relatorioEmailCheckBox");
        // An incomplete address fails validation; typing the rest completes it, as the
        // getDestinatarios assertion shows.
        clickOn("#destinatariosTextField").write("fiscal@");
        clicaNoBotao("#okButton", "OK");
        fechaDialogo("Verifique os erros!");
        clickOn("#destinatariosTextField").write("empresa.com");
        // Switching to MOVER_ARQUIVOS needs the ALERTA confirmation.
        clickOn("#operacaoComboBox").clickOn("MOVER_ARQUIVOS");
        clicaNoBotao("#okButton", "OK");
        esperaTexto("ALERTA");
        clickOn("Confirmar");

        TabPane tabPane = lookup("#tabPane").query();
        espera("tab Todos escondida", () -> tabPane.getTabs().size() == 1);
        ConfigurableApplicationContext contexto = contexto();
        ConfigService configService = contexto.getBean(ConfigService.class);
        assertThat(configService.getModoOperacao()).isEqualTo(ModoOperacao.MOVER_ARQUIVOS);
        assertThat(configService.isRelatorioEmail()).isTrue();
        assertThat(configService.getDestinatarios()).isEqualTo("fiscal@empresa.com");
        // Files already sent are moved into the enviados subfolder of raiz.
        assertThat(raiz.resolve("enviados/nota01.xml")).isRegularFile();

        Path novo = Apoio.escreve(raiz.resolve("novo.xml"), "<nota>novo</nota>");
        // A new file is sent and moved, so it no longer exists at its original path.
        espera("novo movido", () -> Files.isRegularFile(raiz.resolve("enviados/novo.xml")));
        assertThat(novo).doesNotExist();

        Path csv = pasta.resolve("pastas.csv");
        // exportFs lists the moved file by its new path under enviados.
        contexto.getBean(ExportService.class).exportFs(csv.toFile());
        fechaDialogo("Exportação do relatório concluída!");
        assertThat(Files.readAllLines(csv, StandardCharsets.ISO_8859_1))
                .anyMatch(l -> l.startsWith(raiz.resolve("enviados/novo.xml") + ";Enviado;"));
    }

    @Test
    @Order(6)
    void logoutEFechar() throws Exception {
        clickOn("Arquivo").clickOn("Sair da conta");
        espera("tela de login", () -> lookup("#loginButton").tryQuery().isPresent());
        // Logging out removes the main window's tab pane and returns to the login screen.
        assertThat(List.of(lookup("#tabPane").queryAll().toArray())).isEmpty();
        assertThat(((JFXTextField) lookup("#emailField").query()).getText()).isEqualTo("usuario@torlenix.co");
        // The proxy window also opens from the login screen, and cancelling closes it.
        clickOn("#proxyLink");
        espera("proxy pelo login", () -> lookup("#hostTextField").tryQuery().isPresent());
        clicaNoBotao("#cancelarButton", "Cancelar");
        espera("proxy fechado", () -> lookup("#hostTextField").tryQuery().isEmpty());

        ConfigurableApplicationContext contexto = contexto();
        // Stopping the application closes its Spring context.
        aplicacao.stop();
        assertThat(contexto.isActive()).isFalse();
    }
}
