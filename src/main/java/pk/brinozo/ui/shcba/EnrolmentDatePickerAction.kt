package pk.brinozo.ui.shcba

import android.content.Context

/** Opens the enrolment date picker for the given value. */
internal class EnrolmentDatePickerAction(
    private val value: String,
    private val context: Context,
    private val onValueChange: (String) -> Unit
) : () -> Unit {
    /**
     * Reuses the value captured at construction, so each picker open needs a new instance.
     */
    override fun invoke() = openPicker(value, context, onValueChange)
}
