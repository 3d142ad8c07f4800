/*
 * Starts the app's launcher activity under Robolectric, then acts as the Dart end of
 * App.CHANNEL_NAME through the DartExecutor stub. Every call the host sends toward Dart is
 * printed. One call with an empty method name and null arguments goes to the host's handler, and
 * whichever Result method the handler uses prints the reply.
 */
package com.norvitix.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part of a start: `mvn -B -ntp test -Dtest=Launch`. No Dart runs; this listens in its place. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        App app = (App) RuntimeEnvironment.getApplication();
        DartExecutor dart = app.getFlutterEngine().getDartExecutor();
        // The listener is set before the call below so that messages the handler sends while
        // answering are printed too.
        dart.setDartListener((channel, call) -> System.out.println("Dart <- " + channel + ": " + call.method + "(" + call.arguments + ")"));
        System.out.println("Dart -> " + App.CHANNEL_NAME + ": \"\" (pending calls)");
        dart.callFromDart(App.CHANNEL_NAME, new MethodCall("", null), new MethodChannel.Result() {
            public void success(Object result) {
                System.out.println("answer: " + result);
            }

            public void error(String code, String message, Object details) {
                System.out.println("error: " + code + " " + message);
            }

            public void notImplemented() {
                System.out.println("not implemented");
            }
        });
        // Runs work the host posted to the main looper, so replies or messages sent after the call
        // returns still print before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
