/*
 * Picks the run mode from the arguments: with a console option, Spring starts directly with the
 * console profile, so ConsoleInitializer runs; otherwise JavaFX launches JavaFxInitializer, which
 * starts Spring itself.
 */
package co.torlenix.rapa;

import javafx.application.Application;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RapaApplication {

    public static void main(String[] args) {
        ApplicationArguments applicationArguments = new DefaultApplicationArguments(args);
        // Presence alone decides, so --console with or without a value selects console mode.
        boolean isConsole = applicationArguments.containsOption("console");
        if (isConsole) {
            SpringApplication application = new SpringApplication(RapaApplication.class);
            application.setAdditionalProfiles("console");
            application.run(args);
        } else {
            Application.launch(JavaFxInitializer.class, args);
        }
    }
}
