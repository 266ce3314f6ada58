/*
 * Checks two model rules. VerificationState.decision fails without passed liveness or with an
 * unmatched face, and sends an otherwise passing state with no document checks to manual review.
 * GeographyCatalog.children returns the options of a type under a parent matched by name, with
 * case ignored, sorted by display order and then by name.
 */
package pk.brinozo.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    @Test
    fun decisionFailsWithoutLivenessAndReviewsWithoutDocumentChecks() {
        val matched = FaceMatchResult(similarity = 0.8, threshold = 0.5, matched = true)
        // A matched face alone still fails when liveness has not passed.
        assertEquals(VerificationDecision.FAILED, VerificationState(faceMatch = matched).decision())
        assertEquals(
            VerificationDecision.FAILED,
            VerificationState(livenessPassed = true, faceMatch = matched.copy(matched = false)).decision(),
        )
        // Liveness, a face match and a verified NADRA status still end in MANUAL_REVIEW when no
        // document analysis is set.
        assertEquals(
            VerificationDecision.MANUAL_REVIEW,
            VerificationState(livenessPassed = true, faceMatch = matched, nadraStatus = NadraStatus.VERIFIED).decision(),
        )
    }

    @Test
    fun childrenFollowTheParentAndSortByOrderThenName() {
        val catalog = GeographyCatalog(
            options = listOf(
                GeographyOptionDto("d1", "DIVISION", "Karachi"),
                GeographyOptionDto("d2", "DIVISION", "Hyderabad"),
                GeographyOptionDto("k2", "district", "South", parentId = "d1", displayOrder = 2),
                GeographyOptionDto("k1", "DISTRICT", "East", parentId = "d1", displayOrder = 2),
                GeographyOptionDto("k3", "DISTRICT", "Matiari", parentId = "d2", displayOrder = 1),
            ),
        )
        // Both "district" and "DISTRICT" match, and "karachi" finds Karachi; East and South tie at
        // order 2 and are sorted by name.
        assertEquals(listOf("East", "South"), catalog.children("DISTRICT", "karachi").map { it.name })
        // An unknown parent falls back to every option of the type, still sorted: Matiari at order
        // 1, then East and South.
        assertEquals(listOf("Matiari", "East", "South"), catalog.children("DISTRICT", "Nowhere").map { it.name })
    }
}
