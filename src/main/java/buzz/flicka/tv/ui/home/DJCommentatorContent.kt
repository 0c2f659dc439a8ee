package buzz.flicka.tv.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.tv.data.model.DJItem
import buzz.flicka.tv.ui.theme.flickaGold
import coil.compose.AsyncImage

/** A DJ commentator card's content: round portrait, name and role. */
@Composable
fun DJCommentatorContent(dj: DJItem) {
    Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AsyncImage(
            model = dj.imageUrl,
            contentDescription = dj.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(96.dp).clip(CircleShape)
        )
        Spacer(Modifier.height(8.dp))
        Text(dj.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(dj.role, color = flickaGold, fontSize = 11.sp, maxLines = 1)
    }
}
