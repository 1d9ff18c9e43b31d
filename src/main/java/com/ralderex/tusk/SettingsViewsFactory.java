/*
 * Builds the rows of a widget's settings list, one per toggle, each with a label, an enabled or
 * disabled marker, and a click fill-in intent naming the widget and the setting id. The
 * constructor fixes the four labels and the default states. onCreate and onDataSetChanged both
 * call reload, which reads the stored flags from the WIDGET_SETTINGS preferences, falling back to
 * CalendarWidgetProvider's current values, and rebuilds the cached views that getViewAt serves by
 * position. Because the row count comes from labels, views must be rebuilt before any rows are
 * requested.
 */
package com.ralderex.tusk;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class SettingsViewsFactory
  implements RemoteViewsService.RemoteViewsFactory {
  public final Context context;
  public final Intent intent;
  /**
   * Read from EXTRA_APPWIDGET_ID in the constructor, or 0 when absent; every row's click intent
   * carries it so the tap can be tied to this widget.
   */
  public final int appWidgetId;
  public double fontSize;
  /**
   * Maps each setting id to its on/off state; reload replaces the whole map.
   */
  public Map<Integer, Boolean> enabledStates;
  /**
   * Cached rows in label order, refilled by reload; getViewAt indexes into it directly.
   */
  public List<RemoteViews> views;
  public final Map<Integer, CharSequence> labels;

  @Override
  public void onCreate() {
    this.reload();
  }

  @Override
  public void onDataSetChanged() {
    this.reload();
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public int getCount() {
    // Matches the views size after a reload, since reload adds one row per label.
    return this.labels.size();
  }

  @Override
  public RemoteViews getViewAt(int position) {
    return this.views.get(position);
  }

  @Override
  public RemoteViews getLoadingView() {
    // Null lets the host show its default loading view.
    return null;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public long getItemId(int position) {
    // Positions work as stable ids because the four rows keep a fixed order.
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  public final void reload() {
    // Each key falls back to the provider's current value, so a missing preference shows the value
    // the widget already uses.
    SharedPreferences sharedPreferences = this.context.getSharedPreferences("WIDGET_SETTINGS", Context.MODE_PRIVATE);
    this.fontSize = sharedPreferences.getFloat("fontSize", (float)CalendarWidgetProvider.Companion.getFontScale());
    this.enabledStates = MapsKt.mapOf(
        TuplesKt.to(0, sharedPreferences.getBoolean("showExecutionTime", CalendarWidgetProvider.Companion.getShowExecutionTime())),
        TuplesKt.to(1, sharedPreferences.getBoolean("showTaskIcons", CalendarWidgetProvider.Companion.getShowTaskIcons())),
        TuplesKt.to(2, sharedPreferences.getBoolean("hideOnCompletion", CalendarWidgetProvider.Companion.getHideOnCompletion())),
        TuplesKt.to(3, sharedPreferences.getBoolean("widgetTransparency", CalendarWidgetProvider.Companion.getWidgetTransparency())));
    // Clearing before refilling keeps exactly one row per label across repeated reloads.
    this.views.clear();
    for (Entry<Integer, CharSequence> entry : this.labels.entrySet()) {
      int id = entry.getKey();
      CharSequence label = entry.getValue();
      RemoteViews layout = new RemoteViews(this.context.getPackageName(), R.layout.settings_item);
      layout.setTextViewText(R.id.settings_item_label, label.toString());
      // The text size is in pixels: the dimension times the scale. For example, 40 px × 1.5 gives
      // 60 px.
      layout.setTextViewTextSize(R.id.settings_item_label, TypedValue.COMPLEX_UNIT_PX, (float)(this.context.getResources().getDimensionPixelSize(R.dimen.font_size) * CalendarWidgetProvider.Companion.getFontScale()));
      // Show the enabled or the disabled marker depending on the stored state.
      if (Boolean.TRUE.equals(this.enabledStates.get(id))) {
        // Exactly one marker is shown.
        layout.setViewVisibility(R.id.settings_item_enabled, View.VISIBLE);
        layout.setViewVisibility(R.id.settings_item_disabled, View.GONE);
      } else {
        // An id missing from the map also lands here, since only a stored true shows the enabled
        // marker.
        layout.setViewVisibility(R.id.settings_item_enabled, View.GONE);
        layout.setViewVisibility(R.id.settings_item_disabled, View.VISIBLE);
      }

      // Its extras are merged into the collection's click template, so a tap reports the widget id
      // and the setting id.
      Intent setting = new Intent();
      setting.putExtra("widgetId", this.appWidgetId);
      setting.putExtra("com.ralderex.tusk.calendar.SETTING_ID", id);
      // The label and both markers get the same intent, so tapping any of them sends the same
      // setting id.
      layout.setOnClickFillInIntent(R.id.settings_item_label, setting);
      layout.setOnClickFillInIntent(R.id.settings_item_enabled, setting);
      layout.setOnClickFillInIntent(R.id.settings_item_disabled, setting);
      this.views.add(layout);
    }
  }

  public SettingsViewsFactory(Context mContext, Intent intent) {
    this.context = mContext;
    this.intent = intent;
    this.appWidgetId = this.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    // Holds 1.0 until reload reads the stored size.
    this.fontSize = 1.0;
    this.views = new ArrayList<>();
    // Setting ids 0-3 map to their labels and to their default on/off states.
    // mapOf keeps insertion order, so rows appear as settings 0 to 3.
    this.labels = MapsKt.mapOf(
        TuplesKt.to(0, mContext.getText(R.string.execution_time)),
        TuplesKt.to(1, mContext.getText(R.string.task_icons)),
        TuplesKt.to(2, mContext.getText(R.string.hide_on_completion)),
        TuplesKt.to(3, mContext.getText(R.string.widget_transparency)));
    // These defaults last only until the first reload, whose own fallbacks come from the provider
    // instead.
    this.enabledStates = MapsKt.mapOf(
        TuplesKt.to(0, true), TuplesKt.to(1, true), TuplesKt.to(2, true), TuplesKt.to(3, false));
  }
}
