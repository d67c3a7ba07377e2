/*
 * An Arquivo that never reaches the database: its id stays null, ArquivoService's salvar and
 * deletar skip it, and equality is by path alone.
 */
package co.torlenix.rapa.model;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;

/**
 * Classe para manipulação de arquivos pendentes para envio sem persistência
 */
public class ArquivoTransiente extends Arquivo
{

    public ArquivoTransiente(Path path, Instant ultimaModificacao, Status status)
    {
        this.path.set(path.toString());
        this.status.set(status);
        this.ultimaModificacao.set(ultimaModificacao);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        var arquivo = (Arquivo)o;
        // The getClass test guarantees both sides are ArquivoTransiente, so two with one path are
        // equal whatever their status or time.
        return Objects.equals(this.path.get(), arquivo.path.get());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.path.get());
    }

}
