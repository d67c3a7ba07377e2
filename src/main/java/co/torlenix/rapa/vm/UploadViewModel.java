/*
 * Groups the result of an upload: the processing entries that were created and the per-file
 * errors, with chainable setters.
 */
package co.torlenix.rapa.vm;

import java.util.List;

public class UploadViewModel {

    /**
     * Either list may be null if its setter is never called; nothing here defaults them to empty.
     */
    private List<ProcessoViewModel> processos;

    private List<ArquivoErroViewModel> erros;

    public List<ProcessoViewModel> getProcessos() {
        return processos;
    }

    public UploadViewModel setProcessos(List<ProcessoViewModel> processos) {
        this.processos = processos;
        return this;
    }

    public List<ArquivoErroViewModel> getErros() {
        return erros;
    }

    public UploadViewModel setErros(List<ArquivoErroViewModel> erros) {
        this.erros = erros;
        return this;
    }
}
