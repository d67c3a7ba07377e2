package torlenix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * STAND-IN, not the real thing: a small local replacement for the four Torlenix APIs (login, core, upload and
 * large upload), which can't be had here. It serves them on one port of this machine under the base paths
 * /login-api, /core-api, /upload-api and /upload-large-api, keeps what it receives in a folder and logs one line
 * for each request it takes. Tokens live in memory, so a restart makes every issued token invalid.
 *
 * Start: java stubs/torlenix/TorlenixStub.java [--porta=8089] [--usuarios=stubs/usuarios.properties]
 *        [--versao=1.0] [--limite=N] [--pasta=stubs/recebidos]
 * The logins file holds "login=senha" lines, or "login=senha;grupoId;conta1,conta2" for a group account.
 */
public class TorlenixStub {

    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    private final HttpServer server;
    private final Properties usuarios = new Properties();
    private final String versao;
    private final Long limite;
    private final Path pasta;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> chaves = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> envios = new ConcurrentHashMap<>();
    private final AtomicLong sequencia = new AtomicLong();

    public static void main(String[] args) throws IOException {
        Map<String, String> opcoes = new HashMap<>();
        for (String arg : args) {
            String[] partes = arg.replaceFirst("^--", "").split("=", 2);
            opcoes.put(partes[0], partes.length > 1 ? partes[1] : "");
        }
        TorlenixStub stub = start(Integer.parseInt(opcoes.getOrDefault("porta", "8089")),
                Path.of(opcoes.getOrDefault("usuarios", "stubs/usuarios.properties")),
                opcoes.getOrDefault("versao", "1.0"),
                opcoes.containsKey("limite") ? Long.valueOf(opcoes.get("limite")) : null,
                Path.of(opcoes.getOrDefault("pasta", "stubs/recebidos")));
        System.out.println("Torlenix stand-in on http://localhost:" + stub.porta());
    }

    public static TorlenixStub start(int porta, Path usuarios, String versao, Long limite, Path pasta) throws IOException {
        return new TorlenixStub(porta, usuarios, versao, limite, pasta);
    }

    private TorlenixStub(int porta, Path arquivoUsuarios, String versao, Long limite, Path pasta) throws IOException {
        try (InputStream in = Files.newInputStream(arquivoUsuarios)) {
            usuarios.load(in);
        }
        this.versao = versao;
        this.limite = limite;
        this.pasta = Files.createDirectories(pasta);
        server = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        server.createContext("/", this::atende);
        server.start();
    }

