// Stand-in for the Flutter embedding's BinaryMessenger: no Dart runs here, so calls pass in-process.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * The embedding's messenger carries encoded ByteBuffer messages, not MethodCall objects.
     */
    void send(String channel, MethodCall call);
}
