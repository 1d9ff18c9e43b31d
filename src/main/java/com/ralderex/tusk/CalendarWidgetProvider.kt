/*
 * Drives a home-screen calendar widget. onUpdate and the options callback load settings into
 * companion-object fields, and buildRemoteViews turns those fields into a RemoteViews for each
 * widget id. Every tap in the widget comes back as a broadcast to this same provider. onReceive
 * switches on the action string, flips the shared flags and writes them to the WIDGET_SETTINGS
 * preferences; it then rebuilds all widgets, pushes a partial update or only asks a list to
 * reload. Task rows come from CalendarTasksService and settings rows from CalendarSettingsService,
 * and a tap on a task row edits the cached_task_events table in a SQLite file. All state sits in
 * the companion object, so every widget instance shares one selected day, one settings-screen flag
 * and one font scale.
 */
package com.ralderex.tusk

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import es.antonborri.home_widget.HomeWidgetProvider
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CalendarWidgetProvider : HomeWidgetProvider() {

    /**
     * Reads the stored settings and redraws every widget.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        // These values come from the widgetData preferences that HomeWidgetProvider passes in,
        // with the current field value as the default, so a missing key keeps whatever the field
        // already holds.
        premiumActive = widgetData.getBoolean("premiumIsActive", premiumActive)
        pendingTasksFirst = widgetData.getBoolean("pendingTasksFirst", pendingTasksFirst)
        // Unlike its neighbours, this flag is read from WIDGET_SETTINGS with a fixed default of
        // false, which is where the hidden-tasks toggle commits it.
        showHiddenTasks = getWidgetPreferences(context).getBoolean("showHiddenTasks", false)
        newDayStartMinutes = widgetData.getInt("newDayStartsAt", newDayStartMinutes)
        getWidgetPreferences(context).apply {
            showExecutionTime = getBoolean("showExecutionTime", showExecutionTime)
            showTaskIcons = getBoolean("showTaskIcons", showTaskIcons)
            hideOnCompletion = getBoolean("hideOnCompletion", hideOnCompletion)
            widgetTransparency = getBoolean("widgetTransparency", widgetTransparency)

            // The scale is stored as a Float and widened back, so 1.1 returns as about
            // 1.100000023841858; the later 0.1 steps and the 0.6 and 1.2 clamps absorb this.
            fontScale = getFloat("fontSize", fontScale.toFloat()).toDouble()
            // Copies hour24 (defaulting to true) and pendingTasksFirst from the shared data into
            // the provider's own file. Each edit().apply() is a separate asynchronous write.
            edit().putBoolean("hour24", widgetData.getBoolean("hour24", true)).apply()
            edit().putBoolean("pendingTasksFirst", pendingTasksFirst).apply()
        }
        // onDeleted later removes entries from this array.
        widgetIds = appWidgetIds
        // Each id gets its own RemoteViews because the adapter and click intents built for it
        // carry that id.
        for (appWidgetId in appWidgetIds) {
            val widget = buildRemoteViews(context, appWidgetId, appWidgetManager)
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, widget)
        }
    }

    /**
     * The data URI embeds the whole intent, action included. PendingIntent matching compares
     * action and data but not extras, so each action string yields its own broadcast even though
     * every request code is 0.
     */
    private fun buildActionIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, CalendarWidgetProvider::class.java).apply { this.action = action }
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * This is the provider's private preference file, separate from the widgetData preferences
     * handed to onUpdate.
     */
    private fun getWidgetPreferences(context: Context) = context.getSharedPreferences("WIDGET_SETTINGS", Context.MODE_PRIVATE)

    /**
     * Binds the list adapter first, then the header, day row, toggles, settings screen, fonts and
     * backgrounds, all from the current companion flags. The final notify targets whichever list
     * is showing, so its service rebuilds rows that may depend on changed flags.
     */
    private fun buildRemoteViews(context: Context, appWidgetId: Int, manager: AppWidgetManager): RemoteViews {
        val widget = RemoteViews(context.packageName, R.layout.calendar_layout)
        bindListAdapter(context, widget, appWidgetId)

        val intent = Intent(context, MainActivity::class.java)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // The logo opens MainActivity the same way the launcher does.
        widget.setOnClickPendingIntent(R.id.tusk_icon, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        widget.setOnClickPendingIntent(R.id.toggle_days_row, buildActionIntent(context, "com.ralderex.tusk.calendar.TOGGLE_SHOW_DAYS_ROW_ACTION"))

        bindDateHeader(context, widget)
        bindDayButtons(context, widget)
        bindHiddenTasksToggle(context, widget)
        bindSettingsScreen(context, widget)
        applyFontSizes(context, widget)
        applyBackgrounds(widget)

        manager.notifyAppWidgetViewDataChanged(appWidgetId, if (showSettings) R.id.settings_stack_view else R.id.stack_view)
        return widget
    }

    /**
     * This function updates all of the widgets.
     */
    private fun refreshWidgets(context: Context, manager: AppWidgetManager) {
        // Asks the manager for the live ids instead of trusting the widgetIds field, so every
        // placed instance is rebuilt.
        val widget = ComponentName(context, CalendarWidgetProvider::class.java)
        val ids = manager.getAppWidgetIds(widget)
        for (id in ids) manager.updateAppWidget(id, buildRemoteViews(context, id, manager))
    }

    /**
     * Converts a JSON object into a map; arrays become lists and JSON nulls become null.
     */
    private fun JSONObject.toMap(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        keys().asSequence().forEach {
            var x: Any? = get(it)
            if (x is JSONArray) {
                val array = x
                // An array is rewritten as an object keyed "0", "1", … so that nested values go
                // through the same conversion. For example, [5,{"a":1}] becomes
                // {"0":5,"1":{"a":1}} and then [5, {a=1}]. The order depends on keys() returning
                // the indices in insertion order.
                x = JSONObject((0 until array.length()).associate { index -> Pair(index.toString(), array.get(index)) }).toMap().values.toList()
            } else if (x is JSONObject) {
                x = x.toMap()
            } else if (x == JSONObject.NULL) {
                x = null
            }
            result[it] = x
        }
        return result
    }

    private fun bindDayButtons(context: Context, widget: RemoteViews) {
        // Starts at yesterday, so the nine buttons show the day of month for yesterday, today and
        // the next seven days.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, -1)

        val buttonIds = arrayOf(R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7, R.id.day8)
        var day = 0
        for(btnId in buttonIds) {
            val intent = Intent(context, CalendarWidgetProvider::class.java).apply {
                // Appending the index (e.g. SET_ACTIVE_DAY_ACTION3) keeps the nine PendingIntents
                // distinct. onReceive matches only the prefix and reads the index back from the
                // "day" extra; day++ is post-increment, so the extra equals the suffix.
                action = "com.ralderex.tusk.calendar.SET_ACTIVE_DAY_ACTION" + day
                this.data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME))
                this.putExtra("day", day++)
            }
            widget.setOnClickPendingIntent(btnId, PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            // The default-locale "d" pattern gives the bare day of month, e.g. "7".
            widget.setTextViewText(btnId, SimpleDateFormat("d").format(calendar.time))
            calendar.add(Calendar.DATE, 1)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        manager: AppWidgetManager?,
        appWidgetId: Int,
        bundle: Bundle?
    ) {
        try {
            super.onAppWidgetOptionsChanged(context, manager, appWidgetId, bundle)
            // Takes the maximum width option, which falls back to 0.0 when the manager or option
            // is absent. A zero width hides day5 to day8 and selects the compact header.
            widgetWidth = manager?.getAppWidgetOptions(appWidgetId)?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)?.toDouble() ?: 0.0
            // commit() writes synchronously, so bindDateHeader's re-read of widgetWidth during the
            // refresh below sees the new value.
            context?.let { getWidgetPreferences(it).edit().putFloat("widgetWidth", widgetWidth.toFloat()).commit() }
            if(manager != null && context != null) {
                refreshWidgets(context, manager)
            }
        }catch (error: Exception) {}
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        // Removes the deleted ids from the tracked array. The reset of showHiddenTasks touches
        // only memory; the stored flag is read back on the next onUpdate.
        if(appWidgetIds != null) widgetIds = widgetIds?.filterNot { appWidgetIds.contains(it) }?.toIntArray()
        showHiddenTasks = false
        super.onDeleted(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val manager = AppWidgetManager.getInstance(context)
        if (intent.action == "com.ralderex.tusk.calendar.UPDATE_CALENDAR_TASK") {
            // Both ids come from the tapped row. A subtask number of 0 targets the task itself,
            // and any task id of 0 or less skips all work, including the list reload.
            val taskEventId = intent.getIntExtra("com.ralderex.tusk.calendar.TASK_EVENT_ID", 0)
            val subTaskNum = intent.getIntExtra("com.ralderex.tusk.calendar.SUB_TASK_NUM", 0)
            if(taskEventId > 0) {
                try {
                    // OPEN_READWRITE does not create the file, so a missing database throws into
                    // the catch below and nothing is written.
                    val db = SQLiteDatabase.openDatabase("${context.applicationInfo.dataDir}/app_flutter/cache_bg.db", null, SQLiteDatabase.OPEN_READWRITE)
                    val taskEventStatus = intent.getStringExtra("com.ralderex.tusk.calendar.NEW_TASK_EVENT_STATUS")
                    if(subTaskNum == 0) {
                        // The field is re-read because this broadcast may run in a fresh process
                        // where the companion holds only its defaults.
                        hideOnCompletion = getWidgetPreferences(context).getBoolean("hideOnCompletion", hideOnCompletion)
                        val values = ContentValues().apply {
                            // updated is stamped with the current epoch milliseconds on every
                            // change.
                            put("updated", Calendar.getInstance().time.time)
                            val hidden = intent.getIntExtra("com.ralderex.tusk.calendar.NEW_TASK_EVENT_VISIBILITY", -1)
                            // An explicit visibility extra wins: hidden and status are both
                            // written, and a missing status extra is stored as NULL.
                            if(hidden >= 0) {
                                put("hidden", hidden)
                                put("status", taskEventStatus)
                            } else {
                                if (taskEventStatus != null) {
                                    put("status", taskEventStatus)
                                    // Without a visibility extra, status is written only when
                                    // present. Completing a task also hides it when
                                    // hideOnCompletion is on; for example, "completed" yields
                                    // status=completed and hidden=1.
                                    if (hideOnCompletion && taskEventStatus == "completed")
                                        put("hidden", true)
                                }
                            }
                        }
                        // A nonexistent id matches no row, so nothing changes.
                        db.update("cached_task_events", values, "id = ?", arrayOf("$taskEventId"))
                    } else {
                        val cursor = db.rawQuery("SELECT meta FROM cached_task_events WHERE id = ?", arrayOf("$taskEventId"))

                        if(cursor != null) {
                            cursor.moveToFirst()
                            // With no row or a NULL meta, getString or the JSONObject constructor
                            // throws and meta becomes empty. The update below then matches
                            // nothing.
                            val meta: Map<String, Any?> = try {
                                JSONObject(cursor.getString(0)).toMap()
                            } catch (ex: Exception) {
                                mapOf()
                            }
                            val mutableMap = meta.toMutableMap()
                            // completedSubTasks is kept as a JSON string inside meta, and the cast
                            // requires a String; any other type throws to the outer catch. The
                            // number is toggled: with "[1,3]", subtask 3 gives "[1]" and subtask 2
                            // gives "[1,3,2]".
                            val list: ArrayList<Int> = if(mutableMap["completedSubTasks"] == null) arrayListOf() else GsonBuilder().create().fromJson(mutableMap["completedSubTasks"] as String, object: TypeToken<ArrayList<Int>>() {}.type)
                            if(list.contains(subTaskNum)) list.remove(subTaskNum) else list.add(subTaskNum)
                            mutableMap["completedSubTasks"] = GsonBuilder().create().toJson(list)
                            val values = ContentValues().apply {
                                put("updated", Calendar.getInstance().time.time)
                                // The whole meta map is re-serialised, so other keys keep their
                                // converted values.
                                put("meta", GsonBuilder().create().toJson(mutableMap))
                            }
                            db.update("cached_task_events", values, "id = ?", arrayOf("$taskEventId"))
                        }
                        cursor.close()
                    }
                    db.close()
                } catch (e: Exception) { e.printStackTrace() }
                // The task list reloads even when the database step failed, so rows always re-read
                // the table.
                manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(ComponentName(context, CalendarWidgetProvider::class.java)), R.id.stack_view)
            }
        } else if (intent.action == "com.ralderex.tusk.calendar.UPDATE_SETTING") {
            // Rows supply an index: 0 toggles execution time, 1 task icons, 2 hide-on-completion
            // and 3 transparency. Any other value changes nothing but still reloads the settings
            // list.
            val settingId = intent.getIntExtra("com.ralderex.tusk.calendar.SETTING_ID", -1)
            if(settingId == 0) {
                showExecutionTime = !showExecutionTime
                getWidgetPreferences(context).edit().putBoolean("showExecutionTime", showExecutionTime).apply()
            } else if(settingId == 1) {
                showTaskIcons = !showTaskIcons
                getWidgetPreferences(context).edit().putBoolean("showTaskIcons", showTaskIcons).apply()
            } else if(settingId == 2) {
                hideOnCompletion = !hideOnCompletion
                getWidgetPreferences(context).edit().putBoolean("hideOnCompletion", hideOnCompletion).apply()
            } else if(settingId == 3) {
                widgetTransparency = !widgetTransparency
                getWidgetPreferences(context).edit().putBoolean("widgetTransparency", widgetTransparency).apply()

                // Only the backgrounds change, so a fresh RemoteViews carrying just those setInt
                // calls is merged into every widget rather than rebuilding it.
                val remote = RemoteViews(context.packageName, R.layout.calendar_layout)
                val widget = ComponentName(context, CalendarWidgetProvider::class.java)

                applyBackgrounds(remote)
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(widget), remote)
            }
            manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(ComponentName(context, CalendarWidgetProvider::class.java)), R.id.settings_stack_view)

        } else if (intent.action == "com.ralderex.tusk.calendar.TOGGLE_SHOW_HIDDEN_TASKS_ACTION") {
            // commit() stores the flag synchronously before the list reload is requested.
            showHiddenTasks = !showHiddenTasks
            getWidgetPreferences(context).edit().putBoolean("showHiddenTasks", showHiddenTasks).commit()
            val widget = ComponentName(context, CalendarWidgetProvider::class.java)
            val ids = manager.getAppWidgetIds(widget)
            val remote = RemoteViews(context.packageName, R.layout.calendar_layout)
            bindHiddenTasksToggle(context, remote)
            // The task list is reloaded only when it is on screen. The partial update then swaps
            // which of the two toggle buttons is visible.
            if(!showSettings) {
                manager.notifyAppWidgetViewDataChanged(ids, R.id.stack_view)
            }
            manager.partiallyUpdateAppWidget(ids, remote)
        } else if (intent.action == "com.ralderex.tusk.calendar.TOGGLE_SHOW_SETTINGS_ACTION") {
            showSettings = !showSettings
            // A full rebuild is needed because the adapter switches between the settings and tasks
            // services.
            refreshWidgets(context, manager)
        } else if (intent.action == "com.ralderex.tusk.calendar.INCREASE_FONT_SIZE_ACTION") {
            fontScale += 0.1
            // Clamps the scale to the 0.6 to 1.2 range in 0.1 steps. 1.0 plus two steps is
            // 1.2000000000000002, which the clamp snaps to 1.2.
            if(fontScale > 1.2) fontScale = 1.2
            getWidgetPreferences(context).edit().putFloat("fontSize", fontScale.toFloat()).commit()

            val remote = RemoteViews(context.packageName, R.layout.calendar_layout)
            val widget = ComponentName(context, CalendarWidgetProvider::class.java)
            val ids = manager.getAppWidgetIds(widget)

            applyFontSizes(context, remote)

            // The settings list reloads and the labels bound on the top-level layout are resized
            // through a partial update.
            manager.notifyAppWidgetViewDataChanged(ids, R.id.settings_stack_view)
            manager.partiallyUpdateAppWidget(ids, remote)
        } else if (intent.action == "com.ralderex.tusk.calendar.DECREASE_FONT_SIZE_ACTION") {
            fontScale -= 0.1
            if(fontScale < 0.6) fontScale = 0.6
            getWidgetPreferences(context).edit().putFloat("fontSize", fontScale.toFloat()).commit()

            val remote = RemoteViews(context.packageName, R.layout.calendar_layout)
            val widget = ComponentName(context, CalendarWidgetProvider::class.java)
            val ids = manager.getAppWidgetIds(widget)

            applyFontSizes(context, remote)

            manager.notifyAppWidgetViewDataChanged(ids, R.id.settings_stack_view)
            manager.partiallyUpdateAppWidget(ids, remote)
        } else if (intent.action == "com.ralderex.tusk.calendar.TOGGLE_SHOW_DAYS_ROW_ACTION") {
            showDaysRow = !showDaysRow
            // Collapsing or expanding the day row also leaves the settings screen.
            showSettings = false
            refreshWidgets(context, manager)
        } else if (intent.action?.startsWith("com.ralderex.tusk.calendar.SET_ACTIVE_DAY_ACTION") == true) {
            // The index runs from 0 (yesterday) to 8. A missing extra or a null bundle falls back
            // to 1, which is today.
            selectedDay = intent.extras?.getInt("day", 1) ?: 1
            refreshWidgets(context, manager)
        }
        // super dispatches the standard widget actions to onUpdate, onDeleted and the other
        // callbacks.
        super.onReceive(context, intent)
    }

    private fun applyFontSizes(context: Context, widget: RemoteViews) {
        // Sizes are the dimension pixels times fontScale. The hint size is scaled a further 1.1
        // but never drops below its base; with a 30 px base, scale 0.6 gives 19.8, which is raised
        // to 30, and scale 1.2 gives 39.6.
        val size = ((context.resources.getDimensionPixelSize(R.dimen.font_size)) * fontScale)
        var hintSize = (context.resources.getDimensionPixelSize(R.dimen.hint_font_size) * fontScale * 1.1)
        if(hintSize < (context.resources.getDimensionPixelSize(R.dimen.hint_font_size))) hintSize = context.resources.getDimensionPixelSize(R.dimen.hint_font_size).toDouble()
        widget.setTextViewTextSize(R.id.font_size_label, TypedValue.COMPLEX_UNIT_PX, size.toFloat())
        widget.setTextViewTextSize(R.id.empty_view_label, TypedValue.COMPLEX_UNIT_PX, size.toFloat())
        widget.setTextViewTextSize(R.id.widget_item, TypedValue.COMPLEX_UNIT_PX, size.toFloat())
        widget.setTextViewTextSize(R.id.requires_premium_label, TypedValue.COMPLEX_UNIT_PX, size.toFloat())
        widget.setTextViewTextSize(R.id.widget_item_exec_time, TypedValue.COMPLEX_UNIT_PX, hintSize.toFloat())
    }

    private fun bindDateHeader(context: Context, widget: RemoteViews) {
        // The stored width is already in dp, e.g. 140 shows day5 and day6 but hides day7 and
        // day8.
        widgetWidth =
            getWidgetPreferences(context).getFloat("widgetWidth", widgetWidth.toFloat())
                .toDouble()

        if (!showDaysRow) {
            widget.setViewVisibility(R.id.days_row, View.GONE)
            // An up arrow marks a collapsed row and a down arrow an expanded one.
            widget.setTextViewCompoundDrawablesRelative(R.id.toggle_days_row, 0, 0, R.drawable.ic_arrow_up_circle, 0)
        } else {
            widget.setViewVisibility(R.id.days_row, View.VISIBLE)
            widget.setTextViewCompoundDrawablesRelative(R.id.toggle_days_row, 0, 0, R.drawable.ic_arrow_down_circle, 0)

            var d = 0
            val ids = arrayOf(R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7, R.id.day8)
            for(id in ids) {
                // d is incremented before the test, so d - 1 is the button index. With selectedDay
                // 1, day1 (today) gets the active circle.
                d++
                widget.setInt(id, "setBackgroundResource", if(selectedDay == d - 1) R.drawable.day_circle_active else R.drawable.day_circle)
            }

            for(id in arrayOf(R.id.day5, R.id.dayd5)) {
                // Width thresholds: below 80 only day0 to day4 show, 80 adds day5, 135 adds day6,
                // and 175 adds day7 and day8. The matching dayd views follow their buttons.
                widget.setViewVisibility(id, if(widgetWidth >= 80.0) View.VISIBLE else View.GONE)
            }
            for(id in arrayOf(R.id.day6, R.id.dayd6)) {
                widget.setViewVisibility(id, if(widgetWidth >= 135.0) View.VISIBLE else View.GONE)
            }
            for(id in arrayOf(R.id.day7, R.id.dayd7, R.id.day8, R.id.dayd8)) {
                widget.setViewVisibility(id, if(widgetWidth >= 175.0) View.VISIBLE else View.GONE)
            }
        }

        val text: String
        // Below 84 dp the header always shows a date in the compact size; for example, selectedDay
        // 4 shows the date three days after today.
        if(widgetWidth < 84.0) {
            text = Calendar.getInstance().apply {
                this.add(Calendar.DATE, selectedDay - 1)
            }.let { SimpleDateFormat("MMM d", context.resources.configuration.locale).format(it.time).capitalize(context.resources.configuration.locale) }
            widget.setTextViewTextSize(R.id.toggle_days_row, TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelSize(R.dimen.header_size_compact).toFloat())
        } else {
            widget.setTextViewTextSize(R.id.toggle_days_row, TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelSize(R.dimen.header_size).toFloat())
            // Wider widgets use the words for yesterday, today and tomorrow for indices 0 to 2,
            // and a date for higher indices.
            text = when (selectedDay) {
                0 -> context.resources.getString(R.string.cw_yesterday)
                1 -> context.resources.getString(R.string.cw_today)
                2 -> context.resources.getString(R.string.cw_tomorrow)
                else -> {
                    Calendar.getInstance().apply {
                        this.add(Calendar.DATE, selectedDay - 1)
                    }.let { SimpleDateFormat("MMM d", context.resources.configuration.locale).format(it.time).capitalize(context.resources.configuration.locale) }
                }
            }
        }
        // The text is lowercased and then only its first letter is capitalised, so "MAR 5" becomes
        // "Mar 5". This applies to the string resources too.
        widget.setTextViewText(R.id.toggle_days_row, text.lowercase(Locale.ROOT).capitalize(Locale.ROOT))
    }

    private fun bindHiddenTasksToggle(context: Context, widget: RemoteViews) {
        // Only the visible button of the pair is given the click; both send the same toggle
        // action.
        if(showHiddenTasks) {
            widget.setViewVisibility(R.id.show_hidden_tasks, View.GONE)
            widget.setViewVisibility(R.id.hide_hidden_tasks, View.VISIBLE)
            widget.setOnClickPendingIntent(R.id.hide_hidden_tasks, buildActionIntent(context, "com.ralderex.tusk.calendar.TOGGLE_SHOW_HIDDEN_TASKS_ACTION"))
        } else {
            widget.setViewVisibility(R.id.show_hidden_tasks, View.VISIBLE)
            widget.setViewVisibility(R.id.hide_hidden_tasks, View.GONE)
            widget.setOnClickPendingIntent(R.id.show_hidden_tasks, buildActionIntent(context, "com.ralderex.tusk.calendar.TOGGLE_SHOW_HIDDEN_TASKS_ACTION"))
        }
    }

    private fun bindSettingsScreen(context: Context, widget: RemoteViews) {
        // The settings button is bound in both states, so it flips between the screens. The font
        // buttons are bound only while the settings screen shows.
        widget.setOnClickPendingIntent(R.id.open_settings, buildActionIntent(context, "com.ralderex.tusk.calendar.TOGGLE_SHOW_SETTINGS_ACTION"))

        if(showSettings) {
            widget.setViewVisibility(R.id.main_screen, View.GONE)
            widget.setViewVisibility(R.id.settings_screen, View.VISIBLE)

            widget.setOnClickPendingIntent(R.id.increase_font_size, buildActionIntent(context, "com.ralderex.tusk.calendar.INCREASE_FONT_SIZE_ACTION"))
            widget.setOnClickPendingIntent(R.id.decrease_font_size, buildActionIntent(context, "com.ralderex.tusk.calendar.DECREASE_FONT_SIZE_ACTION"))

        } else {
            widget.setViewVisibility(R.id.main_screen, View.VISIBLE)
            widget.setViewVisibility(R.id.settings_screen, View.GONE)
        }
    }

    private fun bindListAdapter(context: Context, widget: RemoteViews, appWidgetId: Int) {
        if(showSettings) {
            // The data URI carries the widget-id extra because intent matching ignores extras.
            // Without it, every widget would share one adapter factory.
            val adapter = Intent(context, CalendarSettingsService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            widget.setRemoteAdapter(appWidgetId, R.id.settings_stack_view, adapter)
            widget.setEmptyView(R.id.settings_stack_view, R.id.empty_setting_view)

            widget.setViewVisibility(R.id.settings_stack_view, View.VISIBLE)

            val listClick = Intent(context, CalendarWidgetProvider::class.java).apply {
                action = "com.ralderex.tusk.calendar.UPDATE_SETTING"
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            // The template broadcasts UPDATE_SETTING, and each row's fill-in intent adds the
            // setting index.
            widget.setPendingIntentTemplate(R.id.settings_stack_view, PendingIntent.getBroadcast(context, 0,
                listClick, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        } else if(premiumActive) {
            val adapter = Intent(context, CalendarTasksService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            widget.setRemoteAdapter(appWidgetId, R.id.stack_view, adapter)
            widget.setEmptyView(R.id.stack_view, R.id.empty_view)

            // With premium, the tasks adapter feeds stack_view, the premium notice is hidden and
            // row taps broadcast UPDATE_CALENDAR_TASK.
            widget.setViewVisibility(R.id.requires_premium, View.GONE)

            val listClick = Intent(context, CalendarWidgetProvider::class.java).apply {
                action = "com.ralderex.tusk.calendar.UPDATE_CALENDAR_TASK"
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            widget.setPendingIntentTemplate(R.id.stack_view, PendingIntent.getBroadcast(context, 0,
                listClick, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        } else {
            val adapter = Intent(context, CalendarTasksService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            // Without premium, the tasks adapter is attached to the premium-notice view instead
            // and the empty view is hidden.
            widget.setRemoteAdapter(appWidgetId, R.id.requires_premium, adapter)

            widget.setViewVisibility(R.id.requires_premium, View.VISIBLE)
            widget.setViewVisibility(R.id.empty_view, View.GONE)
        }
    }

    private fun applyBackgrounds(widget: RemoteViews) {
        // Opaque drawables are the defaults, and the transparent set replaces all four together.
        // The settings screen, premium notice and empty view share one card background.
        var bg = R.drawable.card_even
        var headerBg = R.drawable.calendar_header_bg
        var tuskIcon = R.drawable.tusk
        var daysRows = R.drawable.day_rows_panel
        if (widgetTransparency) {
            bg = R.drawable.card_transparent_even
            headerBg = R.drawable.calendar_header_bg_transparent
            tuskIcon = R.drawable.tusk_transparent
            daysRows = R.drawable.day_rows_panel_transparent
        }
        widget.setInt(R.id.settings_screen, "setBackgroundResource", bg)
        widget.setInt(R.id.days_row, "setBackgroundResource", daysRows)
        widget.setInt(R.id.widget_header, "setBackgroundResource", headerBg)
        widget.setInt(R.id.tusk_icon, "setBackgroundResource", tuskIcon)
        widget.setInt(R.id.requires_premium, "setBackgroundResource", bg)
        widget.setInt(R.id.empty_view, "setBackgroundResource", bg)
    }

    /**
     * Shared by every widget instance and every broadcast handled in this process. The fields
     * return to these defaults when the process restarts, which is why several handlers re-read
     * preferences. selectedDay is an index from 0 to 8, widgetWidth is in dp and fontScale stays
     * between 0.6 and 1.2.
     */
    companion object {
        var premiumActive = false
        var selectedDay = 1
        var newDayStartMinutes = 0
        var widgetIds: IntArray? = intArrayOf()
        var showHiddenTasks = false
        var pendingTasksFirst = false
        var showDaysRow = false
        var showSettings = false
        var showTaskIcons = true
        var hideOnCompletion = false
        var showExecutionTime = true
        var widgetTransparency = false
        var widgetWidth = 0.0
        var fontScale = 1.0
    }
}
