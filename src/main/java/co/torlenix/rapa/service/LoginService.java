/*
 * Logs in through the HTTP API and keeps the session data in ConfigService. The login form is
 * serialized to JSON and posted to the configured URL plus "/login" with the app key header. The
 * response handler turns the status into a LoginViewModel or an exception. The view model's token,
 * group flag and accounts are then stored. logarAsync runs the same call on Spring's async
 * executor.
 */
package co.torlenix.rapa.service;

import co.torlenix.rapa.exception.UnauthorizedException;
import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.util.RequestHelper;
import co.torlenix.rapa.vm.LoginForm;
import co.torlenix.rapa.vm.LoginViewModel;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class LoginService {

    private final ConfigService configService;
    private final RequestHelper requestHelper;
    private final ObjectMapper objectMapper;
    private final String url;
    private final String appKey;

    @Autowired
    public LoginService(
            ConfigService configService,
            RequestHelper requestHelper,
            ObjectMapper objectMapper,
            @Value("${torlenix.login.api.url}") String url,
            @Value("${rapa.app-key}") String appKey) {
        this.configService = configService;
        this.requestHelper = requestHelper;
        this.objectMapper = objectMapper;
        this.url = url;
        this.appKey = appKey;
    }

    /**
     * The returned future is completed with null only after logar has returned, so a caller can
     * wait on it before reading the stored token.
     */
    @Async
    public CompletableFuture<Void> logarAsync(LoginForm login) {
        logar(login);
        return CompletableFuture.completedFuture(null);
    }

    public void logar(LoginForm login) {
        // The client comes from RequestHelper and is closed when this block ends, whether the
        // request succeeds or throws.
        try (final CloseableHttpClient httpClient = requestHelper.getHttpClient()) {
            final HttpPost httpPost = new HttpPost(url + "/login");
            httpPost.setHeader("app-key", appKey);

            final String json = objectMapper.writeValueAsString(login);

            httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
            final LoginViewModel loginVm = httpClient.execute(httpPost, response -> {
                final int status = response.getCode();

                // A 401 or 403 is thrown from the response handler as UnauthorizedException, and
                // any other error status as an IOException. A success is read as a LoginViewModel
                // body.
                if (status == 401 || status == 403) {
                    throw new UnauthorizedException();
                }
                if (status >= 400) {
                    throw new IOException("Status code: " + status);
                }

                final String content = EntityUtils.toString(response.getEntity());
                return objectMapper.readValue(content, LoginViewModel.class);
            });

            // Nothing is stored unless the handler produced a non-null view model. The group flag
            // is true for any group id and false only when the id is null.
            if (loginVm != null) {
                configService.setToken(loginVm.getToken());
                configService.setGrupo(loginVm.getGrupoId() != null);
                configService.setContas(loginVm.getContas());
            }
        } catch (IOException e) {
            throw new RuntimeException("Erro de conexão ao efetuar login", e);
        }
    }
}
