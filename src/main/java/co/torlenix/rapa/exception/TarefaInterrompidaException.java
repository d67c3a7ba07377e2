/*
 * Unchecked exception, with or without a message, that SincronizacaoService throws to stop a
 * directory walk.
 */
package co.torlenix.rapa.exception;

/**
 * Tarefa interrompida antes do fim.
 */
public class TarefaInterrompidaException extends RuntimeException {

    public TarefaInterrompidaException() {
        super();
    }

    public TarefaInterrompidaException(String message) {
        super(message);
    }
}
