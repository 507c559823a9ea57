/*
 * Callbacks for data-object traffic, split into plain messages, update responses and broadcasts;
 * every method has an empty default, so an implementer overrides only those it needs.
 */
package com.ixmetor.streaming.connection;

import com.ixmetor.streaming.types.Message.LLDataBroadcastMessage;
import com.ixmetor.streaming.types.Message.LLDataMessage;
import com.ixmetor.streaming.types.Message.LLUpdateResponseMessage;

public interface LLDataChannelListener {
    /**
     * Hook for data channel messages
     */
    default void onDataObjectMessage(LLDataMessage msg) {
    }

    default void onDataObjectUpdateResponse(LLUpdateResponseMessage msg) {
    }

    default void onDataObjectBroadcast(LLDataBroadcastMessage msg) {
    }
}
