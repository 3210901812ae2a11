/*
 * Holds one team's index, name, buzzer state, player count and the views that show them. getName
 * falls back to a numbered default title when the name is empty, and setState also refreshes the
 * team's icon through the activity.
 */
package com.MiteRa.SAXBuzzer;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

public class Team {

	private int id;
	private String name;
	private int state;
	private ImageView icon;
	private int nbPlayers;
	private TextView nameTV;
	private TextView scoreTV;
	
	private SAXBuzzer context;
	
	
	public Team(int id, String name, SAXBuzzer context) {
		
		this.context = context;
		this.id = id;
		this.name = name;
		state = ReplyServerThread.STATE_LOCK;
	}
	
	public int getId(){
		return id;
	}
	
	public String getName() {
		String name;
		
		// Numbering starts at one, so the team with id 0 shows the team title followed by 1.
		if (this.name.equals(""))
				name = context.getResources().getString(R.string.title_team) + " "
						+ (id + 1);
		else
			name = this.name;
		
		return name;
	}
	
	public void setNameWithNbPlayers() {
		// Writes to the view directly, so it must run on the UI thread; for example, a team with
		// two players shows "Name (2)".
		nameTV.setText(this.getName() + " (" + nbPlayers + ")");
	}
	
	public ImageView getIcon() {
		return icon;
	}
	
	public void setIcon(ImageView icon)	{
		this.icon = icon;
	}
	
	public void setState(int state) {
		this.state = state;
		context.changeIconBuzzer(state, icon);
	}
	
	public int getState() {
		return state;
	}
	
	public void add1Point() {
		((Activity) context.mainActivity).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				int points = Integer.valueOf(scoreTV.getText().toString());
				points++;
				scoreTV.setText("" + points);
			}
		});
	}
	
	public void setScoreTV(TextView score) {
		this.scoreTV = score;
	}
	
	public void setNameTV(TextView nameTV) {
		this.nameTV = nameTV;
	}
	
	public void addPlayer() {
		nbPlayers++;
	}
	
	public void supprPlayer() {
		nbPlayers--;
	}
	
}
