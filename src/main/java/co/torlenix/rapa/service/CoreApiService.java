/*
 * Calls the core HTTP API for the desktop app: it fetches the account key into ConfigService,
 * uploads a report CSV and a log file as multipart posts, and compares the server's published
 * version with the configured one. Each call builds a fresh client from RequestHelper and sends
 * the token ConfigService holds at that moment. Each call also runs inside
 * OperationHelper.doWithRetry with an Operation bound to UnauthorizedException, whose
 * handleException logs in again through LoginService with the stored login and password. Because
 * the token is read inside execute, an attempt made after that login sends whatever token
 * ConfigService then holds.
 */
package co.torlenix.rapa.service;

import co.torlenix.rapa.ViewManager;
import co.torlenix.rapa.exception.UnauthorizedException;
import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.util.Operation;
import co.torlenix.rapa.util.OperationHelper;
import co.torlenix.rapa.util.RequestHelper;
import co.torlenix.rapa.vm.ContaViewModel;
import co.torlenix.rapa.vm.LoginForm;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.stereotype.Service;

@Service
public class CoreApiService {

	private static final Logger logger = LoggerFactory.getLogger(CoreApiService.class);
	private final ConfigService configService;
	private final LoginService loginService;
	private final RequestHelper requestHelper;
	private final ViewManager viewManager;
	private final ObjectMapper objectMapper;
	/**
	 * Base address of the core API; each request appends its own path to it, such as /conta or
	 * /rapa/versao.
	 */
	private final String url;
	private final String appKey;
	private final String appTitle;
	/**
	 * Version of this build; checaNovaVersao compares it numerically with the server's value, so
	 * 2.1 on the server against 2.0 here counts as newer.
	 */
	private final Double appVersion;
	private final boolean isGraphical;

	public CoreApiService(ConfigService configService, LoginService loginService, RequestHelper requestHelper,
						  ViewManager viewManager, ObjectMapper objectMapper,
						  @Value("${torlenix.core.api.url}") String url,
						  @Value("${rapa.app-key}") String appKey, @Value("${rapa.app-title}") String appTitle,
						  @Value("${rapa.app-version}") Double appVersion, ApplicationArguments args) {
		this.configService = configService;
		this.loginService = loginService;
		this.requestHelper = requestHelper;
		this.viewManager = viewManager;
		this.objectMapper = objectMapper;
		this.url = url;
		this.appKey = appKey;
		this.appTitle = appTitle;
		this.appVersion = appVersion;
			// Graphical mode unless the program was started with the --console option; in console
			// mode a newer version is only logged and no dialog is opened.
			this.isGraphical = !args.containsOption("console");
	}

	public void setAccountKey() {
		try {
			// The Operation is built with UnauthorizedException, the type thrown on a 401 below; a
			// connection failure surfaces as a RuntimeException instead, which is not that type.
			OperationHelper.doWithRetry(2, new Operation(UnauthorizedException.class) {
				@Override
				public void execute() {
					try (CloseableHttpClient httpClient = requestHelper.getHttpClient()) {
						HttpGet httpGet = new HttpGet(url + "/conta");
						// The token is sent as stored, with no scheme prefix added here, and this
						// request carries no app-key header, unlike the /rapa calls.
						httpGet.setHeader("Authorization", configService.getToken());

						// A 401 is turned into UnauthorizedException and any other error status into
						// an IOException. A success has its body parsed as a ContaViewModel.
						ContaViewModel response = httpClient.execute(httpGet, httpResponse -> {
							if (httpResponse.getCode() == 401) {
								throw new UnauthorizedException();
							}
							if (httpResponse.getCode() >= 400) {
								throw new IOException("Status code: " + httpResponse.getCode());
							}
							final HttpEntity entity = httpResponse.getEntity();
							if (entity != null) {
								return objectMapper.readValue(entity.getContent(), ContaViewModel.class);
							}
							return null;
						});
						// An absent body gives null, which only logs an error and leaves the
						// stored account key unchanged.
						if (response != null) {
							configService.setAccountKey(response.getChave());
						} else {
							logger.error("ContaViewModel null");
						}
					} catch (IOException e) {
						// Wrapped as unchecked because execute declares no checked exceptions; the
						// outer catch logs it, so the caller of setAccountKey sees a failure only
						// as a log entry.
						throw new RuntimeException("Erro de conexão ao obter account-key", e);
					}
				}

				@Override
				public void handleException(Throwable e) {
					logger.info("Login expirado. Efetuando nova tentativa de login...");
					loginService.logar(new LoginForm()
							.setLogin(configService.getLogin())
							.setSenha(configService.getSenha()));
				}
			});
		} catch (Exception e) {
			logger.error("Erro ao obter account-key", e);
		}
	}

