package com.pridario.app

/**
 * Visible only in this file; pairs a group title with its count.
 */
private class Header(val title: String, val count: Int) : Any()
