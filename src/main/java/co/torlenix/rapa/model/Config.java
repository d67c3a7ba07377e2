/*
 * A key-value row whose primary key is a Chave constant and whose value is free text in a LOB
 * column; equality and hash use the key only.
 */
package co.torlenix.rapa.model;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * Entidade que representa linhas do repositório
 */
@Entity
public class Config
{

    /**
     * Stored as the constant's name, not its ordinal, so reordering Chave leaves rows intact.
     */
    @Id
    @Enumerated(EnumType.STRING)
    private Chave chave;
    @Lob
    private String valor;

    /**
     * JPA needs the no-argument constructor to build loaded rows.
     */
    public Config()
    {

    }

    public Config(Chave chave, String valor)
    {
        this.chave = chave;
        this.valor = valor;
    }

    public Chave getChave()
    {
        return this.chave;
    }

    public Config setChave(Chave chave)
    {
        this.chave = chave;
        return this;
    }

    public String getValor()
    {
        return this.valor;
    }

    public Config setValor(String valor)
    {
        this.valor = valor;
        return this;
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
        Config config = (Config)o;
        return this.chave == config.chave;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.chave);
    }

}
