/*
 * Shows a given WebView in Compose by wrapping it in a FrameLayout through AndroidView, where it
 * fills the frame with a transparent background and is forced visible. It then runs the optional
 * content and ties a disposal effect to the WebView instance.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.t

@Composable
internal fun AdWebView(
    webView: WebView,
    modifier: Modifier = Modifier,
    content: t?
) {
    AndroidView({ context ->
        FrameLayout(context).apply {
            addView(
                webView.apply {
                    setBackgroundColor(Color.TRANSPARENT)
                    visibility = View.VISIBLE
                },
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
    }, modifier = modifier)

    content?.a { }

    // Keyed on webView, so passing a different instance disposes the effect for the previous one.
    DisposableEffect(webView) {
        WebViewDisposableEffectResult(webView)
    }
}
