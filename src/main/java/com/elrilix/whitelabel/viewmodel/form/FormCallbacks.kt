package com.elrilix.whitelabel.viewmodel.form

import com.elrilix.whitelabel.model.FormFieldData

/** What a form field tells its form when its value changes. */
interface FormItemViewModelCallback {
    fun persistValue(index: Int)
    fun onNestedOptionSelected(formFieldId: Long)
    fun updateActiveGroupSet(groupId: Long?, setId: Long?)
}

/** A form item that is a field rather than a header. */
abstract class NonHeaderFormFieldViewModel(override val data: FormFieldData) : FormFieldViewModel {
    override var isHeader = false
}
