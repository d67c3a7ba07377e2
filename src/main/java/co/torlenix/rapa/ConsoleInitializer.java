/*
 * Runs the console mode startup: it reads command-line options whose names come from
 * configuration, validates them and stores them in ConfigService, sizes the processing executor,
 * checks API access, logs in, replaces the configured directories, checks for a new version and
 * starts the worker. Each validation and login failure becomes an IllegalArgumentException, which
 * the outer catch in run logs before closing the application context, so a bad argument stops the
 * run before the worker starts. Login happens before the directories are replaced or the worker
 * begins.
 */
package co.torlenix.rapa;

import co.torlenix.rapa.exception.UnauthorizedException;
import co.torlenix.rapa.model.ConfigService;
import co.torlenix.rapa.model.DiretorioService;
import co.torlenix.rapa.model.ModoOperacao;
import co.torlenix.rapa.service.CoreApiService;
import co.torlenix.rapa.service.LoginService;
import co.torlenix.rapa.util.ApiTester;
import co.torlenix.rapa.vm.LoginForm;
import co.torlenix.rapa.worker.StrategyWorker;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered only under the console profile, so as an ApplicationRunner it runs once after Spring
 * Boot has started in that mode.
 */
@Component
@Profile("console")
public class ConsoleInitializer implements ApplicationRunner {

    private static final Logger logger = LoggerFactory.getLogger(ConsoleInitializer.class);
    private final ApiTester apiTester;
    private final LoginService loginService;
    private final ConfigService configService;
    private final DiretorioService diretorioService;
    private final CoreApiService coreApiService;
    private final ThreadPoolTaskExecutor processamentoExecutor;
    private final StrategyWorker worker;
    private final ConfigurableApplicationContext applicationContext;
    private final String versao;
    /**
     * These hold option names read from the console-param properties, not option values; run looks
     * each name up in ApplicationArguments.
     */
    private final String usuarioParam;
    private final String senhaParam;
    private final String diretorioParam;
    private final String modoParam;
    private final String proxyHostParam;
    private final String proxyPortParam;
    private final String oraculoNfeParam;
    private final String oraculoCteParam;
    private final String relatorioEmailParam;
    private final String threadsParam;
    /**
     * Processing thread count used when no thread option is given.
     */
    private final Integer defaultThreads;
    /**
     * Inclusive upper limit for an explicit thread count.
     */
    private final Integer maxThreads;

