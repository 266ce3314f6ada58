/*
 * Renders the signed-in member area in Compose from ShcbaAppState alone. MemberHomeScreen draws a
 * fixed header from the session's member, then fills one LazyColumn with the items of whichever
 * MemberSection the state names, and each section adds its items through its own LazyListScope
 * extension. User actions never change the state here: they call ShcbaAppViewModel methods such as
 * setMemberSection, searchMembers or submitProfileUpdate, and the screen redraws from the next
 * state. Typed text lives in local remembered state until a button hands it to the view model.
 * ProfileUpdateScreen is a separate route that edits a copy of the member's fields and submits
 * them as one MemberProfileUpdateSubmission.
 */
package pk.brinozo.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import pk.brinozo.app.MemberSection
import pk.brinozo.app.ShcbaAppState
import pk.brinozo.app.ShcbaAppViewModel
import pk.brinozo.model.MemberProfile
import pk.brinozo.model.MemberProfileUpdateSubmission
import pk.brinozo.ui.shcba.ShcbaMuted
import pk.brinozo.ui.shcba.announcementsItem
import pk.brinozo.ui.shcba.backIconButtonIcon
import pk.brinozo.ui.shcba.loginHistoryItem
import pk.brinozo.ui.shcba.logoutButtonIcon
import pk.brinozo.ui.shcba.logoutButtonLabel
import pk.brinozo.ui.shcba.membershipPaymentsItem
import pk.brinozo.ui.shcba.myProfileItem
import pk.brinozo.ui.shcba.paidIcon
import pk.brinozo.ui.shcba.paidText
import pk.brinozo.ui.shcba.payByCardContent
import pk.brinozo.ui.shcba.searchIcon
import pk.brinozo.ui.shcba.sectionCardContent

/**
 * Menu entries for the home section, one per listed MemberSection with HOME left out. homeItems
 * draws them in this map's insertion order, which mapOf keeps, so reordering the entries reorders
 * the buttons. A section missing from this map still renders when set but gets no button.
 */
private val sectionLabels = mapOf(
    MemberSection.CARD to "Membership card / رکنیت کارڈ",
    MemberSection.PROFILE to "My Profile / میرا پروفائل",
    MemberSection.ANNOUNCEMENTS to "Announcements / اعلانات",
    MemberSection.PAYMENTS to "Membership Payments / رکنیت کی ادائیگیاں",
    MemberSection.MEMBER_SEARCH to "Member search / ممبر تلاش",
    MemberSection.CERTIFICATES to "Certificates / اسناد",
    MemberSection.LOGIN_HISTORY to "Login History / لاگ اِن کی تاریخ",
    MemberSection.CHANGE_PASSWORD to "Change password / پاس ورڈ کی تبدیلی",
    MemberSection.SETTINGS to "Settings / ترتیبات",
)

/** The member area: the member's name above the chosen section. */
@Composable
fun MemberHomeScreen(state: ShcbaAppState, vm: ShcbaAppViewModel) {
    // Null when there is no session; the header then shows empty strings and the CARD and PROFILE
    // branches add no items.
    val member = state.session?.member
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back button appears only away from HOME and always returns to HOME, not to the
            // section visited before.
            if (state.memberSection != MemberSection.HOME) {
                IconButton(onClick = { vm.setMemberSection(MemberSection.HOME) }, content = backIconButtonIcon)
            }
            // weight(1f) gives the name column the row width left after the optional back button.
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(member?.name.orEmpty(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(member?.membershipNumber.orEmpty(), color = ShcbaMuted)
            }
        }
        // weight(1f) gives the list the height under the header, so the header stays put while
        // only the list scrolls.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each branch adds items to the same list, so switching sections replaces the whole
            // list content.
            when (state.memberSection) {
                MemberSection.HOME -> homeItems(state, vm)
                MemberSection.CARD -> member?.let { cardItems(it, state.session.approvalStatus) }
                MemberSection.PROFILE -> member?.let { profileItems(it, vm) }
                MemberSection.ANNOUNCEMENTS -> announcementItems(state)
                MemberSection.PAYMENTS -> paymentItems(state, vm)
                MemberSection.MEMBER_SEARCH -> searchItems(state, vm)
                MemberSection.CERTIFICATES -> certificateItems(state, vm)
                MemberSection.LOGIN_HISTORY -> loginHistoryItems(state)
                // The password form is a single item, so its three fields share one composition
                // and its saved text.
                MemberSection.CHANGE_PASSWORD -> item { ChangePasswordForm(state, vm) }
                MemberSection.SETTINGS -> settingsItems(vm)
            }
        }
    }
}

