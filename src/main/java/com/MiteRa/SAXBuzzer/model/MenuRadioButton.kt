/*
 * Styles one option of a radio-like group of buttons, each tagged with a connection type or game
 * type code. select tints the button with the primary colour for day or night mode and makes the
 * label bold in that colour. unSelect restores the day secondary colours and normal text. Nothing
 * here clears the other options in the group. Both methods change views directly, so they must run
 * on the UI thread. Only the team game type also shows or hides the team settings layout.
 */
package com.MiteRa.SAXBuzzer.model

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.MiteRa.SAXBuzzer.R

/**
 * type is compared only with MANAGER_GAME_TYPE_TEAMS, which adds the team layout toggle.
 */
class MenuRadioButton(
    private val activity: Activity,
    val button: Button,
    private val textView: TextView,
    val type: Int
) {
    companion object {
        /** Different connection types  */
        const val MANAGER_CONNEXION_DIRECT_WIFI = 100
        const val MANAGER_CONNEXION_EXTERNAL_WIFI = 101

        /** Different game types */
        const val MANAGER_GAME_TYPE_FFA = 200
        const val MANAGER_GAME_TYPE_TEAMS = 201
    }

    /**
     * This flag is changed only by select and unSelect, not by the button's own state.
     */
    var isSelected: Boolean = false
        private set

    /**
     * When the radio button is selected
     * We change the color
     * And for team games, the team settings layout is shown
     */
    fun select(){
        this.isSelected = true

        /** We check if the applications is in dark mode */
        val applicationIsInDarkMode = ((activity.resources.configuration.uiMode
                and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
        //Color
        val color = if (applicationIsInDarkMode) R.color.primary_night else R.color.primary_day
        // The tint is applied to the wrapped background, which is then set back on the button.
        val buttonDrawableFromSelected = DrawableCompat.wrap(button.background)

        DrawableCompat.setTint(buttonDrawableFromSelected, ContextCompat.getColor(activity, color))
        button.background = buttonDrawableFromSelected
        // This keeps the current font family and adds bold; unSelect passes null, which falls back
        // to the default family.
        textView.setTypeface(textView.typeface, Typeface.BOLD)
        textView.setTextColor(ContextCompat.getColor(activity, color))

        //Setting up the layout to specify team settings
        if (type == MANAGER_GAME_TYPE_TEAMS) {
            // findViewById returns null if the current layout has no team panel, and the safe call
            // then skips it.
            val mainTeamLayout = activity.findViewById<LinearLayout>(R.id.manager_setup_server_main_team_layout)
                mainTeamLayout?.apply {
                    visibility = View.VISIBLE
                }
        }
    }

    fun unSelect(){
        this.isSelected = false

        val buttonDrawableFromUnSelected = DrawableCompat.wrap(button.background)
        // Unlike select, the unselected colours are the day variants whatever the night mode.
        DrawableCompat.setTint(buttonDrawableFromUnSelected, ContextCompat.getColor(activity, R.color.secondary_day))
        button.background = buttonDrawableFromUnSelected
        textView.setTypeface(null, Typeface.NORMAL)
        textView.setTextColor(ContextCompat.getColor(activity, R.color.secondary_variant_day))

        if (type == MANAGER_GAME_TYPE_TEAMS) {
            val mainTeamLayout = activity.findViewById<LinearLayout>(R.id.manager_setup_server_main_team_layout)
            mainTeamLayout?.apply {
                visibility = View.GONE
            }
        }
    }
}
