package com.pridario.app

/**
 * Pairs a group title with its count (a row of MainActivity's manage list).
 */
class Header(val title: String, val count: Int)
