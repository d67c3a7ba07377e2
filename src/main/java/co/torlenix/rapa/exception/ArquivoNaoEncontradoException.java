package co.torlenix.rapa.exception;

/**
 * O arquivo não existe mais no disco.
 */
public class ArquivoNaoEncontradoException extends RuntimeException {

    public ArquivoNaoEncontradoException(String message, Throwable cause) {
        super(message, cause);
    }
}
