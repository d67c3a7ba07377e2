/*
 * Declares the Spring Data queries over Arquivo rows: derived finders by path, status and newest
 * id, filtered paged searches, a count, a bulk status reset, and native SQL for prefix lookup and
 * truncation.
 */
package co.torlenix.rapa.model;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Acesso ao banco de dados para a persistência de arquivos
 */
@Repository
public interface ArquivoRepository extends JpaRepository<Arquivo, Long>
{

    List<Arquivo> findByPath(String path);

    List<Arquivo> findByStatus(Integer status, Pageable pageable);

    /**
     * Returns null when the table is empty.
     */
    Arquivo findFirstByOrderByIdDesc();

    /**
     * Each filter switches off on its own: an empty path, a null status or the code 999, and a
     * null maxId. The path test is a case-insensitive substring match.
     */
    @Query("""
        select a from Arquivo a
        where (:path = '' or upper(a.path) like concat('%', upper(:path), '%') escape '')
        and (:status is null or :status = 999 or a.status = :status)
        and (:maxId is null or a.id <= :maxId)""")
    Page<Arquivo> findAll(String path, Integer status, Long maxId, Pageable pageable);

    @Query("""
        select a from Arquivo a
        where a.status in :status
        and a.dataEnvio between :dataInicio and :dataFim""")
    Page<Arquivo> findAll(List<Integer> status, LocalDateTime dataInicio, LocalDateTime dataFim, Pageable pageable);

    int countByStatusIn(Integer... status);

    /**
     * Sets the code 100 on every row whose status is listed and returns how many changed. It
     * bypasses the persistence context, so already loaded entities keep their old status, and
     * callers need a transaction.
     */
    @Modifying
    @Query("""
        update Arquivo a
        set a.status = 100
        where a.status in :status""")
    int restauraStatusDisponivel(List<Integer> status);

    /**
     * Native prefix match, capped at limit rows. LOCATE keeps '_' and '%' in the path literal.
     */
    @Query(value = """
        select *
        from Arquivo a
        where locate(:path, a.path) = 1
        limit :limit""", nativeQuery = true)
    List<Arquivo> buscaArquivoDiretorio(String path, Long limit);

    @Modifying
    @Query(value = "truncate table arquivo", nativeQuery = true)
    void truncaTabelaArquivo();

}
