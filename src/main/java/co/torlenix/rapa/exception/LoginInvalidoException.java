package co.torlenix.rapa.exception;

/**
 * Não foi possível renovar o login com o usuário e a senha salvos.
 */
public class LoginInvalidoException extends RuntimeException {

    public LoginInvalidoException(String message) {
        super(message);
    }
}
