/*
 * Preferences form that loads the current settings from ConfigService into the controls, validates
 * them and writes them back when OK is pressed. Thread count, e-mail, upload and report settings
 * are saved, and the executor's core pool size is updated, before the operation mode is handled.
 * The mode is either stored directly or, outside setup, changed after a confirmation dialog that
 * stops the worker, migrates files through ModoOperacaoService and restarts the worker. During
 * setup the form acts as a wizard step: cancel is removed and OK leads to the directories view.
 */
package co.torlenix.rapa.controller;

import co.torlenix.rapa.ViewManager;
import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.ModoOperacao;
import co.torlenix.rapa.service.ModoOperacaoService;
import co.torlenix.rapa.util.RangeValidator;
import co.torlenix.rapa.worker.StrategyWorker;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.validation.RegexValidator;
import com.jfoenix.validation.RequiredFieldValidator;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class PreferenciasController implements Initializable {

    @FXML
    private StackPane root;

    @FXML
    private JFXComboBox<ModoOperacao> operacaoComboBox;

    @FXML
    private JFXTextField threadsTextField;

    @FXML
    private JFXCheckBox emailCheckBox;

    @FXML
    private JFXCheckBox oraculoNfeCheckBox;

    @FXML
    private JFXCheckBox oraculoCteCheckBox;

    @FXML
    private VBox mainVBox;

    @FXML
    private HBox oraculoHBox;

    @FXML
    private JFXCheckBox relatorioEmailCheckBox;

    @FXML
    private JFXTextField destinatariosTextField;

    @FXML
    private JFXCheckBox arquivoGrandeCheckBox;

    @FXML
    private Label arquivoGrandeLabel;

    @FXML
    private HBox confirmacaoHBox;

    @FXML
    private JFXButton okButton;

    @FXML
    private JFXButton cancelarButton;

    private final ConfigService configService;

    private final ModoOperacaoService modoOperacaoService;

    private final ThreadPoolTaskExecutor processamentoExecutor;

    private final ViewManager viewManager;

    private final StrategyWorker worker;

    /**
     * Kept as text because it goes straight into the field when no thread count is stored.
     */
    private final String threadsDefault;

    private final Integer maxThreads;

    private final Boolean exibirCheckBoxOraculo;

    private final Long arquivoGrandeTamanho;

    private final String arquivoGrandeUrl;

    @Autowired
    public PreferenciasController(ConfigService configService, ModoOperacaoService modoOperacaoService,
            ThreadPoolTaskExecutor processamentoExecutor, ViewManager viewManager, StrategyWorker worker,
            @Value("${rapa.threads.processamento}") String threadsDefault, @Value("${rapa.threads.max}") Integer maxThreads,
            @Value("${rapa.exibir-checkbox-oraculo}") Boolean exibirCheckBoxOraculo,
            @Value("${rapa.arquivo-grande.tamanho}") Long arquivoGrandeTamanho,
            @Value("${torlenix.upload-large.api.url}") String arquivoGrandeUrl) {
        this.configService = configService;
        this.modoOperacaoService = modoOperacaoService;
        this.processamentoExecutor = processamentoExecutor;
        this.viewManager = viewManager;
        this.worker = worker;
        this.threadsDefault = threadsDefault;
        this.maxThreads = maxThreads;
        this.exibirCheckBoxOraculo = exibirCheckBoxOraculo;
        this.arquivoGrandeTamanho = arquivoGrandeTamanho;
        this.arquivoGrandeUrl = arquivoGrandeUrl;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        operacaoComboBox.setValidators(new RequiredFieldValidator());
        operacaoComboBox.getItems().setAll(ModoOperacao.values());
        // A null stored mode leaves the combo empty, so the required validator blocks OK until a
        // mode is picked.
        if (configService.getModoOperacao() != null) {
            operacaoComboBox.setValue(configService.getModoOperacao());
        }

        Integer threadsProcessamento = configService.getThreadsProcessamento();
        threadsTextField.setText(threadsProcessamento != null ? threadsProcessamento.toString() : threadsDefault);
        threadsTextField.setValidators(new RangeValidator(1, maxThreads));
        // Validation runs when focus leaves the field, which gives feedback before OK; OK
        // validates the field again in any case.
        threadsTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                threadsTextField.validate();
            }
        });

        if (configService.isEnviarEmail()) {
            emailCheckBox.setSelected(true);
        }

        if (configService.isUploadOraculoNfe()) {
            oraculoNfeCheckBox.setSelected(true);
        }

        if (configService.isUploadOraculoCte()) {
            oraculoCteCheckBox.setSelected(true);
        }

        // Removing the row only hides it. The checkboxes keep the state set above, and that state
        // is still saved on OK.
        if (!exibirCheckBoxOraculo) {
            mainVBox.getChildren().remove(oraculoHBox);
        }

        if (configService.isArquivosGrandes()) {
            this.arquivoGrandeCheckBox.setSelected(true);
        }
        // The FXML texts serve as format templates, so this must run only once per loaded view; a
        // second pass would format text that is already formatted. The size is divided by 1024
        // three times with integer division. For example, 5368709120 gives 5, while 1610612736
        // gives 1 because the fraction is dropped.
        this.arquivoGrandeCheckBox.textProperty().set(String.format(this.arquivoGrandeCheckBox.getText(),
                this.arquivoGrandeTamanho / 1024 / 1024 / 1024));
        this.arquivoGrandeLabel.setText(String.format(this.arquivoGrandeLabel.getText(), this.arquivoGrandeUrl));

        RegexValidator emailValidator = new RegexValidator();
        emailValidator.setRegexPattern("^([a-z0-9.]+@[a-z0-9]+\\.[a-z]+(\\.[a-z]+)?(\\s*;\\s*|\\s*$))*$");
        relatorioEmailCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                destinatariosTextField.setDisable(false);
                destinatariosTextField.setValidators(emailValidator, new RequiredFieldValidator());
            } else {
                // Unticking empties the field and drops its validators and any error shown, so the
                // field no longer stops OK and an empty recipients text is saved.
                destinatariosTextField.setDisable(true);
                destinatariosTextField.clear();
                destinatariosTextField.getValidators().clear();
                destinatariosTextField.resetValidation();
            }
        });
        destinatariosTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                destinatariosTextField.validate();
            }
        });
        // setSelected fires the listener above when it changes the state, and that happens before
        // the stored recipients are loaded into the field.
        if (configService.isRelatorioEmail()) {
            relatorioEmailCheckBox.setSelected(true);
            destinatariosTextField.setDisable(false);
            destinatariosTextField.setValidators(emailValidator);
            destinatariosTextField.setText(configService.getDestinatarios());
        } else {
            destinatariosTextField.setDisable(true);
        }

        okButton.setOnAction(event -> {
            // The && chain short-circuits, so after the first control that fails, the later ones
            // are not validated and show no error until the next press.
            if (operacaoComboBox.validate() && threadsTextField.validate() && destinatariosTextField.validate()) {
                // parseInt relies on the range validator having accepted the text. These settings
                // are stored before the mode branch, so they are kept even if a mode change is
                // later declined or fails.
                configService.setThreadsProcessamento(Integer.parseInt(threadsTextField.getText()));
                configService.setEnviarEmail(emailCheckBox.isSelected());
                configService.setUploadOraculoNfe(oraculoNfeCheckBox.isSelected());
                configService.setUploadOraculoCte(oraculoCteCheckBox.isSelected());
                configService.setArquivosGrandes(arquivoGrandeCheckBox.isSelected());
                configService.setRelatorioEmail(relatorioEmailCheckBox.isSelected());
                configService.setDestinatarios(destinatariosTextField.getText());
                // The executor takes the new core size at once, without waiting for a restart.
                processamentoExecutor.setCorePoolSize(Integer.parseInt(threadsTextField.getText()));
                // Enum constants are compared by identity, which is exact for enums. A changed
                // mode outside setup needs confirmation because files are migrated; in setup, or
                // when the mode is unchanged, the mode is stored directly.
                if (operacaoComboBox.getValue() != configService.getModoOperacao() && !configService.isSetup()) {

                    viewManager.mostraDialogConfirmacaoPreferenciasView("ALERTA",
                            "Você selecionou uma alteração no modo de operação.\n\n" + (operacaoComboBox.getValue() == ModoOperacao.MOVER_ARQUIVOS
                                    ? "Ao confirmar, os arquivos nos diretórios configurados serão MOVIDOS para as pastas, na raiz do diretório, "
                                    + "tais como \"enviados\", \"descompactados\" e \"erros\", conforme o status dos arquivos. "
                                    + "A operação pode demorar vários minutos.\n\nConfirma a alteração?"
                                    : "Ao confirmar, será construído um banco de dados com o histórico dos arquivos enviados. "
                                    + "A operação pode demorar vários minutos.\n\nConfirma a alteração?"),
                            () -> {
                                Platform.runLater(() -> viewManager.mostraMensagemPreferenciasView("Alterando modo de operaçao", "Por favor, aguarde..."));
                                // The worker is stopped before the files are migrated, and the new
                                // mode is stored only after alterarModoOperacao returns. If the
                                // migration throws, the old mode stays, the error is shown and the
                                // worker is restarted all the same.
                                worker.encerra();
                                try {
                                    modoOperacaoService.alterarModoOperacao(operacaoComboBox.getValue());
                                    configService.setModoOperacao(operacaoComboBox.getValue());
                                } catch (RuntimeException e) {
                                    // After the error dialog is queued, the exception is rethrown,
                                    // so the caller of the confirmation callback sees the failure
                                    // once the finally block has run.
                                    Platform.runLater(() -> viewManager.mostraDialogMainView("Ops!",
                                            "Ocorreu um erro ao alterar o modo de operação. Tente novamente."));
                                    throw e;
                                } finally {
                                    worker.inicia();
                                    // Tab visibility follows the stored mode rather than the combo
                                    // value, and the window closes on success and on failure
                                    // alike.
                                    Platform.runLater(() -> {
                                        viewManager.showTodosTab(configService.getModoOperacao() == ModoOperacao.NAO_MOVER_ARQUIVOS);
                                        Stage stage = (Stage) root.getScene().getWindow();
                                        stage.close();
                                    });
                                }
                            });
                } else {
                    configService.setModoOperacao(operacaoComboBox.getValue());
                    // In setup, OK opens the directories view instead of closing the window.
                    if (configService.isSetup()) {
                        viewManager.carregaDiretoriosView(false);
                    } else {
                        Stage stage = (Stage) root.getScene().getWindow();
                        stage.close();
                    }
                }
            } else {
                // Reached when any of the chained validations fails; nothing is saved in that
                // case.
                viewManager.mostraDialogPreferenciasView("Ops!", "Verifique os erros!");
            }
        });

        cancelarButton.setOnAction(event -> {
            Stage stage = (Stage) root.getScene().getWindow();
            stage.close();
        });

        // In setup the user cannot cancel: the button is removed and OK is relabelled as the next
        // step. The cancel handler set above then goes unused.
        if (configService.isSetup()) {
            confirmacaoHBox.getChildren().remove(cancelarButton);
            okButton.setText("Próximo");
        }

    }

}
