package com.pridario.app

// 每日一言
data class Quote(val body: String, val source: String?)
