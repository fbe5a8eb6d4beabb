@file:JvmName("PollWorkerKt")

package biz.fenmedex.client.push

// Picks the text for the UI language; Turkmen is the default
fun tr3(lang: String, tm: String, ru: String, zh: String) =
    when (lang) { "ru" -> ru; "zh" -> zh; else -> tm }
