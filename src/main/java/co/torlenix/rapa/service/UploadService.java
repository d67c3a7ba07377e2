/*
 * Sends a local file to a remote upload API as a multipart POST and saves each outcome on the
 * Arquivo through ArquivoService. upload marks the record as sending and runs enviaArquivo inside
 * OperationHelper.doWithRetry, whose failure hook logs in again with the stored credentials. It
 * then maps the result to a final status: sent, one of several HTTP rejections, or interrupted.
 * enviaArquivo picks the normal or large-file endpoint and appends options from getXargs. It turns
 * the response into an UploadViewModel or into an exception that upload classifies.
 */
package co.torlenix.rapa.service;

import co.torlenix.rapa.exception.ArquivoNaoEncontradoException;
import co.torlenix.rapa.exception.LoginInvalidoException;
import co.torlenix.rapa.exception.UnauthorizedException;
import co.torlenix.rapa.model.Arquivo;
import co.torlenix.rapa.model.ArquivoService;
import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.Diretorio;
import co.torlenix.rapa.model.DiretorioService;
import co.torlenix.rapa.model.Status;
import co.torlenix.rapa.util.Operation;
import co.torlenix.rapa.util.OperationHelper;
import co.torlenix.rapa.util.RequestHelper;
import co.torlenix.rapa.vm.LoginForm;
import co.torlenix.rapa.vm.UploadViewModel;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UploadService {
    private static final Logger logger = LoggerFactory.getLogger(UploadService.class);

    private final ArquivoService arquivoService;
    private final DiretorioService diretorioService;
    private final ConfigService configService;
    private final LoginService loginService;
    private final RequestHelper requestHelper;
    private final ObjectMapper objectMapper;

    /**
     * The endpoint base URLs and the size limit for the large-file endpoint come from Spring
     * properties. The limit is compared with File.length(), so it is in bytes.
     */
    @Value("${torlenix.upload.api.url}")
    private String url;
    @Value("${torlenix.upload-large.api.url}")
    private String urlLarge;
    @Value("${rapa.arquivo-grande.tamanho}")
    private Long arquivoGrandeTamanho;
    @Value("${rapa.app-key}")
    private String appKey;

    @Autowired
    public UploadService(ArquivoService arquivoService, DiretorioService diretorioService,
                         ConfigService configService, LoginService loginService,
                         RequestHelper requestHelper, ObjectMapper objectMapper) {
        this.arquivoService = arquivoService;
        this.diretorioService = diretorioService;
        this.configService = configService;
        this.loginService = loginService;
        this.requestHelper = requestHelper;
        this.objectMapper = objectMapper;
    }

    /**
     * ENVIANDO is saved before anything else, so the record already shows a send in progress if
     * reading the file or the request then fails.
     */
    public void upload(Arquivo arquivo) {
        arquivo.setStatus(Status.ENVIANDO.getCodigo());
        arquivoService.salvar(arquivo);

        try {
            // Attributes are read once, before sending. A missing file fails here with
            // NoSuchFileException, which the outer catch reports as ArquivoNaoEncontradoException.
            // This modification time is stored on success and on each handled failure.
            BasicFileAttributes attrs = Files.readAttributes(Path.of(arquivo.getPath()), BasicFileAttributes.class);
            try {
                logger.info("Iniciando envio do arquivo '{}'...", arquivo.getPath());
                // The Operation is given UnauthorizedException.class, and its handleException hook
                // below logs in again with the saved login and password. If UnauthorizedException
                // still escapes the wrapper, the outer catch reports it as LoginInvalidoException.
                OperationHelper.doWithRetry(2, new Operation(UnauthorizedException.class) {
                    @Override
                    public void execute() {
                        UploadViewModel uploadViewModel = enviaArquivo(arquivo);
                        arquivo.setStatus(Status.ENVIADO.getCodigo());
                        arquivo.setDataEnvio(LocalDateTime.now());
                        arquivo.setUltimaModificacao(attrs.lastModifiedTime().toInstant());
                        // The view model is null when the response had no body. Only the first
                        // processo id is kept, and an empty list leaves the stored processo
                        // unchanged.
                        Optional.ofNullable(uploadViewModel).flatMap(u -> u.getProcessos().stream().findFirst())
                                .ifPresent(p -> arquivo.setProcesso(p.getId()));
                        arquivoService.salvar(arquivo);
                        logger.info("Proc-{} - Arquivo '{}' enviado com sucesso", arquivo.getProcesso(), arquivo.getPath());
                    }

                    @Override
                    public void handleException(Throwable e) {
                        logger.info("Login expirado. Efetuando nova tentativa de login...");
                        loginService.logar(new LoginForm()
                                .setLogin(configService.getLogin())
                                .setSenha(configService.getSenha()));
                        logger.info("Login efetuado");
                    }
                });
            } catch (HttpResponseException e) {
                // Only codes of 400 and above other than 401 arrive here. 400 becomes
                // NAO_IDENTIFICADO, 402 LIMITE_EXCEDIDO and 403 PROIBIDO. Any other code, such as
                // 500, becomes INTERROMPIDO and is logged with its stack trace.
                switch (e.getStatusCode()) {
                    case HttpStatus.SC_BAD_REQUEST -> {
                        logger.info("Falha ao identificar o arquivo '{}'", arquivo.getPath());
                        arquivo.setStatus(Status.NAO_IDENTIFICADO.getCodigo());
                    }
                    case HttpStatus.SC_PAYMENT_REQUIRED -> {
                        logger.info("Limite excedido para o arquivo '{}'", arquivo.getPath());
                        arquivo.setStatus(Status.LIMITE_EXCEDIDO.getCodigo());
                    }
                    case HttpStatus.SC_FORBIDDEN -> {
                        logger.error("Não autorizado para enviar arquivo '{}'", arquivo.getPath());
                        arquivo.setStatus(Status.PROIBIDO.getCodigo());
                    }
                    default -> {
                        logger.error("Erro ao enviar arquivo: '" + arquivo.getPath() +
                                "' Status: " + e.getStatusCode(), e);
                        arquivo.setStatus(Status.INTERROMPIDO.getCodigo());
                    }
                }
                arquivo.setUltimaModificacao(attrs.lastModifiedTime().toInstant());
                arquivoService.salvar(arquivo);
            } catch (RuntimeException e) {
                // enviaArquivo wraps every IOException, a failed JSON read included, in a plain
                // RuntimeException, so an IOException cause marks a connection-level failure. Any
                // other runtime exception is rethrown to the outer catches.
                if (!(e.getCause() instanceof IOException)) {
                    throw e;
                }
                logger.error("Erro de conexão ao enviar arquivo: '" + arquivo.getPath() + "'", e.getCause());
                arquivo.setStatus(Status.INTERROMPIDO.getCodigo());
                arquivo.setUltimaModificacao(attrs.lastModifiedTime().toInstant());
                arquivoService.salvar(arquivo);
            }
        } catch (UnauthorizedException e) {
            throw new LoginInvalidoException("Falha ao renovar login. Verifique o usuário ou senha");
        } catch (Exception e) {
            // A missing file is rethrown as ArquivoNaoEncontradoException before any status
            // change, so the saved status is still ENVIANDO.
            if (e instanceof FileNotFoundException || e instanceof NoSuchFileException) {
                throw new ArquivoNaoEncontradoException("Erro ao enviar arquivo", e);
            }
            // An InterruptedException cause is logged at info level without a stack trace. Every
            // other error is logged in full, and both end as INTERROMPIDO.
            if (e.getCause() instanceof InterruptedException) {
                logger.info("Envio do arquivo '{}' interrompido", arquivo.getPath());
            } else {
                logger.error("Erro ao enviar arquivo: '" + arquivo.getPath() + "'", e);
            }
            arquivo.setStatus(Status.INTERROMPIDO.getCodigo());
            arquivoService.salvar(arquivo);
        }
    }

    /**
     * An HTTP client is taken from RequestHelper on each call and closed when the call returns.
     */
    private UploadViewModel enviaArquivo(Arquivo arquivo) {
        try (CloseableHttpClient httpClient = requestHelper.getHttpClient()) {
            File file = new File(arquivo.getPath());
            // The large-file endpoint is used only when the setting is on and the file is strictly
            // larger than arquivoGrandeTamanho. With a limit of 104857600 and a file of exactly
            // that size, url is chosen. A missing file has length 0 and also gets url.
            String uri = (configService.isArquivosGrandes() && file.length() > arquivoGrandeTamanho ? urlLarge : url)
                    + "/upload" + getXargs(arquivo);
            HttpPost httpPost = new HttpPost(uri);
            httpPost.setHeader("app-key", appKey);
            httpPost.setHeader("Authorization", configService.getToken());
            HttpEntity multipart = MultipartEntityBuilder.create()
                    .addPart("file", new FileBody(file, ContentType.DEFAULT_BINARY)).build();
            httpPost.setEntity(multipart);
            // In the handler, 401 becomes UnauthorizedException for the re-login path, and other
            // codes from 400 up become HttpResponseException carrying the code. For any code below
            // 400, the body is parsed from JSON into an UploadViewModel.
            return httpClient.execute(httpPost, response -> {
                int status = response.getCode();
                if (status == HttpStatus.SC_UNAUTHORIZED) {
                    throw new UnauthorizedException();
                }
                if (status >= 400) {
                    throw new HttpResponseException(status, response.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String content = EntityUtils.toString(entity);
                    return objectMapper.readValue(content, UploadViewModel.class);
                }
                return null;
            });
        } catch (IOException e) {
            // The original IOException is kept as the cause, which upload inspects to classify the
            // failure as a connection error.
            throw new RuntimeException(e);
        }
    }

    /**
     * When isEnviarEmail and isGrupo are both true and conta is 123, the result is
     * "?xargs=--send-email,--conta-processo=123". When neither is true, it is empty and the URI
     * ends in /upload.
     */
    private String getXargs(Arquivo arquivo) {
        List<String> xargs = new ArrayList<>();
        if (configService.isEnviarEmail()) {
            xargs.add("--send-email");
        }
        if (configService.isGrupo()) {
            Diretorio diretorio = diretorioService.getDiretorio(arquivo);
            xargs.add("--conta-processo=" + diretorio.getConta());
        }
        return xargs.isEmpty() ? "" : "?xargs=" + String.join(",", xargs);
    }

    /**
     * This unchecked carrier keeps the rejected status code, so upload can switch on it after it
     * leaves the HTTP client's response handler.
     */
    private static class HttpResponseException extends RuntimeException {
        private final int statusCode;

        public HttpResponseException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
