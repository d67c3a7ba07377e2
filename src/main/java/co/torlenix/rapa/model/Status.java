/*
 * Lists processing states, each with a unique numeric code and display text; of maps a stored code
 * back to its constant.
 */
package co.torlenix.rapa.model;

public enum Status {

    TODOS(999, "Todos"),
    A_ENVIAR(100, "A enviar"),
    FILA(101, "Em fila"),
    ENVIANDO(103, "Enviando..."),
    DESCOMPACTANDO(104, "Descompactando..."),
    ENVIADO(200, "Enviado"),
    DESCOMPACTADO(201, "Descompactado"),
    NAO_IDENTIFICADO(400, "Não identificado"),
    LIMITE_EXCEDIDO(401, "Limite excedido"),
    PROIBIDO(403, "Proibido"),
    INTERROMPIDO(500, "Interrompido")
    ;

    private final int codigo;
    private final String texto;

    Status(int codigo, String texto) {
        this.codigo = codigo;
        this.texto = texto;
    }

    /**
     * Scans every constant in turn; a code that none uses, such as 102, throws
     * IllegalArgumentException instead of returning null.
     */
    public static Status of(int codigo) {
        for (Status status : values()) {
            if (status.getCodigo() == codigo) return status;
        }
        throw new IllegalArgumentException("Código não encontrado: " + codigo);
    }

    public int getCodigo() {
        return codigo;
    }

    public String getTexto() {
        return texto;
    }

    /**
     * Returns the display text, so string conversion shows "Em fila" rather than FILA.
     */
    @Override
    public String toString() {
        return texto;
    }
}
