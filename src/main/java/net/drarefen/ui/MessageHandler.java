package net.drarefen.ui;

/**
 * Receives messages dispatched by {@link Publisher}.
 */

public interface MessageHandler {
    /**
     * Called on the main thread for each published message of a subscribed type, with the values
     * given to publish.
     */
    void onMessage(int code, int parameter, Object extra);
}
