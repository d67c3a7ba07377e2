/*
 * Detects a file's media type with Tika's default detector, using both the file's bytes and its
 * file name. It returns null and logs a warning when the file can't be opened or read, or when
 * Tika can't be configured.
 */
package co.torlenix.rapa.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MediaTypeHelper {

    private static Logger logger = LoggerFactory.getLogger(MediaTypeHelper.class);

    public static MediaType get(String path) {
        try (InputStream inputStream = new FileInputStream(path)) {
            TikaConfig tika = new TikaConfig();
            Metadata metadata = new Metadata();
            // The file name is passed as the resource name so the detector can use the extension
            // when the content alone is ambiguous.
            metadata.set("resourceName", Path.of(path).getFileName().toString());
            return tika.getDetector().detect(TikaInputStream.get(inputStream), metadata);
        } catch (TikaException | IOException e) {
            logger.warn(String.format("Erro ao identificar metatype do arquivo %s", path), e);
            // Callers must check for null, since null stands for any detection failure.
            return null;
        }
    }

}
