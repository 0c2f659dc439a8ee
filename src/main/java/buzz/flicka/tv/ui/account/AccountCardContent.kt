package buzz.flicka.tv.ui.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.data.model.SubscriptionTier
import buzz.flicka.tv.data.model.UserProfile
import buzz.flicka.tv.ui.common.TVButton
import buzz.flicka.tv.ui.theme.FlickaGold
import buzz.flicka.tv.ui.theme.FlickaSubText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The signed-in account card: name, email, plan, and Sign Out, which signs the user out through
 * the repository before handing on to onSignOut.
 */
@Composable
fun AccountCardContent(
    coroutineScope: CoroutineScope,
    repository: TVAuthRepository,
    onSignOut: () -> Unit,
    displayName: String,
    email: String,
    userProfile: UserProfile?
) {
    Column(modifier = Modifier.padding(24.dp)) {
        Text(displayName, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(email, color = FlickaSubText, fontSize = 16.sp)
        Spacer(Modifier.height(12.dp))
        Text(
            "Plan: ${(userProfile?.subscriptionTier ?: SubscriptionTier.NONE).title}",
            color = FlickaGold,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(20.dp))
        TVButton(
            text = "Sign Out",
            onClick = { coroutineScope.launch { signOut(repository, onSignOut) } },
            isPrimary = true
        )
    }
}
