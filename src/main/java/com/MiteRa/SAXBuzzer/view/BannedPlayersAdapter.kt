/*
 * Shows banned players in a RecyclerView, one row each with name, ban date and an unban button.
 * The adapter mutates the list it is given in place. A confirmed unban is reported through the
 * callback, and the row is dropped only when the caller invokes removePlayer.
 */
package com.MiteRa.SAXBuzzer.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.model.BannedPlayer

class BannedPlayersAdapter(
    private val bannedPlayers: MutableList<BannedPlayer>,
    private val onUnbanClickListener: (BannedPlayer) -> Unit
) : RecyclerView.Adapter<BannedPlayersAdapter.BannedPlayerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannedPlayerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banned_player, parent, false)
        return BannedPlayerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannedPlayerViewHolder, position: Int) {
        val bannedPlayer = bannedPlayers[position]
        holder.bind(bannedPlayer)
    }

    override fun getItemCount() = bannedPlayers.size

    /**
     * Removes the first element equal to the argument and notifies just that position so the row
     * animates out. A player not in the list leaves everything unchanged.
     */
    fun removePlayer(bannedPlayer: BannedPlayer) {
        val index = bannedPlayers.indexOf(bannedPlayer)
        if (index != -1) {
            bannedPlayers.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    inner class BannedPlayerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val playerNameTextView: TextView = itemView.findViewById(R.id.player_name)
        private val banDateTextView: TextView = itemView.findViewById(R.id.ban_date)
        private val unbanButton: Button = itemView.findViewById(R.id.unban_button)

        fun bind(bannedPlayer: BannedPlayer) {
            playerNameTextView.text = bannedPlayer.playerName
            banDateTextView.text = bannedPlayer.banDate

            // The listener is set again on every bind because holders are recycled; this way the
            // captured player always matches the row currently shown.
            unbanButton.setOnClickListener {
                val context = itemView.context
                val builder = AlertDialog.Builder(context)
                val verificationMsg = context.getString(R.string.msg_box_manager_verification_unban_player, bannedPlayer.playerName)
                // The dialog cannot be cancelled, so only OK, which fires the callback, or Cancel
                // closes it.
                builder.setMessage(verificationMsg)
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.global_btn_ok)) { _, _ ->
                        onUnbanClickListener(bannedPlayer)
                    }
                    .setNegativeButton(context.getString(R.string.global_btn_cancel)) { dialog, _ ->
                        dialog.dismiss()
                    }
                val alert = builder.create()
                alert.show()
            }
        }
    }

}
