/*
 * Keeps application settings as typed fields backed by a key-value repository keyed by Chave.
 * Spring injects the repository and then runs init once, which reads each key through get and
 * turns the text into strings, integers, booleans and a ModoOperacao. When a value can't be
 * parsed, init falls back to null, false or NAO_MOVER_ARQUIVOS. Each typed setter updates its
 * field and then writes the text form through save, so the getters never reach the repository
 * after startup.
 */
package co.torlenix.rapa.model;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ConfigService {

    private final ConfigRepository configRepository;
    
    /**
     * These are cached copies of the settings, filled by init and changed only by the matching
     * setter; a change made only through save or delete stays invisible here until init runs
     * again.
     */
    private String login;
    private String senha;
    private String token;
    private String accountKey;
    private String proxyHost;
    private String destinatarios;
    private String contas;
    private Integer proxyPort;
    private Integer threadsProcessamento;
    private boolean setup;
    private boolean salvarSenha;
    private boolean enviarEmail;
    private boolean uploadOraculoNfe;
    private boolean uploadOraculoCte;
    private boolean relatorioEmail;
    private boolean arquivosGrandes;
    private boolean grupo;
    private ModoOperacao modoOperacao;

    @Autowired
    public ConfigService(ConfigRepository configRepository) {
        this.configRepository = configRepository;
    }

    /**
     * Runs after constructor injection; each value is parsed separately, so a bad port or mode
     * doesn't stop the other settings from loading.
     */
    @PostConstruct
    public void init() {
        login = get(Chave.LOGIN);
        senha = get(Chave.SENHA);
        token = get(Chave.TOKEN);
        accountKey = get(Chave.ACCOUNT_ID);
        proxyHost = get(Chave.PROXY_HOST);
        destinatarios = get(Chave.DESTINATARIOS);
        contas = get(Chave.CONTAS);
        // Integer.valueOf throws NumberFormatException for null and for text such as "abc" or
        // "null", so a missing port, or one saved by setProxyPort(null), reloads as null.
        try {
            proxyPort = Integer.valueOf(get(Chave.PROXY_PORT));
        } catch (NumberFormatException e) {
            proxyPort = null;
        }
        try {
            threadsProcessamento = Integer.valueOf(get(Chave.THREADS_PROCESSAMENTO));
        } catch (NumberFormatException e) {
            threadsProcessamento = null;
        }
        // equalsIgnoreCase returns false for null, so an absent key reads as false; "TRUE" gives
        // true, but "1" or "yes" gives false.
        setup = "true".equalsIgnoreCase(get(Chave.SETUP));
        salvarSenha = "true".equalsIgnoreCase(get(Chave.SALVAR_SENHA));
        enviarEmail = "true".equalsIgnoreCase(get(Chave.ENVIAR_EMAIL));
        uploadOraculoNfe = "true".equalsIgnoreCase(get(Chave.UPLOAD_ORACULO_NFE));
        uploadOraculoCte = "true".equalsIgnoreCase(get(Chave.UPLOAD_ORACULO_CTE));
        relatorioEmail = "true".equalsIgnoreCase(get(Chave.RELATORIO_EMAIL));
        arquivosGrandes = "true".equalsIgnoreCase(get(Chave.ARQUIVOS_GRANDES));
        grupo = "true".equalsIgnoreCase(get(Chave.GRUPO));
        // valueOf throws NullPointerException for a missing value and IllegalArgumentException for
        // an unknown name; catching Exception covers both.
        try {
            modoOperacao = ModoOperacao.valueOf(get(Chave.MODO_OPERACAO));
        } catch (Exception e) {
            modoOperacao = ModoOperacao.NAO_MOVER_ARQUIVOS;
        }
    }

    /**
     * Writes a Config row for the key but leaves the cached field alone, so the typed getter keeps
     * its old value.
     */
    public void save(Chave chave, String valor) {
        configRepository.save(new Config().setChave(chave).setValor(valor));
    }

    public void delete(Chave chave) {
        configRepository.deleteById(chave);
    }

    /**
     * Reads straight from the repository, unlike the typed getters, which return the value cached
     * by init or by the last setter.
     */
    public String get(Chave chave) {
        return configRepository.get(chave);
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
        save(Chave.LOGIN, login);
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
        save(Chave.SENHA, senha);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        save(Chave.TOKEN, token);
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
        save(Chave.ACCOUNT_ID, accountKey);
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        save(Chave.PROXY_HOST, proxyHost);
    }

    public String getDestinatarios() {
        return destinatarios;
    }

    public void setDestinatarios(String destinatarios) {
        this.destinatarios = destinatarios;
        save(Chave.DESTINATARIOS, destinatarios);
    }

    public String getContas() {
        return contas;
    }

    public void setContas(String contas) {
        this.contas = contas;
        save(Chave.CONTAS, contas);
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    /**
     * String.valueOf(null) stores the text "null", which init fails to parse and turns back into
     * null, so a cleared port is still clear after a restart.
     */
    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
        save(Chave.PROXY_PORT, String.valueOf(proxyPort));
    }

    /**
     * True only when the host has a non-whitespace character and the port is set; for example,
     * host "proxy" with a null port gives false, and so does host " " with port 8080.
     */
    public boolean hasProxy() {
        return StringUtils.hasText(getProxyHost()) && getProxyPort() != null;
    }

    public Integer getThreadsProcessamento() {
        return threadsProcessamento;
    }

    /**
     * As with the proxy port, null is stored as "null" and reloads as null.
     */
    public void setThreadsProcessamento(Integer threadsProcessamento) {
        this.threadsProcessamento = threadsProcessamento;
        save(Chave.THREADS_PROCESSAMENTO, String.valueOf(threadsProcessamento));
    }

    public boolean isSetup() {
        return setup;
    }

    /**
     * Stores "true" or "false", which is the text init tests for.
     */
    public void setSetup(boolean setup) {
        this.setup = setup;
        save(Chave.SETUP, String.valueOf(setup));
    }

    public boolean isSalvarSenha() {
        return salvarSenha;
    }

    public void setSalvarSenha(boolean salvarSenha) {
        this.salvarSenha = salvarSenha;
        save(Chave.SALVAR_SENHA, String.valueOf(salvarSenha));
    }

    public boolean isEnviarEmail() {
        return enviarEmail;
    }

    public void setEnviarEmail(boolean enviarEmail) {
        this.enviarEmail = enviarEmail;
        save(Chave.ENVIAR_EMAIL, String.valueOf(enviarEmail));
    }

    public boolean isUploadOraculoNfe() {
        return uploadOraculoNfe;
    }

    public void setUploadOraculoNfe(boolean uploadOraculoNfe) {
        this.uploadOraculoNfe = uploadOraculoNfe;
        save(Chave.UPLOAD_ORACULO_NFE, String.valueOf(uploadOraculoNfe));
    }

    public boolean isUploadOraculoCte() {
        return uploadOraculoCte;
    }

    public void setUploadOraculoCte(boolean uploadOraculoCte) {
        this.uploadOraculoCte = uploadOraculoCte;
        save(Chave.UPLOAD_ORACULO_CTE, String.valueOf(uploadOraculoCte));
    }

    public boolean isRelatorioEmail() {
        return relatorioEmail;
    }

    public void setRelatorioEmail(boolean relatorioEmail) {
        this.relatorioEmail = relatorioEmail;
        save(Chave.RELATORIO_EMAIL, String.valueOf(relatorioEmail));
    }

    public boolean isArquivosGrandes() {
        return arquivosGrandes;
    }

    public void setArquivosGrandes(boolean arquivosGrandes) {
        this.arquivosGrandes = arquivosGrandes;
        save(Chave.ARQUIVOS_GRANDES, String.valueOf(arquivosGrandes));
    }

    public boolean isGrupo() {
        return grupo;
    }

    public void setGrupo(boolean grupo) {
        this.grupo = grupo;
        save(Chave.GRUPO, String.valueOf(grupo));
    }

    public ModoOperacao getModoOperacao() {
        return modoOperacao;
    }

    public void setModoOperacao(ModoOperacao modoOperacao) {
        this.modoOperacao = modoOperacao;
        // Stores the constant's name, so the valueOf call in init rebuilds the same constant.
        save(Chave.MODO_OPERACAO, modoOperacao.name());
    }

}
