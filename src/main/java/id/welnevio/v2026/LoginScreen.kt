/*
 * Shows an activation-code login form and checks the entered code through SessionSync. Each
 * keystroke is normalized, and submit normalizes the code again before launching verify in the
 * composable's coroutine scope. Success hands the returned JSON and the normalized code to the
 * caller. Rejected records the failed code, shows the message and notifies the caller. Failure
 * only shows the message. The failed-code line and the INFO and CEK UPDATE buttons appear only
 * after a rejection or an error.
 */
package id.welnevio.v2026

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Uppercases the text and removes whitespace anywhere in it, so " ab 12\n" becomes "AB12". Both
 * onValueChange and submit apply it.
 */
private fun cleanLoginCode(value: String): String =
    value.uppercase().filterNot(Char::isWhitespace)

@Composable
fun LoginScreen(
    apiUrl: String,
    onLoginSuccess: (String, String) -> Unit,
    lastFailedCode: String? = null,
    onLoginFailed: (String) -> Unit = {},
    onInfo: () -> Unit = {},
    onCheckUpdate: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The input survives configuration changes through rememberSaveable and starts from
    // lastFailedCode so a rejected code can be edited. The other three states use plain remember
    // and reset when the screen is recreated.
    var code by rememberSaveable { mutableStateOf(lastFailedCode.orEmpty()) }
    var failedCode by remember { mutableStateOf(lastFailedCode) }
    var message by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    fun submit() {
        // Both the keyboard Done action and the MASUK button call submit, so this check stops a
        // second verify from starting while one is running.
        if (loading) return
        val normalizedCode = cleanLoginCode(code)
        // A code that is empty after cleaning sends no request and shows no message.
        if (normalizedCode.isBlank()) return
        loading = true
        message = null
        scope.launch {
            // The callbacks receive the normalized code rather than the raw field text.
            when (val result = SessionSync.verify(context, apiUrl, normalizedCode)) {
                is SyncResult.Success -> onLoginSuccess(result.json, normalizedCode)
                is SyncResult.Rejected -> {
                    // Only Rejected updates failedCode, so after a later Failure the earlier
                    // rejected code stays on screen next to the new message.
                    failedCode = normalizedCode
                    message = result.message
                    onLoginFailed(normalizedCode)
                }
                is SyncResult.Failure -> message = result.message
            }
            // Runs after every branch, including after onLoginSuccess returns, so the button label
            // and field always leave the loading state.
            loading = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Input Kode Aktivasi",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(16.dp))
        // The field is disabled while verifying, so the code cannot change during a request.
        OutlinedTextField(
            value = code,
            onValueChange = { code = cleanLoginCode(it) },
            modifier = Modifier.widthIn(max = 360.dp),
            enabled = !loading,
            label = { Text("Kode Aktivasi") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                disabledTextColor = Color.White.copy(alpha = .6f),
                cursorColor = Color.White,
                focusedBorderColor = Color.White,
                unfocusedBorderColor = Color.White.copy(alpha = .5f),
                focusedLabelColor = Color.White,
                unfocusedLabelColor = Color.White.copy(alpha = .7f)
            )
        )
        if (!failedCode.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Kode : $failedCode gagal login",
                color = Glass.Danger,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
        message?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, color = Glass.Danger, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(16.dp))
        GlassButton(onClick = ::submit, tint = Glass.AccentStrong) {
            Text(if (loading) "MEMERIKSA..." else "MASUK", color = Color.White, fontWeight = FontWeight.Bold)
        }
        // A rejected code or any message, including a Failure message, shows the extra INFO and
        // CEK UPDATE actions.
        if (!failedCode.isNullOrBlank() || message != null) {
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                GlassButton(onClick = onInfo) { Text("INFO", color = Color.White, fontWeight = FontWeight.Bold) }
                GlassButton(onClick = onCheckUpdate) { Text("CEK UPDATE", color = Color.White, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
