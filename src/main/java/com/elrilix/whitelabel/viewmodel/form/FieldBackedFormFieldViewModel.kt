/*
 * Holds the editable value of one form field and reports its changes to a callback. The value
 * lives in an observable Variable that starts at initialValue, and the init block subscribes to it
 * until the takeUntil stream emits. Text, report title, number, currency, multiple-option and
 * nested-option fields update the active group set on each change, and nested options also persist
 * and notify first. All other types only persist the value by index. displayValue,
 * isValidCurrentValue and isEmpty all read currentValue to judge whether the field is filled.
 */
package com.elrilix.whitelabel.viewmodel.form

import android.util.Log

import com.elrilix.whitelabel.model.FormField
import com.elrilix.whitelabel.model.FormFieldData
import com.elrilix.whitelabel.model.FormFieldOption
import com.elrilix.whitelabel.model.FormFieldType
import com.elrilix.whitelabel.model.MapSnapshot
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.util.Variable

import rx.Observable

/**
 * Options are sorted by their order value once, at construction, and title defaults to the field's
 * name.
 */
class FieldBackedFormFieldViewModel(
    override val data: FormFieldData,
    val formField: FormField,
    override val dataCallback: FormItemViewModelCallback,
    var reportField: ReportField?,
    takeUntil: Observable<Unit>,
    val initialValue: Any?,
    val currentValue: Variable<Any?> = Variable(initialValue),
    val title: String = formField.name,
    val options: List<FormFieldOption> = formField.options.sortedBy { it.order }
) : NonHeaderFormFieldViewModel(data) {
    // formField.type must be non-null, or construction throws a NullPointerException.
    override val viewType = FormFieldViewModel.ViewType.fromFieldType(formField.type!!)

    // Paragraph, image reference and report title views are never required, whatever the field's
    // isRequired flag says.
    override val required: Boolean = when (viewType) {
        FormFieldViewModel.ViewType.PARAGRAPH,
        FormFieldViewModel.ViewType.IMAGE_REFERENCE,
        FormFieldViewModel.ViewType.REPORT_TITLE -> false
        else -> formField.isRequired
    }

    init {
        // Only these six types take the group-set branch, and the rest of the types take the
        // persist-only branch below.
        if (formField.type == FormFieldType.TEXT
            || formField.type == FormFieldType.REPORT_TITLE
            || formField.type == FormFieldType.NUMBER
            || formField.type == FormFieldType.CURRENCY
            || formField.type == FormFieldType.MULTIPLE_OPTIONS
            || formField.type == FormFieldType.NESTED_OPTIONS
        ) {
            // For nested options the initial value is replaced by the option whose id equals the
            // report's chosen answer, or by null when no option matches.
            if (formField.type == FormFieldType.NESTED_OPTIONS) {
                // preselect the option matching the report's chosen answer
                var selectedOption: FormFieldOption? = null
                for (option in options) {
                    if (option.id == reportField?.chosenAnswer) {
                        selectedOption = option
                        break
                    }
                }
                // This is assigned before the subscription below is made, so the pipeline never
                // sees it as a later change.
                currentValue.value = selectedOption
            }
            // distinctUntilChanged ignores an equal repeated value, skip(1) drops the first
            // emission, and the filter drops null unless a reportField exists.
            currentValue.asObservable()
                .distinctUntilChanged()
                .skip(1)
                // don't persist empty value if we didn't have a value to start with
                .filter { it != null || this.reportField != null }
                .takeUntil(takeUntil)
                .subscribe {
                    // For nested options the order is to persist at data.index, then notify with
                    // the field id, then update the group set.
                    when (formField.type) {
                        FormFieldType.NESTED_OPTIONS -> {
                            dataCallback.persistValue(data.index)
                            dataCallback.onNestedOptionSelected(formField.id)
                            dataCallback.updateActiveGroupSet(data.groupId, data.setId)
                        }
                        else -> dataCallback.updateActiveGroupSet(data.groupId, data.setId)
                    }
                }
        } else {
            currentValue.asObservable()
                .distinctUntilChanged()
                .skip(1)
                // don't persist empty value if we didn't have a value to start with
                .filter { it != null || this.reportField != null }
                .takeUntil(takeUntil)
                .subscribe {
                    Log.d("FormViewModel", "dataCallback.persistValue FieldBackedFormFieldViewModel")
                    // The value is persisted by data.index, the row's index, rather than by field
                    // id.
                    dataCallback.persistValue(data.index)
                }
        }
    }

    fun displayValue(): CharSequence {
        val str: CharSequence
        val value = currentValue.value

        // A list-backed value that is empty, or for multiple options holds only deleted answers,
        // shows as "" and so counts as unfilled for required checks. For multiple options the
        // value must be a List, or the cast throws.
        if (value != null
            && (viewType != FormFieldViewModel.ViewType.MULTIPLE_OPTIONS || !(value as List<ReportField2MultiAnswer>).all { it.isDeleted })
            && (viewType != FormFieldViewModel.ViewType.SIGNATURES || (value as? List<Any?>)?.isNotEmpty() != false)
            && (viewType != FormFieldViewModel.ViewType.SKETCHES || (value as? List<Any?>)?.isNotEmpty() != false)
            && (viewType != FormFieldViewModel.ViewType.PHOTOS || (value as? List<Any?>)?.isNotEmpty() != false)
            && (viewType != FormFieldViewModel.ViewType.FILE_ATTACHMENTS || (value as? List<Any?>)?.isNotEmpty() != false)
        ) {
            // A CharSequence is used as it is, and any other value goes through toString, so a
            // non-empty photo list shows its list text.
            str = value as? CharSequence ?: value.toString()
        } else {
            str = ""
        }

        return str
    }

    // Fields that are not required are always valid, but a required one needs a non-empty
    // displayValue. For example, a required photos field holding an empty list fails.
    override fun isValidCurrentValue(): Boolean {
        return !required || displayValue().isNotEmpty()
    }

    // Unlike displayValue, this decides by FormFieldType and casts directly. Text-like types must
    // hold a String or null or the cast throws, and a blank string such as "  " counts as empty.
    override fun isEmpty(): Boolean = when (formField.type) {
        FormFieldType.TEXT, FormFieldType.DATE, FormFieldType.TIME,
        FormFieldType.CURRENCY, FormFieldType.NUMBER, FormFieldType.REPORT_TITLE,
        FormFieldType.RADIO_BUTTON -> (currentValue.value as String?).isNullOrBlank()
        // Photos, signatures and sketches count as empty when the value is null, not a List, or a
        // List with no elements.
        FormFieldType.PHOTOS -> {
            if (currentValue.value as? List<*> != null) {
                (currentValue.value as? List<*>).also {
                    Log.d("FormViewModel", "PHOTOS isEmpty ${currentValue.value as? List<*>}")
                }?.isNullOrEmpty() ?: true
            } else {
                true
            }
        }
        FormFieldType.FILE_ATTACHMENTS -> {
            if (currentValue.value as? List<*> != null) {
                (currentValue.value as? List<*>).isNullOrEmpty()
            } else {
                true
            }
        }
        FormFieldType.SIGNATURES -> {
            if (currentValue.value as? List<*> != null) {
                (currentValue.value as? List<*>).also {
                    Log.d("FormViewModel", "SIGNATURES isEmpty ${currentValue.value as? List<*>}")
                }?.isNullOrEmpty() ?: true
            } else {
                true
            }
        }
        FormFieldType.SKETCHES -> {
            if (currentValue.value as? List<*> != null) {
                (currentValue.value as? List<*>).also {
                    Log.d("FormViewModel", "SKETCHES isEmpty ${currentValue.value as? List<*>}")
                }?.isNullOrEmpty() ?: true
            } else {
                true
            }
        }
        // `is FormFieldOption?` is true for null, so null reads as an empty name. A value that is
        // neither an option nor a String throws ClassCastException.
        FormFieldType.OPTIONS -> {
            (if (currentValue.value is FormFieldOption?) (currentValue.value as FormFieldOption?)?.name
            else currentValue.value as String).isNullOrEmpty()
        }
        FormFieldType.NESTED_OPTIONS -> {
            (if (currentValue.value is FormFieldOption?) (currentValue.value as FormFieldOption?)?.name
            else currentValue.value as String).isNullOrEmpty()
        }
        // all on an empty list is true, so an empty answer list counts as empty, just like a list
        // whose answers are all deleted.
        FormFieldType.MULTIPLE_OPTIONS -> {
            if (currentValue.value as? List<*> != null) {
                (currentValue.value as? List<ReportField2MultiAnswer>)?.all { it.isDeleted } ?: true
            } else {
                true
            }
        }
        // Empty when the snapshot is null or its address is null or empty. Any non-MapSnapshot
        // value throws on the cast.
        FormFieldType.ADDRESS -> {
            (currentValue.value as MapSnapshot?)?.address.isNullOrEmpty()
        }
        // Image references and paragraphs always count as empty. Header, question group and
        // divider fall to else and never do.
        FormFieldType.IMAGE_REFERENCE,
        FormFieldType.PARAGRAPH -> true
        else -> false
    }

    // Display-only types cannot be filled, and every other type can.
    override val isFillable: Boolean
        get() {
            return when (formField.type) {
                FormFieldType.PARAGRAPH,
                FormFieldType.IMAGE_REFERENCE,
                FormFieldType.QUESTION_GROUP,
                FormFieldType.HEADER,
                FormFieldType.DIVIDER -> false
                else -> true
            }
        }

    // Rows inside a group are drawn in italic.
    fun useItalic(): Boolean = data.isInsideGroup

    // Returns the first option with a matching id, or null.
    private fun getOptionBy(id: Long?): FormFieldOption? {
        return options.find { it.id == id }
    }
}
