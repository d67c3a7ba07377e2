/*
 * Lists the files currently being processed in a tree table, with columns for path, last
 * modification time and status. The root is built directly on the list returned by
 * ProcessamentoService.getArquivosEmAndamento, so the table follows additions and removals in that
 * list rather than holding a copy. The root itself is hidden, so each Arquivo appears as a
 * top-level row.
 */
package co.torlenix.rapa.controller;

import co.torlenix.rapa.model.Arquivo;
import co.torlenix.rapa.model.Status;
import co.torlenix.rapa.service.ProcessamentoService;
import co.torlenix.rapa.util.ViewUtils;

import com.jfoenix.controls.JFXTreeTableColumn;
import com.jfoenix.controls.JFXTreeTableView;
import com.jfoenix.controls.RecursiveTreeItem;

import java.net.URL;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArquivosEmAndamentoController implements Initializable {

    private final ProcessamentoService processamentoService;

    @FXML
    private JFXTreeTableView<Arquivo> tableView;
    @FXML
    private JFXTreeTableColumn<Arquivo, String> arquivoColumn;
    @FXML
    private JFXTreeTableColumn<Arquivo, String> dataColumn;
    @FXML
    private JFXTreeTableColumn<Arquivo, Status> statusColumn;

    @Autowired
    public ArquivosEmAndamentoController(ProcessamentoService processamentoService) {
        this.processamentoService = processamentoService;
    }

    public void initialize(URL location, ResourceBundle resources) {
        tableView.setRoot(
                new RecursiveTreeItem<>(
                        processamentoService.getArquivosEmAndamento(),
                        treeObject -> treeObject.getChildren()
                )
        );

        tableView.setShowRoot(false);

        ViewUtils.setupCellValueFactory(arquivoColumn, Arquivo::pathProperty);

        // The pattern gives a two-digit day and month and 24-hour time in the system time zone.
        // Each value is wrapped in a new property, so a later change to the modification time is
        // not shown until the cell is recomputed.
        ViewUtils.setupCellValueFactory(
                dataColumn,
                arquivo -> new SimpleStringProperty(
                        DateTimeFormatter
                                .ofPattern("dd/MM/yyyy HH:mm:ss")
                                .withLocale(Locale.getDefault())
                                .withZone(ZoneId.systemDefault())
                                .format(arquivo.getUltimaModificacao())
                )
        );

        ViewUtils.setupCellValueFactory(statusColumn, Arquivo::statusProperty);
    }
}
