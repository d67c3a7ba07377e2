package co.torlenix.rapa.exception;

/**
 * Resposta 401 de uma API, lançada de dentro dos handlers do HttpClient.
 */
public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException() {
        super();
    }
}
