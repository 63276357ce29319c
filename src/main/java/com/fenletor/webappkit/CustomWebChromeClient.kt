/*
 * Logs page console output and answers web permission requests, granting every requested resource
 * only when the request's origin passes WebAppKit.isPageHost.
 */
package com.fenletor.webappkit

import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

import com.orhanobut.logger.Logger

class CustomWebChromeClient : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            Logger.d("JS_CONSOLE", "line:${it.lineNumber()} source:${it.sourceId()} msg:${it.message()} level:${it.messageLevel()}")
        }
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        Logger.d("Permission request: ${request?.resources?.contentToString()}")
        // Other origins, and requests with no resource list, get the base handling instead of a
        // grant.
        if (request != null && WebAppKit.isPageHost(request.origin)) {
            request.resources?.let { request.grant(it) } ?: super.onPermissionRequest(request)
        } else {
            super.onPermissionRequest(request)
        }
    }
}
