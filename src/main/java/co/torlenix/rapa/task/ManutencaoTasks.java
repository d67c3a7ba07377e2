/*
 * Two Spring scheduled jobs: a daily database backup run through JdbcTemplate, and a half-hourly
 * log line of JVM heap figures in megabytes.
 */
package co.torlenix.rapa.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ManutencaoTasks {
    private static final Logger logger = LoggerFactory.getLogger(ManutencaoTasks.class);
    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public ManutencaoTasks(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 86,400,000 ms is 24 hours, and 300,000 ms delays the first backup until five minutes after
     * startup. Every run writes to the same db/backup.zip path.
     */
    @Scheduled(fixedRate = 86_400_000, initialDelay = 300_000)
    public void backupDb() {
        logger.info("[BACKUP] Criando backup do banco...");
        jdbcTemplate.execute("BACKUP TO 'db/backup.zip'");
        logger.info("[BACKUP] Backup criado");
    }

    @Scheduled(fixedRate = 1_800_000)
    public void showMemory() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        long allocatedMemory = Runtime.getRuntime().totalMemory();
        long usedMemory = allocatedMemory - Runtime.getRuntime().freeMemory();
        // Free here is the headroom up to the heap maximum, not Runtime.freeMemory(). With a max
        // of 1024 MB, 512 MB allocated and 128 MB unused, used is 384 MB and free is 640 MB.
        // Integer division truncates each figure to whole MB.
        long freeMemory = maxMemory - usedMemory;

        logger.info("[Memory] Max: {}MB, Allocated: {}MB, Used: {}MB, Free: {}MB",
                maxMemory / (1024 * 1024),
                allocatedMemory / (1024 * 1024),
                usedMemory / (1024 * 1024),
                freeMemory / (1024 * 1024));
    }
}
