/*
 * Holds login results: a token, a group id and the accounts as one String rather than a list.
 */
package co.torlenix.rapa.vm;

public class LoginViewModel {

    private String token;

    /**
     * Kept as a single String, so any structure inside it is left to whoever builds or reads it.
     */
    private String contas;

    private Long grupoId;

    public String getToken() {
        return token;
    }

    public LoginViewModel setToken(String token) {
        this.token = token;
        return this;
    }

    public String getContas() {
        return contas;
    }

    public LoginViewModel setContas(String contas) {
        this.contas = contas;
        return this;
    }

    public Long getGrupoId() {
        return grupoId;
    }

    public LoginViewModel setGrupoId(Long grupoId) {
        this.grupoId = grupoId;
        return this;
    }

}
