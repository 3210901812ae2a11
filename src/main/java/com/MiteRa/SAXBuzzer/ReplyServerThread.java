/*
 * Host side of one player's connection. The constructor sends the game-type byte, plus the team
 * names for a team game, and picks the first state. run then reads the team byte or the name,
 * registers the player, and afterwards reads buzz bytes. The first buzz while no answer is pending
 * claims the answer and locks the others. End of stream, or a read error not caused by cancel,
 * sets toKill and reports a lost client. The activity attaches views through the setters and sends
 * buzzer-state bytes with sendAction.
 */
package com.MiteRa.SAXBuzzer;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ReplyServerThread extends Thread {

	private SAXBuzzer context;
	private int teamId;
	private String playerName;
	private Socket socket;
	private boolean listen;
	/**
	 * Set together with clearing listen whenever the player's stream ends or fails outside cancel,
	 * and read through toKill().
	 */
	private boolean toKill;
	private InputStream inputStream;
	private OutputStream outputStream;
	private int statePlayer;

	private LinearLayout scoreLay;
	private LinearLayout nameLay;
	private LinearLayout mainLay;
	private LinearLayout mainScoreLay;

	private TextView nameTV;
	private TextView scoreTV;
	
	private boolean onCancel;
	
	private ImageView icon;
	
	public final static int STATE_WAIT_TEAMCHOSEN = 0;
	public final static int STATE_WAIT_NAME = 1;
	public final static int STATE_LOCK = 2;
	public final static int STATE_READY = 3;
	public final static int STATE_ANSWER = 4;
	public final static int STATE_WRONG_ANSWER = 5;
	
	/**
	 * Byte values written to the player; they equal ReplyClientThread's STATE_BUZZER_* constants,
	 * which the player stores as its buzzer state.
	 */
	public final static int ACTION_BUZZER_LOCK = 50;
	public final static int ACTION_BUZZER_READY = 51;
	public final static int ACTION_BUZZER_ANSWER = 52;
	

	public ReplyServerThread(Socket socket, SAXBuzzer context) {
		this.socket = socket;
		this.context = context;
		teamId = -1;
		playerName = "";
		listen = true;
		toKill = false;
		onCancel = false;

		try {
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			// The game-type byte must go first, because the player reads it before anything else
			// to choose its next state.
			outputStream.write(context.getTypeGame());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 10: game with teams, 20: game where players only enter a name
		if (context.getTypeGame() == 10) {
			try {
				// The team names go out right after the type byte, in one write that the player
				// reads as its team list.
				outputStream.write(context.getTeamsName().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			statePlayer = STATE_WAIT_TEAMCHOSEN;
		} else if (context.getTypeGame() == 20) {
			statePlayer = STATE_WAIT_NAME;
		} else {
			statePlayer = STATE_LOCK;
		}
	}

	@Override
	public void run() {

		byte[] buffer = new byte[1024];
		int bytesRead;

		while (listen) {
			try {
				if (statePlayer == STATE_WAIT_TEAMCHOSEN) {
															
					// The player's reply is one byte holding the team's index in getTeams(). For
					// example, with three teams byte 2 is accepted and byte 3 is dropped.
					teamId = inputStream.read();
					
					if (teamId == -1) {	
						listen = false;
						toKill = true;
						context.lostConnexionFromClient();
						
					} else if (teamId >= context.getTeams().size()) {
						// Not one of the teams of this game: wait for another choice
						teamId = -1;
						
					} else {
						
						// The list view is looked up only to learn whether it is showing; in
						// background the player is not added to the UI, but the state still moves
						// to STATE_LOCK.
						final LinearLayout mainLayout = (LinearLayout) context.findViewById(R.id.listConnectedPlayers);
						if (mainLayout == null) {
							// The application is in background
							
						} else {
							// The application is in foreground
							((Activity) context.mainActivity)
							.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
									context.addPlayer(teamId);

									Toast.makeText(
											context.getApplicationContext(),
											"("
													+ socket.getInetAddress()
															.getHostAddress()
													+ ") "
													+ context
															.getResources()
															.getString(R.string.toast_has_joined)
													+ " "
													+ context
															.getTeams()
															.get(teamId)
															.getName() + ".",
											Toast.LENGTH_LONG).show();
								}
							});
						}
						
						statePlayer = ReplyServerThread.STATE_LOCK;
					}
					
				} else if (statePlayer == ReplyServerThread.STATE_WAIT_NAME) {
					
					bytesRead = inputStream
							.read(buffer);
					
					if (bytesRead == -1) {
						listen = false;
						toKill = true;
						context.lostConnexionFromClient();
					} else {
						
						// The whole first read, up to 1024 bytes, is taken as the name.
						playerName = new String(buffer, 0, bytesRead,
								"UTF-8");
						
						// With a name view already set, only its text is updated; otherwise the
						// thread is added to the manager and a toast announces the player.
						if (nameTV != null) {
							((Activity) context.mainActivity)
								.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										nameTV.setText(playerName);
									}
								});
						}
						else {
							
							context.addPlayerOnManager(this);
	
							((Activity) context.mainActivity)
								.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										
										Toast.makeText(
												context.getApplicationContext(),
												playerName
														+ " "
														+ context
																.getResources()
																.getString(R.string.toast_player_has_joined),
												Toast.LENGTH_LONG).show();
										
										
									}
								});
							
						}
						
					}
					
					// This also runs after end of stream, but listen is false by then, so the loop
					// still stops.
					statePlayer = ReplyServerThread.STATE_LOCK;
					
				}  else if (statePlayer == ReplyServerThread.STATE_READY || statePlayer == ReplyServerThread.STATE_LOCK || statePlayer == ReplyServerThread.STATE_ANSWER || statePlayer == ReplyServerThread.STATE_WRONG_ANSWER) {
					
					// In the four play states, any byte other than ACTION_BUZZ is ignored.
					int buzz = inputStream.read();
					
					if (buzz == -1) {
						listen = false;
						toKill = true;
						
						// Row views are removed only if the activity attached them through the
						// setters.
						if (mainLay != null) {
							((Activity) context.mainActivity)
							.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Remove layout of the player's list
									mainScoreLay.removeView(scoreLay);
									mainLay.removeView(nameLay);
								}
							});
							
						}		
						
						context.lostConnexionFromClient();
					}
					
										
					else if (buzz == ReplyClientThread.ACTION_BUZZ) {
						// Every player's thread shares context, so holding it makes the check and
						// the answer one step: of two near-simultaneous buzzes only the first counts.
						synchronized (context) {
							// The buzz claims the answer only while alreadyAnAnswer is false. In a
							// name game this player becomes ANSWER and is sent that byte; in a
							// team game the team goes to setTeamToAnswer.
							if (!context.alreadyAnAnswer()) {
								
								context.setButtonToAnswer();
								
								if (context.getTypeGame() == 20)	{
									setStatePlayer(ReplyServerThread.STATE_ANSWER);
									outputStream.write(ReplyServerThread.ACTION_BUZZER_ANSWER);
								} else if (context.getTypeGame() == 10) {
									context.setTeamToAnswer(teamId);
								}
								
								context.lockOtherPlayers();
							}
						}
					}
				}
				 
			} catch (IOException e) {
				// A read error raised by cancel closing the streams is not reported as a lost
				// client.
				if (!onCancel){
					listen = false;
					toKill = true;
					
					context.lostConnexionFromClient();
				}
			}
		}
	}

	public void sendAction(int action) {
		try {
			outputStream.write(action);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int getTeamId() {
		return teamId;
	}
	
	public void setPlayerName(String name) {
		this.playerName = name;
	}
	
	public String getPlayerName() {
		return playerName;
	}
	
	public Socket getSocket() {
		return socket;
	}
	
	public int getStatePlayer() {
		return statePlayer;
	}
	
	/**
	 * Also refreshes the row's buzzer icon when one was attached.
	 */
	public void setStatePlayer(int statePlayer) {
		this.statePlayer = statePlayer;

		if (icon != null) {
			context.changeIconBuzzer(statePlayer, icon);
		}
	}
	
	public void cancel() {
		try {
			onCancel = true;
			listen = false;
			outputStream.close();
			inputStream.close();
			socket.close();
		} catch (IOException e) {
		}
	}
	
	public void setIcon(ImageView icon) {
		this.icon = icon;
	}
	public void add1Point() {
		((Activity) context.mainActivity).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The score label holds a plain integer, so "4" becomes "5"; the change is posted
				// to the UI thread because the label is a view.
				int points = Integer.valueOf(scoreTV.getText().toString());
				points++;
				scoreTV.setText("" + points);
			}
		});
	}
	
	public void setNameTV(TextView nameTV) {
		this.nameTV = nameTV;
	}
	
	public void setScoreTV(TextView scoreTV) {
		this.scoreTV = scoreTV;
	}
	
	public boolean toKill() {
		return toKill;
	}
	
	public void setMainLayout(LinearLayout mainLay) {
		this.mainLay = mainLay;
	}
	
	public void setScoreLayout(LinearLayout scoreLay) {
		this.scoreLay = scoreLay;
	}
	
	public void setMainScoreLayout(LinearLayout mainScoreLay) {
		this.mainScoreLay = mainScoreLay;
	}
	
	public void setNameLayout(LinearLayout nameLay) {
		this.nameLay = nameLay;
	}
}