    public int porta() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void atende(HttpExchange troca) throws IOException {
        try {
            String caminho = troca.getRequestURI().getPath().replaceAll("/+$", "");
            String metodo = troca.getRequestMethod();
            if (metodo.equals("GET") && caminho.matches("/(login|core|upload|upload-large)-api")) {
                responde(troca, 200, "text/plain", "Torlenix stand-in");
            } else if (metodo.equals("POST") && caminho.equals("/login-api/login")) {
                login(troca);
            } else if (metodo.equals("GET") && caminho.equals("/core-api/rapa/versao")) {
                responde(troca, 200, "text/plain", versao);
            } else if (login(troca.getRequestHeaders().getFirst("Authorization")) == null) {
                responde(troca, 401, "text/plain", "Token inválido");
            } else if (metodo.equals("GET") && caminho.equals("/core-api/conta")) {
                String login = login(troca.getRequestHeaders().getFirst("Authorization"));
                String chave = chaves.computeIfAbsent(login, l -> UUID.randomUUID().toString());
                responde(troca, 200, "application/json", "{\"chave\":\"" + chave + "\"}");
            } else if (metodo.equals("POST") && caminho.matches("/core-api/rapa/(relatorio|logs)")) {
                recebe(troca, caminho.substring(caminho.lastIndexOf('/') + 1));
            } else if (metodo.equals("POST") && caminho.matches("/(upload|upload-large)-api/upload")) {
                upload(troca, caminho.startsWith("/upload-large"));
            } else {
                responde(troca, 404, "text/plain", "Não encontrado");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            responde(troca, 500, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private void login(HttpExchange troca) throws IOException {
        String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String login = campoJson(corpo, "login");
        String[] cadastro = login != null ? usuarios.getProperty(login, "").split(";") : new String[]{""};
        if (troca.getRequestHeaders().getFirst("app-key") == null || cadastro[0].isEmpty()
                || !cadastro[0].equals(campoJson(corpo, "senha"))) {
            log("login recusado: " + login);
            responde(troca, 401, "text/plain", "Usuário ou senha inválidos");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, login);
        boolean grupo = cadastro.length > 2;
        log("login de " + login + (grupo ? " (grupo " + cadastro[1] + ")" : ""));
        responde(troca, 200, "application/json", String.format("{\"token\":\"%s\",\"contas\":%s,\"grupoId\":%s}",
                token, grupo ? "\"" + cadastro[2] + "\"" : "null", grupo ? cadastro[1] : "null"));
    }

    private void recebe(HttpExchange troca, String tipo) throws IOException {
        Map<String, Parte> partes = multipart(troca);
        Parte file = partes.get("file");
        if (file == null) {
            responde(troca, 400, "text/plain", "Parte 'file' ausente");
            return;
        }
        Path destino = Files.createDirectories(pasta.resolve(tipo)).resolve(sequencia.incrementAndGet() + "-" + file.nome);
        Files.write(destino, file.dados);
        StringBuilder info = new StringBuilder();
        partes.forEach((nome, parte) -> {
            if (parte.nome == null) {
                info.append(nome).append('=').append(parte.texto()).append('\n');
            }
        });
        if (info.length() > 0) {
            Files.writeString(Path.of(destino + ".txt"), info);
        }
        log(tipo + " recebido de " + login(troca.getRequestHeaders().getFirst("Authorization")) + ": " + destino
                + " " + info.toString().trim().replace('\n', ' '));
        responde(troca, 200, "text/plain", "ok");
    }

    private void upload(HttpExchange troca, boolean grande) throws IOException {
        String login = login(troca.getRequestHeaders().getFirst("Authorization"));
        Parte file = multipart(troca).get("file");
        String xargs = parametro(troca.getRequestURI().getRawQuery(), "xargs");
        Matcher conta = Pattern.compile("--conta-processo=([^,]*)").matcher(xargs != null ? xargs : "");
        String[] cadastro = usuarios.getProperty(login).split(";");
        List<String> contas = cadastro.length > 2 ? Arrays.asList(cadastro[2].split(",")) : List.of();
        int status;
        if (conta.find() && !contas.contains(conta.group(1))) {
            status = 403;
        } else if (file == null || !xmlBemFormado(file.dados)) {
            status = 400;
        } else if (limite != null && envios.computeIfAbsent(login, l -> new AtomicLong()).get() >= limite) {
            status = 402;
        } else {
            status = 200;
        }
        String nome = file != null ? file.nome : null;
        if (status != 200) {
            log("upload" + (grande ? "-large" : "") + " de " + login + " recusado (" + status + "): " + nome);
            responde(troca, status, "text/plain", "Recusado");
            return;
        }
        envios.computeIfAbsent(login, l -> new AtomicLong()).incrementAndGet();
        long processo = sequencia.incrementAndGet();
        Path destino = Files.createDirectories(pasta.resolve(login)).resolve(processo + "-" + nome);
        Files.write(destino, file.dados);
        log("upload" + (grande ? "-large" : "") + " de " + login + (xargs != null ? " [" + xargs + "]" : "")
                + ": processo " + processo + " -> " + destino);
        responde(troca, 200, "application/json", String.format(
                "{\"processos\":[{\"id\":%d,\"nome\":\"%s\",\"dataHoraCriacao\":\"%s\",\"arquivoId\":%d}],\"erros\":[]}",
                processo, nome.replace("\\", "\\\\").replace("\"", "\\\""), DATA.format(LocalDateTime.now()),
                sequencia.incrementAndGet()));
    }

    private String login(String token) {
        return token != null ? tokens.get(token) : null;
    }

    private static boolean xmlBemFormado(byte[] dados) {
        try {
            DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
            fabrica.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            var builder = fabrica.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            builder.parse(new ByteArrayInputStream(dados));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String campoJson(String json, String campo) {
        Matcher m = Pattern.compile("\"" + campo + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String parametro(String query, String nome) {
        if (query == null) {
            return null;
        }
        for (String par : query.split("&")) {
            String[] kv = par.split("=", 2);
            if (kv[0].equals(nome)) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    /**
     * Splits a multipart/form-data body into its parts by name. The body is read as ISO-8859-1 text, which maps each
     * byte to one char and back, so file contents keep their bytes.
     */
    private static Map<String, Parte> multipart(HttpExchange troca) throws IOException {
        Map<String, Parte> partes = new HashMap<>();
        String tipo = troca.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(tipo != null ? tipo : "");
        if (!b.find()) {
            return partes;
        }
        String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String bloco : corpo.split(Pattern.quote("--" + b.group(1)))) {
            int fimCabecalho = bloco.indexOf("\r\n\r\n");
            if (fimCabecalho < 0) {
                continue;
            }
            String cabecalho = bloco.substring(0, fimCabecalho);
            String conteudo = bloco.substring(fimCabecalho + 4, Math.max(fimCabecalho + 4, bloco.length() - 2));
            Matcher nome = Pattern.compile("name=\"([^\"]*)\"").matcher(cabecalho);
            Matcher arquivo = Pattern.compile("filename=\"([^\"]*)\"").matcher(cabecalho);
            if (nome.find()) {
                String nomeArquivo = arquivo.find()
                        ? new String(arquivo.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)
                        : null;
                partes.put(nome.group(1), new Parte(nomeArquivo, conteudo.getBytes(StandardCharsets.ISO_8859_1)));
            }
        }
        return partes;
    }

    private static void responde(HttpExchange troca, int status, String tipo, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", tipo + "; charset=UTF-8");
        troca.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String linha) {
        System.out.println("[torlenix-stub] " + LocalDateTime.now().withNano(0) + " " + linha);
    }

    private static class Parte {
        private final String nome;
        private final byte[] dados;

        Parte(String nome, byte[] dados) {
            this.nome = nome;
            this.dados = dados;
        }

        String texto() {
            return new String(dados, StandardCharsets.UTF_8);
        }
    }
}
