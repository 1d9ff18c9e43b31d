// Stand-in for Flutter's Dart executor (no Dart VM runs here): it holds the two ends of the message
// pipe. The platform code uses getBinaryMessenger(); whoever plays the Dart side (the start example,
// the tests) uses getDartMessenger().
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
   private final BinaryMessenger binaryMessenger = new BinaryMessenger();
   private final BinaryMessenger dartMessenger = new BinaryMessenger(this.binaryMessenger);

   public BinaryMessenger getBinaryMessenger() {
      return this.binaryMessenger;
   }

   public BinaryMessenger getDartMessenger() {
      return this.dartMessenger;
   }
}
