/*
 * Persistent record of a registered directory path, with an optional account number. Path and
 * conta are held in JavaFX properties so the UI can bind to them, while JPA reads and writes them
 * through the plain getters and setters.
 */
package co.torlenix.rapa.model;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Transient;

@Entity
public class Diretorio {

    private Long id;

    private StringProperty path = new SimpleStringProperty(this, "path");
    private ObjectProperty<Long> conta = new SimpleObjectProperty<>(this, "conta");
    private boolean duplicado;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Long getId() {
        return id;
    }

    public Diretorio setId(Long id) {
        this.id = id;
        return this;
    }

    @Lob
    public String getPath() {
        return path.get();
    }

    public StringProperty pathProperty() {
        return path;
    }

    public Diretorio setPath(String path) {
        this.path.set(path);
        return this;
    }

    public Long getConta() {
        return conta.get();
    }

    public ObjectProperty<Long> contaProperty() {
        return conta;
    }

    public Diretorio setConta(Long conta) {
        this.conta.set(conta);
        return this;
    }

    @Transient
    public boolean isDuplicado() {
        return duplicado;
    }

    public Diretorio setDuplicado(boolean duplicado) {
        this.duplicado = duplicado;
        return this;
    }

    /**
     * Equality uses only id, so two unsaved instances that both have a null id compare equal, and
     * the hash changes once an id is assigned.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Diretorio diretorio = (Diretorio) o;
        return Objects.equals(id, diretorio.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
