/*
 * Shows the login screen, prefills saved credentials, and runs the login asynchronously when the
 * button is pressed. The typed credentials and the remember choice are written to ConfigService
 * before the attempt, and LoginService then decides the outcome. On success the next view depends
 * on whether the app is still in setup. On failure the button is restored and a message chosen by
 * the exception's cause is shown, with every UI change from the completion callbacks posted
 * through Platform.runLater.
 */
package co.torlenix.rapa.controller;

import co.torlenix.rapa.ViewManager;
import co.torlenix.rapa.exception.UnauthorizedException;
import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.service.LoginService;
import co.torlenix.rapa.vm.LoginForm;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LoginController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(LoginController.class);

    @FXML
    private JFXTextField emailField;

    @FXML
    private JFXPasswordField passwordField;

    @FXML
    private JFXCheckBox lembrarCheck;

    @FXML
    private JFXButton loginButton;

    @FXML
    private Hyperlink proxyLink;

    @FXML
    private StackPane stackPane;

    @Value("${rapa.background-image}")
    private String backgroundImage;

    private final ViewManager viewManager;

    private final ConfigService configService;

    private final LoginService loginService;

    @Autowired
    public LoginController(ViewManager viewManager, ConfigService configService, LoginService loginService) {
        this.viewManager = viewManager;
        this.configService = configService;
        this.loginService = loginService;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Fields are prefilled only when the saved-password flag is on; otherwise they keep
        // whatever the FXML defines.
        if (configService.isSalvarSenha()) {
            emailField.setText(configService.getLogin());
            passwordField.setText(configService.getSenha());
            lembrarCheck.setSelected(true);
        }

        // The property holds only a file name; it is placed under img/ and scaled to cover the
        // whole pane.
        stackPane.setStyle("-fx-background-image: url('img/" + backgroundImage + "'); -fx-background-size: cover;");

        loginButton.setOnAction(event -> entrarAction(event));
        proxyLink.setOnAction(e -> viewManager.carregaProxyView());
    }

    private void entrarAction(ActionEvent event) {
        LoginForm loginForm = new LoginForm().setLogin(emailField.getText()).setSenha(passwordField.getText());

        configService.setLogin(loginForm.getLogin());
        configService.setSenha(loginForm.getSenha());
        configService.setSalvarSenha(lembrarCheck.isSelected());
        
        // The original label is kept so the failure path can put it back; on success the button
        // stays disabled while the next view loads.
        var loginButtonText = loginButton.getText();
        loginButton.setDisable(true);
        loginButton.setText("Entrando...");

        // The callbacks may run on whichever thread completes the future, so each view change is
        // wrapped in Platform.runLater. An exception thrown inside the thenRun action also reaches
        // exceptionally.
        loginService.logarAsync(loginForm).thenRun(() -> {
            configService.setAccountKey(null);
            if (configService.isSetup()) {
                Platform.runLater(() -> viewManager.carregaPreferenciasView(false));
            } else {
                Platform.runLater(viewManager::carregaMainView);
            }
        }).exceptionally(e -> {
            Platform.runLater(() -> {
                loginButton.setText(loginButtonText);
                loginButton.setDisable(false);
            });
            // exceptionally usually receives a wrapping exception, so its cause is tested. The
            // unauthorized check comes first, so that type keeps its own message even if it is a
            // RuntimeException. Only the last, unexpected branch writes to the log.
            if (e.getCause() instanceof UnauthorizedException) {
                Platform.runLater(() -> viewManager.mostraDialogMainView("Ops!", "Usuário ou senha inválidos."));
            } else if (e.getCause() instanceof RuntimeException) {
                Platform.runLater(() -> viewManager.mostraDialogMainView("Erro de conexão", "Não foi possível se conectar. "
                        + "Por favor, verifique sua internet, proxy, antivírus ou firewall e tente novamente."));
            } else {
                Platform.runLater(() -> viewManager.mostraDialogMainView("Ops!",
                        "Ocorreu um erro inesperado! Por favor, tente novamente mais tarde, ou entre em contato com o nosso SAC."));
                logger.error("Erro inesperado: ", e);
            }
            return null;
        });
    }


}
