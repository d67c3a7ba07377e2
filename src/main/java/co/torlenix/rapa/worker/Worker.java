/*
 * Lifecycle contract for one operating mode: identify, start, stop, refresh.
 */
package co.torlenix.rapa.worker;

import co.torlenix.rapa.model.ModoOperacao;

public interface Worker {

    ModoOperacao getModoOperacao();

    void inicia();

    void encerra();

    void atualiza();

}
