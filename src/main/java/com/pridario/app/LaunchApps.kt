/*
 * Keeps the launcher's app list, made of a fixed built-in list plus user-added apps and a
 * user-chosen order. The custom apps and the order are both stored as JSON strings in the
 * launch_custom preferences. addCustom and removeCustom rewrite the custom array, and removeCustom
 * also drops the package from the order. displayList merges everything and sorts it by the saved
 * order, rereading preferences on each call.
 */
package com.pridario.app

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * 常用启动应用的注册表。
 * 内置一批主流 app 的包名；用户可手动添加自定义 app。
 */
object LaunchApps {

    /**
     * Fixed built-in entries, all left with builtin = true; one has an emoji instead of an icon
     * resource.
     */
    val all: List<LaunchApp> = listOf(
        // 内置主流常用 app（图标见 res/drawable/app_*）
        LaunchApp("微信", "com.tencent.mm", iconRes = R.drawable.app_weixin),
        LaunchApp("支付宝", "com.eg.android.AlipayGphone", iconRes = R.drawable.app_alipay),
        LaunchApp("QQ", "com.tencent.mobileqq", iconRes = R.drawable.app_qq),
        LaunchApp("抖音", "com.ss.android.ugc.aweme", iconRes = R.drawable.app_douyin),
        LaunchApp("淘宝", "com.taobao.taobao", iconRes = R.drawable.app_taobao),
        LaunchApp("天猫", "com.tmall.wireless", iconRes = R.drawable.app_tmall),
        LaunchApp("京东", "com.jingdong.app.mall", iconRes = R.drawable.app_jd),
        LaunchApp("拼多多", "com.xunmeng.pinduoduo", iconRes = R.drawable.app_pdd),
        LaunchApp("快手", "com.smile.gifmaker", iconRes = R.drawable.app_ks),
        LaunchApp("微博", "com.sina.weibo", iconRes = R.drawable.app_weibo),
        LaunchApp("小红书", "com.xingin.xhs", iconRes = R.drawable.app_xhs),
        LaunchApp("B站", "tv.danmaku.bili", iconRes = R.drawable.app_bili),
        LaunchApp("知乎", "com.zhihu.android", iconRes = R.drawable.app_zhihu),
        LaunchApp("美团", "com.sankuai.meituan", iconRes = R.drawable.app_meituan),
        LaunchApp("饿了么", "me.ele", iconRes = R.drawable.app_eleme),
        LaunchApp("滴滴出行", "com.sdu.didi.psnger", iconRes = R.drawable.app_didi),
        LaunchApp("网易云音乐", "com.netease.cloudmusic", iconRes = R.drawable.app_wyy),
        LaunchApp("QQ音乐", "com.tencent.qqmusic", iconRes = R.drawable.app_qqmusic),
        LaunchApp("百度", "com.baidu.searchbox", iconRes = R.drawable.app_baidu),
        LaunchApp("贴吧", "com.baidu.tieba", iconRes = R.drawable.app_tieba),
        LaunchApp("夸克", "com.quark.browser", iconRes = R.drawable.app_quark),
        LaunchApp("钉钉", "com.alibaba.android.rimet", iconRes = R.drawable.app_dingding),
        LaunchApp("飞书", "com.ss.android.lark", emoji = "🕊️"),
        LaunchApp("豆瓣", "com.douban.frodo", iconRes = R.drawable.app_douban),
        LaunchApp("招商银行", "cmb.pb", iconRes = R.drawable.app_cmb),
        LaunchApp("闲鱼", "com.taobao.idlefish", iconRes = R.drawable.app_xianyu),
        LaunchApp("平安好车主", "com.pingan.papd", iconRes = R.drawable.app_papd),
        LaunchApp("途虎养车", "cn.TuHu.android", iconRes = R.drawable.app_tuhu)
    )

    /**
     * KEY_CUSTOM holds an array of {name, pkg} objects and KEY_ORDER holds an array of package
     * names.
     */
    private const val PREF = "launch_custom"
    private const val KEY_CUSTOM = "custom_apps"
    private const val KEY_ORDER = "order"

    fun customApps(context: Context): List<LaunchApp> {
        // Custom entries come back marked builtin = false, with no icon or emoji; missing data
        // parses as an empty array.
        val json = JSONArray(context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_CUSTOM, "[]") ?: "[]")
        return (0 until json.length()).map {
            json.getJSONObject(it).let { o ->
                LaunchApp(o.getString("name"), o.getString("pkg"), builtin = false)
            }
        }
    }

    fun addCustom(context: Context, name: String, pkg: String) {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val json = JSONArray(sp.getString(KEY_CUSTOM, "[]") ?: "[]")
        // The package name is the identity: if a stored entry already has this pkg, the call
        // returns without writing, so the earlier name is kept.
        for (i in 0 until json.length()) if (json.getJSONObject(i).getString("pkg") == pkg) return
        json.put(JSONObject().put("name", name).put("pkg", pkg))
        sp.edit().putString(KEY_CUSTOM, json.toString()).apply()
    }

    fun removeCustom(context: Context, pkg: String) {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val json = JSONArray(sp.getString(KEY_CUSTOM, "[]") ?: "[]")
        val next = JSONArray()
        // Copies every entry whose pkg differs, so all copies of pkg are dropped; an absent pkg
        // still causes a rewrite.
        for (i in 0 until json.length()) if (json.getJSONObject(i).getString("pkg") != pkg) next.put(json.getJSONObject(i))
        sp.edit().putString(KEY_CUSTOM, next.toString()).apply()
        // 同时从顺序里移除
        val orderArr = JSONArray(sp.getString(KEY_ORDER, "[]") ?: "[]")
        val newOrder = JSONArray()
        for (i in 0 until orderArr.length()) if (orderArr.getString(i) != pkg) newOrder.put(orderArr.getString(i))
        sp.edit().putString(KEY_ORDER, newOrder.toString()).apply()
    }

    private fun order(context: Context): List<String> {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val arr = JSONArray(sp.getString(KEY_ORDER, "[]") ?: "[]")
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /**
     * Replaces the whole order with pkgs as given, without checking them against known apps.
     */
    fun saveOrder(context: Context, pkgs: List<String>) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY_ORDER, JSONArray(pkgs).toString()).apply()
    }

    /** 内置 + 自定义，按保存的顺序排序 */
    fun displayList(context: Context): List<LaunchApp> {
        val combined = all + customApps(context)
        val order = order(context)
        // Maps each package to its position; for a repeated package, associate keeps the later
        // index.
        val idx = order.withIndex().associate { it.value to it.index }
        // Packages missing from the order get Int.MAX_VALUE and sort last, and because sortedBy is
        // stable they keep built-in-then-custom order. Example: order [b, a] with apps a, b, c
        // gives b, a, c.
        return combined.sortedBy { idx[it.packageName] ?: Int.MAX_VALUE }
    }
}