    public ConsoleInitializer(ApiTester apiTester,
                              LoginService loginService,
                              ConfigService configService,
                              DiretorioService diretorioService,
                              CoreApiService coreApiService,
                              ThreadPoolTaskExecutor processamentoExecutor,
                              StrategyWorker worker,
                              ConfigurableApplicationContext applicationContext,
                              @Value("${rapa.app-version}") String versao,
                              @Value("${rapa.console-param.usuario}") String usuarioParam,
                              @Value("${rapa.console-param.senha}") String senhaParam,
                              @Value("${rapa.console-param.diretorio}") String diretorioParam,
                              @Value("${rapa.console-param.modo}") String modoParam,
                              @Value("${rapa.console-param.proxy-host}") String proxyHostParam,
                              @Value("${rapa.console-param.proxy-port}") String proxyPortParam,
                              @Value("${rapa.console-param.oraculo-nfe}") String oraculoNfeParam,
                              @Value("${rapa.console-param.oraculo-cte}") String oraculoCteParam,
                              @Value("${rapa.console-param.relatorio-email}") String relatorioEmailParam,
                              @Value("${rapa.console-param.threads}") String threadsParam,
                              @Value("${rapa.threads.processamento}") Integer defaultThreads,
                              @Value("${rapa.threads.max}") Integer maxThreads) {
        this.apiTester = apiTester;
        this.loginService = loginService;
        this.configService = configService;
        this.diretorioService = diretorioService;
        this.coreApiService = coreApiService;
        this.processamentoExecutor = processamentoExecutor;
        this.worker = worker;
        this.applicationContext = applicationContext;
        this.versao = versao;
        this.usuarioParam = usuarioParam;
        this.senhaParam = senhaParam;
        this.diretorioParam = diretorioParam;
        this.modoParam = modoParam;
        this.proxyHostParam = proxyHostParam;
        this.proxyPortParam = proxyPortParam;
        this.oraculoNfeParam = oraculoNfeParam;
        this.oraculoCteParam = oraculoCteParam;
        this.relatorioEmailParam = relatorioEmailParam;
        this.threadsParam = threadsParam;
        this.defaultThreads = defaultThreads;
        this.maxThreads = maxThreads;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        try {
            // Presence is checked first so that getOptionValues below returns a list for these
            // three options, since Spring returns null for an absent option.
            if (!args.containsOption(usuarioParam)) {
                throw new IllegalArgumentException(String.format("O parâmetro --%s é obrigatório", usuarioParam));
            } else if (!args.containsOption(senhaParam)) {
                throw new IllegalArgumentException(String.format("O parâmetro --%s é obrigatório", senhaParam));
            } else if (!args.containsOption(diretorioParam)) {
                throw new IllegalArgumentException(String.format("O parâmetro --%s é obrigatório", diretorioParam));
            }
            // Takes the first non-blank value; an option given with no value or only blank values
            // yields an empty stream and the same required-parameter error.
            String usuario = args.getOptionValues(usuarioParam)
                    .stream()
                    .filter(StringUtils::hasText)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(String.format("O parâmetro --%s é obrigatório", usuarioParam)));
            String senha = args.getOptionValues(senhaParam)
                    .stream()
                    .filter(StringUtils::hasText)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(String.format("O parâmetro --%s é obrigatório", senhaParam)));
            // Several directory values may be given; blank ones stay in the list, but at least one
            // must contain text.
            List<String> diretorios = args.getOptionValues(diretorioParam);
            if (diretorios.stream().noneMatch(StringUtils::hasText)) {
                throw new IllegalArgumentException(String.format("É necessário informar pelo menos um diretório usando o parâmetro --%s", diretorioParam));
            }

            configService.setLogin(usuario);
            configService.setSenha(senha);

            // For an absent option this list is null; the containsOption check runs first and
            // short-circuits, so isEmpty is never called on null. The proxy and thread options use
            // the same guard.
            List<String> modoValues = args.getOptionValues(modoParam);
            if (args.containsOption(modoParam) && !modoValues.isEmpty()) {
                try {
                    // Only the first value is used, and it must match an enum constant name
                    // exactly, case included; the error from valueOf is replaced by one listing
                    // every accepted value.
                    configService.setModoOperacao(ModoOperacao.valueOf(modoValues.get(0)));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(String.format("Valor informado para o parâmetro --%s inválido. Os valores possíveis são: %s", modoParam, Arrays.stream(ModoOperacao.values()).map(ModoOperacao::toString).collect(Collectors.joining(", "))));
                }
            } else {
                // seta o modo padrão caso não seja informado
                configService.setModoOperacao(ModoOperacao.NAO_MOVER_ARQUIVOS);
            }

            List<String> proxyHostValues = args.getOptionValues(proxyHostParam);
            if (args.containsOption(proxyHostParam) && !proxyHostValues.isEmpty()) {
                configService.setProxyHost(proxyHostValues.get(0));
            }

