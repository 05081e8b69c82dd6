/*
 * Stand-in for the Flutter engine's FlutterActivity. The engine is a host that no registry serves,
 * so this is a plain Activity that lets the app's own code run; it draws no Flutter screen.
 */
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
