/*
 * Defines the contract every form row view model implements and the set of row view types.
 * ViewType gives each type a numeric typeIndex, and its companion converts both ways. A
 * FormFieldType maps to exactly one ViewType, and a typeIndex maps back by lookup.
 */
package com.elrilix.whitelabel.viewmodel.form

import com.elrilix.whitelabel.model.FormFieldData
import com.elrilix.whitelabel.model.FormFieldType

interface FormFieldViewModel {
    val viewType: ViewType
    val data: FormFieldData
    val dataCallback: FormItemViewModelCallback
    /**
     * required feeds validation, while isFillable marks whether the row takes input at all.
     */
    val required: Boolean
    val isFillable: Boolean
    var isHeader: Boolean

    /**
     * isValidCurrentValue checks a required value against its rule, and isEmpty reports whether
     * any value is present.
     */
    fun isValidCurrentValue() : Boolean
    fun isEmpty() : Boolean

    /**
     * Each typeIndex is distinct, so fromTypeIndex matches at most one entry. No entry uses 13,
     * and COMPLETE_BUTTONS is never produced by fromFieldType.
     */
    enum class ViewType(val typeIndex: Int) {
        HEADER(1),
        TEXT(2),
        DATE(3),
        TIME(4),
        PHOTOS(5),
        SIGNATURES(6),
        ADDRESS(7),
        OPTIONS(8),
        COMPLETE_BUTTONS(9),
        QUESTION_GROUP(10),
        PARAGRAPH(11),
        REPORT_TITLE(12),
        NUMBER(14),
        CURRENCY(15),
        MULTIPLE_OPTIONS(16),
        RADIO_BUTTON(17),
        IMAGE_REFERENCE(18),
        SKETCHES(19),
        NESTED_OPTIONS(20),
        DIVIDER(21),
        FILE_ATTACHMENTS(22);

        companion object {
            /**
             * This when has no else and must cover every FormFieldType, so adding a FormFieldType
             * without a branch here fails to compile.
             */
            fun fromFieldType(type: FormFieldType): ViewType {
                return when (type) {
                    FormFieldType.HEADER -> HEADER
                    FormFieldType.TEXT -> TEXT
                    FormFieldType.DATE -> DATE
                    FormFieldType.TIME -> TIME
                    FormFieldType.PHOTOS -> PHOTOS
                    FormFieldType.SIGNATURES -> SIGNATURES
                    FormFieldType.ADDRESS -> ADDRESS
                    FormFieldType.OPTIONS -> OPTIONS
                    FormFieldType.PARAGRAPH -> PARAGRAPH
                    FormFieldType.QUESTION_GROUP -> QUESTION_GROUP
                    FormFieldType.REPORT_TITLE -> REPORT_TITLE
                    FormFieldType.NUMBER -> NUMBER
                    FormFieldType.CURRENCY -> CURRENCY
                    FormFieldType.MULTIPLE_OPTIONS -> MULTIPLE_OPTIONS
                    FormFieldType.RADIO_BUTTON -> RADIO_BUTTON
                    FormFieldType.IMAGE_REFERENCE -> IMAGE_REFERENCE
                    FormFieldType.SKETCHES -> SKETCHES
                    FormFieldType.NESTED_OPTIONS -> NESTED_OPTIONS
                    FormFieldType.DIVIDER -> DIVIDER
                    FormFieldType.FILE_ATTACHMENTS -> FILE_ATTACHMENTS
                }
            }

            /**
             * Scans all entries in declaration order. An unknown index, such as 13 or 0, throws a
             * RuntimeException instead of returning null.
             */
            fun fromTypeIndex(typeIndex: Int): ViewType {
                for (type in ViewType.values()) {
                    if (type.typeIndex == typeIndex) {
                        return type
                    }
                }
                throw RuntimeException("Invalid type index: $typeIndex")
            }
        }
    }
}
