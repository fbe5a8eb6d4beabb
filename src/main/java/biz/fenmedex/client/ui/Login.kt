/*
 * Renders the sign-in screen, which takes a login and password, sends them with a device name to
 * Api.login and hands the returned token and client object to AppState.loggedIn. LoginScreen keeps
 * its field values, password visibility, a busy flag and an error text in remembered state, and
 * one local go function is reached from both the keyboard Go action and the button. Failures from
 * the coroutine become a message shown under the fields. LangChips switches the app language
 * through AppState, and a text button opens the configured server's web cabinet in a browser.
 */
package biz.fenmedex.client.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.fenmedex.client.AppState
import biz.fenmedex.client.R
import biz.fenmedex.client.data.Api
import biz.fenmedex.client.data.ApiException
import biz.fenmedex.client.data.OfflineException
import biz.fenmedex.client.data.Store
import kotlinx.coroutines.launch

/**
 * One chip per language code. A chip shows as selected when AppState.lang equals its code, and
 * tapping it passes the code to AppState.chooseLang, so this composable holds no state of its own.
 */
@Composable
fun LangChips() {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        listOf("tm" to "Türkmençe", "ru" to "Русский", "zh" to "中文").forEach { (code, name) ->
            FilterChip(selected = AppState.lang == code, onClick = { AppState.chooseLang(code) }, label = { Text(name) })
        }
    }
}

@Composable
fun LoginScreen() {
    // The login starts from Store.lastLogin and the password always starts empty. remember keeps
    // both across recompositions.
    var login by remember { mutableStateOf(Store.lastLogin) }
    var pass by remember { mutableStateOf("") }
    val context = LocalContext.current
    var showPass by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // An empty string means no error, and the error text is only drawn when this is non-empty.
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Repeats the button's enabled check because the keyboard Go action is not bound by the
    // button's state. The busy check stops a second request while one is in flight.
    fun go() {
        if (busy || login.isBlank() || pass.isEmpty()) return
        busy = true
        error = ""
        scope.launch {
            try {
                // Manufacturer and model are joined with one space, so "X" and "Y" give "X Y".
                val deviceName = Build.MANUFACTURER + " " + Build.MODEL
                // Only the login is trimmed. The password is sent exactly as typed.
                val res = Api.login(login.trim(), pass, deviceName)
                // The response must hold a "token" string and a "client" object. If either key is
                // missing the getter throws, and the generic branch below reports it.
                AppState.loggedIn(login.trim(), res.getString("token"), res.getJSONObject("client"))
            } catch (e: ApiException) {
                // 401 and 429 get their own messages. Any other code, for example 500, gets the
                // general server-error text with " (500)" appended.
                error = when (e.code) {
                    401 -> tr("Login ýa-da parol nädogry", "Неверный логин или пароль", "账号或密码错误")
                    429 -> tr("Synanyşyk gaty köp. 15 minut garaşyň", "Слишком много попыток. Подождите 15 минут", "尝试次数过多，请等待15分钟")
                    else -> tr("Serwer ýalňyşlygy", "Ошибка сервера", "服务器错误") + " (${e.code})"
                }
            } catch (e: OfflineException) {
                error = tr("Serwere baglanyp bolmady. Internedi barlaň", "Нет связи с сервером. Проверьте интернет", "无法连接服务器，请检查网络")
            } catch (e: Exception) {
                // A null message leaves only the prefix followed by ": ".
                error = tr("Ýalňyşlyk", "Ошибка", "错误") + ": " + (e.message ?: "")
            } finally {
                // Runs on success and on every failure, so the button and keyboard action work
                // again afterwards.
                busy = false
            }
        }
    }

    // The outer Box lets UpdateBell sit over the top-end corner of the scrolling column.
    Box(Modifier.fillMaxSize()) {
    // The system-bar and IME paddings come before verticalScroll, so the content stays above the
    // keyboard and can still be scrolled on short screens.
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.logo), null, Modifier.size(84.dp))
        Spacer(Modifier.height(12.dp))
        Text("ParcelHub", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(tr("Ýükleriňiz we habarlar", "Ваши грузы и сообщения", "您的货物和消息"), color = Muted)
        Spacer(Modifier.height(16.dp))
        LangChips()
        Spacer(Modifier.height(22.dp))

        // Ascii keyboard, and the Next action moves focus on to the password field.
        OutlinedTextField(
            value = login, onValueChange = { login = it }, singleLine = true,
            label = { Text(tr("Login", "Логин", "账号")) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next, keyboardType = KeyboardType.Ascii),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = pass, onValueChange = { pass = it }, singleLine = true,
            label = { Text(tr("Parol", "Пароль", "密码")) },
            visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { showPass = !showPass }) {
                    // The icon shows the action it offers: VisibilityOff while the password is
                    // visible, Visibility while it is masked.
                    Icon(if (showPass) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, null)
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go, keyboardType = KeyboardType.Password),
            keyboardActions = KeyboardActions(onGo = { go() }),
            modifier = Modifier.fillMaxWidth()
        )

        if (error.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = Bad)
        }

        Spacer(Modifier.height(18.dp))
        // The enabled condition matches the guard at the top of go.
        Button(
            onClick = { go() },
            enabled = !busy && login.isNotBlank() && pass.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand, contentColor = BrandDark)
        ) {
            // While busy, the label is replaced by a spinner.
            if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = BrandDark, strokeWidth = 2.dp)
            else Text(tr("Girmek", "Войти", "登录"), fontWeight = FontWeight.Bold)
        }

        // Opens the web cabinet of the configured server in a browser
        TextButton(onClick = {
            runCatching {
                // Trailing slashes are trimmed first, so a server value ending in "/" still gives
                // a single slash before "kabinet".
                val u = Store.server.trimEnd('/') + "/kabinet"
                // runCatching discards any failure here, such as a missing browser activity or a
                // malformed server value, and the tap then does nothing.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }) { Text(tr("Hasabyňyz ýokmy? Saýtda hasap açyň →", "Нет аккаунта? Создайте на сайте →", "还没有账户？请在网站注册 →")) }
    }
        // Drawn after the Column so it stays on top. It needs its own system-bar padding because
        // the Box adds none.
        UpdateBell(Modifier.align(Alignment.TopEnd).systemBarsPadding())
    }
}
