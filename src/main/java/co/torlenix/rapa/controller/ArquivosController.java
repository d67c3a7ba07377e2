/*
 * Shows a paged, filterable table of Arquivo records fetched through ArquivoService, with
 * previous/next paging, refresh and CSV export. Every load goes through getPage, which clears the
 * table, disables the buttons and runs the query in a SimpleTask on a new daemon thread. The
 * success and failure handlers act only if their task is still tarefaAtual, so a slow older query
 * cannot overwrite a newer one. paginaAtual keeps the last page that loaded successfully and
 * supplies the pageable for refresh, previous and next. Editing the path text or choosing a status
 * restarts from defaultPageable.
 */
package co.torlenix.rapa.controller;

import co.torlenix.rapa.model.Arquivo;
import co.torlenix.rapa.model.ArquivoService;
import co.torlenix.rapa.model.Status;
import co.torlenix.rapa.service.ExportService;
import co.torlenix.rapa.task.SimpleTask;
import co.torlenix.rapa.util.ViewUtils;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTreeTableColumn;
import com.jfoenix.controls.JFXTreeTableView;
import com.jfoenix.controls.RecursiveTreeItem;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.FileChooser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class ArquivosController implements Initializable {

    @FXML
    private JFXTextField buscaPath;
    @FXML
    private JFXComboBox<Status> filtroStatus;
    @FXML
    private JFXTreeTableView<Arquivo> tableView;
    @FXML
    private JFXTreeTableColumn<Arquivo, String> arquivoColumn;
    @FXML
    private JFXTreeTableColumn<Arquivo, Status> statusColumn;
    @FXML
    private Label pageLabel;
    @FXML
    private JFXButton refreshButton;
    @FXML
    private JFXButton exportButton;
    @FXML
    private JFXButton anteriorButton;
    @FXML
    private JFXButton proximoButton;

    private final ArquivoService arquivoService;
    private final ExportService exportService;

    /**
     * First page (index 0), 20 rows, newest id first; every filter change reloads with this, so
     * filtering always returns to page one.
     */
    private Pageable defaultPageable = PageRequest.of(0, 20, Sort.by(Sort.Order.desc("id")));
    private Page<Arquivo> paginaAtual;
    /**
     * The latest query. Outcomes of older queries still running are dropped.
     */
    private SimpleTask<Page<Arquivo>> tarefaAtual;

    @Autowired
    public ArquivosController(ArquivoService arquivoService, ExportService exportService) {
        this.arquivoService = arquivoService;
        this.exportService = exportService;
    }

    public void initialize(URL location, ResourceBundle resources) {
        tableView.setShowRoot(false);

        // paginaAtual stays null until this first load succeeds. The navigation buttons stay
        // disabled until then because getPage disables them; refresh loads the first page.
        getPage(defaultPageable);

        ViewUtils.setupCellValueFactory(arquivoColumn, Arquivo::pathProperty);
        ViewUtils.setupCellValueFactory(statusColumn, Arquivo::statusProperty);

        refreshButton.setOnAction(event -> refresh());
        exportButton.setOnAction(event -> export());

        // paginaAtual is not null here, because these buttons are enabled only in the success
        // handler, after it has been set.
        anteriorButton.setOnAction(event -> getPage(paginaAtual.previousOrFirstPageable()));
        proximoButton.setOnAction(event -> getPage(paginaAtual.nextOrLastPageable()));

        // Each keystroke starts a new query; earlier ones keep running, but the tarefaAtual check
        // discards their results.
        buscaPath.textProperty().addListener((observable, oldValue, newValue) -> getPage(defaultPageable));
        filtroStatus.getItems().addAll(Status.values());
        filtroStatus.valueProperty().addListener((observable, oldValue, newValue) -> getPage(defaultPageable));
    }

    public void refresh() {
        // Reloads the same page index and size, with the filter values read when the query runs.
        getPage(paginaAtual != null ? paginaAtual.getPageable() : defaultPageable);
    }

    public void export() {
        FileChooser fileChooser = new FileChooser();

        FileChooser.ExtensionFilter extensionFilter = new FileChooser.ExtensionFilter("CSV (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extensionFilter);

        // showSaveDialog returns null when the dialog is cancelled, and nothing is exported then.
        File csv = fileChooser.showSaveDialog(exportButton.getScene().getWindow());

        if (csv != null) {
            // Uses the same path text and status filter as the table query, but takes no page, so
            // it is not limited to the rows on screen.
            exportService.exportDb(
                    csv,
                    buscaPath.textProperty().get(),
                    filtroStatus.getValue());
        }
    }

    private void getPage(Pageable pageable) {
        // The buttons stay disabled until a handler for this same task enables them again.
        tableView.setRoot(null);
        tableView.setPlaceholder(new Label("Carregando..."));
        anteriorButton.setDisable(true);
        proximoButton.setDisable(true);
        refreshButton.setDisable(true);

        // The lambda reads the text field and combo box when the task runs on the background
        // thread, not when getPage is called.
        SimpleTask<Page<Arquivo>> task = new SimpleTask<>(
                () -> arquivoService.buscaArquivos(buscaPath.textProperty().get(), filtroStatus.getValue(), pageable));
        // Set before the thread starts, so each handler can tell whether a newer getPage call has
        // replaced its task.
        tarefaAtual = task;

        task.setOnSucceeded(event -> {
            if (task != tarefaAtual) {
                return;
            }
            paginaAtual = task.getValue();

            tableView.setRoot(
                    new RecursiveTreeItem<>(
                            FXCollections.observableList(paginaAtual.getContent()),
                            treeObject -> treeObject.getChildren()
                    )
            );
            anteriorButton.setDisable(paginaAtual.isFirst());
            proximoButton.setDisable(paginaAtual.isLast());
            refreshButton.setDisable(false);

            // Example: page index 2, size 20, 45 rows in total gives offset 40, inicio 41 and fim
            // min(60, 45) = 45, so the label reads "41 - 45 de 45". An empty result shows "1 - 0
            // de 0".
            long total = paginaAtual.getTotalElements();
            long inicio = paginaAtual.getPageable().getOffset() + 1;
            long fim = Math.min(paginaAtual.getPageable().getOffset() + paginaAtual.getPageable().getPageSize(), total);
            pageLabel.setText(String.format("%d - %d de %d", inicio, fim, total));

            // Without this, the "Carregando..." placeholder set at the start of getPage would stay
            // on an empty table.
            if (paginaAtual.isEmpty()) {
                tableView.setPlaceholder(new Label("Não há nenhum arquivo para exibir"));
            }
        });

        // Only refresh comes back on failure. It reloads the last page that loaded successfully,
        // or the first page when none has, and the previous/next buttons stay disabled until a
        // load succeeds.
        task.setOnFailed(event -> {
            if (task != tarefaAtual) {
                return;
            }
            refreshButton.setDisable(false);
            tableView.setPlaceholder(new Label("Ocorreu um erro. Tente novamente"));
        });

        Thread thread = new Thread(task);
        // A daemon thread does not keep the JVM running if a query is still in progress when the
        // application exits.
        thread.setDaemon(true);
        thread.start();
    }
}
