/*
 * Shows a modal prompt for a new app version and runs the download-then-install flow behind a
 * single button. Four remembered state holders (downloading flag, percent progress, downloaded
 * file and error text) are written by the button handlers and the download coroutine. Every
 * optional section of the layout is picked by reading them on recomposition. The download runs in
 * the composition's coroutine scope through TVAppUpdateHelper.downloadApk, and installApk is
 * called only after a file that exists on disk comes back.
 */
package buzz.flicka.tv.core.update

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import buzz.flicka.tv.BuildConfig
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun TVAppUpdateDialog(
    updateInfo: TVAppUpdateInfo,
    onDismiss: () -> Unit
) {
    val context: Context = LocalContext.current
    // The scope is bound to this composition, so its coroutines are cancelled when the dialog
    // leaves the composition.
    val scope = rememberCoroutineScope()
    val isDownloading = remember { mutableStateOf(false) }
    // Holds a whole percentage as reported by the download callback, and the indicator divides it
    // by 100.
    val downloadProgress = remember { mutableIntStateOf(0) }
    // Set only after a successful download and never cleared here, so it survives later failed
    // attempts; that is what lets the secondary button below offer the earlier file again.
    val downloadedFile = remember { mutableStateOf<File?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // The dialog cannot be dismissed; the update has to be installed.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Surface(
            modifier = Modifier
                .widthIn(min = 480.dp, max = 560.dp)
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF13131D),
            border = BorderStroke(1.dp, Color(0xFF28283C))
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(
                    text   = "New Version Available",
                    style  = MaterialTheme.typography.titleLarge,
                    color  = TVColors.TextPrimary,
                    fontWeight = FontWeight.ExtraBold
                )

                Spacer(modifier = Modifier.height(12.dp))

                Text(
                    text  = "Version ${updateInfo.versionName} is ready to install.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = TVColors.TextSecondary
                )

                if (updateInfo.releaseNotes != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = updateInfo.releaseNotes,
                        style = MaterialTheme.typography.bodySmall,
                        color = TVColors.TextSecondary
                    )
                }

                // The progress bar and text are shown only while a download coroutine is running.
                if (isDownloading.value) {
                    Spacer(modifier = Modifier.height(16.dp))
                    // If the callback last reported 45, the bar fills to 0.45 and the text below
                    // reads "Downloading... 45%".
                    LinearProgressIndicator(
                        progress = { downloadProgress.intValue / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = TVColors.Accent,
                        trackColor = TVColors.GlassStroke
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Downloading... ${downloadProgress.intValue}%",
                        style = MaterialTheme.typography.bodySmall,
                        color = TVColors.AccentHighlight
                    )
                }

                if (errorMessage.value != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = errorMessage.value!!,
                        style = MaterialTheme.typography.bodySmall,
                        color = TVColors.Error
                    )
                }

                // The variant note appears only when the build variant string is exactly "lite".
                if (BuildConfig.APP_VARIANT == "lite") {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text  = "Note: Android TV Lite may require installing above your current lite build.",
                        style = MaterialTheme.typography.labelSmall,
                        color = TVColors.TextSecondary
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                Button(
                    onClick = {
                        if (!isDownloading.value) {
                            isDownloading.value = true
                            // Clearing the error first hides the error text and the secondary
                            // button for the length of the new attempt.
                            errorMessage.value = null
                            scope.launch {
                                val file = TVAppUpdateHelper.downloadApk(
                                    context,
                                    updateInfo.apkUrl,
                                    { downloadProgress.intValue = it }
                                )
                                // The flag is cleared before the result is checked, so the button
                                // is enabled again after both success and failure.
                                isDownloading.value = false
                                // A null result and a file that no longer exists both count as
                                // failure. On failure, a file kept from an earlier success stays
                                // in downloadedFile.
                                if (file != null && file.exists()) {
                                    downloadedFile.value = file
                                    TVAppUpdateHelper.installApk(context, file)
                                } else {
                                    errorMessage.value = "Download interrupted. Please check network and retry."
                                }
                            }
                        }
                    },
                    enabled = !isDownloading.value,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TVColors.Accent,
                        contentColor = TVColors.TextPrimary,
                        disabledContainerColor = TVColors.Accent.copy(alpha = 0.50f),
                        disabledContentColor = TVColors.TextSecondary
                    ),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    // After a success the file is set and there is no error, so the label reads
                    // "Installation Pending". After a failed retry the error is set, so the label
                    // goes back to "Download & Install".
                    Text(
                        text = if (downloadedFile.value != null && errorMessage.value == null) "Installation Pending" else "Download & Install",
                        style = MaterialTheme.typography.labelLarge
                    )
                }

                // The error is set only by a failed download and the file only by a successful
                // one, so this is true only when an earlier attempt succeeded and a later one
                // failed.
                if (errorMessage.value != null && downloadedFile.value != null) {
                    Spacer(modifier = Modifier.height(12.dp))
                    // Clearing the error hides this button and switches the main label back to
                    // "Installation Pending". It then installs the kept file without downloading
                    // it again.
                    Button(
                        onClick = {
                            errorMessage.value = null
                            downloadedFile.value?.let { TVAppUpdateHelper.installApk(context, it) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = TVColors.SurfaceElevated,
                            contentColor = TVColors.TextPrimary
                        ),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("Continue Download / Retry Installation", style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}
