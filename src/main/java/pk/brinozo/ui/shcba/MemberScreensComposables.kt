/*
 * Supplies reusable Compose fragments (English/Urdu headings and labels, plus icons) as top-level
 * properties whose getters return composable lambdas. Each property's receiver type (RowScope,
 * LazyItemScope, ColumnScope or none) decides which content slot it can be passed to directly.
 * Every read runs the getter and builds a new lambda. The composables inside run only when a
 * caller invokes that lambda during composition.
 */
package pk.brinozo.ui.shcba

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Sets a content description because this icon shows no visible text, so the description is its
 * only label for accessibility services.
 */
val backIconButtonIcon: @Composable () -> Unit
    get() = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Back",
        )
    }

/**
 * The icon's description is null because the bold text beside it already names the action; the 6
 * dp spacer separates the two within the row.
 */
val logoutButtonIcon: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Outlined.Logout, contentDescription = null)
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Logout / لاگ آؤٹ", fontWeight = FontWeight.Bold, color = ShcbaGreenDark)
    }

/**
 * The LazyItemScope receiver lets this be passed as a lazy list item's content; it passes a
 * headline style and bold weight to BilingualText.
 */
val myProfileItem: @Composable LazyItemScope.() -> Unit
    get() = {
        BilingualText(
            english = "My Profile",
            urdu = "میرا پروفائل",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
    }

val announcementsItem: @Composable LazyItemScope.() -> Unit
    get() = {
        BilingualText(
            english = "Announcements",
            urdu = "اعلانات",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
    }

val membershipPaymentsItem: @Composable LazyItemScope.() -> Unit
    get() = {
        BilingualText(
            english = "Membership Payments",
            urdu = "رکنیت کی ادائیگیاں",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
    }

val payByCardContent: @Composable RowScope.() -> Unit
    get() = {
        Text("Pay by card / کارڈ سے ادائیگی")
    }

/**
 * Has no receiver, so it fits slots typed as a plain composable lambda.
 */
val paidText: @Composable () -> Unit
    get() = {
        Text("Paid")
    }

val paidIcon: @Composable () -> Unit
    get() = {
        Icon(
            imageVector = Icons.Outlined.CheckCircle,
            contentDescription = null,
        )
    }

val searchIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

val loginHistoryItem: @Composable LazyItemScope.() -> Unit
    get() = {
        BilingualText(
            english = "Login History",
            urdu = "لاگ اِن کی تاریخ",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
    }

/**
 * Passes ShcbaMuted as the text color and no headline style, unlike the heading items above.
 */
val sectionCardContent: @Composable ColumnScope.() -> Unit
    get() = {
        BilingualText(
            english = "The app currently presents instructions in English and Urdu together.",
            urdu = "ایپ کی ہدایات فی الحال انگریزی اور اردو دونوں زبانوں میں ایک ساتھ دکھائی جاتی ہیں۔",
            color = ShcbaMuted,
        )
    }

/**
 * Shows the same combined label as logoutButtonIcon, but without the icon, spacer or bold styling.
 */
val logoutButtonLabel: @Composable RowScope.() -> Unit
    get() = {
        Text("Logout / لاگ آؤٹ")
    }
