package co.torlenix.rapa.model;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repositório que armazena configurações persistentes
 */
@Repository
public interface ConfigRepository extends JpaRepository<Config, Chave>
{

    /**
     * Retorna o valor associado ao parâmetro {@code chave}
     *
     * @param chave Chave
     *
     * @return Valor associado
     */
    @Query("SELECT c.valor FROM Config c WHERE c.chave = :chave")
    String get(@Param("chave") Chave chave);

}
