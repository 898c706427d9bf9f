package com.example.lernappk.dossier

import com.example.lernappk.primar.htmlEscapeP

/** Vollständiges HTML-Dokument eines Dossier-Eintrags für den A4-Druck (printHtmlA4). */
fun dossierA4Html(title: String, blocks: List<DossierBlock>): String {
    val body = blocks.joinToString("\n") { b ->
        when (b.type) {
            "image" -> "<div class=\"b\"><img src=\"${htmlEscapeP(b.url)}\"" +
                (b.w?.let { " style=\"width:${it}px\"" } ?: "") + "></div>"
            "check" -> "<div class=\"b\">${if (b.done) "☑" else "☐"} ${htmlEscapeP(b.text)}</div>"
            else -> {
                val content = b.html.ifBlank { htmlEscapeP(b.text).replace("\n", "<br>") }
                val size = b.fontPx?.let { " style=\"font-size:${it}px\"" } ?: ""
                "<div class=\"b${if (b.header) " hd" else ""}\"$size>$content</div>"
            }
        }
    }
    return """<!DOCTYPE html><html><head><meta charset="utf-8"><title>${htmlEscapeP(title)}</title><style>
@page { size: A4; margin: 16mm; }
body { font-family: sans-serif; font-size: 12pt; color: #111; }
h1 { font-size: 18pt; margin: 0 0 12px 0; }
.b { margin: 0 0 10px 0; white-space: pre-wrap; page-break-inside: avoid; }
.hd { border-bottom: 1px solid #999; padding-bottom: 6px; color: #444; }
img { max-width: 100%; }
</style></head><body><h1>${htmlEscapeP(title)}</h1>
$body
</body></html>"""
}
