package co.torlenix.rapa.util;

/**
 * Classe auxiliar para a repetição de uma operação.
 */
public class OperationHelper {

    /**
     * Método estático que executa a operação passada como parâmetro.
     * Caso haja uma Exception ou Error do tipo esperado, trata e repete a operação, até o número máximo de tentativas.
     * <p>
     * Caso o tipo da Exception ou Error não seja o mesmo que o esperado, a Exception ou Error é relançada.
     *
     * @param maxAttempts Número máximo de tentativas para repetir a operação.
     * @param operation Operação que será repetida.
     */
    public static void doWithRetry(int maxAttempts, Operation operation) {
        // Counts the failures of the expected type. With maxAttempts 3, the third such failure is
        // rethrown.
        int count = 0;
        for (;;) {
            try {
                operation.execute();

                return;
            } catch (Throwable e) {
                if (operation.getExceptionType().isInstance(e)) {
                    operation.handleException(e);
                    // handleException runs for every expected failure, including the last one,
                    // before it is rethrown. A maxAttempts of zero or less is never matched before
                    // the counter overflows.
                    if (++count == maxAttempts) {
                        throw e;
                    }
                    continue;
                }
                throw e;
            }
        }
    }

}
