/*
 * Checks how MainActivity tells the Dart side about add-task launches over its method channel,
 * playing Dart through the messenger paired with the engine's. One test asks at start-up whether
 * the launch intent carried the add-task action. The other listens for calls the activity sends
 * when new intents arrive.
 */
package com.ralderex.tusk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String ADD_TASK = "com.ralderex.tusk.calendar.ADD_TASK";

  private static ActivityController<MainActivity> launch(String action) {
    return Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup();
  }

  private static BinaryMessenger dart(MainActivity activity) {
    return activity.getFlutterEngine().getDartExecutor().getDartMessenger();
  }

  @Test
  public void dartLearnsWhetherTheLaunchWasAddTask() {
    // A launcher start should answer false and an ADD_TASK start true. The messenger calls the
    // handler directly, so the answer list can be checked right after the call.
    for (String action : new String[] {Intent.ACTION_MAIN, ADD_TASK}) {
      List<Object> answers = new ArrayList<>();
      MainActivity activity = launch(action).get();
      new MethodChannel(dart(activity), activity.channel).invokeMethod("checkIsToAddTaskOnStart", null, answers::add);
      assertEquals(List.of(ADD_TASK.equals(action)), answers);
    }
  }

  @Test
  public void onlyAnAddTaskIntentIsPushedToDart() {
    ActivityController<MainActivity> controller = launch(Intent.ACTION_MAIN);
    List<String> received = new ArrayList<>();
    // The handler is set on the Dart end before the new intents arrive: ACTION_VIEW must send
    // nothing, and ADD_TASK must send a call named ADD_TASK without the prefix.
    new MethodChannel(dart(controller.get()), controller.get().channel).setMethodCallHandler((call, result) -> received.add(call.method));
    controller.newIntent(new Intent(Intent.ACTION_VIEW));
    controller.newIntent(new Intent(ADD_TASK));
    assertEquals(List.of("ADD_TASK"), received);
  }
}
