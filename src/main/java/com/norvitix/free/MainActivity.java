/*
 * Flutter activity that uses the App's FlutterEngine when the application is an App, and routes
 * launch intents to App. It recognises a launcher start, a shortcut action, a browsable VIEW deep
 * link with a query parameter, and a notification tap marked by App.EXTRA_NOTIFICATION_ID. Intents
 * are handled on first creation and on each onNewIntent, and activity results are forwarded to
 * App.handleActivityResult.
 */
package com.norvitix.free;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {

    public static final String shortcutAction = decodeString(new byte[]{}, 100);

    private void handleIntent(Intent intent) {
        // Intents relaunched from the recents list are ignored, so the same deep link or
        // notification tap is not handled twice.
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            Application application = getApplication();
            if (application instanceof App) {
                String action = intent.getAction();
                // The checks run in order and only the first match counts; for example, a launcher
                // intent that also carries a notification extra is treated as a launcher start.
                if (Intent.ACTION_MAIN.equals(action) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    ((App) application).onLauncherStart();
                } else if (shortcutAction.equals(action)) {
                    ((App) application).onShortcutAction();
                } else if (Intent.ACTION_VIEW.equals(action) && intent.hasCategory(Intent.CATEGORY_BROWSABLE)) {
                    Uri uri = intent.getData();
                    // A VIEW intent without data passes null to onDeepLink.
                    String codeName = uri != null ? uri.getQueryParameter(decodeString(new byte[]{}, 49)) : null;
                    ((App) application).onDeepLink(codeName);
                } else if (intent.hasExtra(App.EXTRA_NOTIFICATION_ID)) {
                    int nid = intent.getIntExtra(App.EXTRA_NOTIFICATION_ID, -1);
                    // -1 serves as both the default and a skipped value, so a non-int extra or an
                    // id of -1 is ignored.
                    if (nid != -1) {
                        ((App) application).onNotificationClick(nid, decodeString(new byte[]{}, 45));
                    }
                }
            }
        }
    }

    static String decodeString(byte[] strBytes, int keyByte) {
        for (int i = 0; i < strBytes.length; i++) {
            strBytes[i] ^= keyByte;
        }
        return new String(strBytes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getApplication() instanceof App)
            ((App) getApplication()).handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, for instance after rotation,
        // and its intent was already handled.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        // Using the App's engine keeps Dart state across activity instances; otherwise
        // FlutterActivity creates its own.
        if (getApplication() instanceof App) {
            return ((App) getApplication()).getFlutterEngine();
        }
        return super.provideFlutterEngine(context);
    }
}
