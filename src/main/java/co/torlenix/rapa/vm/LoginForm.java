package co.torlenix.rapa.vm;

/**
 * Body of the /login request; setters return this so calls can be chained.
 */
public class LoginForm {

    private String login;

    private String senha;

    public String getLogin() {
        return login;
    }

    public LoginForm setLogin(String login) {
        this.login = login;
        return this;
    }

    public String getSenha() {
        return senha;
    }

    public LoginForm setSenha(String senha) {
        this.senha = senha;
        return this;
    }
}
