/*
 * Keys for Config rows, stored by constant name, so renaming a constant leaves existing rows
 * unmatched.
 */
package co.torlenix.rapa.model;

/**
 * Chaves utilizadas pelo Repositório de Configuração
 */
public enum Chave
{

    LOGIN, SENHA, SALVAR_SENHA, TOKEN, ACCOUNT_ID, PROXY_HOST, PROXY_PORT, SETUP, THREADS_PROCESSAMENTO, ENVIAR_EMAIL,
    UPLOAD_ORACULO_NFE, UPLOAD_ORACULO_CTE, RELATORIO_EMAIL, DESTINATARIOS, ARQUIVOS_GRANDES, GRUPO, CONTAS,
    MODO_OPERACAO

}
