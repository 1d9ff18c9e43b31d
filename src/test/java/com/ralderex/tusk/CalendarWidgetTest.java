/*
 * Exercises the calendar home-screen widget from end to end under Robolectric. Each test fills a
 * SQLite cache database with task rows and places the widget through the shadow AppWidgetManager.
 * It then drives the widget the way a launcher would: it sends broadcasts, pulls rows from the
 * task and settings RemoteViews factories, and taps rows by rebuilding their fill-in intents.
 * Assertions read back the shown views, the WIDGET_SETTINGS preferences and the database columns
 * that taps wrote. setUp resets the provider's process-wide companion state first, so results do
 * not depend on the order the tests run in.
 */
package com.ralderex.tusk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registering ShadowHost here makes every AppWidgetManager in these tests merge partial updates
 * into the views the widget already shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarWidgetTest.ShadowHost.class)
public class CalendarWidgetTest {
  /**
   * Every custom action and extra the provider reads carries this prefix; send(String) and the
   * putExtra calls below prepend it.
   */
  private static final String PREFIX = "com.ralderex.tusk.calendar.";

  /** The home screen's side: a partial update is merged into the views that a widget shows, as AppWidgetService does. */
  @Implements(AppWidgetManager.class)
  public static class ShadowHost extends ShadowAppWidgetManager {
    @Implementation
    protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
      // Reapplying onto the view already shown for each id changes only what the partial
      // RemoteViews sets, and keeps everything else from the last full update.
      for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
    }
  }

  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * The provider's own copy of the settings: tests seed it directly and also check what taps and
   * broadcasts wrote to it.
   */
  private final SharedPreferences settings = ctx.getSharedPreferences("WIDGET_SETTINGS", 0);
  private ShadowAppWidgetManager host;
  /**
   * Kept open so task() can insert rows and column() can read back what taps changed.
   */
  private SQLiteDatabase db;
  /**
   * Id of the widget that place() created; view(), header() and the factories all target it.
   */
  private int widget;

  @Before
  public void setUp() throws Exception {
    // The provider's state lives as long as the process; each test starts from its defaults.
    CalendarWidgetProvider.Companion state = CalendarWidgetProvider.Companion;
    state.setPremiumActive(false);
    state.setSelectedDay(1);
    state.setNewDayStartMinutes(0);
    state.setPendingTasksFirst(false);
    state.setShowDaysRow(false);
    state.setShowSettings(false);
    state.setShowTaskIcons(true);
    state.setHideOnCompletion(false);
    state.setShowExecutionTime(true);
    state.setWidgetTransparency(false);
    state.setWidgetWidth(0.0);
    state.setFontScale(1.0);
    // The Dart side creates the cache database from the shipped schema.
    File file = new File(ctx.getApplicationInfo().dataDir, "app_flutter/cache_bg.db");
    // mkdirs is needed because openOrCreateDatabase does not create the missing app_flutter
    // directory.
    file.getParentFile().mkdirs();
    db = SQLiteDatabase.openOrCreateDatabase(file, null);
    // Creates cached_task_events, the table that task() fills and column() reads.
    db.execSQL(new String(getClass().getResourceAsStream("/cache_bg.sql").readAllBytes(), StandardCharsets.UTF_8));
    host = shadowOf(AppWidgetManager.getInstance(ctx));
    // A full update replaces what the widget shows.
    host.setAlwaysRecreateViewsDuringUpdate(true);
  }

  /**
   * Formats today's date moved by offset days, so day(-1, "d") on the 1st of March gives the last
   * day of February because Calendar.add rolls over months. Locale.US keeps names and digits in
   * ASCII whatever the default locale is.
   */
  private static String day(int offset, String pattern) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DATE, offset);
    return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
  }

  /**
   * Inserts one task on the day offset days from today, storing the date as midnight in
   * yyyy-MM-ddT00:00:00.000 form. meta is a JSON object whose subTasks and completedSubTasks
   * values are themselves JSON arrays written as strings.
   */
  private void task(int id, String name, String status, int hidden, int time, int num, String meta, int ordering, int dayOffset) {
    db.execSQL("INSERT INTO cached_task_events (id, name, status, hidden, time, num, meta, ordering, date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
        new Object[] {id, name, status, hidden, time, num, meta, ordering, day(dayOffset, "yyyy-MM-dd") + "T00:00:00.000"});
  }

  /**
   * Reads one column of one task as text, so integer columns such as hidden come back as "0" or
   * "1". The id must exist, because the cursor is read without checking moveToFirst.
   */
  private String column(int id, String column) {
    try (Cursor cursor = db.rawQuery("SELECT " + column + " FROM cached_task_events WHERE id = ?", new String[] {"" + id})) {
      cursor.moveToFirst();
      return cursor.getString(0);
    }
  }

  /** Places the widget with the widget data the Dart side wrote. */
  private void place(boolean premium) {
    // commit writes synchronously, so the value is stored before createWidget runs the update that
    // reads it.
    ctx.getSharedPreferences("HomeWidgetPreferences", 0).edit().putBoolean("premiumIsActive", premium).commit();
    // The update this triggers copies the widget data into WIDGET_SETTINGS, as the first test
    // checks.
    widget = host.createWidget(CalendarWidgetProvider.class, R.layout.calendar_layout);
  }

  private Intent action(String action) {
    return new Intent(ctx, CalendarWidgetProvider.class).setAction(action);
  }

  private void send(Intent intent) {
    ctx.sendBroadcast(intent);
    // Broadcasts are delivered on the main looper; idling it runs the provider's onReceive and any
    // resulting updates before the test reads the views.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void send(String action) {
    // For example, send("TOGGLE_SHOW_SETTINGS_ACTION") broadcasts
    // com.ralderex.tusk.calendar.TOGGLE_SHOW_SETTINGS_ACTION to the provider.
    send(action(PREFIX + action));
  }

  private View view(int id) {
    // Looks up the view in what the host currently shows, so the result reflects both full and
    // partial updates.
    return host.getViewFor(widget).findViewById(id);
  }

  private String header() {
    return text(host.getViewFor(widget), R.id.toggle_days_row);
  }

  private String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  private List<RemoteViews> rows(RemoteViewsFactory factory) {
    // Follows the order a host uses: onCreate, then onDataSetChanged to load the data, and only
    // then getCount and getViewAt.
    factory.onCreate();
    factory.onDataSetChanged();
    List<RemoteViews> rows = new ArrayList<>();
    for (int i = 0; i < factory.getCount(); i++) rows.add(factory.getViewAt(i));
    return rows;
  }

  private RemoteViewsFactory taskFactory() {
    // Binds the task list service for the placed widget's id; each call sets up a fresh service
    // and factory, which read the database anew.
    Intent bind = new Intent(ctx, CalendarTasksService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
    return Robolectric.setupService(CalendarTasksService.class).onGetViewFactory(bind);
  }

  private List<RemoteViews> taskRows() {
    return rows(taskFactory());
  }

  private View show(RemoteViews row) {
    // Inflates the row into a throwaway parent so its child views can be read as the home screen
    // would show them.
    return row.apply(ctx, new FrameLayout(ctx));
  }

  private List<String> titles(List<RemoteViews> rows) {
    List<String> titles = new ArrayList<>();
    for (RemoteViews row : rows) titles.add(text(show(row), R.id.widget_item));
    return titles;
  }

  private List<String> titles() {
    return titles(taskRows());
  }

  /** A tap on a list row, as the home screen sends it: the list's template filled in with the row's intent. */
  private void tap(int list, RemoteViews row, int target) {
    Intent fillIn = null;
    // Searches the row's private action list by reflection and keeps the fill-in intent of the
    // last SetOnClickResponse set on the target view.
    for (Object action : (List<?>) ReflectionHelpers.getField(row, "mActions")) {
      if (action.getClass().getSimpleName().equals("SetOnClickResponse") && (int) ReflectionHelpers.getField(action, "mViewId") == target) {
        fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
      }
    }
    // The list view's tag holds the template PendingIntent; its saved intent is copied so that
    // filling it in leaves the template unchanged.
    Intent tap = new Intent(shadowOf((PendingIntent) view(list).getTag()).getSavedIntent());
    // fillIn with flags 0 merges in the row's extras and fills only the fields the template leaves
    // empty.
    tap.fillIn(fillIn, 0);
    send(tap);
  }

  @Test
  public void updateCopiesWidgetDataAndDrawsTheUnpaidWidget() {
    ctx.getSharedPreferences("HomeWidgetPreferences", 0).edit().putBoolean("hour24", false).putBoolean("pendingTasksFirst", true).commit();
    place(false);
    assertFalse(settings.getBoolean("hour24", true));
    assertTrue(settings.getBoolean("pendingTasksFirst", false));
    assertEquals(day(0, "MMM d"), header());
    assertEquals(day(-1, "d"), text(host.getViewFor(widget), R.id.day0));
    assertEquals(day(1, "d"), text(host.getViewFor(widget), R.id.day2));
    assertEquals(View.VISIBLE, view(R.id.main_screen).getVisibility());
    assertEquals(View.GONE, view(R.id.settings_screen).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.requires_premium).getVisibility());
    // Without premium, the notice takes the list's place, so the empty view stays gone as well.
    assertEquals(View.GONE, view(R.id.empty_view).getVisibility());
    // Only a test's own call turns premium on.
    place(true);
    assertEquals(View.GONE, view(R.id.requires_premium).getVisibility());
  }

  @Test
  public void taskRowsShowTimeCountAndIconForTheSelectedDay() {
    task(1, "Run", "pending", 0, 545, 0, "{\"icon\":\"e:*\",\"color\":\"0xff8dcdf5_0xff8dcdf5\"}", 0, 0);
    task(2, "Read", "pending", 0, 0, 3, "{\"icon\":\"transparent\",\"color\":\"0xff7b8bb7_0xff8764b1\"}", 1, 0);
    // Task 3 falls on tomorrow, so only tasks 1 and 2 are listed, in ordering order.
    task(3, "Swim", "pending", 0, 600, 0, "{}", 0, 1);
    place(true);
    List<RemoteViews> rows = taskRows();
    assertEquals(2, rows.size());
    View run = show(rows.get(0));
    assertEquals("Run", text(run, R.id.widget_item));
    // time counts minutes since midnight: 545 is 9 h 5 min, which shows as 09:05 here and as 9:05
    // AM once hour24 is false.
    assertEquals("09:05", text(run, R.id.widget_item_exec_time));
    // The icon "e:*" is shown as the emoji after the e: prefix, and the color pair names the
    // drawable behind the icon.
    assertEquals("*", text(run, R.id.widget_icon_emoji));
    assertEquals(R.drawable.icon_0xff8dcdf5_0xff8dcdf5, shadowOf(run.findViewById(R.id.widget_item_icon_column).getBackground()).getCreatedFromResId());
    // Row backgrounds alternate by position: card_even for the first row and card_odd for the
    // second.
    assertEquals(R.drawable.card_even, shadowOf(run.getBackground()).getCreatedFromResId());
    View read = show(rows.get(1));
    // A nonzero num is appended in parentheses; the icon value "transparent" shows the image view
    // and hides the emoji.
    assertEquals("Read (3)", text(read, R.id.widget_item));
    assertEquals(View.VISIBLE, read.findViewById(R.id.widget_item_icon).getVisibility());
    assertEquals(View.GONE, read.findViewById(R.id.widget_icon_emoji).getVisibility());
    assertEquals(R.drawable.card_odd, shadowOf(read.getBackground()).getCreatedFromResId());

    // taskRows builds a new factory, so a setting changed directly in WIDGET_SETTINGS is seen
    // without a widget update.
    settings.edit().putBoolean("hour24", false).commit();
    assertEquals("9:05 AM", text(show(taskRows().get(0)), R.id.widget_item_exec_time));

    // The day's rows are found whatever digits the device's locale writes.
    Locale locale = Locale.getDefault();
    // ar-EG writes dates with Arabic-Indic digits by default, unlike the ASCII dates task()
    // stores; the finally block restores the locale for later tests.
    Locale.setDefault(Locale.forLanguageTag("ar-EG"));
    try {
      assertEquals(2, taskRows().size());
    } finally {
      Locale.setDefault(locale);
    }
  }

  @Test
  public void hiddenRowsAreLeftOutUntilShownThenStruckThrough() {
    task(1, "Run", "pending", 0, 0, 0, "{}", 0, 0);
    task(2, "Nap", "skipped", 1, 0, 0, "{}", 1, 0);
    place(true);
    assertEquals(List.of("Run"), titles());
    assertEquals(View.VISIBLE, view(R.id.show_hidden_tasks).getVisibility());

    send("TOGGLE_SHOW_HIDDEN_TASKS_ACTION");
    assertEquals(View.GONE, view(R.id.show_hidden_tasks).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.hide_hidden_tasks).getVisibility());
    assertEquals(day(0, "MMM d"), header());
    // With hidden rows shown, Nap comes second by its ordering; it is drawn struck through and has
    // a restore button.
    View nap = show(taskRows().get(1));
    CharSequence title = ((TextView) nap.findViewById(R.id.widget_item)).getText();
    assertEquals(1, ((Spanned) title).getSpans(0, title.length(), StrikethroughSpan.class).length);
    assertEquals(View.VISIBLE, nap.findViewById(R.id.restore_task).getVisibility());

    // A second toggle leaves Nap out again.
    send("TOGGLE_SHOW_HIDDEN_TASKS_ACTION");
    assertEquals(List.of("Run"), titles());
  }

  @Test
  public void pendingTasksComeFirstWithTheirSubTasksRightAfter() {
    task(1, "Done", "completed", 0, 0, 0, "{}", 0, 0);
    task(2, "Pack", "pending", 0, 0, 0, "{\"subTasks\":\"[\\\"Socks\\\",\\\"Hat\\\"]\",\"completedSubTasks\":\"[1]\"}", 1, 0);
    task(3, "Done later", "completed", 0, 0, 0, "{\"subTasks\":\"[\\\"Never shown\\\"]\"}", 2, 0);
    ctx.getSharedPreferences("HomeWidgetPreferences", 0).edit().putBoolean("pendingTasksFirst", true).commit();
    place(true);
    List<RemoteViews> rows = taskRows();
    assertEquals(List.of("Pack", "Socks", "Hat", "Done", "Done later"), titles(rows));
    // completedSubTasks holds 1-based numbers: [1] shows Socks checked and Hat unchecked.
    assertEquals(View.VISIBLE, show(rows.get(1)).findViewById(R.id.widget_item_checked).getVisibility());
    assertEquals(View.VISIBLE, show(rows.get(2)).findViewById(R.id.widget_item_unchecked).getVisibility());

    // hideOnCompletion drops the checked sub-task Socks, while completed top-level tasks stay
    // listed.
    settings.edit().putBoolean("hideOnCompletion", true).commit();
    assertEquals(List.of("Pack", "Hat", "Done", "Done later"), titles());
  }

  @Test
  public void theDayStartsLateShowsThePreviousDate() {
    task(1, "Yesterday's", "pending", 0, 0, 0, "{}", 0, -1);
    task(2, "Today's", "pending", 0, 0, 0, "{}", 0, 0);
    ctx.getSharedPreferences("HomeWidgetPreferences", 0).edit().putInt("newDayStartsAt", 24 * 60).commit();
    place(true);
    assertEquals(List.of("Yesterday's"), titles());
  }

  @Test
  public void tappingATaskWritesItsStatusAndVisibility() {
    task(1, "Run", "pending", 0, 0, 0, "{}", 0, 0);
    task(2, "Read", "pending", 0, 0, 0, "{}", 1, 0);
    place(true);
    RemoteViewsFactory factory = taskFactory();
    List<RemoteViews> rows = rows(factory);
    // A tap on the unchecked box completes the task and leaves it visible; a tap on hide_task
    // marks it skipped with hidden set to 1.
    tap(R.id.stack_view, rows.get(0), R.id.widget_item_unchecked);
    assertEquals("completed", column(1, "status"));
    assertEquals("0", column(1, "hidden"));
    tap(R.id.stack_view, rows.get(1), R.id.hide_task);
    assertEquals("skipped", column(2, "status"));
    assertEquals("1", column(2, "hidden"));

    // With hideOnCompletion on, unchecking sets pending again, and a tap on the title completes
    // the task and also hides it.
    settings.edit().putBoolean("hideOnCompletion", true).commit();
    tap(R.id.stack_view, taskRows().get(0), R.id.widget_item_checked);
    assertEquals("pending", column(1, "status"));
    tap(R.id.stack_view, taskRows().get(0), R.id.widget_item);
    assertEquals("completed", column(1, "status"));
    assertEquals("1", column(1, "hidden"));

    // An event id of 0 changes nothing.
    send(action(PREFIX + "UPDATE_CALENDAR_TASK").putExtra(PREFIX + "NEW_TASK_EVENT_STATUS", "pending"));
    assertEquals("completed", column(1, "status"));

    // Both tasks are hidden now: the list empties while the home screen may still ask for its second row.
    factory.onDataSetChanged();
    assertEquals(0, factory.getCount());
    // Asking past the count still returns a row with the item layout rather than failing.
    assertEquals(R.layout.calendar_item, factory.getViewAt(1).getLayoutId());
  }

  @Test
  public void tappingASubTaskTogglesItsNumber() {
    task(1, "Pack", "pending", 0, 0, 0, "{\"subTasks\":\"[\\\"Socks\\\",\\\"Hat\\\"]\",\"completedSubTasks\":\"[1]\"}", 0, 0);
    place(true);
    tap(R.id.stack_view, taskRows().get(2), R.id.widget_item_unchecked);
    assertTrue(column(1, "meta").contains("\"completedSubTasks\":\"[1,2]\""));
    tap(R.id.stack_view, taskRows().get(1), R.id.widget_item_checked);
    assertTrue(column(1, "meta").contains("\"completedSubTasks\":\"[2]\""));
    assertEquals("pending", column(1, "status"));
  }

  @Test
  public void settingsListMarksEachSettingAndTogglesIt() {
    settings.edit().putBoolean("showExecutionTime", false).commit();
    place(true);
    send("TOGGLE_SHOW_SETTINGS_ACTION");
    assertEquals(View.GONE, view(R.id.main_screen).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.settings_screen).getVisibility());

    Intent bind = new Intent(ctx, CalendarSettingsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
    RemoteViewsFactory factory = Robolectric.setupService(CalendarSettingsService.class).onGetViewFactory(bind);
    List<RemoteViews> rows = rows(factory);
    assertEquals(4, rows.size());
    View time = show(rows.get(0));
    assertEquals("Execution time", text(time, R.id.settings_item_label));
    assertEquals(View.VISIBLE, time.findViewById(R.id.settings_item_disabled).getVisibility());
    assertEquals("Widget transparency", text(show(rows.get(3)), R.id.settings_item_label));

    // A tap on the label also toggles, turning showExecutionTime from false to true; a tap on
    // enabled in row 1 turns showTaskIcons off.
    tap(R.id.settings_stack_view, rows.get(0), R.id.settings_item_label);
    tap(R.id.settings_stack_view, rows.get(1), R.id.settings_item_enabled);
    assertTrue(settings.getBoolean("showExecutionTime", false));
    assertFalse(settings.getBoolean("showTaskIcons", true));
    factory.onDataSetChanged();
    assertEquals(View.VISIBLE, show(factory.getViewAt(0)).findViewById(R.id.settings_item_enabled).getVisibility());

    // Turning transparency on redraws in place: the settings screen stays up with the transparent
    // card and icon drawables.
    tap(R.id.settings_stack_view, rows.get(3), R.id.settings_item_disabled);
    assertTrue(settings.getBoolean("widgetTransparency", false));
    assertEquals(View.VISIBLE, view(R.id.settings_screen).getVisibility());
    assertEquals(R.drawable.card_transparent_even, shadowOf(view(R.id.settings_screen).getBackground()).getCreatedFromResId());
    assertEquals(R.drawable.tusk_transparent, shadowOf(view(R.id.tusk_icon).getBackground()).getCreatedFromResId());

    // A setting id outside 0 to 3 changes nothing.
    Map<String, ?> before = new HashMap<>(settings.getAll());
    send(action(PREFIX + "UPDATE_SETTING").putExtra(PREFIX + "SETTING_ID", 4));
    assertEquals(before, settings.getAll());

    // A second toggle of settings returns to the main screen.
    send("TOGGLE_SHOW_SETTINGS_ACTION");
    assertEquals(View.VISIBLE, view(R.id.main_screen).getVisibility());
  }

  @Test
  public void fontSizeStepsStayBetweenPointSixAndOnePointTwo() {
    place(true);
    float base = ctx.getResources().getDimensionPixelSize(R.dimen.font_size);
    send("INCREASE_FONT_SIZE_ACTION");
    assertEquals(1.1f, settings.getFloat("fontSize", 0), 1e-6);
    assertEquals(base * 1.1f, ((TextView) view(R.id.font_size_label)).getTextSize(), 1e-3);
    // Font steps leave the header on today's date.
    assertEquals(day(0, "MMM d"), header());
    for (int i = 0; i < 3; i++) send("INCREASE_FONT_SIZE_ACTION");
    assertEquals(1.2f, settings.getFloat("fontSize", 0), 1e-6);
    for (int i = 0; i < 9; i++) send("DECREASE_FONT_SIZE_ACTION");
    assertEquals(0.6f, settings.getFloat("fontSize", 0), 1e-6);
    assertEquals(base * 0.6f, ((TextView) view(R.id.font_size_label)).getTextSize(), 1e-3);
  }

  @Test
  public void daysRowTogglesAndLeavesTheSettings() {
    place(true);
    assertEquals(View.GONE, view(R.id.days_row).getVisibility());
    send("TOGGLE_SHOW_SETTINGS_ACTION");
    send("TOGGLE_SHOW_DAYS_ROW_ACTION");
    assertEquals(View.VISIBLE, view(R.id.days_row).getVisibility());
    assertEquals(View.GONE, view(R.id.settings_screen).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.main_screen).getVisibility());
    send("TOGGLE_SHOW_DAYS_ROW_ACTION");
    assertEquals(View.GONE, view(R.id.days_row).getVisibility());
  }

  @Test
  public void pickingADayMovesTheHeaderAndTheList() {
    task(1, "Swim", "pending", 0, 0, 0, "{}", 0, 2);
    settings.edit().putFloat("widgetWidth", 200f).commit();
    place(true);
    send("TOGGLE_SHOW_DAYS_ROW_ACTION");
    assertEquals("Today", header());
    String[] headers = {"Yesterday", "Today", "Tomorrow", day(2, "MMM d")};
    int[] buttons = {R.id.day0, R.id.day1, R.id.day2, R.id.day3};
    for (int d = 0; d < 4; d++) {
      // performClick sends the pending intent that the RemoteViews attached, and idling the looper
      // delivers the resulting broadcast.
      view(buttons[d]).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(headers[d], header());
      assertEquals(R.drawable.day_circle_active, shadowOf(view(buttons[d]).getBackground()).getCreatedFromResId());
      assertEquals(R.drawable.day_circle, shadowOf(view(buttons[(d + 1) % 4]).getBackground()).getCreatedFromResId());
    }
    // The last click left day3 selected, two days ahead, which is where Swim is.
    assertEquals(List.of("Swim"), titles());
  }

  @Test
  public void resizingShowsFiveToEightDaysAndACompactHeader() {
    place(true);
    send("TOGGLE_SHOW_DAYS_ROW_ACTION");
    int[] widths = {60, 100, 150, 200};
    int[] shown = {5, 6, 7, 9};
    int[] days = {R.id.day4, R.id.day5, R.id.day6, R.id.day7, R.id.day8};
    for (int w = 0; w < widths.length; w++) {
      Bundle options = new Bundle();
      options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widths[w]);
      // The options are stored in the manager before the broadcast carries them, and the maximum
      // width ends up in widgetWidth as a float.
      AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(widget, options);
      send(action(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
      assertEquals(widths[w], settings.getFloat("widgetWidth", 0), 0);
      for (int d = 0; d < days.length; d++) {
        // day4 to day8 are the 5th to 9th buttons, so button 4+d is visible only while 4+d is
        // below the count shown for that width.
        assertEquals(4 + d < shown[w] ? View.VISIBLE : View.GONE, view(days[d]).getVisibility());
      }
      assertEquals(w == 0 ? day(0, "MMM d") : "Today", header());
    }
  }

  @Test
  public void deletingAWidgetDropsItsIdAndTheHiddenTasksFlag() {
    ctx.getSharedPreferences("HomeWidgetPreferences", 0).edit().putBoolean("premiumIsActive", true).commit();
    int[] widgets = host.createWidgets(CalendarWidgetProvider.class, R.layout.calendar_layout, 2);
    send("TOGGLE_SHOW_HIDDEN_TASKS_ACTION");
    assertTrue(CalendarWidgetProvider.Companion.getShowHiddenTasks());
    send(action(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgets[1]));
    assertArrayEquals(new int[] {widgets[0]}, CalendarWidgetProvider.Companion.getWidgetIds());
    assertFalse(CalendarWidgetProvider.Companion.getShowHiddenTasks());
  }
}
