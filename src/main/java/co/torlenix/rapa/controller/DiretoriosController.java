/*
 * Edits the list of directories: it loads them from DiretorioService, lets the user add or edit
 * one through the DiretorioContaController dialog, and removes entries. All changes stay in the
 * table until OK. Entries removed from the table are kept in diretoriosParaExcluir and deleted
 * only then. Duplicate and nested paths are flagged again by verificaDuplicados after every list
 * change and every path edit. These flags choose the cell icons and stop the save. On a valid OK,
 * the first-time setup goes on to the main view; otherwise the worker is told to update and the
 * window closes.
 */
package co.torlenix.rapa.controller;

import co.torlenix.rapa.ViewManager;
import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.Diretorio;
import co.torlenix.rapa.model.DiretorioService;
import co.torlenix.rapa.worker.StrategyWorker;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiretoriosController implements Initializable {

    @FXML
    private StackPane root;
    @FXML
    private TableView<Diretorio> diretoriosTableView;
    @FXML
    private TableColumn<Diretorio, String> caminhoColumn;
    @FXML
    private TableColumn<Diretorio, Long> contaColumn;
    @FXML
    private JFXButton novoButton;
    @FXML
    private JFXButton editarButton;
    @FXML
    private JFXButton excluirButton;
    @FXML
    private HBox confirmacaoHBox;
    @FXML
    private JFXButton okButton;
    @FXML
    private JFXButton cancelarButton;

    private final DiretorioService diretorioService;
    private final ConfigService configService;
    private final ViewManager viewManager;
    private final StrategyWorker worker;
    private final DiretorioContaController diretorioContaController;

    @Autowired
    public DiretoriosController(
            DiretorioService diretorioService,
            ConfigService configService,
            ViewManager viewManager,
            StrategyWorker worker,
            DiretorioContaController diretorioContaController
    ) {
        this.diretorioService = diretorioService;
        this.configService = configService;
        this.viewManager = viewManager;
        this.worker = worker;
        this.diretorioContaController = diretorioContaController;
    }

    public void initialize(URL location, ResourceBundle resources) {
        // Registered before the items load below, so loaded entries also get a path listener.
        // Every added entry is re-checked for duplicates whenever its path changes.
        diretoriosTableView.getItems().addListener((ListChangeListener<Diretorio>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    c.getAddedSubList().forEach(diretorio -> {
                        diretorio.pathProperty().addListener((observable, oldValue, newValue) -> {
                            verificaDuplicados(diretoriosTableView.getItems());
                            diretoriosTableView.refresh();
                        });
                    });
                }
            }

            // This runs for every change, removals included, so removing one of two equal paths
            // clears the flag on the other. It is queued to run after the current change has
            // finished.
            Platform.runLater(() -> {
                verificaDuplicados(diretoriosTableView.getItems());
                diretoriosTableView.refresh();
            });
        });

        List<Diretorio> diretorios = diretorioService.findAll();
        diretoriosTableView.getItems().addAll(diretorios);

        caminhoColumn.setCellValueFactory(param -> param.getValue().pathProperty());
        // An unparsable path or one that is not an existing directory shows a warning triangle.
        // Only an existing directory can show the duplicate "ban" icon, so the directory check
        // takes precedence.
        caminhoColumn.setCellFactory(column ->
                new TableCell<>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty && item != null) {
                            setText(item);

                            try {
                                // Files.isDirectory checks the file system each time a cell is
                                // updated.
                                if (!Files.isDirectory(Path.of(item))) {
                                    setGraphic(new FontIcon("fas-exclamation-triangle"));
                                } else if (getTableView().getItems().get(getIndex()).isDuplicado()) {
                                    setGraphic(new FontIcon("fas-ban"));
                                } else {
                                    setGraphic(null);
                                }
                            } catch (InvalidPathException e) {
                                setGraphic(new FontIcon("fas-exclamation-triangle"));
                            }
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                }
        );

        contaColumn.setCellValueFactory(param -> param.getValue().contaProperty());

        if (!configService.isGrupo()) {
            contaColumn.setVisible(false);
        }

        novoButton.setOnAction(event -> adicionaDiretorio());
        editarButton.setOnAction(event -> editaDiretorioSelecionado());
        diretoriosTableView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                editaDiretorioSelecionado();
            }
        });

        // Local to initialize and captured by the handlers below; entries removed before OK are
        // deleted only when OK saves.
        List<Diretorio> diretoriosParaExcluir = new ArrayList<>();

        excluirButton.setOnAction(event -> {
            int selectedIndex = diretoriosTableView.getSelectionModel().getSelectedIndex();
            // -1 means no row is selected.
            if (selectedIndex != -1) {
                Diretorio diretorio = diretoriosTableView.getItems().get(selectedIndex);

                diretoriosTableView.getItems().remove(diretorio);
                diretoriosParaExcluir.add(diretorio);
            }
        });

        okButton.setOnAction(event -> {
            if (diretoriosTableView.getItems().isEmpty()) {
                viewManager.mostraDialogDiretoriosView(
                        "Ops!",
                        "Configure pelo menos um diretório!"
                );
            } else if (diretoriosTableView.getItems().stream().anyMatch(Diretorio::isDuplicado)) {
                // The duplicate flags reflect the last verificaDuplicados run, which follows every
                // list change and path edit.
                viewManager.mostraDialogDiretoriosView(
                        "Ops!",
                        "Há diretórios duplicados ou subdiretórios já mapeados por outro diretório. " +
                                "Por favor, verifique e remova os diretórios redundantes."
                );

                diretoriosTableView.refresh();
            } else {
                // Saves every entry still in the table, including new ones without an id, and then
                // deletes the removed ones.
                diretorioService.saveAll(diretoriosTableView.getItems());
                diretorioService.deleteAll(diretoriosParaExcluir);

                // During first setup OK moves on to the main view instead of closing. Cancel is
                // removed below for the same flow.
                if (configService.isSetup()) {
                    configService.setSetup(false);
                    viewManager.carregaMainView();
                } else {
                    // runLater shows the message after this handler returns, so worker.atualiza
                    // has already been called and this window closed by then.
                    Platform.runLater(
                            () -> viewManager.mostraMensagemDiretoriosView(
                                    "Aplicando novas configurações de diretórios",
                                    "Por favor, aguarde..."
                            )
                    );

                    worker.atualiza();
                    ((Stage) root.getScene().getWindow()).close();
                }
            }
        });

        if (configService.isSetup()) {
            confirmacaoHBox.getChildren().remove(cancelarButton);
            okButton.setText("Próximo");
        }

        cancelarButton.setOnAction(event -> ((Stage) root.getScene().getWindow()).close());
    }

    /**
     * DiretorioContaController is a singleton, so only one of its dialogs may be open at a time: a
     * disabled button marks the one that is.
     */
    private void adicionaDiretorio() {
        // The "new" dialog cannot open twice, because novoButton itself is disabled while that
        // dialog is open.
        if (editarButton.isDisabled()) {
            return;
        }
        diretorioContaController.setDiretorio(new Diretorio());
        novoButton.setDisable(true);
        // Hiding the dialog, by OK or Cancel, enables the button again.
        viewManager.carregaDiretorioContaView().setOnHidden(event -> novoButton.setDisable(false));
    }

    private void editaDiretorioSelecionado() {
        int selectedIndex = diretoriosTableView.getSelectionModel().getSelectedIndex();

        // Both buttons must be enabled, meaning neither an add nor an edit dialog is open.
        if (selectedIndex != -1 && !editarButton.isDisabled() && !novoButton.isDisabled()) {
            diretorioContaController.setDiretorio(diretoriosTableView.getItems().get(selectedIndex));
            editarButton.setDisable(true);
            viewManager.carregaDiretorioContaView().setOnHidden(event -> editarButton.setDisable(false));
        }
    }

    /**
     * Adds only unsaved entries (null id) whose exact path is not in the table yet. Example:
     * editing an entry that was added but not saved keeps its null id, but its own path is already
     * listed, so it is not added twice. A new entry with the same path as an existing row is not
     * added at all.
     */
    public void atualizaTableView(Diretorio diretorio) {
        if (diretorio.getId() == null
                && diretoriosTableView.getItems().stream().noneMatch(d -> d.getPath().equals(diretorio.getPath()))) {
            diretoriosTableView.getItems().add(diretorio);
        }
    }

    /**
     * Compares every ordered pair, so it takes quadratic time. Entry j is flagged when its path
     * equals entry i's path, or starts with i's path plus the separator. With "/": "/a" and "/a"
     * flag each other; "/a/b" is flagged by "/a", but "/a" is not; "/ab" is not flagged by "/a"
     * because the separator must follow.
     */
    private void verificaDuplicados(List<Diretorio> diretorios) {
        // Clears every flag first, so only pairs that still clash stay marked after an edit or
        // removal.
        diretorios.forEach(d -> d.setDuplicado(false));

        for (int i = 0; i < diretorios.size(); i++) {
            Diretorio referencia = diretorios.get(i);

            for (int j = 0; j < diretorios.size(); j++) {
                if (i != j && (diretorios.get(j).getPath().equals(referencia.getPath())
                        || diretorios.get(j).getPath()
                        .startsWith(referencia.getPath() + FileSystems.getDefault().getSeparator()))) {
                    diretorios.get(j).setDuplicado(true);
                }
            }
        }
    }
}