/**
 * Builds the home section: the approval line, an optional profile-update prompt, one button per
 * sectionLabels entry, then logout.
 */
private fun LazyListScope.homeItems(state: ShcbaAppState, vm: ShcbaAppViewModel) {
    val member = state.session?.member
    item { Text("Approval: ${state.session?.approvalStatus.orEmpty()}") }
    // The prompt appears only when profileUpdateRequired is exactly true, so a null member or a
    // false flag shows none.
    if (member?.profileUpdateRequired == true) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Your profile needs an update.")
                    TextButton(onClick = { vm.openProfileUpdate() }) { Text("Update profile") }
                }
            }
        }
    }
    // Each entry is destructured into section and label; tapping the PAYMENTS entry, for example,
    // calls setMemberSection(PAYMENTS) and the next state renders paymentItems.
    items(sectionLabels.entries.toList()) { (section, label) ->
        OutlinedButton(onClick = { vm.setMemberSection(section) }, Modifier.fillMaxWidth()) { Text(label) }
    }
    item { TextButton(onClick = { vm.logout() }, content = logoutButtonLabel) }
}

private fun LazyListScope.cardItems(member: MemberProfile, approvalStatus: String) {
    item {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(member.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("Membership No. ${member.membershipNumber}")
                Text("CNIC: ${member.identityNumber}")
                // canVote picks the suffix, e.g. true gives "Membership: <type> · voting member".
                Text("Membership: ${member.membershipType} · ${if (member.canVote) "voting member" else "non-voting"}")
                Text("Status: $approvalStatus · ${member.appAccessStatus}")
                // A blank payload skips the QR image rather than encoding it.
                if (member.qrPayload.isNotBlank()) {
                    // Keyed on the payload, so the bitmap is encoded once per payload instead of
                    // on every recomposition; a new payload re-encodes it.
                    val qr = remember(member.qrPayload) { qrImage(member.qrPayload) }
                    Image(qr, contentDescription = "Membership QR code", modifier = Modifier.size(220.dp))
                }
            }
        }
    }
}

