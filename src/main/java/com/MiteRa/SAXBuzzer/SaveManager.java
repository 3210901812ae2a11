/*
 * Stores the last player name and game name in a private preferences file, committing after each
 * put so the value is written once the setter returns. The getters return an empty string when
 * nothing was saved.
 */
package com.MiteRa.SAXBuzzer;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveManager {
	private SharedPreferences save;
	private SharedPreferences.Editor saveEditor;
	
	public SaveManager(Context context) {
		save = context.getSharedPreferences("Buzzer_save" ,
				Context.MODE_PRIVATE);
		
		saveEditor = save.edit();
		saveEditor.commit();
	}
	
	public String getPlayerName() {
		return save.getString("PlayerName", "");
	}
	
	public void setPlayerName(String name) {
		saveEditor.putString("PlayerName", name);
		saveEditor.commit();
	}
	
	public String getGameName() {
		return save.getString("GameName", "");
	}
	
	public void setGameName(String name) {
		saveEditor.putString("GameName", name);
		saveEditor.commit();
	}

}
