/*
 * Robolectric tests for FieldBackedFormFieldViewModel, each built by one helper with fixed ids and
 * a recording callback. The callback appends one string per call to a list, so tests can assert
 * both which calls happened and their order. Emitting on a shared subject ends forwarding of later
 * edits. The tests cover view-type mapping, required and valid rules, emptiness per field type,
 * fillability, nested-option preselection and edit forwarding.
 */
package com.elrilix.whitelabel.viewmodel.form

import com.elrilix.whitelabel.model.FormField
import com.elrilix.whitelabel.model.FormFieldData
import com.elrilix.whitelabel.model.FormFieldOption
import com.elrilix.whitelabel.model.FormFieldType
import com.elrilix.whitelabel.model.MapSnapshot
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.viewmodel.form.FormFieldViewModel.ViewType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.subjects.PublishSubject

@RunWith(RobolectricTestRunner::class)
class FieldBackedFormFieldViewModelTest {

    /**
     * JUnit builds a new test instance per test, so this list starts empty in every test.
     */
    private val calls = ArrayList<String>()
    private val takeUntil = PublishSubject.create<Unit>()

    private val callback = object : FormItemViewModelCallback {
        override fun persistValue(index: Int) { calls += "persist $index" }
        override fun onNestedOptionSelected(formFieldId: Long) { calls += "nested $formFieldId" }
        override fun updateActiveGroupSet(groupId: Long?, setId: Long?) { calls += "group $groupId $setId" }
    }

    /**
     * Option id 2 comes first so the sorted-names check can show the view model reorders them to
     * One, Two.
     */
    private val options = listOf(FormFieldOption(2, "Two", 2), FormFieldOption(1, "One", 1))

    /**
     * Every field shares data id 3, group 4, set 5 and field id 9, which is where strings such as
     * "persist 3", "nested 9" and "group 4 5" come from.
     */
    private fun field(type: FormFieldType, value: Any? = null, required: Boolean = true, reportField: ReportField? = null) =
            FieldBackedFormFieldViewModel(FormFieldData(3, groupId = 4, setId = 5), FormField(9, "Field", type, options, required),
                    callback, reportField, takeUntil, value)

    @Test
    fun viewTypesMapBothWays() {
        FormFieldType.values().forEach { assertEquals(it.name, ViewType.fromFieldType(it).name) }
        ViewType.values().forEach { assertEquals(it, ViewType.fromTypeIndex(it.typeIndex)) }
        // No view type has index 13, so the lookup must throw.
        assertTrue(runCatching { ViewType.fromTypeIndex(13) }.isFailure)
    }

    @Test
    fun displayOnlyTypesAreNeverRequiredOthersFollowTheField() {
        // These types count as not required and valid even with a null value.
        listOf(FormFieldType.PARAGRAPH, FormFieldType.IMAGE_REFERENCE, FormFieldType.REPORT_TITLE).forEach {
            assertFalse(field(it).required)
            assertTrue(field(it).isValidCurrentValue())
        }
        assertTrue(field(FormFieldType.TEXT).required)
        assertFalse(field(FormFieldType.TEXT, required = false).required)
    }

    @Test
    fun requiredValueMustDisplaySomething() {
        assertFalse(field(FormFieldType.TEXT).isValidCurrentValue())
        assertTrue(field(FormFieldType.TEXT, "x").isValidCurrentValue())
        assertEquals("", field(FormFieldType.MULTIPLE_OPTIONS, emptyList<Any>()).displayValue())
        assertFalse(field(FormFieldType.MULTIPLE_OPTIONS, listOf(ReportField2MultiAnswer(true))).isValidCurrentValue())
        assertFalse(field(FormFieldType.PHOTOS, emptyList<Any>()).isValidCurrentValue())
        // Photos display as the list's text form, here "[a]".
        assertEquals("[a]", field(FormFieldType.PHOTOS, listOf("a")).displayValue())
    }

    @Test
    fun emptinessIsReadPerType() {
        // A blank date string counts as empty.
        assertTrue(field(FormFieldType.DATE, " ").isEmpty())
        assertFalse(field(FormFieldType.NUMBER, "4").isEmpty())
        assertTrue(field(FormFieldType.SIGNATURES, emptyList<Any>()).isEmpty())
        assertFalse(field(FormFieldType.FILE_ATTACHMENTS, listOf("f")).isEmpty())
        assertFalse(field(FormFieldType.OPTIONS, FormFieldOption(1, "One")).isEmpty())
        assertTrue(field(FormFieldType.OPTIONS, "").isEmpty())
        assertTrue(field(FormFieldType.MULTIPLE_OPTIONS, listOf(ReportField2MultiAnswer(true))).isEmpty())
        assertFalse(field(FormFieldType.MULTIPLE_OPTIONS, listOf(ReportField2MultiAnswer(true), ReportField2MultiAnswer(false))).isEmpty())
        assertTrue(field(FormFieldType.ADDRESS, MapSnapshot(null)).isEmpty())
        assertFalse(field(FormFieldType.ADDRESS, MapSnapshot("Main St")).isEmpty())
        // A paragraph counts as empty even with text, while a header with no value does not.
        assertTrue(field(FormFieldType.PARAGRAPH, "text").isEmpty())
        assertFalse(field(FormFieldType.HEADER).isEmpty())
    }

    @Test
    fun layoutTypesAreNotFillable() {
        val notFillable = setOf(FormFieldType.PARAGRAPH, FormFieldType.IMAGE_REFERENCE, FormFieldType.QUESTION_GROUP,
                FormFieldType.HEADER, FormFieldType.DIVIDER)
        // Each type is checked: it is fillable exactly when it is outside the set.
        FormFieldType.values().forEach { assertEquals(it !in notFillable, field(it).isFillable) }
    }

    @Test
    fun nestedOptionsPreselectAndReportEditsInOrder() {
        // The passed value is not used; the view model starts at options[1], and building it fires
        // no callback.
        val nested = field(FormFieldType.NESTED_OPTIONS, "ignored", reportField = ReportField(1))
        assertEquals(options[1], nested.currentValue.value)
        assertEquals(listOf("One", "Two"), nested.options.map { it.name })
        assertTrue(calls.isEmpty())

        nested.currentValue.value = options[0]
        // One edit yields persist, nested and group calls in this order.
        assertEquals(listOf("persist 3", "nested 9", "group 4 5"), calls)
    }

    @Test
    fun laterEditsReachTheCallbackUntilTheEnd() {
        val text = field(FormFieldType.TEXT, "a")
        val date = field(FormFieldType.DATE)
        date.currentValue.value = null
        text.currentValue.value = "b"
        date.currentValue.value = "2024-01-01"
        // These three edits together produce exactly these two calls.
        assertEquals(listOf("group 4 5", "persist 3"), calls)

        // Setting the date back to null adds no call.
        date.currentValue.value = null
        assertEquals(2, calls.size)
        // After this emission, edits no longer reach the callback.
        takeUntil.onNext(Unit)
        text.currentValue.value = "c"
        assertEquals(2, calls.size)
    }
}