            List<String> proxyPortValues = args.getOptionValues(proxyPortParam);
            if (args.containsOption(proxyPortParam) && !proxyPortValues.isEmpty()) {
                try {
                    // NumberFormatException is a subclass of IllegalArgumentException and would
                    // reach the outer catch anyway; catching it here only gives a clearer message.
                    configService.setProxyPort(Integer.valueOf(proxyPortValues.get(0)));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("Valor informado para o parâmetro --%s inválido. O valor deve ser um inteiro.", proxyPortParam));
                }
            }

            // These two are flags: presence enables the upload, any value is ignored, and absence
            // sets false.
            configService.setUploadOraculoNfe(args.containsOption(oraculoNfeParam));
            configService.setUploadOraculoCte(args.containsOption(oraculoCteParam));

            if (args.containsOption(relatorioEmailParam)) {
                List<String> emails = args.getOptionValues(relatorioEmailParam);
                if (emails.stream().noneMatch(StringUtils::hasText)) {
                    throw new IllegalArgumentException(String.format("É necessário informar pelo menos um email ao utilizar o parâmetro --%s", relatorioEmailParam));
                }

                // Each value must consist entirely of addresses, optionally separated by
                // semicolons with surrounding spaces, so a single value may already hold a list;
                // the domain part is either dotted names or a bracketed numeric address.
                String regex = "^(([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)(\\s*;\\s*|\\s*$))*$";
                Pattern pattern = Pattern.compile(regex);
                for (String email : emails) {
                    if (!pattern.matcher(email).find()) {
                        throw new IllegalArgumentException(String.format("Email %s inválido", email));
                    }
                }

                configService.setRelatorioEmail(true);
                configService.setDestinatarios(String.join(";", emails));

                logger.info("Envio do relatório ativado para os emails {}", configService.getDestinatarios());
            } else {
                // Without the option the report flag is set to false and the stored recipients are
                // left untouched.
                configService.setRelatorioEmail(false);
            }

            List<String> threadsValues = args.getOptionValues(threadsParam);
            if (args.containsOption(threadsParam) && !threadsValues.isEmpty()) {
                try {
                    // The valid range is 1 to maxThreads inclusive: with maxThreads 8, 0 and 9 are
                    // rejected and 8 is accepted, while abc gives the separate invalid-number
                    // message. The range error is an IllegalArgumentException, not a
                    // NumberFormatException, so it passes through the inner catch unchanged.
                    int threads = Integer.parseInt(threadsValues.get(0));
                    if (threads < 1 || threads > maxThreads) {
                        throw new IllegalArgumentException("Número de threads deve ser >= a 1 e <= a " + maxThreads);
                    }
                    configService.setThreadsProcessamento(threads);
                    // Only the executor's core pool size changes, and the same number is stored in
                    // the configuration.
                    processamentoExecutor.setCorePoolSize(threads);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Número de threads inválido");
                }
            } else {
                configService.setThreadsProcessamento(defaultThreads);
                processamentoExecutor.setCorePoolSize(defaultThreads);
            }

            // A non-empty result counts as an access failure, but here it is only logged, and
            // startup continues to the login.
            Set<String> apis = apiTester.test();
            if (!apis.isEmpty()) {
                logger.error("Ocorreu um erro ao acessar alguma das APIs. Por favor, verifique sua internet, proxy, antivírus ou firewall e tente novamente.");
            }

            try {
                // Each failure type becomes its own message: bad credentials, a runtime error
                // reported as a connectivity problem, or any other exception.
                loginService.logar(new LoginForm().setLogin(usuario).setSenha(senha));
            } catch (UnauthorizedException e) {
                throw new IllegalArgumentException("Usuário ou senha inválidos");
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Não foi possível efetuar o login. Por favor, verifique sua internet, proxy, antivírus ou firewall e tente novamente.");
            } catch (Exception e) {
                throw new IllegalArgumentException("Ocorreu um erro inesperado ao efetuar o login. Por favor, tente novamente mais tarde, ou entre em contato com o nosso SAC.");
            }

            // Runs only after a successful login, so a failed login leaves the stored directories
            // as they were.
            diretorioService.substituiDiretorios(diretorios);

            logger.info("Versão {}", versao);

            coreApiService.checaNovaVersao();

            // Started last, once configuration, executor size, login and directories are all in
            // place.
            worker.inicia();
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage());
            // The message is logged first, then the context is closed; no step after the failing
            // one has run.
            applicationContext.close();
        }
    }
}
