/*
 * Describes form structure: the kinds of field, a field's options and required flag, where the
 * field sits in its form, and a few report values.
 */
package com.elrilix.whitelabel.model

enum class FormFieldType {
    HEADER, TEXT, DATE, TIME, PHOTOS, SIGNATURES, ADDRESS, OPTIONS, PARAGRAPH, QUESTION_GROUP,
    REPORT_TITLE, NUMBER, CURRENCY, MULTIPLE_OPTIONS, RADIO_BUTTON, IMAGE_REFERENCE, SKETCHES,
    NESTED_OPTIONS, DIVIDER, FILE_ATTACHMENTS
}

data class FormFieldOption(val id: Long = 0, val name: String? = null, val order: Int = 0)

/**
 * Every parameter has a default, which gives the class a no-arg constructor; type stays null when
 * no kind is set.
 */
data class FormField(
        val id: Long = 0,
        val name: String = "",
        val type: FormFieldType? = null,
        val options: List<FormFieldOption> = emptyList(),
        val isRequired: Boolean = false
)

/** Where a field stands in its form: its index, and the group and set it belongs to. */
data class FormFieldData(
        val index: Int,
        val groupId: Long? = null,
        val setId: Long? = null,
        val isInsideGroup: Boolean = false
)

data class ReportField(val chosenAnswer: Long? = null)

data class ReportField2MultiAnswer(val isDeleted: Boolean = false)

data class MapSnapshot(val address: String? = null)
