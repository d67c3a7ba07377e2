/*
 * eval parses the control's trimmed text as an int and flags an error when it cannot be parsed or
 * falls outside min..max; with 1 and 10, " 3 " passes while "0" fails.
 */
package co.torlenix.rapa.util;

import com.jfoenix.validation.base.ValidatorBase;

import javafx.scene.control.TextInputControl;

/**
 * Validador JFoenix que só aceita um número inteiro entre {@code min} e {@code max}, inclusive.
 */
public class RangeValidator extends ValidatorBase {

    private final int min;
    private final int max;

    public RangeValidator(int min, int max) {
        super(String.format("Deve ser um número entre %d e %d", min, max));
        this.min = min;
        this.max = max;
    }

    @Override
    protected void eval() {
        // Other control types leave hasErrors unchanged.
        if (srcControl.get() instanceof TextInputControl) {
            String texto = ((TextInputControl) srcControl.get()).getText();
            try {
                int valor = Integer.parseInt(texto.trim());
                hasErrors.set(valor < min || valor > max);
            } catch (NumberFormatException | NullPointerException e) {
                // Null text throws at trim and, like "abc", counts as an error.
                hasErrors.set(true);
            }
        }
    }
}
