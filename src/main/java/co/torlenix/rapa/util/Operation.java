/*
 * Describes one action that can be retried: subclasses supply the work and its handler, and
 * OperationHelper.doWithRetry retries only errors that are instances of exceptionType.
 */
package co.torlenix.rapa.util;

public abstract class Operation {
    private final Class<? extends Throwable> exceptionType;

    public Operation(Class<? extends Throwable> exceptionType) {
        this.exceptionType = exceptionType;
    }

    public abstract void execute();

    public abstract void handleException(Throwable throwable);

    public Class<? extends Throwable> getExceptionType() {
        return this.exceptionType;
    }

}
