package pk.brinozo.ui.shcba

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/** English and Urdu together: the English line, then the Urdu line in the same style. */
@Composable
fun BilingualText(
    english: String,
    urdu: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    fontWeight: FontWeight? = null,
    color: Color = Color.Unspecified,
) {
    Column(modifier = modifier) {
        Text(text = english, style = style, fontWeight = fontWeight, color = color)
        Text(text = urdu, style = style, fontWeight = fontWeight, color = color)
    }
}
