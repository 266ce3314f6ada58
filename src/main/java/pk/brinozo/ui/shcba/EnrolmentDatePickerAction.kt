package pk.brinozo.ui.shcba

import android.app.DatePickerDialog
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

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

/**
 * Opens a date picker on [value] (dd-MM-yyyy; today when blank or unreadable) and hands the picked
 * date back as dd-MM-yyyy.
 */
internal fun openPicker(value: String, context: Context, onValueChange: (String) -> Unit) {
    val calendar = Calendar.getInstance()
    runCatching {
        SimpleDateFormat("dd-MM-yyyy", Locale.US).apply { isLenient = false }.parse(value.trim())
    }.getOrNull()?.let { calendar.time = it }
    DatePickerDialog(
        context,
        { _, year, month, dayOfMonth ->
            onValueChange(String.format(Locale.US, "%02d-%02d-%04d", dayOfMonth, month + 1, year))
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH),
    ).show()
}
