/*
 * Routes Flutter method calls by name through the static ChannelHost.ChannelRegistry and holds
 * outgoing calls until Dart is ready. setupChannel makes the host the channel's call handler and
 * registers a handler for Dart to call. That handler runs every queued call in order, sets the
 * queue to null so later calls go out directly, and returns any instant app cookie once.
 * dispatchMethodCall finds the handler for each incoming call by its method name.
 */
package com.norvitix.free;

import com.google.android.gms.instantapps.InstantApps;
import com.google.android.gms.instantapps.PackageManagerCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;

public final class MethodChannelHelper {

    public static void registerMethodHandler(ChannelHost host, String method, MethodChannel.MethodCallHandler handler) {
        // Registering a name again replaces the earlier handler; the host argument is unused.
        ChannelHost.ChannelRegistry.handlers.put(method, handler);
    }

    // Calls are queued until the Flutter side has asked for the pending ones
    public static void invokeWhenReady(ChannelHost host, String method, Object arguments) {
        if (ChannelHost.ChannelRegistry.pendingCalls != null) {
            // The lambda captures host, method and arguments, and reads the channel only when the
            // queue is drained.
            ChannelHost.ChannelRegistry.pendingCalls.add(() -> {
                host.getMethodChannel().invokeMethod(method, arguments);
            });
        } else {
            host.getMethodChannel().invokeMethod(method, arguments);
        }
    }

    public static void setupChannel(ChannelHost host) {
        host.getMethodChannel().setMethodCallHandler(host);
        host.addMethodHandler(decodeString(new byte[]{}, 40), (call, result) -> {
            if (ChannelHost.ChannelRegistry.pendingCalls != null) {
                Runnable runnable;
                // Drained first in, first out, so Dart receives the calls in the order they were
                // made.
                while ((runnable = ChannelHost.ChannelRegistry.pendingCalls.poll()) != null) {
                    runnable.run();
                }
                // The queue is never recreated, so a later call to this handler goes straight to
                // the cookie.
                ChannelHost.ChannelRegistry.pendingCalls = null;
            }
            try {
                PackageManagerCompat packageManager = InstantApps.getPackageManagerCompat(host.getApplication());
                byte[] data = packageManager.getInstantAppCookie();
                if (data != null && data.length > 0) {
                    // The cookie is cleared after reading, so Dart receives it only once.
                    packageManager.setInstantAppCookie(null);
                    result.success(new String(data, StandardCharsets.UTF_8));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.success(null);
        });
    }

    public static void dispatchMethodCall(ChannelHost host, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = ChannelHost.ChannelRegistry.handlers.get(call.method);
        if (handler != null) {
            handler.onMethodCall(call, result);
        } else {
            result.notImplemented();
        }
    }

    public static String decodeString(byte[] strBytes, int keyByte) {
        for (int i = 0; i < strBytes.length; i++) {
            strBytes[i] ^= keyByte;
        }
        return new String(strBytes);
    }
}
