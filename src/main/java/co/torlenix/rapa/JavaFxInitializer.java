/*
 * Starts the desktop mode: it shows an undecorated splash screen built from FXML and filled from a
 * properties file, then starts the Spring context on the JavaFX thread, checks API access, marks
 * first-run setup when no directories are stored, opens the entry view and closes the splash. The
 * Spring context is kept in a field so that stop can close it when the JavaFX application ends.
 */
package co.torlenix.rapa;

import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.DiretorioService;
import co.torlenix.rapa.util.ApiTester;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

public class JavaFxInitializer extends Application {

    private static final Logger logger = LoggerFactory.getLogger(JavaFxInitializer.class);

    /**
     * Null until the queued startup task has built the context; stop checks for that.
     */
    private ConfigurableApplicationContext applicationContext;

    @Override
    public void start(Stage stage) {
        try {
            stage.initStyle(StageStyle.UNDECORATED);
            Parent parent = new FXMLLoader(ResourceUtils.getURL("classpath:fxml/splash.fxml")).load();
            Scene scene = new Scene(parent);

            Properties application;
            // Named parameters come from --name=value arguments: a profile of dev selects
            // classpath:application-dev.properties, and a missing or empty profile selects
            // classpath:application.properties.
            String profile = getParameters().getNamed().get("spring.profiles.active");
            String propertiesFile = !StringUtils.hasLength(profile) ? "classpath:application.properties" : "classpath:application-" + profile + ".properties";
            try (InputStream inputStream = ResourceUtils.getURL(propertiesFile).openStream()) {
                application = new Properties();
                application.load(inputStream);

                String iconPath = application.getProperty("rapa.icon-path");
                stage.getIcons().add(new Image(ResourceUtils.getURL(iconPath).toExternalForm()));

                // Expects the FXML to define nodes with the ids splashView and app-title, cast to
                // ImageView and Text.
                ImageView imageView = (ImageView) scene.lookup("#splashView");
                String splashPath = application.getProperty("rapa.splash-path");
                imageView.setImage(new Image(ResourceUtils.getURL(splashPath).toExternalForm()));

                Text appTitleText = (Text) scene.lookup("#app-title");
                appTitleText.setText(application.getProperty("rapa.app-title"));
            }

            stage.setScene(scene);
            stage.show();

            // Queued with runLater so that the splash is displayed before the Spring startup runs
            // on the JavaFX thread.
            Platform.runLater(() -> {
                try {
                    // The raw arguments are passed unchanged, so the profile and other options
                    // reach Spring just as they reached the splash setup.
                    this.applicationContext = new SpringApplicationBuilder(RapaApplication.class)
                            .run(getParameters().getRaw().toArray(new String[0]));

                    ApiTester apiTester = applicationContext.getBean(ApiTester.class);
                    ConfigService configService = applicationContext.getBean(ConfigService.class);
                    DiretorioService diretorioService = applicationContext.getBean(DiretorioService.class);
                    ViewManager viewManager = applicationContext.getBean(ViewManager.class);

                    Set<String> apis = apiTester.test();
                    if (!apis.isEmpty()) {
                        String message = "Não conseguimos comunicação com a API " + apis + "\nPor Favor, verifique sua conexão com internet ou as configurações de proxy, antivírus e firewall.";
                        // Unlike console mode, an API failure here shows an alert listing the
                        // failing APIs, but startup still continues.
                        ViewManager.mostraAlert(stage, "Erro", message);
                        logger.error(message);
                    } else {
                        logger.info("Nenhum erro de acesso às APIs detectado");
                    }

                    // Setup mode is on exactly when no directories are stored yet.
                    configService.setSetup(!diretorioService.contemDiretorios());

                    viewManager.entryView();
                    stage.close();
                } catch (Exception e) {
                    ViewManager.mostraAlert(stage, "Erro", "Ocorreu um erro inesperado na inicialização");
                    logger.error("Erro ao inicializar", e);
                    // Any startup failure ends the JavaFX application after the alert.
                    Platform.exit();
                }
            });
        } catch (IOException e) {
            logger.error("Erro ao carregar a splash screen", e);
            Platform.exit();
        }
    }

    @Override
    public void init() throws Exception {
        super.init();
    }

    @Override
    public void stop() {
        logger.info("Encerrando aplicação...");
        // The context is absent if the application stops before Spring has finished starting.
        if (this.applicationContext != null) {
            this.applicationContext.close();
        }
        Platform.exit();
    }
}
