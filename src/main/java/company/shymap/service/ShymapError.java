/*
 * A plain holder; message is public and can be changed after construction.
 */
package company.shymap.service;

/**
 * A failed API call as shown to the user: the server's message, or a network/error text.
 */
public class ShymapError {
    public String message;

    public ShymapError(String message) {
        this.message = message;
    }
}
