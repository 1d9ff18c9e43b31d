// Stand-in for Flutter's messenger (not served here): one end of a pipe. A call sent on a channel
// from one end reaches the handler set for that channel on the other end; a call to a channel with
// no handler there is dropped, as Flutter drops it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
   private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
   private BinaryMessenger other;

   public BinaryMessenger() {
   }

   public BinaryMessenger(BinaryMessenger other) {
      this.other = other;
      other.other = this;
   }

   void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
      this.handlers.put(channel, handler);
   }

   void send(String channel, MethodCall call, MethodChannel.Result result) {
      MethodChannel.MethodCallHandler handler = this.other.handlers.get(channel);
      if (handler != null) {
         handler.onMethodCall(call, result);
      }
   }
}
