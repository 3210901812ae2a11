/*
 * Bottom sheet listing banned players read from SettingsHelper. Each confirmed unban removes the
 * player from settings and from the adapter, then shows a toast. An empty-state view is toggled
 * whenever the list may have become empty.
 */
package com.MiteRa.SAXBuzzer.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.model.BannedPlayer
import com.MiteRa.SAXBuzzer.utils.SettingsHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class BannedPlayersBottomSheet : BottomSheetDialogFragment() {

    private lateinit var adapter: BannedPlayersAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var settingsHelper: SettingsHelper

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.panel_banned_players, container, false)
        settingsHelper = SettingsHelper(requireActivity())

        recyclerView = view.findViewById(R.id.banned_players_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // toMutableList makes a separate copy, so the adapter can drop rows without touching the
        // list SettingsHelper returned.
        val bannedPlayers = settingsHelper.getBannedPlayers().toMutableList()

        // The lambda uses adapter before the assignment finishes, which works because it only runs
        // on a later click. The empty check must follow removePlayer so that itemCount already
        // reflects the removal.
        adapter = BannedPlayersAdapter(bannedPlayers) { bannedPlayer: BannedPlayer ->
            settingsHelper.removeBannedPlayer(bannedPlayer.androidId)
            adapter.removePlayer(bannedPlayer) // Actualiza el adaptador después de eliminar
            requireActivity().runOnUiThread {
                Toast.makeText(requireActivity(),
                    requireActivity().getString(R.string.toast_manager_unbanned_player,
                        bannedPlayer.playerName), Toast.LENGTH_SHORT).show()
            }
            checkEmptyView(view) // Verifica si la lista está vacía
        }

        recyclerView.adapter = adapter
        checkEmptyView(view) // Verifica si la lista está vacía

        return view
    }

    private fun checkEmptyView(view: View) {
        val emptyView = view.findViewById<View>(R.id.panel_banned_players_empty_view)
        emptyView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }
}
