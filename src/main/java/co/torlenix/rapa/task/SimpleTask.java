/*
 * Wraps a LambdaExecutor as one JavaFX Task whose call returns the executor's result. Unlike
 * SimpleService, it runs only once.
 */
package co.torlenix.rapa.task;

import javafx.concurrent.Task;

public class SimpleTask<T> extends Task<T> {
    private final LambdaExecutor<T> executor;

    public SimpleTask(LambdaExecutor<T> executor) {
        this.executor = executor;
    }

    @Override
    protected T call() throws Exception {
        return executor.execute();
    }
}