/** The payload as a black-on-white QR code, one pixel per [size]th of the side. */
internal fun qrImage(payload: String, size: Int = 480): ImageBitmap {
    // ZXing is asked for a matrix of size by size, 480 by 480 by default.
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
    // Pixels are row-major: index i reads column i % size and row i / size, e.g. with size 480, i
    // = 961 reads column 1, row 2. Set bits become black, clear bits white.
    val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
    // The colour array becomes an ARGB_8888 bitmap of the same side, wrapped as an ImageBitmap for
    // Compose's Image.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/**
 * Label and value pairs in display order. The filter drops pairs with a blank value, so an empty
 * alternate mobile or district gets no row at all.
 */
private fun profileRows(m: MemberProfile) = listOf(
    "Name" to m.name,
    "Father / husband name" to m.fatherOrHusbandName,
    "CNIC" to m.identityNumber,
    "Date of birth" to m.dateOfBirth,
    "Gender" to m.gender,
    "Blood group" to m.bloodGroup,
    "Email" to m.email,
    "Primary mobile" to m.cell1,
    "Alternate mobile" to m.cell2,
    "Office address" to m.officeAddress,
    "Residence address" to m.residenceAddress,
    "Permanent address" to m.permanentAddress,
    "Residence phone" to m.residenceNumber,
    "City" to m.city,
    "Division" to m.division,
    "District" to m.district,
    "Sub-district / Taluka" to m.subDistrict,
    "Sindh Bar Council ledger" to m.ledgerNumber,
    "Bar association membership" to m.barAssociationMembershipNumber,
    "Lower Court enrolment" to m.lowerCourtEnrolmentDate,
    "High Court enrolment" to m.highCourtEnrolmentDate,
).filter { it.second.isNotBlank() }

private fun LazyListScope.profileItems(member: MemberProfile, vm: ShcbaAppViewModel) {
    item(content = myProfileItem)
    // Each pair is destructured into its grey label and the value under it.
    items(profileRows(member)) { (label, value) ->
        Column {
            Text(label, color = ShcbaMuted, style = MaterialTheme.typography.labelMedium)
            Text(value)
        }
    }
    // Opens the same update route as the home prompt.
    item { Button(onClick = { vm.openProfileUpdate() }) { Text("Update profile / پروفائل اپ ڈیٹ کریں") } }
}

private fun LazyListScope.announcementItems(state: ShcbaAppState) {
    item(content = announcementsItem)
    items(state.announcements) { a ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Important announcements get the theme's error colour for the title; the others
                // use onSurface.
                Text(a.title, fontWeight = FontWeight.Bold, color = if (a.isImportant) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                Text(a.publishedAt, color = ShcbaMuted, style = MaterialTheme.typography.labelMedium)
                Text(a.body)
            }
        }
    }
}

private fun LazyListScope.paymentItems(state: ShcbaAppState, vm: ShcbaAppViewModel) {
    item(content = membershipPaymentsItem)
    // The fee comes from the portal config and is shown once above the per-year rows.
    item { Text("Annual fee: PKR ${state.portalConfig.annualFeeAmountPkr}") }
    items(state.payments) { p ->
        val context = LocalContext.current
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${p.year}: PKR ${p.amountPkr}", fontWeight = FontWeight.Bold)
                    // listOfNotNull drops null fields before joining, so a row with a status and a
                    // reference but no paidAt reads "status · reference".
                    Text(listOfNotNull(p.status, p.paidAt, p.reference).joinToString(" · "))
                }
                // Only the exact string "PAID" counts as paid. Any other status, whatever its
                // case, shows the pay button.
                if (p.status == "PAID") {
                    paidIcon()
                    paidText()
                } else {
                    // startAnnualFeePayment gets the row's year and a callback. The callback opens
                    // the URL it is handed with ACTION_VIEW.
                    Button(
                        onClick = { vm.startAnnualFeePayment(p.year) { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
                        content = payByCardContent,
                    )
                }
            }
        }
    }
}

private fun LazyListScope.searchItems(state: ShcbaAppState, vm: ShcbaAppViewModel) {
    item {
        // The query stays in this item until Search is pressed; rememberSaveable keeps it across
        // activity recreation.
        var query by rememberSaveable { mutableStateOf("") }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Name or membership number") },
                leadingIcon = searchIcon,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Disabled while state.busy is true.
            Button(onClick = { vm.searchMembers(query) }, enabled = !state.busy) { Text("Search") }
        }
    }
    // standingYears adds a suffix only when non-null, e.g. 12 gives "name · number · 12 years".
    items(state.memberSearchResults) { m ->
        Text("${m.name} · ${m.membershipNumber}" + (m.standingYears?.let { " · $it years" } ?: ""))
    }
}

private fun LazyListScope.certificateItems(state: ShcbaAppState, vm: ShcbaAppViewModel) {
    item {
        var title by rememberSaveable { mutableStateOf("") }
        // OpenDocument shows the system document picker for the MIME types passed at launch. A
        // cancelled pick returns null and nothing is sent. The title is read when the result
        // arrives, so it has to be typed before the pick.
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) vm.addCertificate(uri, title)
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("Certificate title", title, { title = it })
            // Accepts PDFs and any image type.
            Button(onClick = { picker.launch(arrayOf("application/pdf", "image/*")) }, enabled = !state.busy) { Text("Upload certificate") }
        }
    }
    items(state.certificates) { c ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(c.title, fontWeight = FontWeight.Bold)
                Text("${c.fileName} · ${c.uploadedAt} · ${c.status}")
            }
        }
    }
}

