// Stand-in for the Flutter engine (not served here): it holds only the Dart executor's messengers.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
   private final DartExecutor dartExecutor = new DartExecutor();

   public DartExecutor getDartExecutor() {
      return this.dartExecutor;
   }
}
