/*
 * Adapts a LambdaExecutor to a restartable JavaFX Service. Every start builds a fresh Task whose
 * call runs the same executor on a background thread.
 */
package co.torlenix.rapa.task;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SimpleService<T> extends Service<T> {
    private final LambdaExecutor<T> executor;

    public SimpleService(LambdaExecutor<T> executor) {
        this.executor = executor;
    }

    @Override
    protected Task<T> createTask() {
        return new Task<>() {
            @Override
            protected T call() throws Exception {
                return executor.execute();
            }
        };
    }
}
