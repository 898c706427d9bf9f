package com.example.lernappk.util

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

// Hält eine WebView am Leben, bis der Druck fertig ist (sonst wird sie vom GC abgeräumt).
private var sPrintWv: WebView? = null

/** Druckt ein vollständiges HTML-Dokument auf A4 (über eine unsichtbare WebView). */
fun printHtmlA4(context: Context, html: String, jobName: String) {
    // Created off-screen and never attached to a layout; it exists only to render the print
    // document.
    val wv = WebView(context)
    wv.webViewClient = object : WebViewClient() {
        // Printing starts only once the HTML has loaded, so the print adapter sees the rendered
        // page and not an empty view.
        override fun onPageFinished(view: WebView, url: String?) {
            val pm = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val inner = view.createPrintDocumentAdapter(jobName)
            val adapter = object : PrintDocumentAdapter() {
                override fun onStart() = inner.onStart()
                override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes,
                    cancellationSignal: CancellationSignal?, callback: PrintDocumentAdapter.LayoutResultCallback,
                    extras: Bundle?) = inner.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)
                override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor,
                    cancellationSignal: CancellationSignal?, callback: PrintDocumentAdapter.WriteResultCallback) =
                    inner.onWrite(pages, destination, cancellationSignal, callback)
                override fun onFinish() {
                    inner.onFinish()
                    if (sPrintWv === view) sPrintWv = null
                }
            }
            pm.print(jobName, adapter,
                PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
        }
    }
    // Each call overwrites this reference, so only the most recent print WebView is kept alive.
    sPrintWv = wv
    wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
}
