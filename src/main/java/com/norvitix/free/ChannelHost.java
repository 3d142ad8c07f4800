/*
 * Contract for a host that owns a Flutter MethodChannel, dispatches incoming calls by method name
 * and sends calls back. The static registry holds the name-to-handler map and a queue of outgoing
 * calls waiting for the Dart side.
 */
package com.norvitix.free;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public interface ChannelHost extends LifecycleHost, MethodChannel.MethodCallHandler {

    void onChannelReady();

    MethodChannel getMethodChannel();

    void addMethodHandler(String method, MethodChannel.MethodCallHandler handler);

    void sendToChannel(String method, Object arguments);

    static class ChannelRegistry {
        static final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        /**
         * Not final, because it is set to null once drained, and null then means outgoing calls
         * are sent at once.
         */
        static Queue<Runnable> pendingCalls = new LinkedList<>();
    }
}
