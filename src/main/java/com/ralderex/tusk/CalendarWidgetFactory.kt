/*
 * Supplies the rows of a home-screen collection widget that lists one day's task events, read from
 * a SQLite cache file in the app's data directory. Each onDataSetChanged runs reloadTasks. It
 * reads display settings from shared preferences, queries and filters the day's rows, then reuses
 * or builds a RemoteViews per task through buildTaskView and applyItemLayout. Pending tasks' sub
 * tasks are expanded into extra rows, and everything is sorted and shaded. getCount, getViewAt,
 * getItemId and getLoadingView read only the resulting tasks list, so they reflect the last reload
 * that finished. Each row carries fill-in intents with the widget id, task id, sub task number and
 * the status or visibility a tap should apply.
 */
package com.ralderex.tusk

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.floor
import model.TaskEvent
import model.TaskEventItem
import org.json.JSONArray
import org.json.JSONObject

class CalendarWidgetFactory(
    private val context: Context,
    private val intent: Intent) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Falls back to AppWidgetManager.INVALID_APPWIDGET_ID when the intent has no id; the value is
     * copied into every fill-in intent as "widgetId".
     */
    private val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    /**
     * Set at the end of each reload to the first row's views, or null when the day has no rows.
     */
    private var loadingView: RemoteViews? = null
    /**
     * Holds the rows from the previous reload so unchanged parent tasks can reuse their already
     * built RemoteViews instead of being rebuilt.
     */
    private var tasks = mutableListOf<TaskEventItem>()
    /**
     * Multiplier applied to the font_size dimension for task titles.
     */
    private var fontSize: Double = 1.0
    private var transparent: Boolean = false
    /**
     * The last* fields keep the settings used to build the cached rows. lastFontSize starts at
     * 0.0, which differs from any stored size, so the first reload always counts as a settings
     * change.
     */
    private var lastTransparent: Boolean = false
    private var hour24: Boolean = true
    private var showExecutionTime = true
    private var showTaskIcons = true
    private var hideOnCompletion = false
    private var lastHour24 = true
    private var lastShowTaskIcons = true
    private var lastShowExecutionTime = true
    private var lastFontSize: Double = 0.0

    /**
     * Maps a task's meta "color" value to the background drawable of its icon column when the
     * widget is opaque. A colour not listed here falls back to the "0xff9ba4e0_0xff9ba4e0" entry
     * in buildTaskView.
     */
    private val colorMap: Map<String, Int> = mapOf(
        "0xff7b8bb7_0xff8764b1" to R.drawable.icon_0xff7b8bb7_0xff8764b1,
        "0xff8dcdf5_0xff8dcdf5" to R.drawable.icon_0xff8dcdf5_0xff8dcdf5,
        "0xff9ba4e0_0xff9ba4e0" to R.drawable.icon_0xff9ba4e0_0xff9ba4e0,
        "0xff50a7c2_0xffb7f8db" to R.drawable.icon_0xff50a7c2_0xffb7f8db,
        "0xff90a1b5_0xff576886" to R.drawable.icon_0xff90a1b5_0xff576886,
        "0xff94e3ca_0xff3a8de1" to R.drawable.icon_0xff94e3ca_0xff3a8de1,
        "0xffa3e4d7_0xffa3e4d7" to R.drawable.icon_0xffa3e4d7_0xffa3e4d7,
        "0xffabebc6_0xffabebc6" to R.drawable.icon_0xffabebc6_0xffabebc6,
        "0xffabecd6_0xfffbed96" to R.drawable.icon_0xffabecd6_0xfffbed96,
        "0xffaeb6bf_0xffaeb6bf" to R.drawable.icon_0xffaeb6bf_0xffaeb6bf,
        "0xffb9e29c_0xffb9e29c" to R.drawable.icon_0xffb9e29c_0xffb9e29c,
        "0xffc6def1_0xffc6def1" to R.drawable.icon_0xffc6def1_0xffc6def1,
        "0xffcef4f6_0xff80a3f3" to R.drawable.icon_0xffcef4f6_0xff80a3f3,
        "0xffd5dbdb_0xffd5dbdb" to R.drawable.icon_0xffd5dbdb_0xffd5dbdb,
        "0xffd7bde2_0xffd7bde2" to R.drawable.icon_0xffd7bde2_0xffd7bde2,
        "0xffe4efe9_0xff93a5cf" to R.drawable.icon_0xffe4efe9_0xff93a5cf,
        "0xffe5ea87_0xff68c66b" to R.drawable.icon_0xffe5ea87_0xff68c66b,
        "0xfff2c6de_0xfff2c6de" to R.drawable.icon_0xfff2c6de_0xfff2c6de,
        "0xfff4f5f6_0xff507192" to R.drawable.icon_0xfff4f5f6_0xff507192,
        "0xfff6f7f9_0xffbfcee6" to R.drawable.icon_0xfff6f7f9_0xffbfcee6,
        "0xfff8fafa_0xfff8fafa" to R.drawable.icon_0xfff8fafa_0xfff8fafa,
        "0xfff15064_0xffbd3527" to R.drawable.icon_0xfff15064_0xffbd3527,
        "0xfff98578_0xfff98578" to R.drawable.icon_0xfff98578_0xfff98578,
        "0xfffaedcb_0xfffaedcb" to R.drawable.icon_0xfffaedcb_0xfffaedcb,
        "0xfffbc2eb_0xffa18cd1" to R.drawable.icon_0xfffbc2eb_0xffa18cd1,
        "0xfffbed96_0xffc86600" to R.drawable.icon_0xfffbed96_0xffc86600,
        "0xfffdbed0_0xff61bcff" to R.drawable.icon_0xfffdbed0_0xff61bcff,
        "0xfffdfcfb_0xffe2d1c3" to R.drawable.icon_0xfffdfcfb_0xffe2d1c3,
        "0xfffecfef_0xffff9a9e" to R.drawable.icon_0xfffecfef_0xffff9a9e,
        "0xffffd6ba_0xffffd6ba" to R.drawable.icon_0xffffd6ba_0xffffd6ba,
        "0xffffde79_0xffffde79" to R.drawable.icon_0xffffde79_0xffffde79,
        "0xffffecd2_0xfffcb69f" to R.drawable.icon_0xffffecd2_0xfffcb69f,
        "0xfffff7c5_0xffffa000" to R.drawable.icon_0xfffff7c5_0xffffa000,
        "0xfffbed96_0xffc76600" to R.drawable.icon_0xfffbed96_0xffc76600,
        "transparent" to R.drawable.icon_transparent
    )

    /**
     * Same keys as colorMap, but pointing at the variants used when widgetTransparency is on;
     * "transparent" maps to the same drawable in both maps.
     */
    private val transparentColorMap: Map<String, Int> = mapOf(
        "0xff7b8bb7_0xff8764b1" to R.drawable.icon_0xff7b8bb7_0xff8764b1_tr,
        "0xff8dcdf5_0xff8dcdf5" to R.drawable.icon_0xff8dcdf5_0xff8dcdf5_tr,
        "0xff9ba4e0_0xff9ba4e0" to R.drawable.icon_0xff9ba4e0_0xff9ba4e0_tr,
        "0xff50a7c2_0xffb7f8db" to R.drawable.icon_0xff50a7c2_0xffb7f8db_tr,
        "0xff90a1b5_0xff576886" to R.drawable.icon_0xff90a1b5_0xff576886_tr,
        "0xff94e3ca_0xff3a8de1" to R.drawable.icon_0xff94e3ca_0xff3a8de1_tr,
        "0xffa3e4d7_0xffa3e4d7" to R.drawable.icon_0xffa3e4d7_0xffa3e4d7_tr,
        "0xffabebc6_0xffabebc6" to R.drawable.icon_0xffabebc6_0xffabebc6_tr,
        "0xffabecd6_0xfffbed96" to R.drawable.icon_0xffabecd6_0xfffbed96_tr,
        "0xffaeb6bf_0xffaeb6bf" to R.drawable.icon_0xffaeb6bf_0xffaeb6bf_tr,
        "0xffb9e29c_0xffb9e29c" to R.drawable.icon_0xffb9e29c_0xffb9e29c_tr,
        "0xffc6def1_0xffc6def1" to R.drawable.icon_0xffc6def1_0xffc6def1_tr,
        "0xffcef4f6_0xff80a3f3" to R.drawable.icon_0xffcef4f6_0xff80a3f3_tr,
        "0xffd5dbdb_0xffd5dbdb" to R.drawable.icon_0xffd5dbdb_0xffd5dbdb_tr,
        "0xffd7bde2_0xffd7bde2" to R.drawable.icon_0xffd7bde2_0xffd7bde2_tr,
        "0xffe4efe9_0xff93a5cf" to R.drawable.icon_0xffe4efe9_0xff93a5cf_tr,
        "0xffe5ea87_0xff68c66b" to R.drawable.icon_0xffe5ea87_0xff68c66b_tr,
        "0xfff2c6de_0xfff2c6de" to R.drawable.icon_0xfff2c6de_0xfff2c6de_tr,
        "0xfff4f5f6_0xff507192" to R.drawable.icon_0xfff4f5f6_0xff507192_tr,
        "0xfff6f7f9_0xffbfcee6" to R.drawable.icon_0xfff6f7f9_0xffbfcee6_tr,
        "0xfff8fafa_0xfff8fafa" to R.drawable.icon_0xfff8fafa_0xfff8fafa_tr,
        "0xfff15064_0xffbd3527" to R.drawable.icon_0xfff15064_0xffbd3527_tr,
        "0xfff98578_0xfff98578" to R.drawable.icon_0xfff98578_0xfff98578_tr,
        "0xfffaedcb_0xfffaedcb" to R.drawable.icon_0xfffaedcb_0xfffaedcb_tr,
        "0xfffbc2eb_0xffa18cd1" to R.drawable.icon_0xfffbc2eb_0xffa18cd1_tr,
        "0xfffbed96_0xffc86600" to R.drawable.icon_0xfffbed96_0xffc86600_tr,
        "0xfffdbed0_0xff61bcff" to R.drawable.icon_0xfffdbed0_0xff61bcff_tr,
        "0xfffdfcfb_0xffe2d1c3" to R.drawable.icon_0xfffdfcfb_0xffe2d1c3_tr,
        "0xfffecfef_0xffff9a9e" to R.drawable.icon_0xfffecfef_0xffff9a9e_tr,
        "0xffffd6ba_0xffffd6ba" to R.drawable.icon_0xffffd6ba_0xffffd6ba_tr,
        "0xffffde79_0xffffde79" to R.drawable.icon_0xffffde79_0xffffde79_tr,
        "0xffffecd2_0xfffcb69f" to R.drawable.icon_0xffffecd2_0xfffcb69f_tr,
        "0xfffff7c5_0xffffa000" to R.drawable.icon_0xfffff7c5_0xffffa000_tr,
        "0xfffbed96_0xffc76600" to R.drawable.icon_0xfffbed96_0xffc76600_tr,
        "transparent" to R.drawable.icon_transparent
    )

    /**
     * Emoji icons are stored as "e:" followed by the emoji text; anything else is treated as a
     * drawable name.
     */
    private fun isEmojiIcon(image: String): Boolean = image[1] == ':' && image.startsWith("e:")


    /**
     * Converts scale-independent pixels using the device display metrics and truncates toward
     * zero, so 1.5 sp at a 2.0 scale gives 3 px.
     */
    private fun spToPx(sp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Recursively turns a JSONObject into Kotlin maps and lists. JSONObject.NULL becomes null and
     * nested objects become maps. An array is converted by wrapping its elements in an object
     * keyed "0", "1", … and taking that object's values, so objects and arrays inside arrays are
     * converted too.
     */
    private fun jsonToMap(json: JSONObject): Map<String, Any?> {
        return json.keys().asSequence().associateWith {
            when (val value = json[it]) {
                is JSONArray -> {
                    val map = (0 until value.length()).associate { Pair(it.toString(), value[it]) }
                    jsonToMap(JSONObject(map)).values.toList()
                }
                is JSONObject -> jsonToMap(value)
                JSONObject.NULL -> null
                else -> value
            }
        }
    }

    /**
     * Rebuilds this.tasks for the selected day. Any exception is printed and leaves this.tasks and
     * loadingView as they were, so the widget keeps showing the previous list.
     */
    private fun reloadTasks() {
        // All display settings are re-read on every reload, so a preference change shows up at the
        // next onDataSetChanged.
        val prefs = context.getSharedPreferences("WIDGET_SETTINGS", Context.MODE_PRIVATE);
        fontSize = prefs.getFloat("fontSize", 1.0F).toDouble()
        hour24 = prefs.getBoolean("hour24", true)
        showExecutionTime = prefs.getBoolean("showExecutionTime", true)
        showTaskIcons = prefs.getBoolean("showTaskIcons", true)
        transparent = prefs.getBoolean("widgetTransparency", false)
        hideOnCompletion = prefs.getBoolean("hideOnCompletion", false)
        try {
            SystemClock.sleep(100)
            val now = Calendar.getInstance()
            // before the configured start of the day the previous date is still shown
            if (now.time.hours * 60 + now.time.minutes < CalendarWidgetProvider.newDayStartMinutes) {
                now.add(Calendar.DATE, -1)
            }
            // Opened read-only, so the widget never writes to the cache.
            val cacheDatabase = SQLiteDatabase.openDatabase(context.applicationInfo.dataDir + "/app_flutter/cache_bg.db", null, SQLiteDatabase.OPEN_READONLY);
            // selectedDay counts from 1 for the current day. For example, selectedDay 3 moves two
            // days forward from the date chosen above.
            now.add(Calendar.DATE, CalendarWidgetProvider.selectedDay - 1);
            // Builds the exact text stored in the date column, a yyyy-MM-dd day plus a fixed
            // midnight suffix; Locale.US keeps the digits ASCII whatever the device locale.
            val dateKey = "${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.getTime())}T00:00:00.000"
            // grp is 1 for tasks timed at or after the day's start minute and 0 otherwise, and it
            // sorts first. With newDayStartMinutes 240, a task at 300 gets 1 and one at 120 gets
            // 0. An untimed task (time 0) gets 0 whenever the start minute is above zero. Inside
            // each group the rows follow ordering, then num, then name.
            val query = cacheDatabase.rawQuery("SELECT id, name, status, hidden, time, num, meta, ordering, CASE WHEN time - ? >= 0 THEN 1 ELSE 0 END AS grp FROM cached_task_events WHERE date = ? ORDER BY grp DESC, ordering ASC, num ASC, name ASC", arrayOf("${CalendarWidgetProvider.newDayStartMinutes}", dateKey))
            var tasks = mutableListOf<TaskEvent>()
            var rowIndex = 0
            if (query != null) while (query.moveToNext()){
                // Meta that is missing or not a valid JSON object yields an empty map, so the row
                // is still shown.
                var meta = try { jsonToMap(JSONObject(query.getString(6))).toMutableMap() } catch (e: Exception) { mutableMapOf() }

                val task = TaskEvent(query.getInt(0), query.getString(1), query.getString(2), query.getInt(3) == 1, query.getInt(4), query.getInt(5), meta, rowIndex, 0, query.getInt(6))
                // && binds tighter than ||, so either condition skips the row. A repeated untimed
                // pending count task that follows a pending task of the same name is dropped. Rows
                // marked showInWidget false are also dropped. Skipped rows do not advance rowIndex.
                if (task.num > 0 && task.time == 0 && task.status == "pending" && tasks.isNotEmpty() && tasks.last().name == task.name && tasks.last().status == "pending" || meta.containsKey("showInWidget") && meta["showInWidget"] == false) continue

                // subTasks arrives as a JSON array stored in a string. It is replaced in place by
                // an ArrayList<String>, which applyItemLayout and the expansion loop below cast
                // to.
                if (meta.containsKey("subTasks")) {
                    meta["subTasks"] = GsonBuilder().create().fromJson<ArrayList<String>>(meta["subTasks"] as String, object : TypeToken<ArrayList<String>>() {}.type)
                }
                tasks.add(task)
                rowIndex++;
            }
            query.close();
            cacheDatabase.close();
            // Hidden rows are dropped only after the query loop, so they have already used up a
            // rowIndex; position is reassigned from the list index further down anyway.
            val showHiddenTasks = prefs.getBoolean("showHiddenTasks", false)
            if (!showHiddenTasks) tasks.removeAll { it.hidden }
            var newTasks = mutableListOf<TaskEventItem>()
            // A change to any setting that affects how a row looks empties the cache, so every row
            // is rebuilt with the new settings instead of reusing old views.
            if (lastFontSize != fontSize || lastShowExecutionTime != showExecutionTime || lastShowTaskIcons != showTaskIcons || lastHour24 != hour24 || lastTransparent != transparent) {
                lastFontSize = fontSize;  lastShowExecutionTime = showExecutionTime; lastShowTaskIcons = showTaskIcons; lastHour24 = hour24; lastTransparent = transparent; this.tasks.clear()
            }
            // sortedBy on a Boolean puts false before true, so every non-completed task moves
            // ahead of the completed ones. The sort is stable, so each part keeps the query order.
            if (prefs.getBoolean("pendingTasksFirst", false) && tasks.size > 1) tasks = tasks.sortedBy { it.status == "completed" }.toMutableList()

            for (task in tasks) {
                // A cached parent row equal to the new task keeps its old RemoteViews and only
                // takes the fresh meta. Sub task rows are never reused here; they are rebuilt
                // below on every reload.
                val ogTask = this.tasks.firstOrNull { it.task == task && it.task.subTaskNum == 0 }

                if (ogTask == null) {
                    newTasks.add(TaskEventItem(task, buildTaskView(task)))
                } else {
                    ogTask.task.meta = task.meta
                    newTasks.add(ogTask)
                }
            }

            // A separate copy, so sub task rows can be appended while newTasks is being iterated.
            var allTasks = newTasks.toMutableList();

            for (parent in newTasks.withIndex()) {
                // Position becomes the row's index after filtering and sorting; sub tasks copy it
                // from their parent.
                parent.value.task.position = parent.index
                // Only pending parents are expanded; completed or other statuses show as a single
                // row.
                if (parent.value.task.status != "pending" || !parent.value.task.meta.containsKey("subTasks")) continue
                // completedSubTasks is a JSON string of 1-based sub task numbers. For example,
                // "[1,3]" marks the first and third sub tasks as completed.
                var completedTasks = if (parent.value.task.meta["completedSubTasks"] == null) arrayListOf<Int>() else GsonBuilder().create().fromJson<ArrayList<Int>>(parent.value.task.meta["completedSubTasks"] as String, object : TypeToken<ArrayList<Int>>() {}.type)

                for (i in (parent.value.task.meta["subTasks"] as ArrayList<String>).withIndex()) {
                    // Numbers start at 1 because subTaskNum 0 marks a parent row throughout this
                    // class.
                    var number = i.index + 1;
                    // A sub task shares its parent's id, hidden flag, time, num, meta and position
                    // and differs only by name, status and number; getItemId and the sort key tell
                    // it apart through the number.
                    var subTask = TaskEvent(parent.value.task.id, i.value, if (completedTasks.contains(number)) "completed" else "pending", parent.value.task.hidden, parent.value.task.time, parent.value.task.num, parent.value.task.meta, parent.value.task.position, number);
                    // Completed sub tasks are left out only when hideOnCompletion is on and hidden
                    // tasks are not being shown.
                    if (!showHiddenTasks && hideOnCompletion && completedTasks.contains(number)) continue
                    val subTaskView = buildTaskView(subTask);
                    allTasks.add(TaskEventItem(subTask, subTaskView));
                }
            }

            // sub tasks are placed right after their parent task
            if (allTasks.size > 1) allTasks = allTasks.sortedBy { it.task.group * 100000 + it.task.position * 1000 + it.task.subTaskNum }.toMutableList()

            // Background alternates by parent position, and sub tasks carry their parent's
            // position, so a parent and its sub tasks share one shade. Positions 0 and 2 get the
            // even card and 1 the odd card, each in its transparent form when that setting is on.
            for (task in allTasks) {
                if (task.task.position % 2 == 0) {
                    when (transparent) {
                        true -> task.views.setInt(R.id.calendar_item, "setBackgroundResource", R.drawable.card_transparent_even)
                        false -> task.views.setInt(R.id.calendar_item, "setBackgroundResource", R.drawable.card_even)
                    }
                } else {
                    when (transparent) {
                        true -> task.views.setInt(R.id.calendar_item, "setBackgroundResource", R.drawable.card_transparent_odd)
                        false -> task.views.setInt(R.id.calendar_item, "setBackgroundResource", R.drawable.card_odd)
                    }
                }
            }
            // Swapped in as a whole at the end, so the read-only callbacks never see a half-built
            // list.
            this.tasks = allTasks;
            loadingView = if (allTasks.isNotEmpty()) this.tasks.first().views else null;
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Sets the row parts shared by parents and sub tasks: check icons, text size, padding, status
     * icon visibility, and the status a tap should request. A completed task asks for "pending",
     * or "skipped" when hidden; every other status asks for "completed".
     */
    private fun applyItemLayout(views: RemoteViews, task: TaskEvent) {
        val eventIntent = Intent()
        eventIntent.putExtra("widgetId", appWidgetId)
        eventIntent.putExtra("com.ralderex.tusk.calendar.TASK_EVENT_ID", task.id)
        eventIntent.putExtra("com.ralderex.tusk.calendar.SUB_TASK_NUM", task.subTaskNum)
        // Both columns are zeroed first because only one view gets padding at the end, depending
        // on the branch.
        views.setViewPadding(R.id.widget_item_icon_column, 0, 0, 0, 0)
        views.setViewPadding(R.id.widget_item_status_column, 0, 0, 0, 0)

        //set paddings
        val paddedViewId: Int
        val paddingTop: Int
        val paddingBottom: Int
        if (task.subTaskNum > 0) {
            views.setImageViewResource(R.id.widget_item_unchecked, R.drawable.ic_square)
            views.setImageViewResource(R.id.widget_item_checked, R.drawable.ic_check_square)
            views.setViewVisibility(R.id.calendar_item_height, View.GONE)
            // Sub task titles are drawn at 0.8 of the parent title size; this call overrides the
            // size set earlier in buildTaskView.
            views.setTextViewTextSize(R.id.widget_item, TypedValue.COMPLEX_UNIT_PX , (context.getResources().getDimensionPixelSize(R.dimen.font_size) * fontSize * 0.8).toFloat())
            // the last sub task of a task gets extra space below it
            if ((task.meta["subTasks"] as ArrayList<*>).size == task.subTaskNum) {
                views.setViewPadding(R.id.widget_title_wrapper, 0, spToPx(1.5F), 0, spToPx(6.0F))
                paddingTop = 0
                views.setViewPadding(R.id.widget_item_status_column, 0, 0, 0, spToPx(4.5F))
                paddedViewId = R.id.widget_item_icon_column
                paddingBottom = spToPx(4.5F)
            } else {
                paddedViewId = R.id.widget_title_wrapper
                paddingTop = spToPx(1.5F)
                paddingBottom = spToPx(1.5F)
            }
        } else {
            views.setImageViewResource(R.id.widget_item_unchecked, R.drawable.ic_clock)
            views.setImageViewResource(R.id.widget_item_checked, R.drawable.ic_check_circle)
            views.setTextViewTextSize(R.id.widget_item, TypedValue.COMPLEX_UNIT_PX , (context.getResources().getDimensionPixelSize(R.dimen.font_size) * fontSize).toFloat())
            // A pending parent with sub tasks hides the height spacer so its sub task rows sit
            // directly under it.
            if (task.meta.containsKey("subTasks") && task.status == "pending") views.setViewVisibility(R.id.calendar_item_height, View.GONE) else views.setViewVisibility(R.id.calendar_item_height, View.VISIBLE)

            paddingTop = spToPx(4.0F)
            paddingBottom = spToPx(4.0F)
            paddedViewId = R.id.widget_title_wrapper
        }

        // Applies the single padding chosen by the branches above.
        views.setViewPadding(paddedViewId, 0, paddingTop, 0, paddingBottom)

        //set visibility
        if (task.status == "completed") {
            views.setViewVisibility(R.id.widget_item_checked, View.VISIBLE)
            views.setViewVisibility(R.id.widget_item_unchecked, View.GONE)
            views.setViewVisibility(R.id.widget_item_skipped, View.GONE)
            if (task.hidden) {
                eventIntent.putExtra("com.ralderex.tusk.calendar.NEW_TASK_EVENT_STATUS", "skipped")
            } else {
                eventIntent.putExtra("com.ralderex.tusk.calendar.NEW_TASK_EVENT_STATUS", "pending")
            }
        } else {
            if (task.status == "pending") {
                views.setViewVisibility(R.id.widget_item_checked, View.GONE)
                views.setViewVisibility(R.id.widget_item_unchecked, View.VISIBLE)
                views.setViewVisibility(R.id.widget_item_skipped, View.GONE)
            } else {
                views.setViewVisibility(R.id.widget_item_checked, View.GONE)
                views.setViewVisibility(R.id.widget_item_unchecked, View.GONE)
                views.setViewVisibility(R.id.widget_item_skipped, View.VISIBLE)
            }
            // Both pending and skipped rows request "completed", so a tap on a skipped row
            // completes it.
            eventIntent.putExtra("com.ralderex.tusk.calendar.NEW_TASK_EVENT_STATUS", "completed")
        }

        // All tappable parts share one intent, so a tap anywhere on the row requests the same
        // status change.
        views.setOnClickFillInIntent(R.id.widget_item_exec_time, eventIntent)
        views.setOnClickFillInIntent(R.id.widget_item_skipped, eventIntent)
        views.setOnClickFillInIntent(R.id.widget_item_unchecked, eventIntent)
        views.setOnClickFillInIntent(R.id.widget_item_checked, eventIntent)
        views.setOnClickFillInIntent(R.id.widget_item, eventIntent)
        views.setOnClickFillInIntent(R.id.widget_item_icon, eventIntent)
    }

    /**
     * Builds a new row view. For parents it also wires the hide or restore button through its own
     * intent, then applyItemLayout adds the shared layout, and the icon column is filled last.
     */
    private fun buildTaskView(task: TaskEvent): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.calendar_item)
        val eventIntent = Intent()
        eventIntent.putExtra("widgetId", appWidgetId)
        eventIntent.putExtra("com.ralderex.tusk.calendar.TASK_EVENT_ID", task.id)

        // Execution time is shown only for timed parent rows when showExecutionTime is on.
        var execTimeTextSize = 0.0f
        if (task.time > 0 && showExecutionTime && task.subTaskNum == 0) {
            val text = if (hour24) {
                // Pads hours and minutes to two digits: time 545 gives floor(545/60) = 9 → "09:"
                // and 545 % 60 = 5 → "09:05".
                val hourText = (if (floor(task.time / 60.0).toInt() < 10) "0" else "") + floor(task.time / 60.0).toInt() + ":"
                (if (task.time % 60 < 10) hourText + "0" else hourText) + task.time % 60
            } else {
                try {
                    val date = Calendar.getInstance().time
                    // Sets the hour and minute of today's Date and formats it with the default
                    // locale, so 545 becomes "9:05" followed by the locale's AM marker. A failure
                    // leaves the time text empty.
                    date.hours = floor(task.time / 60.0).toInt()
                    date.minutes = task.time % 60
                    SimpleDateFormat("h:mm aa").format(date)
                } catch(e: Exception) {
                    e.printStackTrace()
                    ""
                }
            }
            views.setTextViewText(R.id.widget_item_exec_time, text)
            // Size is hint_font_size × fontScale × 1.1, with hint_font_size as the minimum. With a
            // 30 px hint and fontScale 0.8: 30 × 0.8 × 1.1 = 26.4, which is raised to 30.
            context.getResources().getDimensionPixelSize(R.dimen.hint_font_size).let { it * CalendarWidgetProvider.fontScale * 1.1 } .let { if (it < context.getResources().getDimensionPixelSize(R.dimen.hint_font_size)) context.getResources().getDimensionPixelSize(R.dimen.hint_font_size).toDouble() else it }
                .let { execTimeTextSize = it.toFloat() }
        }
        // execTimeTextSize stays 0 when no time is shown, which collapses the time text to zero
        // size.
        views.setTextViewTextSize(R.id.widget_item_exec_time, TypedValue.COMPLEX_UNIT_PX, execTimeTextSize);

        var title = task.name


        // An untimed count task shows its count, so a task named "Water" with num 3 reads "Water
        // (3)".
        if (task.num > 0 && task.time == 0) {
            title += " (" + task.num + ")"
        }

        // Sub tasks show the bare name and have no hide, restore or emoji views.
        if (task.subTaskNum > 0) {
            views.setViewVisibility(R.id.restore_task, View.GONE)
            views.setViewVisibility(R.id.hide_task, View.GONE)
            views.setViewVisibility(R.id.widget_icon_emoji, View.GONE)
            views.setTextViewText(R.id.widget_item, task.name)
        } else {
            // Hidden parents are struck through and offer restore. That intent sends visibility 0
            // and keeps the current status as "completed" or "pending".
            if (task.hidden) {
                views.setViewVisibility(R.id.restore_task, View.VISIBLE)
                views.setViewVisibility(R.id.hide_task, View.GONE)
                val struckText: SpannableStringBuilder = SpannableStringBuilder(title)
                struckText.setSpan(StrikethroughSpan(), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                views.setTextViewText(R.id.widget_item, struckText)
                eventIntent.putExtra("com.ralderex.tusk.calendar.NEW_TASK_EVENT_VISIBILITY", 0)
                if(task.status == "completed") {
                    eventIntent.putExtra("com.ralderex.tusk.calendar.NEW_TASK_EVENT_STATUS", "completed")
                } else {
                    eventIntent.putExtra("com.ralderex.tusk.calendar.NEW_TASK_EVENT_STATUS", "pending")
                }
                views.setOnClickFillInIntent(R.id.restore_task, eventIntent)
            } else {
                // Visible parents offer hide, which sends visibility 1 and "completed" for a
                // completed task, or "skipped" otherwise.
                views.setViewVisibility(R.id.restore_task, View.GONE)
                views.setViewVisibility(R.id.hide_task, View.VISIBLE)
                views.setTextViewText(R.id.widget_item, title)
                eventIntent.putExtra("com.ralderex.tusk.calendar.NEW_TASK_EVENT_VISIBILITY", 1)
                if(task.status == "completed") {
                    eventIntent.putExtra("com.ralderex.tusk.calendar.NEW_TASK_EVENT_STATUS", "completed")
                } else {
                    eventIntent.putExtra("com.ralderex.tusk.calendar.NEW_TASK_EVENT_STATUS", "skipped")
                }
                views.setOnClickFillInIntent(R.id.hide_task, eventIntent)
            }
        }

        // Must come before applyItemLayout, which overrides the size for sub tasks.
        views.setTextViewTextSize(R.id.widget_item, TypedValue.COMPLEX_UNIT_PX , (context.getResources().getDimensionPixelSize(R.dimen.font_size) * fontSize).toFloat())
        applyItemLayout(views, task);

        // Without both icon and color in meta, or with icons turned off, the whole icon column is
        // hidden.
        if (showTaskIcons && task.meta.containsKey("icon") && task.meta.containsKey("color")) {
            try {
                views.setViewVisibility(R.id.widget_item_icon_column, View.VISIBLE)
                // Sub tasks keep the column, emptied, so only its colour shows next to them.
                if (task.subTaskNum > 0) {
                    views.setImageViewResource(R.id.widget_item_icon, 0)
                    views.setTextViewText(R.id.widget_icon_emoji, "")
                } else {
                    val image = task.meta["icon"] as String
                    if (isEmojiIcon(image)) {
                        // Drops the "e:" prefix and shows the rest as text.
                        val text = image.substring(2)
                        views.setTextViewText(R.id.widget_icon_emoji, text)
                        views.setImageViewResource(R.id.widget_item_icon, 0)
                        views.setViewVisibility(R.id.widget_icon_emoji, View.VISIBLE)
                        views.setViewVisibility(R.id.widget_item_icon, View.GONE)
                    } else {
                        // The drawable is looked up by the name "icon_" plus the stored value;
                        // getIdentifier returns 0 for an unknown name, which leaves the image
                        // empty.
                        views.setImageViewResource(
                            R.id.widget_item_icon,
                            context.resources.getIdentifier("icon_${task.meta["icon"]}", "drawable", context.packageName)
                        )
                        views.setTextViewText(R.id.widget_icon_emoji, "")
                        views.setViewVisibility(R.id.widget_icon_emoji, View.GONE)
                        views.setViewVisibility(R.id.widget_item_icon, View.VISIBLE)
                    }
                }
                val colorMap = when (transparent) {
                    true -> transparentColorMap
                    false -> this.colorMap
                }
                // Colours not in the chosen map fall back to the "0xff9ba4e0_0xff9ba4e0" entry's
                // drawable.
                val knownColor = task.meta.containsKey("color") && colorMap.containsKey(task.meta["color"])
                val resourceId = if (knownColor) colorMap[task.meta["color"]]!! else colorMap["0xff9ba4e0_0xff9ba4e0"]!!
                // A known colour on a sub task becomes a flat colour instead of a drawable.
                // substring(15) keeps what follows the second "0xff" in a key shaped like those in
                // the maps, so "0xff9ba4e0_0xff9ba4e0" gives "#9ba4e0", or "#669ba4e0" with the
                // "66" prefix when transparent.
                if (knownColor && task.subTaskNum > 0) {
                        views.setInt(R.id.widget_item_icon_column, "setBackgroundColor",
                        Color.parseColor("#${if (transparent) "66" else ""}${(task.meta["color"] as String).substring(15)}"))
                } else {
                    views.setInt(R.id.widget_item_icon_column, "setBackgroundResource", resourceId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                views.setViewVisibility(R.id.widget_item_icon_column, View.GONE)
            }
        } else {
            views.setViewVisibility(R.id.widget_item_icon_column, View.GONE)
        }

        return views
    }

    override fun onCreate() {
    }

    /**
     * The collection host calls this before asking for rows, and all data loading happens here.
     */
    override fun onDataSetChanged() {
        reloadTasks();
    }

    override fun onDestroy() {
    }

    /**
     * Counts parent and sub task rows together.
     */
    override fun getCount(): Int = tasks.size

    override fun getViewAt(position: Int): RemoteViews {
        // The host may ask for a position past a list that has just shrunk. The first row is
        // returned, or a blank row when the list is empty.
        if (position >= tasks.size) {
            return if (tasks.isNotEmpty()) {
                tasks[0].views;
            } else {
                RemoteViews(context.packageName, R.layout.calendar_item);
            }
        }
        return tasks[position].views
    }

    override fun getLoadingView(): RemoteViews? = loadingView

    override fun getViewTypeCount(): Int = 1

    /**
     * Combines id and sub task number: id 42 with sub task 3 gives 4203, and its parent gives
     * 4200. An out-of-range position returns the position itself.
     */
    override fun getItemId(position: Int): Long = if (tasks.size > position) tasks[position].task.id
        .toLong()
        .let { it * 100 + tasks[position].task.subTaskNum } else position.toLong()

    /**
     * Lets the host match rows across reloads using the ids from getItemId.
     */
    override fun hasStableIds(): Boolean = true
}
