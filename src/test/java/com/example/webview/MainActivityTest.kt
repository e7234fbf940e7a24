/*
 * Robolectric tests for MainActivity's WebView setup and for how its WebViewClient routes links.
 * Each test hands synthetic requests to the client through abrir. A true return means the activity
 * handled the link itself, and false means the WebView loads it. The tests then read the intents
 * the activity started from its shadow. JUnit builds a new instance for every test, so each test
 * gets a freshly set-up activity.
 */
package com.example.webview

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The !! fails construction of every test if the view tree holds no WebView.
     */
    private val webView = buscar(actividad.window.decorView)!!
    private val cliente = shadowOf(webView).webViewClient
    private val lanzadas = shadowOf(actividad)

    /**
     * Depth-first search that returns the first WebView found in the tree, or null.
     */
    private fun buscar(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { buscar(g.getChildAt(it)) } }

    /**
     * Builds a main-frame GET request with a user gesture and returns the client's decision for
     * it.
     */
    private fun abrir(enlace: String) = cliente.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(enlace)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /**
     * From here on, starting an activity that nothing resolves throws ActivityNotFoundException,
     * so the tests reach the no-app paths.
     */
    private fun sinApps() = shadowOf(actividad.application).checkActivities(true)

    @Test
    fun arrancaConLaPaginaDelColegio() {
        assertEquals("https://school.example/", shadowOf(webView).lastLoadedUrl)
        with(webView.settings) { assertTrue(userAgentString.endsWith(" SchoolApp/1.4") && javaScriptEnabled && domStorageEnabled) }
    }

    @Test
    fun navegaDentroYVuelveAtrasTrasTerminarLaPagina() {
        // An absolute same-site link and a relative one both stay in the WebView.
        assertFalse(abrir("https://school.example/notas") || abrir("notas.html"))
        shadowOf(webView).setCanGoBack(true)
        cliente.onPageFinished(webView, "https://school.example/notas")
        // Runs any main-looper work posted by onPageFinished before the back press.
        shadowOf(Looper.getMainLooper()).idle()
        actividad.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun enlaceGoogleAppAbreElNavegadorPredeterminado() {
        val consulta = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Registers both this app and a second browser for the browsable VIEW query, so the
        // expected launch goes to the package that is not this app.
        for (p in listOf(actividad.packageName, "com.navegador")) shadowOf(actividad.packageManager)
            .addResolveInfoForIntent(consulta, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = p; name = "$p.A" } })
        val enlace = "https://aula.school.example/c?google_app=1"
        assertTrue(abrir(enlace))
        val intent = lanzadas.nextStartedActivity
        assertEquals("com.navegador" to enlace, intent.`package` to intent.dataString)
        // The same query on an http link to another host is not diverted and starts nothing.
        assertFalse(abrir("http://school.example/c?google_app=1"))
        assertNull(lanzadas.nextStartedActivity)
    }

    @Test
    fun enlaceIntentAbreLaAppOCargaElRespaldo() {
        assertTrue(abrir("intent://a#Intent;scheme=app;component=com.app/.X;end"))
        val intent = lanzadas.nextStartedActivity
        // The launched intent carries BROWSABLE and no explicit component, even though the URI
        // named one.
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE) && intent.component == null)
        sinApps()
        assertTrue(abrir("intent://a#Intent;scheme=app;S.browser_fallback_url=https%3A%2F%2Fschool.example%2Fayuda;end"))
        // A malformed percent escape is still consumed instead of being loaded.
        assertTrue(abrir("intent:#Intent;S.x=%zz;end"))
        abrir("intent:#Intent;S.browser_fallback_url=file:///a;end")
        assertEquals("https://school.example/ayuda", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun otrosEsquemasYWhatsAppSeAbrenConActionView() {
        for (enlace in listOf("tel:123", "https://wa.me/123")) {
            assertTrue(abrir(enlace))
            val intent = lanzadas.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to enlace, intent.action to intent.dataString)
        }
        sinApps()
        // With no app for WhatsApp, the link falls back to loading in the WebView, while mailto is
        // still consumed.
        assertFalse(abrir("https://wa.me/123"))
        assertTrue(abrir("mailto:a@school.example"))
    }

    @Test
    fun registraElTokenEnCadaPaginaHttpsDelColegio() {
        // The Task completes on the main thread, so idling the looper lets result be read.
        val token = FirebaseMessaging.getInstance().token.also { shadowOf(Looper.getMainLooper()).idle() }.result
        cliente.onPageFinished(webView, "https://aula.school.example/inicio")
        // Unescapes "\/" in case the script's string literals escape slashes.
        val js = shadowOf(webView).lastEvaluatedJavascript.replace("\\/", "/")
        val endpoint = "\"https://aula.school.example/plataforma/backend/push_token_registrar.php\""
        assertTrue(listOf(endpoint, "token:\"$token\"", "app_version:\"1.4\"").all(js::contains))
        for (pagina in listOf("http://school.example/", "https://otro.example/")) {
            // Seeds a marker script, so an unchanged last script proves no script ran for plain
            // http or for a foreign host.
            webView.evaluateJavascript("nada", null)
            cliente.onPageFinished(webView, pagina)
            assertEquals("nada", shadowOf(webView).lastEvaluatedJavascript)
        }
    }
}
