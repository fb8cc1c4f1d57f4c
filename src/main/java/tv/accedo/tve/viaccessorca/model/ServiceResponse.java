/*
 * A generic wrapper that holds one response payload of type T and has no setter.
 */
package tv.accedo.tve.viaccessorca.model;

public class ServiceResponse<T> {

    private T response;

    public T getResponse() {
        return response;
    }
}
