// Stand-in for Alerter (com.tapadoo.alerter), which no registry serves here: a banner with a
// title and a text in the given colour over the top of the activity's content; a new alert
// replaces the one shown, a tap dismisses it.
package com.tapadoo.alerter

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

class Alerter private constructor(private val activity: Activity) {
    private var title: CharSequence = ""
    private var text: CharSequence = ""
    private var color = Color.DKGRAY

    fun setTitle(titleId: Int): Alerter = setTitle(activity.getString(titleId))

    fun setTitle(title: CharSequence): Alerter {
        this.title = title
        return this
    }

    fun setText(text: CharSequence): Alerter {
        this.text = text
        return this
    }

    fun setBackgroundColorRes(colorId: Int): Alerter {
        color = ContextCompat.getColor(activity, colorId)
        return this
    }

    /**
     * The banner stays until it is tapped or replaced, whereas Alerter hides its alert by itself
     * after a duration, three seconds by default.
     */
    fun show(): LinearLayout {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        content.findViewWithTag<LinearLayout>(TAG)?.let { content.removeView(it) }
        val banner = LinearLayout(activity)
        banner.tag = TAG
        banner.orientation = LinearLayout.VERTICAL
        banner.setBackgroundColor(color)
        banner.setPadding(32, 32, 32, 32)
        for ((value, size) in listOf(title to 18f, text to 14f)) {
            val view = TextView(activity)
            view.text = value
            view.textSize = size
            view.setTextColor(Color.WHITE)
            banner.addView(view)
        }
        banner.setOnClickListener { content.removeView(banner) }
        content.addView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        return banner
    }

    companion object {
        const val TAG = "alerter"

        fun create(activity: Activity): Alerter = Alerter(activity)
    }
}
