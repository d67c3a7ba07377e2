/*
 * Dialog that creates or edits one Diretorio. The user gives a path, typed or picked with a
 * directory chooser, and an account number that is asked for only when configService.isGrupo() is
 * true. setDiretorio must be called before the view loads, because initialize reads diretorio at
 * once. OK validates the fields, writes them into that same Diretorio object, hands it to
 * DiretoriosController.atualizaTableView and closes the window. Cancel closes without writing
 * anything. The DiretoriosController is injected @Lazy because that controller also takes this one
 * in its constructor.
 */
package co.torlenix.rapa.controller;

import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.Diretorio;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.validation.IntegerValidator;
import com.jfoenix.validation.RequiredFieldValidator;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class DiretorioContaController implements Initializable {

    @FXML
    private StackPane root;
    @FXML
    private JFXTextField caminhoTextField;
    @FXML
    private JFXTextField contaTextField;
    @FXML
    private JFXButton procurarButton;
    @FXML
    private JFXButton okButton;
    @FXML
    private JFXButton cancelarButton;

    private final ConfigService configService;
    private final DiretoriosController diretoriosController;
    private Diretorio diretorio;

    public DiretorioContaController(ConfigService configService, @Lazy DiretoriosController diretoriosController) {
        this.configService = configService;
        this.diretoriosController = diretoriosController;
    }

    public void setDiretorio(Diretorio diretorio) {
        this.diretorio = diretorio;
    }

    public void initialize(URL location, ResourceBundle resources) {
        caminhoTextField.setText(diretorio.getPath());

        // A new Diretorio has no account yet, so the field is left empty.
        if (diretorio.getConta() != null) {
            contaTextField.setText(String.valueOf(diretorio.getConta()));
        }

        caminhoTextField.setValidators(new RequiredFieldValidator("Campo obrigatório"));

        if (configService.isGrupo()) {
            contaTextField.setValidators(
                    new RequiredFieldValidator("Campo obrigatório"),
                    new IntegerValidator("Deve ser numérico")
            );
        } else {
            // An unmanaged field takes no layout space, and the window is 50 pixels shorter to
            // match. The field gets no validators, and okAction uses isManaged to skip the
            // account.
            contaTextField.setManaged(false);
            root.setPrefHeight(root.getPrefHeight() - 50);
        }

        procurarButton.setOnAction(event -> {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            File dir = directoryChooser.showDialog(procurarButton.getScene().getWindow());

            if (dir != null) {
                caminhoTextField.setText(dir.getAbsolutePath());
            }
        });
        okButton.setOnAction(event -> okAction());
        caminhoTextField.setOnAction(event -> okAction());
        contaTextField.setOnAction(event -> okAction());
        cancelarButton.setOnAction(event -> ((Stage) root.getScene().getWindow()).close());
    }

    private void okAction() {
        // && short-circuits, so if the path is invalid the account field is not validated and
        // shows no error yet.
        if (caminhoTextField.validate() && contaTextField.validate()) {
            // When editing, this changes the object already in the table, so the path listener in
            // DiretoriosController rechecks duplicates; atualizaTableView adds only new entries.
            diretorio.setPath(caminhoTextField.getText());

            if (contaTextField.isManaged()) {
                // The IntegerValidator has already accepted this text, so it is numeric here.
                diretorio.setConta(Long.valueOf(contaTextField.getText()));
            }

            diretoriosController.atualizaTableView(diretorio);

            ((Stage) root.getScene().getWindow()).close();
        }
    }
}
