package buzz.flicka.tv.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.tv.ui.theme.FlickaRed

/**
 * Screen header: the brand, which leads Home, and the current destination's icon and label.
 */
@Composable
fun TVNavHeader(
    currentDestination: TVNavDestination,
    onNavigate: (TVNavDestination) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "FLICKA",
            color = FlickaRed,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.clickable { onNavigate(TVNavDestination.HOME) },
        )
        Text(
            "${currentDestination.icon}  ${currentDestination.label}",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
