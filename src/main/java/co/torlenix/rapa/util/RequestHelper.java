/*
 * Builds a new Apache HTTP client on each call, with a connect timeout, an optional proxy taken
 * from ConfigService, and an interceptor that adds an origem query parameter to every request URI.
 * Callers own the returned client and must close it, as ApiTester does with try-with-resources.
 */
package co.torlenix.rapa.util;

import co.torlenix.rapa.model.ConfigService;

import java.net.URISyntaxException;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RequestHelper {

    // Variáveis final para a injeção de dependência -----------------------------------------------
    private final ConfigService configService;

    // Outras variáveis final ----------------------------------------------------------------------
    private final int timeout;
    /**
     * Concatenated as a Double, so a value of 2.5 becomes the parameter value "rapa-v2.5".
     */
    private final Double appVersion;

    /**
     * Construtor com Autowired.
     */
    @Autowired
    public RequestHelper(ConfigService configService, @Value("${http-client.connect-timeout}") int timeout, @Value("${rapa.app-version}") Double appVersion) {
        this.configService = configService;
        this.timeout = timeout;
        this.appVersion = appVersion;
    }

    public CloseableHttpClient getHttpClient() {
        // The timeout is in seconds, and only the connect timeout is set here.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(this.timeout))
                .build();

        HttpClientBuilder builder = HttpClients.custom()
                .setDefaultRequestConfig(config);

        // The proxy is read on every call, so ConfigService changes apply to the next client
        // built.
        if (this.configService.hasProxy()) {
            builder.setProxy(new HttpHost(this.configService.getProxyHost(), this.configService.getProxyPort()));
        }

        // If the URI can't be rebuilt, the request goes out without the origem parameter.
        builder.addRequestInterceptorFirst((request, entity, context) -> {
            try {
                request.setUri(new URIBuilder(request.getUri()).addParameter("origem", "rapa-v" + this.appVersion).build());
            } catch (URISyntaxException e) {
            // Exception não tratada.
            }
        });

        return builder.build();
    }

}
