/*
 * Spring Data repository for Diretorio rows, with a native lookup for the directory that contains
 * a given path.
 */
package co.torlenix.rapa.model;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DiretorioRepository extends JpaRepository<Diretorio, Long> {

    /**
     * LOCATE(...) = 1 requires path plus separator to be a prefix: "/dados" matches "/dados/a.xml"
     * but not "/dados2/a.xml" or "/dados" itself; LIMIT 1 returns one row when several match.
     */
    @Query(value = """
                SELECT *
                FROM Diretorio
                WHERE LOCATE(CONCAT(path, :fileSeparator), :path) = 1
                LIMIT 1""", nativeQuery = true)
    Diretorio findDiretorioFromPath(String path, String fileSeparator);

}
