/*
 * Loads quotes from the quotes.json asset and remembers the shown one by storing its list index in
 * the settings preferences. pickNewAndStore saves a new random index, and current reuses the saved
 * one while it is still in range.
 */
package com.pridario.app

import android.content.Context

import java.util.Random

import org.json.JSONArray

object QuoteStore {
    private const val PREF = "settings"
    private const val KEY_INDEX = "quote_index"

    fun load(context: Context): List<Quote> {
        val text = context.assets.open("quotes.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(text)
        val list = ArrayList<Quote>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // An absent or empty source becomes null.
            list.add(Quote(o.getString("body"), o.optString("source", "").ifEmpty { null }))
        }
        return list
    }

    fun pickNewAndStore(context: Context, quotes: List<Quote>): Quote {
        if (quotes.isEmpty()) return Quote("向阳而生。", null)
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val prev = sp.getInt(KEY_INDEX, -1)
        var next = Random().nextInt(quotes.size)
        // Rerolls until the index differs from the previous one unless there is only one quote;
        // for example, with prev 2 of 5 quotes, index 2 is never picked.
        if (quotes.size > 1) {
            while (next == prev) next = Random().nextInt(quotes.size)
        }
        sp.edit().putInt(KEY_INDEX, next).apply()
        return quotes[next]
    }

    fun current(context: Context, quotes: List<Quote>): Quote {
        if (quotes.isEmpty()) return Quote("向阳而生。", null)
        val idx = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_INDEX, -1)
        // A stored index from a longer earlier list, or the -1 default, triggers a fresh pick.
        return if (idx in 0 until quotes.size) quotes[idx] else pickNewAndStore(context, quotes)
    }
}
