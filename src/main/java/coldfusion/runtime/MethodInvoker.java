package coldfusion.runtime;

/**
 * Calls one method on an instance of T; an InvokeMethodInvocationMap keeps one per method name.
 */
public interface MethodInvoker<T> {

    Object invoke(T instance, Object[] args) throws Throwable;
}
