/*
 * Handles WebView navigation and failure events. Errors are logged, and a renderer that crashes or
 * is killed causes the view to be detached and its activity recreated. Links to hosts other than
 * the page host go to an external app through ACTION_VIEW, while page-host links load in the same
 * view. SSL errors are logged and then passed to the base handling.
 */
package com.fenletor.webappkit

import android.app.Activity
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.orhanobut.logger.Logger

class CustomWebViewClient : WebViewClient() {

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // The description of a WebResourceError is only read from API 23 on; older versions log
        // the object itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.d("WebView Error: ${error?.description}")
        } else {
            Logger.d("WebView Error: $error")
        }
    }

    /**
     * The WebView cannot be used after its renderer is gone, so it is removed from its parent and
     * the activity rebuilt; returning true reports the event as handled so the app process is not
     * ended.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.d("WebView", "Render process gone, didCrash=${detail.didCrash()}")
        }
        (view.parent as? ViewGroup)?.removeView(view)
        (view.context as? Activity)?.recreate()
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (view == null) return false
        if (request == null) return false

        if (!WebAppKit.isPageHost(request.url)) {
            // Other sites open in the browser, away from the page's bridge.
            view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
            return true
        }
        view.loadUrl(request.url.toString())
        return true
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError) {
        Logger.e("SSL Error: $error")

        val errorMsg = when (error.primaryError) {
            SslError.SSL_UNTRUSTED -> {
                super.onReceivedSslError(view, handler, error)
                "The certificate authority is not trusted."
            }
            else -> {
                super.onReceivedSslError(view, handler, error)
                "SSL Certificate error."
            }
        }

        Logger.e("SSL Error: $errorMsg")
    }
}