private fun LazyListScope.loginHistoryItems(state: ShcbaAppState) {
    item(content = loginHistoryItem)
    items(state.loginHistory) { e ->
        Column {
            Text(e.occurredAt, fontWeight = FontWeight.Bold)
            // Null device or location values are dropped, while the outcome word is always
            // present, e.g. a device with no location gives "device · failed".
            Text(listOfNotNull(e.device, e.location, if (e.successful) "successful" else "failed").joinToString(" · "))
        }
    }
}

/**
 * Holds three saveable fields and passes them to vm.changePassword as typed; nothing here compares
 * the new and confirm values.
 */
@Composable
private fun ChangePasswordForm(state: ShcbaAppState, vm: ShcbaAppViewModel) {
    var current by rememberSaveable { mutableStateOf("") }
    var next by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Field("Current password", current, { current = it }, password = true)
        Field("New password", next, { next = it }, password = true)
        Field("Confirm new password", confirm, { confirm = it }, password = true)
        Button(onClick = { vm.changePassword(current, next, confirm) }, enabled = !state.busy) { Text("Change password") }
    }
}

private fun LazyListScope.settingsItems(vm: ShcbaAppViewModel) {
    // Settings is a card of shared content followed by a second logout button.
    item { Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) { sectionCardContent() } } }
    item { OutlinedButton(onClick = { vm.logout() }, content = logoutButtonIcon) }
}

/** The member's own fields, prefilled from the session, sent with submitProfileUpdate. */
@Composable
fun ProfileUpdateScreen(state: ShcbaAppState, vm: ShcbaAppViewModel, onBack: () -> Unit) {
    val m = state.session?.member
    ScreenColumn("Update profile", "پروفائل اپ ڈیٹ کریں", onBack) {
        // With no member there is nothing to prefill, so the screen shows a sign-in prompt and
        // leaves the ScreenColumn content early.
        if (m == null) {
            Text("Please sign in again.")
            return@ScreenColumn
        }
        // In MemberProfileUpdateSubmission's parameter order.
        val labels = listOf(
            "Full name", "Father / husband name", "Date of birth", "Gender", "Country of stay", "Blood group",
            "Office address", "Primary mobile", "Alternate mobile", "Email address", "Residence address",
            "Permanent address", "Residence phone", "City", "Division", "District", "Sub-district / Taluka",
            "Sindh Bar Council ledger", "Lower Court enrolment", "High Court enrolment",
        )
        // Keyed on m, the editable list is seeded from the member once, and a different member
        // object reseeds all twenty values. Edits are held in remember, not rememberSaveable, so
        // they last only as long as this composition. Its order must match labels index for index.
        val values = remember(m) {
            mutableStateListOf(
                m.name, m.fatherOrHusbandName, m.dateOfBirth, m.gender, m.countryOfStay, m.bloodGroup,
                m.officeAddress, m.cell1, m.cell2, m.email, m.residenceAddress,
                m.permanentAddress, m.residenceNumber, m.city, m.division, m.district, m.subDistrict,
                m.ledgerNumber, m.lowerCourtEnrolmentDate, m.highCourtEnrolmentDate,
            )
        }
        // Each Field reads and writes values[i] by position, e.g. i = 7 is "Primary mobile", bound
        // to m.cell1.
        labels.forEachIndexed { i, label -> Field(label, values[i], { values[i] = it }) }
        // The twenty values are passed by position, so v[9] is the email and v[19] the High Court
        // date. Adding a field means changing labels, values and this call together.
        Button(
            onClick = {
                val v = values
                vm.submitProfileUpdate(
                    MemberProfileUpdateSubmission(
                        v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9],
                        v[10], v[11], v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19],
                    ),
                )
            },
            enabled = !state.busy,
        ) { Text("Submit for approval") }
    }
}
