/*
 * Main window controller. On start it logs the version, asks CoreApiService to check for a new
 * version, starts the StrategyWorker and keeps the status bar in step with the queue of files
 * being processed. It wires the menu items to ViewManager actions. The configured operation mode
 * decides whether the "all files" tab is shown and how history export works. The worker started
 * here is stopped by the logout action before the login view is loaded again.
 */
package co.torlenix.rapa.controller;

import co.torlenix.rapa.ViewManager;
import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.ModoOperacao;
import co.torlenix.rapa.service.CoreApiService;
import co.torlenix.rapa.service.ExportService;
import co.torlenix.rapa.service.LogService;
import co.torlenix.rapa.service.ProcessamentoService;
import co.torlenix.rapa.worker.StrategyWorker;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.controlsfx.control.StatusBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MainController implements Initializable {

    private final Logger logger = LoggerFactory.getLogger(MainController.class);

    @FXML
    private StackPane root;

    @FXML
    private TabPane tabPane;

    @FXML
    private Tab andamentoTab;

    @FXML
    private Tab todosTab;

    /**
     * FXMLLoader fills these from included views by the rule fx:id plus "Controller", so the field
     * names must match the include ids in the FXML.
     */
    @FXML
    private ArquivosEmAndamentoController andamentoController;

    @FXML
    private ArquivosController todosController;

    @FXML
    private MenuItem diretoriosMenu;

    @FXML
    public MenuItem preferenciasMenu;

    @FXML
    public MenuItem proxyMenu;

    @FXML
    private MenuItem logoutMenu;

    @FXML
    private MenuItem fecharMenu;

    @FXML
    private MenuItem logsMenu;

    @FXML
    private StatusBar statusBar;
    
    @FXML
    private MenuItem exportarHistoricoMenu;

    private final StrategyWorker worker;

    private final ViewManager viewManager;

    private final LogService logService;

    private final ConfigService configService;

    private final ExportService exportService;

    private final CoreApiService coreApiService;
    
    private final ProcessamentoService processamentoService;

    private final String versao;

    @Autowired
    public MainController(StrategyWorker worker, ViewManager viewManager, LogService logService, ConfigService configService,
            ExportService exportService, CoreApiService coreApiService, ProcessamentoService processamentoService, @Value("${rapa.app-version}") String versao) {
        this.worker = worker;
        this.viewManager = viewManager;
        this.logService = logService;
        this.configService = configService;
        this.exportService = exportService;
        this.coreApiService = coreApiService;
        this.processamentoService = processamentoService;
        this.versao = versao;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        logger.info("Versão {}", versao);
        
        coreApiService.checaNovaVersao();

        // Recarrega tabela no clique da tab
        todosTab.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Only the change to selected triggers a refresh, so leaving the tab does nothing.
            // Each return to the tab reloads the table.
            if (newValue) {
                todosController.refresh();
            }
        });
        
        // Atualiza status bar
        worker.inicia();
        statusBar.textProperty().setValue("Monitoramento novos arquivos");
        // Each change recomputes the text from the list size. For example, 1 file gives "Há 1
        // arquivo em fila para envio", 3 files use "arquivos", and 0 switches back to the
        // monitoring message. Until the first change, the text set just above stays.
        processamentoService.getArquivosEmAndamento().addListener((ListChangeListener<Object>) c -> {
            int total = c.getList().size();
            statusBar.textProperty().setValue(total > 0 ? String.format("Há %d arquivo%s em fila para envio", total, total > 1 ? "s" : "") :
                    "Monitorando novos arquivos");
        });
        
        configuraMenu();

    }

    /**
     * The contains check means repeated calls with true never add the tab twice; removing a tab
     * that is absent leaves the list unchanged.
     */
    public void showTodosTab(boolean show) {
        if (show) {
            if (!tabPane.getTabs().contains(todosTab)) {
                tabPane.getTabs().add(todosTab);
            }
        } else {
            tabPane.getTabs().remove(todosTab);
        }
    }

    private void configuraMenu() {
        diretoriosMenu.setOnAction(event -> viewManager.carregaDiretoriosView(true));

        preferenciasMenu.setOnAction(event -> viewManager.carregaPreferenciasView(true));
        
        proxyMenu.setOnAction(event -> viewManager.carregaProxyView());

        // The worker is stopped before the login view replaces this one.
        logoutMenu.setOnAction(event -> {
            worker.encerra();
            viewManager.carregaLoginView();
        });

        fecharMenu.setOnAction(event -> Platform.exit());

        logsMenu.setOnAction(event -> {
            // The upload is deferred with runLater and then runs on the JavaFX application thread,
            // so the window does not respond until enviarLogs returns. Any exception, not only
            // I/O, logs the error and shows the failure dialog.
            Platform.runLater(() -> {
                try {
                    logService.enviarLogs();
                    viewManager.mostraDialogMainView("Ok", "Relatório enviado com sucesso!");
                } catch (Exception e) {
                    logger.error("Erro ao compactar os logs", e);
                    viewManager.mostraDialogMainView("Ops!", "Ocorreu um erro ao enviar o relatório. Tente novamente mais tarde.");
                }
            });
        });
        
        exportarHistoricoMenu.setOnAction(event -> {
            // In the mode that does not move files, the "all files" table exports its own data. In
            // every other mode, the file-chooser export below writes through ExportService.
            if (configService.getModoOperacao() == ModoOperacao.NAO_MOVER_ARQUIVOS) {
                todosController.export();
            } else {
                export();
            }
        });

        // A aba com todos os arquivos só é exibida no modo que não move os arquivos
        showTodosTab(configService.getModoOperacao() == ModoOperacao.NAO_MOVER_ARQUIVOS);
    }

    public void export() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV (*.csv)", "*.csv"));
        // showSaveDialog blocks until the dialog closes and returns null when the user cancels, in
        // which case nothing is exported.
        File csv = fileChooser.showSaveDialog(root.getScene().getWindow());
        if (csv != null) {
            exportService.exportFs(csv);
        }
    }

}
