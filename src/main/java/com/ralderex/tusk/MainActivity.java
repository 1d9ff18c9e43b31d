/*
 * Hosts the Flutter UI and passes the widget's add-task action to Dart over one method channel.
 * configureFlutterEngine registers plugins and installs a handler that answers
 * checkIsToAddTaskOnStart on the UI thread, reporting whether the launch intent carried the
 * add-task action. When the running activity receives a new intent with that action, onNewIntent
 * instead pushes an ADD_TASK call to Dart, provided an engine is attached.
 */
package com.ralderex.tusk;

import android.content.Intent;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public final class MainActivity extends FlutterFragmentActivity {
   /**
    * Channel name shared by the incoming handler and the outgoing ADD_TASK call; the Dart side
    * must open the same name.
    */
   public final String channel = "com.ralderex.tusk/mainChannel";

   /**
    * Only checkIsToAddTaskOnStart is answered, and its reply is posted to the UI thread before the
    * intent is read.
    */
   public static final void handleMethodCall(final MainActivity activity, MethodCall call, final MethodChannel.Result result) {
      System.out.print(call);
      System.out.print(result);
      if ("checkIsToAddTaskOnStart".equals(call.method)) {
         activity.runOnUiThread(new Runnable() {
            public final void run() {
               MainActivity.replyIsAddTask(result, activity);
            }
         });
      }

   }

   // Tells Dart whether the activity was launched by the widget's add-task action.
   public static final void replyIsAddTask(MethodChannel.Result result, MainActivity activity) {
      result.success("com.ralderex.tusk.calendar.ADD_TASK".equals(activity.getIntent().getAction()));
   }

   @Override
   public void configureFlutterEngine(FlutterEngine flutterEngine) {
      GeneratedPluginRegistrant.registerWith(flutterEngine);
      (new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channel)).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
         public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
            MainActivity.handleMethodCall(MainActivity.this, call, result);
         }
      });
   }

   @Override
   public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // The engine and executor are null-checked because the intent can arrive while no engine is
      // attached; in that case the event is dropped.
      if ("com.ralderex.tusk.calendar.ADD_TASK".equals(intent.getAction())) {
         FlutterEngine engine = this.getFlutterEngine();
         BinaryMessenger messenger;
         DartExecutor executor;
         if (engine != null && (executor = engine.getDartExecutor()) != null) {
            messenger = executor.getBinaryMessenger();
         } else {
            messenger = null;
         }

         if (messenger != null) {
            // The argument is an empty string; the method name alone signals the event.
            new MethodChannel(messenger, this.channel).invokeMethod("ADD_TASK", "");
         }
      }

   }
}
