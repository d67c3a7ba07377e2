/*
 * Creates the application's JavaFX windows, loads FXML views into them, and shows JFoenix dialogs
 * over them. FXML controllers are obtained from the Spring context. entryView has to run first: it
 * creates mainWindow, which the login, main and non-popup views and every main-view dialog use.
 * Each popup method opens a new Stage and stores it in a volatile field. The directory and
 * preferences dialog methods read that field and fall back to mainWindow while it is still null.
 * mostraAlert is static and needs only a Window, not this bean.
 */
package co.torlenix.rapa;

import co.torlenix.rapa.controller.MainController;

import com.jfoenix.animation.alert.JFXAlertAnimation;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class ViewManager {

    private static final Logger logger = LoggerFactory.getLogger(ViewManager.class);

    private final ApplicationContext context;

    /**
     * Holds the title and version joined, e.g. title "App" and version "2.1" give "App - 2.1", and
     * every Stage from criaStage gets it.
     */
    private final String titulo;
    private final Resource icone;

    private final Resource loginFxml;
    private final Resource diretoriosFxml;
    private final Resource diretorioContaFxml;
    private final Resource mainFxml;
    private final Resource preferenciasFxml;
    private final Resource proxyFxml;

    private final MainController mainController;

    /**
     * Volatile so a Stage reference written by one thread is seen by the others. No code here sets
     * these fields back to null, so once a popup has been opened, later dialogs keep targeting
     * that Stage.
     */
    private volatile Stage mainWindow;
    private volatile Stage diretorioPopup;
    private volatile Stage diretorioContaPopup;
    private volatile Stage preferenciasPopup;
    private volatile Stage proxyPopup;

    @Autowired
    public ViewManager(final ApplicationContext context,
                       @Value("${rapa.app-title}") final String titulo,
                       @Value("${rapa.app-version}") final String versao,
                       @Value("${rapa.icon-path}") final Resource icone,
                       @Value("classpath:fxml/login.fxml") final Resource loginFxml,
                       @Value("classpath:fxml/diretorios.fxml") final Resource diretoriosFxml,
                       @Value("classpath:fxml/diretorio-conta.fxml") final Resource diretorioContaFxml,
                       @Value("classpath:fxml/main.fxml") final Resource mainFxml,
                       @Value("classpath:fxml/preferencias.fxml") final Resource preferenciasFxml,
                       @Value("classpath:fxml/proxy.fxml") final Resource proxyFxml,
                       @Lazy final MainController mainController) {

        this.context = context;
        this.diretorioContaFxml = diretorioContaFxml;
        this.mainController = mainController;
        this.titulo = titulo + " - " + versao;
        this.icone = icone;
        this.loginFxml = loginFxml;
        this.diretoriosFxml = diretoriosFxml;
        this.mainFxml = mainFxml;
        this.preferenciasFxml = preferenciasFxml;
        this.proxyFxml = proxyFxml;
    }

    /**
     * Before this call mainWindow is null, so every method that uses it depends on this call
     * having run first.
     */
    public void entryView() {
        mainWindow = criaStage();

        carregaLoginView();
        mainWindow.show();
    }

    /**
     * Each load builds a new scene graph and controller lookup through carregaFxml, replacing
     * whatever mainWindow showed before.
     */
    public void carregaLoginView() {
        carregaFxml(mainWindow, loginFxml);
    }

    public void carregaMainView() {
        carregaFxml(mainWindow, mainFxml);
    }

    /**
     * When popUp is true, each call creates a new Stage and overwrites diretorioPopup. The
     * previous popup is not closed here. When it is false, the view replaces mainWindow's content
     * instead.
     */
    public void carregaDiretoriosView(final boolean popUp) {
        if (popUp) {
            diretorioPopup = criaStage();
            carregaFxml(diretorioPopup, diretoriosFxml);
            diretorioPopup.show();
            diretorioPopup.toFront();
        } else {
            carregaFxml(mainWindow, diretoriosFxml);
        }
    }

    /**
     * Always opens as a popup and returns the new Stage, giving the caller a handle to it.
     */
    public Stage carregaDiretorioContaView() {
        diretorioContaPopup = criaStage();
        carregaFxml(diretorioContaPopup, diretorioContaFxml);
        diretorioContaPopup.show();
        diretorioContaPopup.toFront();
        return diretorioContaPopup;
    }

    public void carregaPreferenciasView(final boolean popUp) {
        if (popUp) {
            preferenciasPopup = criaStage();
            carregaFxml(preferenciasPopup, preferenciasFxml);
            preferenciasPopup.show();
            preferenciasPopup.toFront();
        } else {
            carregaFxml(mainWindow, preferenciasFxml);
        }
    }

    public void carregaProxyView() {
        proxyPopup = criaStage();
        carregaFxml(proxyPopup, proxyFxml);
        proxyPopup.show();
        proxyPopup.toFront();
    }

    public void mostraDialogMainView(final String titulo, final String mensagem) {
        // lookup with the type selector "StackPane" returns the first matching node in the scene,
        // or null if none matches, and the cast expects that node to be a StackPane.
        final StackPane container = (StackPane) mainWindow.getScene().lookup("StackPane");
        mostraDialog(container, titulo, mensagem);
    }

    /**
     * Takes a JFXDialog built by the caller, so the caller keeps its own reference to the dialog
     * being shown.
     */
    public void mostraDialogMainView(final JFXDialog dialog, final String titulo, final String mensagem) {
        final StackPane container = (StackPane) mainWindow.getScene().lookup("StackPane");
        mostraDialog(dialog, container, titulo, mensagem);
    }

    public void mostraDialogDiretoriosView(final String titulo, final String mensagem) {
        StackPane container;
        // A non-null diretorioPopup means the popup form of the view was opened, so the dialog
        // goes there. Otherwise the view was loaded into mainWindow.
        if (diretorioPopup != null) {
            container = (StackPane) diretorioPopup.getScene().lookup("StackPane");
        } else {
            container = (StackPane) mainWindow.getScene().lookup("StackPane");
        }
        mostraDialog(container, titulo, mensagem);
    }

    /**
     * Unlike the dialog variants, the message has no button, and clicking the overlay does not
     * close it.
     */
    public void mostraMensagemDiretoriosView(final String titulo, final String mensagem) {
        StackPane container;
        if (diretorioPopup != null) {
            container = (StackPane) diretorioPopup.getScene().lookup("StackPane");
        } else {
            container = (StackPane) mainWindow.getScene().lookup("StackPane");
        }
        mostraMensagem(container, titulo, mensagem);
    }

    public void mostraMensagemPreferenciasView(final String titulo, final String mensagem) {
        StackPane container;
        if (preferenciasPopup != null) {
            container = (StackPane) preferenciasPopup.getScene().lookup("StackPane");
        } else {
            container = (StackPane) mainWindow.getScene().lookup("StackPane");
        }
        mostraMensagem(container, titulo, mensagem);
    }

    public void mostraDialogPreferenciasView(final String titulo, final String mensagem) {
        StackPane container;
        if (preferenciasPopup != null) {
            container = (StackPane) preferenciasPopup.getScene().lookup("StackPane");
        } else {
            container = (StackPane) mainWindow.getScene().lookup("StackPane");
        }
        mostraDialog(container, titulo, mensagem);
    }

    /**
     * acao runs only after Confirmar is pressed, and on a separate thread (see
     * mostraDialogConfirmacao).
     */
    public void mostraDialogConfirmacaoPreferenciasView(final String titulo, final String mensagem, final Runnable acao) {
        StackPane container;
        if (preferenciasPopup != null) {
            container = (StackPane) preferenciasPopup.getScene().lookup("StackPane");
        } else {
            container = (StackPane) mainWindow.getScene().lookup("StackPane");
        }
        mostraDialogConfirmacao(container, titulo, mensagem, acao);
    }

    public void mostraDialogProxyView(final String titulo, final String mensagem) {
        // There is no fallback here: proxyPopup must already exist from carregaProxyView, or
        // getScene is called on null.
        final StackPane container = (StackPane) proxyPopup.getScene().lookup("StackPane");
        mostraDialog(container, titulo, mensagem);
    }

    /**
     * showAndWait blocks the calling thread until the alert closes, through OK or an overlay
     * click. Modality.NONE leaves the other windows usable meanwhile.
     */
    public static void mostraAlert(final Window stage, final String titulo, final String mensagem) {
        final JFXAlert<Void> alert = new JFXAlert<>(stage);
        final JFXDialogLayout layout = criaLayout(titulo, mensagem);
        final JFXButton button = new JFXButton("OK");
        button.setOnAction(event -> alert.close());
        layout.setActions(button);

        alert.setOverlayClose(true);
        alert.setAnimation(JFXAlertAnimation.CENTER_ANIMATION);
        alert.setContent(layout);
        alert.initModality(Modality.NONE);
        alert.showAndWait();
    }

    /**
     * This first call is what makes the lazy proxy resolve the MainController bean.
     */
    public void showTodosTab(final boolean show) {
        mainController.showTodosTab(show);
    }

    /**
     * Heading and body are plain Labels, so the text is shown as given, without formatting.
     */
    private static JFXDialogLayout criaLayout(final String titulo, final String mensagem) {
        final JFXDialogLayout layout = new JFXDialogLayout();
        layout.setHeading(new Label(titulo));
        layout.setBody(new Label(mensagem));

        return layout;
    }

    private void mostraDialog(final StackPane container, final String titulo, final String mensagem) {
        mostraDialog(new JFXDialog(), container, titulo, mensagem);
    }

    private void mostraDialogConfirmacao(final StackPane container, final String titulo, final String mensagem,
                                         final Runnable acao) {
        mostraDialogConfirmacao(new JFXDialog(), container, titulo, mensagem, acao);
    }

    /**
     * The OK button closes the same dialog instance that is passed in. show(container) places the
     * dialog over that StackPane.
     */
    private void mostraDialog(final JFXDialog dialog, final StackPane container, final String titulo,
                              final String mensagem) {
        final JFXDialogLayout layout = criaLayout(titulo, mensagem);
        final JFXButton button = new JFXButton("OK");
        button.setOnAction(event -> dialog.close());
        layout.setActions(button);

        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
        dialog.setContent(layout);
        dialog.show(container);
    }

    private void mostraMensagem(final StackPane container, final String titulo, final String mensagem) {
        final JFXDialogLayout layout = criaLayout(titulo, mensagem);
        final JFXDialog dialog = new JFXDialog();

        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
        dialog.setContent(layout);
        // With overlay close off and no action buttons, nothing in this layout can dismiss the
        // dialog.
        dialog.setOverlayClose(false);

        dialog.show(container);
    }

    private void mostraDialogConfirmacao(final JFXDialog dialog, final StackPane container, final String titulo,
                                         final String mensagem, final Runnable acao) {
        final JFXDialogLayout layout = criaLayout(titulo, mensagem);

        final JFXButton cancelarButton = new JFXButton("Cancelar");
        cancelarButton.setOnAction(event -> dialog.close());

        final JFXButton confirmarButton = new JFXButton("Confirmar");
        // The dialog closes first, on the JavaFX thread. Then acao starts on a new plain Thread,
        // so any UI work inside it has to be handed back to the JavaFX thread.
        confirmarButton.setOnAction(event -> {
            dialog.close();
            new Thread(acao).start();
        });

        layout.setActions(cancelarButton, confirmarButton);

        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
        dialog.setContent(layout);
        dialog.show(container);
    }

    /**
     * A failed icon load is only logged, and the Stage is still returned, titled but without an
     * icon.
     */
    private Stage criaStage() {
        final Stage stage = new Stage();
        stage.setTitle(titulo);

        try {
            stage.getIcons().add(new Image(icone.getURL().toExternalForm()));
        } catch (IOException e) {
            logger.error("Erro ao carregar icon", e);
        }

        return stage;
    }

    /**
     * Every call builds a new Scene, so state held by the previous scene's nodes is dropped.
     */
    private void carregaFxml(final Stage stage, final Resource resource) {
        final Parent parent = carregaFxml(resource);
        final Scene scene = new Scene(parent);
        stage.setScene(scene);
    }

    private Parent carregaFxml(final Resource resource) {
        try {
            final FXMLLoader loader = new FXMLLoader(resource.getURL());
            // The FXMLLoader asks Spring for the controller class named in the FXML, so
            // controllers are Spring beans and can have dependencies injected. An IOException is
            // rethrown unchecked, so callers see a RuntimeException.
            loader.setControllerFactory(context::getBean);

            return loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
