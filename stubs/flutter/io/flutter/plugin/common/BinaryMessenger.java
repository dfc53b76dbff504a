// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (Flutter's engine is not here).
// Method calls pass as objects; there is no binary codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets, or with null removes, the handler of a channel's calls from the Dart side. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from native code to the Dart side. */
    void send(String channel, MethodCall call);
}
