package co.torlenix.rapa.util;

import co.torlenix.rapa.model.ConfigService;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Builds S3 clients from the static keys in the oraculo.accesskey and oraculo.secretkey
 * properties. The region is always fixed to sa-east-1.
 */
@Component
public class S3Util {

    // Variáveis final para a injeção de dependência -----------------------------------------------
    private final ConfigService configService;

    // Outras variáveis final ----------------------------------------------------------------------
    private final String accessKey, secretKey;

    /**
     * Construtor com Autowired.
     */
    @Autowired
    public S3Util(ConfigService configService, @Value("${oraculo.accesskey}") String accessKey, @Value("${oraculo.secretkey}") String secretKey) {
        this.configService = configService;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * Método público para retornar a classe S3Client, utilizada na comunicação com a API da AWS.
     *
     * @return Classe S3Client, utilizada na comunicação com a API da AWS.
     * @throws URISyntaxException Caso não seja possível criar um objeto URI (no caso de utilizar proxy).
     */
    public S3Client getS3Client() throws URISyntaxException {
        return S3Client.builder()
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(this.accessKey, this.secretKey)))
                .region(Region.SA_EAST_1)
                .httpClientBuilder(this.configService.hasProxy() ? ApacheHttpClient.builder()
                        .proxyConfiguration(ProxyConfiguration.builder()
                            .endpoint(new URI("http://" + this.configService.getProxyHost() + ":" + this.configService.getProxyPort()))
                            .build())
                        : ApacheHttpClient.builder())
                .build();
    }

}
