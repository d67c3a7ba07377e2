/*
 * Plain data holder pairing a file name with an error message; setters return this so calls can be
 * chained.
 */
package co.torlenix.rapa.vm;

public class ArquivoErroViewModel {

    private String nome;

    private String mensagem;

    public String getNome() {
        return nome;
    }

    public ArquivoErroViewModel setNome(String nome) {
        this.nome = nome;
        return this;
    }

    public String getMensagem() {
        return mensagem;
    }

    public ArquivoErroViewModel setMensagem(String mensagem) {
        this.mensagem = mensagem;
        return this;
    }
}
