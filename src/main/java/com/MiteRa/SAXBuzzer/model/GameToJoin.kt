package com.MiteRa.SAXBuzzer.model

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.nsd.NsdServiceInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.MiteRa.SAXBuzzer.R

/**
 * This holds the views of one joinable game. Selection only changes how they look.
 */
class GameToJoin(private val activity: Activity,
                val service: NsdServiceInfo,
                private val type: Int,
                val layout: LinearLayout,
                val button: Button,
                var textView: TextView){

    var isSelected: Boolean = false
        private set

    /**
     * This functions tells whether this game is the _current_ game
     *
     * @param currentName [String] The current game name
     * @param currentType [Int] The current game type
     */
    fun isCurrentGame(currentName: String, currentType: Int): Boolean {
        // A game matches only if both the label currently shown and the type are equal.
        return (textView.text == currentName) && (type == currentType)
    }

    /**
     * When a game is selected among the ones that can be joined
     * The button is put in a different color
     */
    fun select(){
        // The flag changes at once, before the posted recolouring runs.
        this.isSelected = true

        /** We check if the applications is in dark mode */
        val applicationIsInDarkMode = ((activity.resources.configuration.uiMode
                and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
        //Color
        val color = if (applicationIsInDarkMode) R.color.primary_night else R.color.primary_day
        val buttonDrawableFromSelected = DrawableCompat.wrap(button.background)

        // View changes go through runOnUiThread, so select and unSelect may be called from a
        // non-UI thread.
        activity.runOnUiThread {
            DrawableCompat.setTint(
                buttonDrawableFromSelected,
                ContextCompat.getColor(activity, color)
            )
            button.background = buttonDrawableFromSelected
            // This keeps the current typeface and only adds bold. unSelect passes null, which goes
            // back to the default typeface.
            textView.setTypeface(textView.typeface, Typeface.BOLD)
            textView.setTextColor(ContextCompat.getColor(activity, color))
        }
    }

    /**
     * When a game is not selected anymore
     * Returns to default color
     */
    fun unSelect(){
        this.isSelected = false

        val buttonDrawableFromUnSelected = DrawableCompat.wrap(button.background)

        activity.runOnUiThread {
            // Unselected colours always use the day palette, whatever the night mode.
            DrawableCompat.setTint(
                buttonDrawableFromUnSelected,
                ContextCompat.getColor(activity, R.color.secondary_day)
            )
            button.background = buttonDrawableFromUnSelected
            textView.setTypeface(null, Typeface.NORMAL)
            textView.setTextColor(ContextCompat.getColor(activity, R.color.secondary_variant_day))
        }
    }
}
