/*
 * Checks that invoking EnrolmentDatePickerAction opens a DatePickerDialog on the given DD-MM-YYYY
 * date, and that the picked date is handed back in the same format.
 */
package pk.brinozo.ui.shcba

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EnrolmentDatePickerTest {
    @Test
    fun pickerOpensOnTheGivenDateAndHandsBackDdMmYyyy() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val picked = mutableListOf<String>()
        EnrolmentDatePickerAction("05-03-2019", activity) { picked += it }()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so March is 2.
        assertEquals(listOf(2019, 2, 5), dialog.datePicker.run { listOf(year, month, dayOfMonth) })

        dialog.updateDate(2020, 0, 9)
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        // Month 0 is January, so 9 January 2020 comes back zero-padded as 09-01-2020.
        assertEquals(listOf("09-01-2020"), picked)
    }
}
