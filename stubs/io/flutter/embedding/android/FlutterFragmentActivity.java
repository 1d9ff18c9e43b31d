// Stand-in for the Flutter engine's host activity (the engine is not served here): it creates the
// engine when created and hands it to configureFlutterEngine. No Dart code runs.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
   private FlutterEngine flutterEngine;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.flutterEngine = new FlutterEngine();
      this.configureFlutterEngine(this.flutterEngine);
   }

   public FlutterEngine getFlutterEngine() {
      return this.flutterEngine;
   }

   public void configureFlutterEngine(FlutterEngine flutterEngine) {
   }
}
