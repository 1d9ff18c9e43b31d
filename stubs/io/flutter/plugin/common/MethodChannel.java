// Stand-in for Flutter's method channel (not served here): named calls carried by a BinaryMessenger
// to the other end, with the answer coming back through Result.
package io.flutter.plugin.common;

public class MethodChannel {
   private final BinaryMessenger messenger;
   private final String name;

   public MethodChannel(BinaryMessenger messenger, String name) {
      this.messenger = messenger;
      this.name = name;
   }

   public void setMethodCallHandler(MethodCallHandler handler) {
      this.messenger.setMessageHandler(this.name, handler);
   }

   public void invokeMethod(String method, Object arguments) {
      this.invokeMethod(method, arguments, result -> { });
   }

   public void invokeMethod(String method, Object arguments, Result callback) {
      this.messenger.send(this.name, new MethodCall(method, arguments), callback);
   }

   public interface Result {
      void success(Object result);
   }

   public interface MethodCallHandler {
      void onMethodCall(MethodCall call, Result result);
   }
}
