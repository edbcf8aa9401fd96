package com.pridario.app

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/** 滚轮选择器：日期、提醒与时间对话框里的数字滚轮（minValue / maxValue / value / displayedValues）。 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NumberPicker(context, attrs)
