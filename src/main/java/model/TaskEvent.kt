package model

/**
 * One row of the cached task table, or one of its sub-tasks (subTaskNum above 0). Rows compare by
 * value, so an unchanged task keeps its built row.
 */
data class TaskEvent(
    val id: Int,
    val name: String,
    val status: String,
    val hidden: Boolean,
    val time: Int,
    val num: Int,
    var meta: MutableMap<String, Any?>,
    var position: Int,
    val subTaskNum: Int,
    val group: Int = 0
)
