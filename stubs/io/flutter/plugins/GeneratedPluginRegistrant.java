// Stand-in for the registrant that Flutter's tooling generates (not served here): this build has
// no Flutter plugins to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
   public static void registerWith(FlutterEngine flutterEngine) {
   }
}
