/*
 * Single-field holder for an account key, with a chainable setter.
 */
package co.torlenix.rapa.vm;

public class ContaViewModel {

    private String chave;

    public String getChave() {
        return chave;
    }

    public ContaViewModel setChave(String chave) {
        this.chave = chave;
        return this;
    }
}
