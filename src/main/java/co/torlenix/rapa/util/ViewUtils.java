package co.torlenix.rapa.util;

import com.jfoenix.controls.JFXTreeTableColumn;

import java.util.function.Function;

import javafx.beans.value.ObservableValue;

public abstract class ViewUtils {

    /**
     * Método utilitário para setar a CellValueFactory de uma coluna através de uma função lambda.
     *
     * @param column Coluna onde será setada a CellValueFactory.
     * @param mapper Função que retorna uma propriedade Observable de uma coluna utilizada através da coluna em questão.
     * @param <S> Tipo do model a que a coluna se refere.
     * @param <T> Tipo na célula.
     */
    public static <S, T> void setupCellValueFactory(JFXTreeTableColumn<S, T> column, Function<S, ObservableValue<T>> mapper) {
        // Rows that pass validateValue get the mapper's property for their model, so mapper only
        // sees those rows. Any other row takes the column's computed value instead.
        column.setCellValueFactory(cellData -> {
            if (column.validateValue(cellData)) {
                return mapper.apply(cellData.getValue().getValue());
            } else {
                return column.getComputedValue(cellData);
            }
        });
    }

}
