/*
 * Service over DiretorioRepository that lists, saves and replaces registered directories and tells
 * whether a file or path lies under one of them. For an Arquivo, the lookup first climbs to the
 * topmost ancestor and tests that ancestor's path using the platform file separator.
 */
package co.torlenix.rapa.model;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class DiretorioService {

    private final Logger logger = LoggerFactory.getLogger(DiretorioService.class);

    private final DiretorioRepository diretorioRepository;

    @Autowired
    public DiretorioService(DiretorioRepository diretorioRepository) {
        this.diretorioRepository = diretorioRepository;
    }

    public boolean contemDiretorios() {
        return diretorioRepository.count() > 0;
    }

    public List<Diretorio> findAll() {
        return diretorioRepository.findAll();
    }

    public List<Diretorio> saveAll(List<Diretorio> diretorios) {
        return diretorioRepository.saveAll(diretorios);
    }

    public void deleteAll(List<Diretorio> diretorios) {
        diretorioRepository.deleteAll(diretorios);
    }

    /**
     * Tests the root ancestor's path rather than the file's own path, so every Arquivo in one tree
     * gets the same answer.
     */
    public boolean arquivoTemDiretorio(Arquivo arquivo) {
        return diretorioRepository.findDiretorioFromPath(getRoot(arquivo).getPath(),
                FileSystems.getDefault().getSeparator()) != null;
    }

    /**
     * Passes the path unchanged, so a path equal to a registered directory, with no trailing
     * separator, finds nothing.
     */
    public boolean pathTemDiretorio(Path path) {
        return diretorioRepository.findDiretorioFromPath(path.toString(),
                FileSystems.getDefault().getSeparator()) != null;
    }

    /**
     * Returns null when no registered directory contains the root path.
     */
    public Diretorio getDiretorio(Arquivo arquivo) {
        return diretorioRepository.findDiretorioFromPath(getRoot(arquivo).getPath(),
                FileSystems.getDefault().getSeparator());
    }

    /**
     * Deletes every row before saving. distinct runs before the text filter and compares exact
     * strings, so "/a" and "/a/" are both kept, while empty and blank entries are dropped.
     */
    public void substituiDiretorios(List<String> diretorios) {
        diretorioRepository.deleteAll();
        diretorioRepository.saveAll(diretorios
                .stream()
                .distinct()
                .filter(StringUtils::hasText)
                .map(d -> new Diretorio().setPath(d))
                .collect(Collectors.toList()));
    }

    /**
     * Recurses through getPai until it reaches an Arquivo with no parent; an Arquivo that has no
     * parent is returned as is.
     */
    private Arquivo getRoot(Arquivo arquivo) {
        return arquivo.getPai() != null ? getRoot(arquivo.getPai()) : arquivo;
    }

}
