/*
 * Shows the school site in a full-screen WebView inside a Compose activity and passes a push
 * token, fetched in the background, to the composable as state. The WebViewClient decides for each
 * navigation whether a link stays in the WebView, opens in a browser, or goes to another app. The
 * token reaches the page in two ways: when the token or the WebView changes, and after every page
 * finishes loading. Both paths call registrarTokenEnPagina, which posts only from HTTPS pages on
 * school.example or its subdomains. The remembered WebView reference is shared by the back
 * handler, both effects and the view factory.
 */
package com.example.webview

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.firebase.messaging.FirebaseMessaging
import java.net.URI
import java.util.Locale
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The token starts as null. Reading it inside setContent means the successful Firebase
        // callback recomposes WebViewScreen with the new value.
        val pushToken = mutableStateOf<String?>(null)
        FirebaseMessaging.getInstance().token.addOnSuccessListener { pushToken.value = it }
        setContent { WebViewScreen("https://school.example/", pushToken.value) }
    }
}

@Composable
fun WebViewScreen(url: String, pushToken: String?) {
    // This is null on the first composition, so both effects return early. When the factory or
    // update sets it, the state change restarts them.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Only onPageFinished changes this. Until a page with history finishes loading, the activity
    // handles back presses, not the WebView.
    val canGoBack = remember { mutableStateOf(false) }
    // El WebViewClient se crea una vez: lee el token actual.
    val tokenActual = rememberUpdatedState(pushToken)

    BackHandler(enabled = canGoBack.value) {
        webViewRef.value?.goBack()
    }

    // The factory already loads url, so this reloads only when the WebView's current address
    // differs from it.
    LaunchedEffect(url, webViewRef.value) {
        val wv = webViewRef.value ?: return@LaunchedEffect
        if ( wv.url != url) wv.loadUrl(url)
    }

    // Registrar el token en la pagina actual cuando cambian el token o el WebView.
    LaunchedEffect(pushToken, webViewRef.value) {
        val wv = webViewRef.value ?: return@LaunchedEffect
        // A null token means Firebase has not delivered one yet. Pages that finish loading after
        // it arrives are covered by onPageFinished.
        val token = pushToken ?: return@LaunchedEffect
        registrarTokenEnPagina( wv, wv.url, token )
    }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                // Appends SchoolApp/1.4 to the default user agent on every request from this
                // WebView.
                settings.userAgentString = "${settings.userAgentString} SchoolApp/1.4"

                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?,
                    ): Boolean {
                        // If the request is null, the WebView handles the load itself.
                        val uri = request?.url ?: return false
                        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()

                        // Enlaces HTTPS del sitio con esta marca se abren fuera del WebView en el navegador.
                        if (
                            uri.scheme == "https" &&
                            (host == "school.example" || host.endsWith(".school.example")) &&
                            uri.getQueryParameter("google_app") == "1"
                        ) {
                            return try {
                                ctx.startActivity(intentNavegador(ctx, uri))
                                true
                            } catch (_: Exception) {
                                false
                            }
                        }

                        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
                        val esWhatsApp =
                            host == "wa.me" ||
                            host == "api.whatsapp.com" ||
                            host == "chat.whatsapp.com"

                        if (scheme == "intent") {
                            try {
                                // Adding BROWSABLE and clearing both component and selector makes
                                // the system resolve the intent by its action, data and
                                // categories, not by a named target.
                                val intent = Intent.parseUri(
                                    uri.toString(),
                                    Intent.URI_INTENT_SCHEME
                                )
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.component = null
                                intent.selector = null
                                try {
                                    ctx.startActivity(intent)
                                } catch (_: Exception) {
                                    // Algunos navegadores exponen un destino de recuperacion.
                                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                                    // The fallback is loaded in the WebView only if it starts with
                                    // http: or https:, in any letter case.
                                    if (fallbackUrl?.matches(Regex("(?i)https?:.*")) == true) {
                                        view?.loadUrl(fallbackUrl)
                                    }
                                }
                            } catch (_: Exception) {
                                // Ignorar intent mal formado.
                            }
                            // Intent links are always consumed, whether they launched, fell back,
                            // or failed to parse.
                            return true
                        }

                        // El WebView carga internamente HTTP, HTTPS y enlaces sin esquema, salvo WhatsApp.
                        if (!esWhatsApp && (scheme == "http" || scheme == "https" || scheme.isEmpty())) {
                            return false
                        }

                        return try {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            true
                        } catch (_: Exception) {
                            // If no app handles the link, other schemes (such as tel: or mailto:)
                            // are dropped by returning true. WhatsApp links return false instead,
                            // so their web page loads in the WebView.
                            !esWhatsApp
                        }
                    }

                    override fun onPageFinished(view: WebView?, pageUrl: String?) {
                        super.onPageFinished(view, pageUrl)
                        val pushToken = tokenActual.value
                        // Checked after each load so the back handler tracks the WebView's
                        // history.
                        canGoBack.value = view?.canGoBack() == true
                        if (view != null && pushToken != null) {
                            registrarTokenEnPagina(view, pageUrl, pushToken)
                        }
                    }
                }
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                webChromeClient = WebChromeClient()
                loadUrl(url)
                // Setting the reference here triggers both LaunchedEffects. The update block
                // reassigns the same view on later recompositions.
                webViewRef.value = this
            }
        },
        update = { webViewRef.value = it }
    )
}

/**
 * Builds a VIEW intent for the link and pins it to a browser. It first asks for the default
 * handler of a generic https probe. If that is this app or the system package "android", it uses
 * the first probe handler that is not this app. If there is no candidate, the package stays unset
 * and the system chooses.
 */
private fun intentNavegador(context: Context, enlace: Uri): Intent {
    val intent = Intent(Intent.ACTION_VIEW, enlace).addCategory(Intent.CATEGORY_BROWSABLE)
    val manager = context.packageManager
    val consulta = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
        .addCategory(Intent.CATEGORY_BROWSABLE)
    val predeterminado = manager.resolveActivity(consulta, PackageManager.MATCH_DEFAULT_ONLY)
        ?.activityInfo
        ?.packageName
    val paquete = predeterminado
        ?.takeIf { it != context.packageName && it != "android" }
        ?: manager.queryIntentActivities(consulta, 0)
        .map { it.activityInfo.packageName }
        .firstOrNull { it != context.packageName }
    if (paquete != null) intent.setPackage(paquete)
    return intent
}

/**
 * Posts the token from inside the page with credentials included, so the request carries the
 * site's cookies. A null or unparsable URL, a non-HTTPS scheme, or any other host returns
 * silently.
 */
private fun registrarTokenEnPagina(webView: WebView, pageUrl: String?, token: String) {
    if (pageUrl == null) return
    val uri = try { URI(pageUrl) } catch (_: Exception) { return }
    val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
    if (uri.scheme != "https" || (host != "school.example" && !host.endsWith(".school.example"))) return
    val endpoint = JSONObject.quote(uri.scheme + "://" + uri.rawAuthority + "/plataforma/backend/push_token_registrar.php")
    val body = JSONObject.quote(token)
    val version = JSONObject.quote("1.4")
    // Network failures are swallowed by the empty catch in the page.
    val js = """
        fetch($endpoint, {
          method: 'POST', credentials: 'include',
          headers: {'Content-Type':'application/json','X-School-App':'android'},
          body: JSON.stringify({token:$body, app_version:$version})
        }).catch(function(){});
    """.trimIndent()
    // Passing a null callback discards the script's result.
    webView.evaluateJavascript(js, null)
}
