/*
 * Describes one processing entry: its id, name, creation time and the id of its file, with
 * chainable setters.
 */
package co.torlenix.rapa.vm;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class ProcessoViewModel {

    private Long id;

    private String nome;

    /**
     * Jackson writes and reads this field in day-first form with a 24-hour clock, for example
     * 05-03-2024 14:07:09, instead of as a timestamp.
     */
    @JsonFormat(pattern = "dd-MM-yyyy HH:mm:ss")
    private Date dataHoraCriacao;

    private Long arquivoId;

    public Long getId() {
        return id;
    }

    public ProcessoViewModel setId(Long id) {
        this.id = id;
        return this;
    }

    public String getNome() {
        return nome;
    }

    public ProcessoViewModel setNome(String nome) {
        this.nome = nome;
        return this;
    }

    public Date getDataHoraCriacao() {
        return dataHoraCriacao;
    }

    public ProcessoViewModel setDataHoraCriacao(Date dataHoraCriacao) {
        this.dataHoraCriacao = dataHoraCriacao;
        return this;
    }

    public Long getArquivoId() {
        return arquivoId;
    }

    public ProcessoViewModel setArquivoId(Long arquivoId) {
        this.arquivoId = arquivoId;
        return this;
    }
}
