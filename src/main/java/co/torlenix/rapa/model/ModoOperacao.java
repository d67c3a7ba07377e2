package co.torlenix.rapa.model;

/**
 * Modo de operação, salvo pelo name() e lido com valueOf.
 */
public enum ModoOperacao {

    MOVER_ARQUIVOS, NAO_MOVER_ARQUIVOS

}
