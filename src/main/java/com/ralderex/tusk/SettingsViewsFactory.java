package com.ralderex.tusk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Builds one row per setting for the widget's settings list. Each row shows an enabled or a
 * disabled marker.
 */
public final class SettingsViewsFactory
  implements RemoteViewsService.RemoteViewsFactory {
  public final Context context;
  public final Intent intent;
  public final int appWidgetId;
  public double fontSize;
  public Map enabledStates;
  public List views;
  public final Map labels;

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
    // The count comes from labels, so views must hold one row per label, in the same order. reload
    // keeps this.
    return this.labels.size();
  }

  @Override
  public RemoteViews getViewAt(int position) {
    return (RemoteViews)this.views.get(position);
  }

  @Override
  public RemoteViews getLoadingView() {
    // Returning null makes the host use its default loading view.
    return (RemoteViews)null;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions. They stay stable because labels is fixed once the factory is built.
    return (long)position;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  public final void reload() {
    SharedPreferences sharedPreferences = this.context.getSharedPreferences("WIDGET_SETTINGS", 0);
    this.fontSize = (double)sharedPreferences.getFloat("fontSize", (float)CalendarWidgetProvider.Companion.getFontScale());
    // A key that has never been stored falls back to CalendarWidgetProvider's current value.
    this.enabledStates = (Map)MapsKt.mapOf(
        TuplesKt.to(0, sharedPreferences.getBoolean("showExecutionTime", CalendarWidgetProvider.Companion.getShowExecutionTime())),
        TuplesKt.to(1, sharedPreferences.getBoolean("showTaskIcons", CalendarWidgetProvider.Companion.getShowTaskIcons())),
        TuplesKt.to(2, sharedPreferences.getBoolean("hideOnCompletion", CalendarWidgetProvider.Companion.getHideOnCompletion())),
        TuplesKt.to(3, sharedPreferences.getBoolean("widgetTransparency", CalendarWidgetProvider.Companion.getWidgetTransparency())));
    // Clearing first stops repeated reloads from appending duplicate rows.
    this.views.clear();
    Iterator iterator = this.labels.entrySet().iterator();

    while(true) {
      CharSequence label;
      int id;
      while(iterator.hasNext()) {
        Entry entry = (Entry)iterator.next();
        id = ((Number)entry.getKey()).intValue();
        label = (CharSequence)entry.getValue();
        RemoteViews layout = new RemoteViews(this.context.getPackageName(), R.layout.settings_item);
        layout.setTextViewText(R.id.settings_item_label, label.toString());
        // Unit 0 is pixels, so the text size is the dimension times the scale. For example, 40 px
        // × 1.5 gives 60 px.
        layout.setTextViewTextSize(R.id.settings_item_label, 0, (float)(this.context.getResources().getDimensionPixelSize(R.dimen.font_size) * CalendarWidgetProvider.Companion.getFontScale()));
        // Show the enabled or the disabled marker depending on the stored state.
        if (Boolean.TRUE.equals(this.enabledStates.get(id))) {
          // 0 is View.VISIBLE and 8 is View.GONE. Exactly one marker is shown.
          layout.setViewVisibility(R.id.settings_item_enabled, 0);
          layout.setViewVisibility(R.id.settings_item_disabled, 8);
        } else {
          layout.setViewVisibility(R.id.settings_item_enabled, 8);
          layout.setViewVisibility(R.id.settings_item_disabled, 0);
        }

        // The same fill-in intent goes on the label and on both markers, so a tap anywhere on the
        // row reports this widget and setting id.
        Intent setting = new Intent();
        setting.putExtra("widgetId", this.appWidgetId);
        setting.putExtra("com.ralderex.tusk.calendar.SETTING_ID", id);
        layout.setOnClickFillInIntent(R.id.settings_item_label, setting);
        layout.setOnClickFillInIntent(R.id.settings_item_enabled, setting);
        layout.setOnClickFillInIntent(R.id.settings_item_disabled, setting);
        this.views.add(layout);
      }

      return;
    }
  }

  public SettingsViewsFactory(Context mContext, Intent intent) {
    this.context = mContext;
    this.intent = intent;
    // Defaults to 0 when the extra is absent.
    this.appWidgetId = this.intent.getIntExtra("appWidgetId", 0);
    this.fontSize = (double)1.0F;
    this.views = (List)(new ArrayList());
    // Setting ids 0-3 map to their labels and to their default on/off states.
    Pair executionTime = TuplesKt.to(0, mContext.getText(R.string.execution_time));
    Pair taskIcons = TuplesKt.to(1, mContext.getText(R.string.task_icons));
    Pair hideOnCompletion = TuplesKt.to(2, mContext.getText(R.string.hide_on_completion));
    Pair widgetTransparency = TuplesKt.to(3, mContext.getText(R.string.widget_transparency));
    // mapOf keeps insertion order, so rows appear as settings 0 to 3.
    this.labels = (Map)MapsKt.mapOf(new Pair[]{executionTime, taskIcons, hideOnCompletion, widgetTransparency});
    executionTime = TuplesKt.to(0, true);
    taskIcons = TuplesKt.to(1, true);
    hideOnCompletion = TuplesKt.to(2, true);
    widgetTransparency = TuplesKt.to(3, false);
    this.enabledStates = (Map)MapsKt.mapOf(new Pair[]{executionTime, taskIcons, hideOnCompletion, widgetTransparency});
  }
}
