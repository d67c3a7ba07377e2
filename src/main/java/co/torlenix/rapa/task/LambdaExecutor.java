/*
 * Supplies a result to SimpleService and SimpleTask, which invoke it from Task.call.
 */
package co.torlenix.rapa.task;

@FunctionalInterface
public interface LambdaExecutor<T> {
    T execute();
}
