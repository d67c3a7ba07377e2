/*
 * Persists one tracked file as a JPA row, while exposing path, modification time and status as
 * JavaFX properties that a JFoenix tree table can observe. Because @Id sits on a getter, JPA reads
 * and writes every column through the getters and setters. So the status property holds a Status
 * object in memory but is stored as its integer code. Most setters return this so calls can chain;
 * setPai does not.
 */
package co.torlenix.rapa.model;

import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * Classe para persistência e manipulação de arquivos pendentes para envio
 */
@Entity
public class Arquivo extends RecursiveTreeObject<Arquivo>
{

    protected Long id;
    /**
     * Each property is created eagerly, so get and set never meet a null holder, and JPA reaches
     * it only through the accessors.
     */
    protected StringProperty path = new SimpleStringProperty(this, "path");
    protected ObjectProperty<Instant> ultimaModificacao = new SimpleObjectProperty<>(this, "ultimaModificacao");
    protected ObjectProperty<Status> status = new SimpleObjectProperty<>(this, "status");
    /**
     * dataEnvio, processo and pai are plain fields, not observable by UI bindings.
     */
    protected LocalDateTime dataEnvio;
    protected Long processo;
    protected Arquivo pai;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Long getId()
    {
        return this.id;
    }

    public Arquivo setId(Long id)
    {
        this.id = id;
        return this;
    }

    public String getPath()
    {
        return this.path.get();
    }

    public StringProperty pathProperty()
    {
        return this.path;
    }

    public Arquivo setPath(String path)
    {
        this.path.set(path);
        return this;
    }

    /**
     * Stored with nanoseconds, so the value read back equals the file's modification time.
     */
    @Column(columnDefinition = "timestamp(9)")
    public Instant getUltimaModificacao()
    {
        return this.ultimaModificacao.get();
    }

    public ObjectProperty<Instant> ultimaModificacaoProperty()
    {
        return this.ultimaModificacao;
    }

    public Arquivo setUltimaModificacao(Instant ultimaModificacao)
    {
        this.ultimaModificacao.set(ultimaModificacao);
        return this;
    }

    public int getStatus()
    {
        // Converts the held Status to its code for JPA; the property starts empty, so a status
        // must be set before this getter is read, as on any save.
        return this.status.get().getCodigo();
    }

    public ObjectProperty<Status> statusProperty()
    {
        return this.status;
    }

    public Arquivo setStatus(int status)
    {
        // Converts the stored code back to a Status through Status.of, which is how JPA fills the
        // property when loading a row.
        this.status.set(Status.of(status));
        return this;
    }

    public LocalDateTime getDataEnvio()
    {
        return this.dataEnvio;
    }

    public Arquivo setDataEnvio(LocalDateTime dataEnvio)
    {
        this.dataEnvio = dataEnvio;
        return this;
    }

    public Long getProcesso()
    {
        return this.processo;
    }

    public Arquivo setProcesso(Long processo)
    {
        this.processo = processo;
        return this;
    }

    /**
     * Self-reference to another Arquivo row, stored without a foreign key constraint so the table can be
     * truncated and a ZIP's row deleted before its entries.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    public Arquivo getPai()
    {
        return this.pai;
    }

    public void setPai(Arquivo pai)
    {
        this.pai = pai;
    }

    /**
     * Identity is the generated id alone. An unsaved instance, whose id is null, equals only
     * itself.
     */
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
        // The getClass test above means an Arquivo never equals an ArquivoTransiente, even one
        // with the same id.
        return this.id != null && Objects.equals(this.id, arquivo.id);
    }

    @Override
    public int hashCode()
    {
        // Every unsaved instance hashes alike, since Objects.hash(null) gives 31, and the hash
        // changes once an id is assigned.
        return Objects.hash(this.id);
    }

}
