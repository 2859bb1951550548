/*
 * Flattens an issue, its answer, question and project into the fields an open-issues row shows.
 * Maps severity values to titles and colours.
 */
package com.elrilix.whitelabel.viewmodel

import android.graphics.Color
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.Question
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One row of the open issues list. */
class IssueRowViewModel(val issue: Issue, val answer: Answer, val question: Question,
                        val project: MinimalProject, val observationAuthorId: Long?) {

    val title = question.title
    val content = issue.description
    val date = issue.date
    /**
     * Formatted once, at construction, in the default time zone. The fixed US locale keeps month
     * abbreviations in English. date is read as epoch milliseconds.
     */
    val formattedDate: String = SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(date))
    val projectId = project.id

    var originator: InternalUser? = null
    var needToOpen = false
}

/**
 * fromValue matches value against Answer.severity. title is the text rows and details show. color
 * is an opaque colour int from Color.rgb.
 */
enum class Severity(val value: Int, val title: String, val color: Int) {
    NONE(0, "None", Color.rgb(0x75, 0x75, 0x75)),
    LOW(1, "Low", Color.rgb(0x2E, 0x7D, 0x32)),
    MEDIUM(2, "Medium", Color.rgb(0xEF, 0x6C, 0x00)),
    HIGH(3, "High", Color.rgb(0xC6, 0x28, 0x28));

    companion object {
        /**
         * Any value outside 0 to 3, such as 9, falls back to NONE. colorFromValue matches the
         * title exactly and case-sensitively, so "high" gets NONE's colour.
         */
        fun fromValue(value: Int) = values().firstOrNull { it.value == value } ?: NONE

        /** The colour of the severity with that title. */
        fun colorFromValue(title: String) = (values().firstOrNull { it.title == title } ?: NONE).color
    }
}
