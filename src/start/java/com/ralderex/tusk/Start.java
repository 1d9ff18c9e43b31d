/*
 * Runs the app once under Robolectric and prints what it sees instead of asserting anything. It
 * launches MainActivity from a launcher intent and then plays the Dart side by asking the
 * activity's channel whether a task should be added on start. It then places one calendar widget
 * and reports the widget's header text and which screen and list are showing.
 */
package com.ralderex.tusk;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import io.flutter.plugin.common.MethodChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: Android (played by Robolectric) launches the activity and places one calendar widget,
 * and the Dart side asks its start-up question over the channel. Run it with
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // setup() takes the activity through onCreate, so the engine and its Dart executor exist
    // before the channel below uses them.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    // The Dart messenger is the paired end of the engine's messenger, so this call reaches
    // whatever handler the activity set on its channel. If no handler is set, the call is dropped
    // and nothing is printed.
    new MethodChannel(activity.getFlutterEngine().getDartExecutor().getDartMessenger(), activity.channel)
        .invokeMethod("checkIsToAddTaskOnStart", null, answer -> System.out.println("\ncheckIsToAddTaskOnStart: " + answer));

    ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    // createWidget runs the provider's update for a new widget id, and getViewFor returns the
    // views that update drew.
    View widget = home.getViewFor(home.createWidget(CalendarWidgetProvider.class, R.layout.calendar_layout));
    System.out.println("widget header: " + ((TextView) widget.findViewById(R.id.toggle_days_row)).getText());
    // Visibility is what tells the screens apart: settings versus main, and whether the premium
    // notice replaces the task list.
    boolean settings = widget.findViewById(R.id.settings_screen).getVisibility() == View.VISIBLE;
    boolean unpaid = widget.findViewById(R.id.requires_premium).getVisibility() == View.VISIBLE;
    System.out.println("widget screen: " + (settings ? "settings" : "main") + ", list: " + (unpaid ? "requires premium" : "tasks"));
  }
}