	public void enviaRelatorio(File csv, String destinatarios) {
		try {
			OperationHelper.doWithRetry(2, new Operation(UnauthorizedException.class) {
				@Override
				public void execute() {
					try (CloseableHttpClient httpClient = requestHelper.getHttpClient()) {
						HttpPost httpPost = new HttpPost(url + "/rapa/relatorio");
						httpPost.setHeader("app-key", appKey);
						httpPost.setHeader("Authorization", configService.getToken());
						// The multipart body has three parts: the CSV as binary under file, the
						// app name under app, and the recipients string under destinatarios, the
						// two text parts as UTF-8. The app name is the title text before the first
						// " - ", so a title "A - B" sends "A", and a title without that separator
						// is sent whole.
						HttpEntity multipart = MultipartEntityBuilder.create()
								.addPart("file", new FileBody(csv, ContentType.DEFAULT_BINARY))
								.addPart("app", new StringBody(appTitle.split(" - ")[0],
										ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8)))
								.addPart("destinatarios", new StringBody(destinatarios,
										ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8)))
								.build();
						httpPost.setEntity(multipart);
						httpClient.execute(httpPost, response -> {
							if (response.getCode() == 401) {
								throw new UnauthorizedException();
							}
							// Any other error status fails the send.
							if (response.getCode() >= 400) {
								throw new IOException("Status code: " + response.getCode());
							}
							// The body is read only to consume it; its content is discarded, and
							// success is decided by the status code alone.
							return EntityUtils.toString(response.getEntity());
						});
						logger.info("Relatório enviado com sucesso");
					} catch (IOException e) {
						throw new RuntimeException("Erro de conexão ao enviar relatório", e);
					}
				}

				@Override
				public void handleException(Throwable e) {
					logger.info("Login expirado. Efetuando nova tentativa de login...");
					loginService.logar(new LoginForm()
							.setLogin(configService.getLogin())
							.setSenha(configService.getSenha()));
				}
			});
		} catch (Exception e) {
			logger.error("Erro ao enviar relatório", e);
		}
	}

	public void enviaLogs(File logs) {
		// This call passes three as the count and has no surrounding try/catch, so whatever
		// doWithRetry lets through reaches the caller of enviaLogs.
		OperationHelper.doWithRetry(3, new Operation(UnauthorizedException.class) {
			@Override
			public void execute() {
				try (CloseableHttpClient httpClient = requestHelper.getHttpClient()) {
					HttpPost httpPost = new HttpPost(url + "/rapa/logs");
					httpPost.setHeader("app-key", appKey);
					httpPost.setHeader("Authorization", configService.getToken());
					HttpEntity multipart = MultipartEntityBuilder.create()
							.addPart("file", new FileBody(logs, ContentType.DEFAULT_BINARY))
							.build();
					httpPost.setEntity(multipart);
					httpClient.execute(httpPost, response -> {
						if (response.getCode() == 401) {
							throw new UnauthorizedException();
						}
						if (response.getCode() >= 400) {
							throw new IOException("Status code: " + response.getCode());
						}
						return EntityUtils.toString(response.getEntity());
					});
					logger.info("Logs enviados com sucesso");
				} catch (IOException e) {
					throw new RuntimeException("Erro de conexão ao enviar logs", e);
				}
			}

			@Override
			public void handleException(Throwable e) {
				logger.info("Login expirado. Efetuando nova tentativa de login...");
				loginService.logar(new LoginForm()
						.setLogin(configService.getLogin())
						.setSenha(configService.getSenha()));
			}
		});
	}

	public void checaNovaVersao() {
		try {
			OperationHelper.doWithRetry(2, new Operation(UnauthorizedException.class) {
				@Override
				public void execute() {
					try (CloseableHttpClient httpClient = requestHelper.getHttpClient()) {
						HttpGet httpGet = new HttpGet(url + "/rapa/versao");
						httpGet.setHeader("app-key", appKey);
						httpGet.setHeader("Authorization", configService.getToken());

						// Only a 401 is checked here; any other response has its body parsed as a
						// Double. A body "2.1" yields 2.1, while an empty or absent body yields
						// null. Non-numeric text makes Double.valueOf throw NumberFormatException.
						Double versao = httpClient.execute(httpGet, response -> {
							if (response.getCode() == 401) {
								throw new UnauthorizedException();
							}
							final HttpEntity entity = response.getEntity();
							if (entity != null) {
								final String content = EntityUtils.toString(entity);
								if (content != null && !content.isEmpty()) {
									return Double.valueOf(content);
								}
							}
							return null;
						});
						if (versao != null) {
							// Strictly greater, so an equal version counts as current.
							if (versao > appVersion) {
								logger.info("Versão desatualizada: {} disponível", versao);
								if (isGraphical) {
									// The dialog is posted to the JavaFX application thread, since
									// this method runs on the caller's thread and JavaFX nodes
									// must be touched on the FX thread.
									Platform.runLater(() -> viewManager.mostraDialogMainView("Atualização disponível"
											, String.format("Uma nova versão do %s está disponível na Central de Downloads! Por favor, instale a nova versão para não perder novas funcionalidades e correções de erros.", appTitle.split(" - ")[0])));
								}
							} else {
								logger.info("Versão atualizada");
							}
						} else {
							logger.warn("Erro ao checar nova versão");
						}
					} catch (IOException e) {
						throw new RuntimeException("Erro de conexão ao checar versão", e);
					}
				}

				@Override
				public void handleException(Throwable e) {
					logger.info("Login expirado. Efetuando nova tentativa de login...");
					loginService.logar(new LoginForm()
							.setLogin(configService.getLogin())
							.setSenha(configService.getSenha()));
				}
			});
		} catch (Exception e) {
			logger.error("Erro ao checar nova versão", e);
		}
	}

}
