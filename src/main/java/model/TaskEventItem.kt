package model

import android.widget.RemoteViews

/**
 * A task together with the row built for it.
 */
class TaskEventItem(val task: TaskEvent, val views: RemoteViews)
