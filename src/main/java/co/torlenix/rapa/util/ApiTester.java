package co.torlenix.rapa.util;

import co.torlenix.rapa.model.ConfigService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.s3.S3Client;

/**
 * Checks that each external endpoint the app needs can be reached, using one thread per endpoint,
 * and returns the names of the ones that failed.
 */
@Component
public class ApiTester {

    private static final Logger logger = LoggerFactory.getLogger(ApiTester.class);

    // Variáveis final para a injeção de dependência -----------------------------------------------
    private final ConfigService configService;
    private final RequestHelper requestHelper;
    private final S3Util s3Util;

    // Outras variáveis final ----------------------------------------------------------------------
    private final String uploadApiUrl, uploadLargeApiUrl, loginApiUrl, coreApiUrl;
    private final Integer timeout;

    /**
     * Construtor com Autowired.
     */
    public ApiTester(ConfigService configService, RequestHelper requestHelper, S3Util s3Util,
             @Value("${torlenix.upload.api.url}") String uploadApiUrl,
             @Value("${torlenix.upload-large.api.url}") String uploadLargeApiUrl,
             @Value("${torlenix.login.api.url}") String loginApiUrl,
             @Value("${torlenix.core.api.url}") String coreApiUrl,
             @Value("${http-client.connect-timeout}") Integer timeout) {
        this.requestHelper = requestHelper;
        this.s3Util = s3Util;
        this.configService = configService;
        this.uploadApiUrl = uploadApiUrl;
        this.uploadLargeApiUrl = uploadLargeApiUrl;
        this.loginApiUrl = loginApiUrl;
        this.coreApiUrl = coreApiUrl;
        this.timeout = timeout;
    }

    /**
     * Método público para testar o acesso a todas as APIs necessárias para o funcionamento do app.
     *
     * @return Um Set com o nome das APIs que não foram acessadas.
     */
    public Set<String> test() {

        // Set onde serão incluídos os nomes das APIs que não foram acessadas (acessado por várias Threads) ------------
        Set<String> apis = ConcurrentHashMap.newKeySet();

        // Lista de Threads onde serão inseridas todas as Threads que irão realizar as tentativas de acesso às APIs -----
        List<Thread> threads = new ArrayList<>();

        // Inclusão das Threads que irão realizar as tentativas de acesso às APIs na lista de Threads -------------------
        threads.add(new Thread(() -> {
            // Each thread builds and closes its own client, so no HTTP client is shared between
            // threads.
            try (CloseableHttpClient httpClient = this.requestHelper.getHttpClient()) {
                this.connect(httpClient, this.uploadApiUrl);
            } catch (Exception e) {
                logger.error("Erro ao acessar API de upload", e);
                apis.add("Upload");
            }
        }));
        // The large-upload endpoint is checked only when large files are enabled in the
        // configuration.
        if (this.configService.isArquivosGrandes()) {
            threads.add(new Thread(() -> {
                try (CloseableHttpClient httpClient = this.requestHelper.getHttpClient()) {
                    this.connect(httpClient, this.uploadLargeApiUrl);
                } catch (Exception e) {
                    logger.error("Erro ao acessar API de upload large", e);
                    apis.add("Upload Large");
                }
            }));
        }
        threads.add(new Thread(() -> {
            try (CloseableHttpClient httpClient = this.requestHelper.getHttpClient()) {
                this.connect(httpClient, this.loginApiUrl);
            } catch (Exception e) {
                logger.error("Erro ao acessar API de login", e);
                apis.add("Login");
            }
        }));
        threads.add(new Thread(() -> {
            try (CloseableHttpClient httpClient = this.requestHelper.getHttpClient()) {
                this.connect(httpClient, this.coreApiUrl);
            } catch (Exception e) {
                logger.error("Erro ao acessar API do core", e);
                apis.add("Core");
            }
        }));
        // S3 is checked only when at least one of the two Oraculo upload flags is set.
        if (this.configService.isUploadOraculoNfe() || this.configService.isUploadOraculoCte()) {
            threads.add(new Thread(() -> {
                try (S3Client s3Client = this.s3Util.getS3Client()) {
                    // Listing buckets needs a round trip to the service, so a successful call
                    // shows that S3 can be reached.
                    s3Client.listBuckets();
                } catch (URISyntaxException e) {
                    // Sem um endereço de proxy válido o S3 não pode ser acessado.
                    logger.error("Erro ao acessar API do S3", e);
                    apis.add("S3");
                } catch (Exception e) {
                    // S3 is marked as unreachable only when an UnknownHostException appears in the
                    // cause chain. Other S3 errors leave the set unchanged. The walk starts at the
                    // first cause, so the top-level exception is never tested. The self-reference
                    // check stops the loop on an exception that names itself as its cause.
                    Throwable rootCause = e;

                    while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
                        rootCause = rootCause.getCause();
                        if (rootCause instanceof UnknownHostException) {
                            logger.error("Erro ao acessar API do S3", e);
                            apis.add("S3");
                        }
                    }
                }
            }));
        }

        // For para inicializar as Threads que realizarão os testes de acesso às APIs --------------------------------
        for (Thread thread : threads) {
            // Daemon threads do not keep the JVM alive if the app exits while a check is still
            // waiting on a timeout.
            thread.setDaemon(true);
            thread.start();
        }

        // For para o join das Threads -----------------------------------------------------------------------------
        for (Thread thread : threads) {
            try {
                // Every thread is joined before returning, so the set is complete. The total wait
                // is about as long as the slowest check.
                thread.join();
            } catch (InterruptedException e) {
                logger.error("Thread interrompida {}", thread);
            } catch (Exception e) {
                logger.error("erro", e);
            }
        }

        // An empty set means every endpoint that was checked answered.
        return apis;
    }

    /**
     * Método privado com a lógica das tentativas de acesso à URL indicada.
     *
     * @param httpClient Cliente http.
     * @param url URL a ser acessada.
     * @throws IOException Caso a URL não tenha sido acessada.
     */
    private void connect(CloseableHttpClient httpClient, String url) throws IOException {
        HttpGet httpGet = new HttpGet(url);

        this.setTimeout(httpGet);

        httpClient.execute(httpGet, response -> {
            // Any status below 400 counts as reachable. A 401 also counts, because the server
            // still answered the unauthenticated GET.
            if (response.getCode() >= 400 && response.getCode() != 401) {
                throw new IOException("Status code: " + response.getCode());
            }
            // Consuming the entity releases the connection before the client is closed.
            EntityUtils.consume(response.getEntity());
            return null;
        });
    }

    /**
     * Método privado que define o Connection Timeout nas requisições HTTP, de acordo com a propriedade 'http-client.connect-timeout'.
     *
     * @param request Request no qual o timeout será definido.
     */
    private void setTimeout(HttpGet request) {
        // This replaces the client's default config for this request only. Connect and response
        // use the same value in seconds: with 10, the request gets up to 10 s to connect and up to
        // 10 s waiting for the response.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(this.timeout))
                .setResponseTimeout(Timeout.ofSeconds(this.timeout))
                .build();

        request.setConfig(config);
    }
}
