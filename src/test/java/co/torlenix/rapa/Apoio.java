/*
 * Static helpers shared by the console and desktop tests. stub starts the API server with a users
 * file, and comErro starts a server that fails every call. ambiente builds the options that point
 * the program at a server and at per-run database and log files, and console starts the program in
 * console mode. The other helpers poll for a condition, read a file's newest status, write plain
 * or zipped files and list what the server received.
 */
package co.torlenix.rapa;

import static org.junit.jupiter.api.Assertions.fail;

import co.torlenix.rapa.model.Arquivo;
import co.torlenix.rapa.model.ArquivoRepository;
import co.torlenix.rapa.model.Status;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import torlenix.TorlenixStub;

/**
 * Shared by the tests: the Torlenix stand-in, the settings that point the program at it, and the console start.
 */
final class Apoio {

    /**
     * Ready-made console options for the first account in the users file written by stub.
     */
    static final String USUARIO = "--usuario=usuario@torlenix.co";
    static final String SENHA = "--senha=senha123";

    private Apoio() {
    }

    static TorlenixStub stub(Path pasta, int porta, String versao, Long limite) throws IOException {
        Path usuarios = Files.createDirectories(pasta).resolve("usuarios.properties");
        // Two accounts; tests log in with the first, matching USUARIO and SENHA.
        Files.writeString(usuarios, "usuario@torlenix.co=senha123\ngrupo@torlenix.co=senha123;7;101,102\n");
        return TorlenixStub.start(porta, usuarios, versao, limite, pasta.resolve("recebidos"));
    }

    /**
     * Answers every request with 500 and a JSON body, as an API with an internal error does.
     */
    static HttpServer comErro(int porta) throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress(); backlog 0 uses
        // the default.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        servidor.createContext("/", troca -> {
            troca.getRequestBody().readAllBytes();
            byte[] corpo = "{\"mensagem\":\"Erro interno\"}".getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json");
            troca.sendResponseHeaders(500, corpo.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(corpo);
            }
        });
        servidor.start();
        return servidor;
    }

    /**
     * The four API URLs, the database and the log file of one run.
     */
    static List<String> ambiente(TorlenixStub stub, Path pasta) {
        // Mutable, because callers add and replace options; database and log live under the test
        // folder, one set per test class.
        String base = "http://localhost:" + stub.porta();
        return new ArrayList<>(List.of(
                "--torlenix.login.api.url=" + base + "/login-api",
                "--torlenix.core.api.url=" + base + "/core-api",
                "--torlenix.upload.api.url=" + base + "/upload-api",
                "--torlenix.upload-large.api.url=" + base + "/upload-large-api",
                "--spring.datasource.url=jdbc:h2:file:" + pasta.resolve("db/rapa").toAbsolutePath(),
                "--logging.file.name=" + pasta.resolve("logs/rapa.log").toAbsolutePath()));
    }

    /**
     * The console start, as RapaApplication.main runs it for "--console".
     */
    static ConfigurableApplicationContext console(List<String> args) {
        // Copies the list so adding --console does not change the caller's list.
        List<String> todos = new ArrayList<>(args);
        todos.add("--console");
        SpringApplication application = new SpringApplication(RapaApplication.class);
        application.setAdditionalProfiles("console");
        // The context is returned even when startup ends the program; tests check isActive() to
        // tell the two apart.
        return application.run(todos.toArray(String[]::new));
    }

    static void espera(String oQue, BooleanSupplier condicao) throws InterruptedException {
        // 600 polls 100 ms apart give a limit of about 60 seconds; the condition is checked before
        // each sleep, so one that already holds returns at once.
        for (int i = 0; i < 600; i++) {
            if (condicao.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Tempo esgotado esperando: " + oQue);
    }

    /**
     * Status of the newest row for the path, or null.
     */
    static Status status(ConfigurableApplicationContext contexto, Path path) {
        // A path can match several rows, so the one with the highest id is taken.
        return contexto.getBean(ArquivoRepository.class).findByPath(path.toString()).stream()
                .max(Comparator.comparing(Arquivo::getId))
                .map(a -> Status.of(a.getStatus()))
                .orElse(null);
    }

    static Path escreve(Path arquivo, String conteudo) throws IOException {
        Files.createDirectories(arquivo.getParent());
        return Files.writeString(arquivo, conteudo);
    }

    static Path zip(Path arquivo, String... entradas) throws IOException {
        Files.createDirectories(arquivo.getParent());
        try (OutputStream out = Files.newOutputStream(arquivo); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String entrada : entradas) {
                zip.putNextEntry(new ZipEntry(entrada));
                // Each entry's content is its own name wrapped in a nota element, e.g. e1.xml
                // holds <nota>e1.xml</nota>.
                zip.write(("<nota>" + entrada + "</nota>").getBytes(StandardCharsets.UTF_8));
            }
        }
        return arquivo;
    }

    static List<Path> recebidos(Path pasta, String tipo) throws IOException {
        Path dir = pasta.resolve("recebidos").resolve(tipo);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (var arquivos = Files.list(dir)) {
            // .txt files are skipped because ConsoleTest reads a report's side file by appending
            // .txt to its path; sorting makes the order stable.
            return arquivos.filter(p -> !p.toString().endsWith(".txt")).sorted().toList();
        }
    }
}
