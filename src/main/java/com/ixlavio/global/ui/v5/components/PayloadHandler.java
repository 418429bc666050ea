package com.ixlavio.global.ui.v5.components;

/**
 * Receiver side of the payloads published on a room's pubsub node (see PayloadSubscriber).
 */
public class PayloadHandler {

    /** Gets each payload XML, on the CALLBACK thread. */
    public interface PayloadCallback {
        void onPayload(String payload);
    }
}
