/*
 * Backs the proxy settings window. initialize copies the saved host and port from ConfigService
 * into the two text fields, then wires the buttons. OK parses the port before writing anything, so
 * an invalid port shows a dialog and saves neither value. Cancel closes the window with nothing
 * saved.
 */
package co.torlenix.rapa.controller;

import co.torlenix.rapa.ViewManager;
import co.torlenix.rapa.model.ConfigService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Proxy settings, opened from the login screen and from the main menu. An empty host turns the proxy off.
 */
@Component
public class ProxyController implements Initializable {

    @FXML
    private StackPane root;
    @FXML
    private JFXTextField hostTextField;
    @FXML
    private JFXTextField portaTextField;
    @FXML
    private JFXButton okButton;
    @FXML
    private JFXButton cancelarButton;

    private final ConfigService configService;
    private final ViewManager viewManager;

    public ProxyController(ConfigService configService, ViewManager viewManager) {
        this.configService = configService;
        this.viewManager = viewManager;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        hostTextField.setText(configService.getProxyHost());
        // A missing saved port leaves the port field empty.
        if (configService.getProxyPort() != null) {
            portaTextField.setText(String.valueOf(configService.getProxyPort()));
        }

        okButton.setOnAction(event -> {
            Integer porta;
            try {
                // Blank port text becomes null; other text is trimmed before parsing, so " 3128 "
                // gives 3128 and "abc" falls into the catch.
                porta = StringUtils.hasText(portaTextField.getText()) ? Integer.valueOf(portaTextField.getText().trim()) : null;
            } catch (NumberFormatException e) {
                viewManager.mostraDialogProxyView("Ops!", "A porta deve ser um número inteiro.");
                // Returning here keeps the window open so the user can correct the port.
                return;
            }
            configService.setProxyHost(StringUtils.hasText(hostTextField.getText()) ? hostTextField.getText().trim() : "");
            configService.setProxyPort(porta);
            ((Stage) root.getScene().getWindow()).close();
        });
        cancelarButton.setOnAction(event -> ((Stage) root.getScene().getWindow()).close());
    }
}
