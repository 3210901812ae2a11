/*
 * Player side of a game: connects to the host's port and reads a byte protocol driven by
 * statePlayer. The host sends one game-type byte, then the team names for a team game, then single
 * buzzer-state bytes that each refresh the buzzer image. The activity replies on the same socket
 * through sendName, sendTeamChosen and buzz. An end of stream, or a read error not caused by
 * cancel, ends the loop and reports a lost connection.
 */
package com.MiteRa.SAXBuzzer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class ReplyClientThread extends Thread {
	
	private int port = ConnectionServerThread.SocketServerPORT;
	private String addrIP;
	private String gameName;
	private String playerName;
	private Socket socket;

	/**
	 * run handles only STATE_WAIT_GAMETYPE, STATE_WAIT_LIST_TEAM and
	 * STATE_WAIT_CHANGE_BUZZER_STATE; any other value reads nothing from the stream.
	 */
	public final static int STATE_WAIT_GAMETYPE = 0;
	public final static int STATE_WAIT_TEAMCHOSEN = 1;
	public final static int STATE_WAIT_NAME = 2;
	public final static int STATE_WAIT_LIST_TEAM = 3;
	public final static int STATE_WAIT_CHANGE_BUZZER_STATE = 4;
	
	/**
	 * These equal the ACTION_BUZZER_* bytes that ReplyServerThread sends, so a received byte is
	 * stored as stateBuzzer unchanged.
	 */
	public final static int STATE_BUZZER_LOCK = 50;
	public final static int STATE_BUZZER_READY = 51;
	public final static int STATE_BUZZER_ANSWER = 52;
	
	private int statePlayer;
	private int stateBuzzer;
	
	public final static int ACTION_BUZZ = 10;

	private SAXBuzzer mainActivity;
	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * listen keeps run looping; onCancel marks a read error as caused by cancel closing the
	 * streams, so it is not reported.
	 */
	public boolean listen;
	public boolean onCancel;
	

	public ReplyClientThread(String addrIP, String gameName, SAXBuzzer mainActivity) {
		this.gameName = gameName;
		statePlayer = STATE_WAIT_GAMETYPE;
		stateBuzzer = STATE_BUZZER_LOCK;
		this.mainActivity = mainActivity;
		this.addrIP = addrIP;
		
		listen = true;
		onCancel = false;
	
	}
	
	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		
		int typeGame;
		
		try {
			socket = new Socket(addrIP, port);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The host could not be reached: there is nothing to read, so this is a lost connection.
		if (inputStream == null) {
			listen = false;
			mainActivity.lostConnexionFromServer(this);
		}
		
		while (listen) {
			try {
				if (statePlayer == ReplyClientThread.STATE_WAIT_GAMETYPE){
															
					// An unknown game-type byte leaves the state unchanged, so the next byte is
					// read as a game type again.
					typeGame = inputStream.read();
							
					if (typeGame == -1) {
						listen = false;
						mainActivity.lostConnexionFromServer(this);
					} else if (typeGame == 20) {
						// Game where players only enter a name
						mainActivity.loadEnterAName();
						statePlayer = ReplyClientThread.STATE_WAIT_CHANGE_BUZZER_STATE;
					} else if (typeGame == 10) {
						// Game with teams: the list of teams follows
						statePlayer = ReplyClientThread.STATE_WAIT_LIST_TEAM;
					}
					
				} else if (statePlayer == ReplyClientThread.STATE_WAIT_LIST_TEAM) {
										
					// The team names are expected in one read of at most 1024 bytes and are
					// decoded as UTF-8.
					int bytesRead = inputStream.read(buffer);
					
					if (bytesRead == -1) {
						listen = false;
						mainActivity.lostConnexionFromServer(this);
					} else {
						String clientTeams = new String(buffer, 0, bytesRead, "UTF-8");
						mainActivity.loadPickATeam(clientTeams);
						
						statePlayer = ReplyClientThread.STATE_WAIT_CHANGE_BUZZER_STATE;
					}
					
				} else if (statePlayer == ReplyClientThread.STATE_WAIT_CHANGE_BUZZER_STATE) {
					// The byte is stored before the -1 check, so at end of stream stateBuzzer is
					// left at -1.
					stateBuzzer = inputStream.read();
					
					if (stateBuzzer == -1) {
						listen = false;
						mainActivity.lostConnexionFromServer(this);
					} else {
						
						// For example, byte 52 plays the buzz sound before the image refresh,
						// while 50 or 51 only refresh the image.
						if (stateBuzzer == ReplyClientThread.STATE_BUZZER_ANSWER) {
							mainActivity.playBuzz();
						}
						
						mainActivity.changeImageBuzzer();
					}
				}
				
			
			}	catch (IOException e) {
				if (!onCancel){
					listen = false;
					mainActivity.lostConnexionFromServer(this);
				}
			}	
		}
		
	}
	
	public void sendName(byte[] b) {
		try {
			outputStream.write(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void sendTeamChosen(int id) {		
		try {
			outputStream.write(id);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void buzz() {
		try {
			outputStream.write(ACTION_BUZZ);
			// The buzzer is locked locally right after the write, so getStateBuzzer reports it
			// locked before the host answers.
			stateBuzzer = STATE_BUZZER_LOCK;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int getStateBuzzer() {
		return stateBuzzer;
	}
	
	/**
	 * Setting onCancel before closing makes the resulting read exception end run silently.
	 */
	public void cancel() {
		try {
			onCancel = true;
			listen = false;
			// Nothing was opened if the host could not be reached.
			if (socket != null) {
				outputStream.close();
				inputStream.close();
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setStatePlayer(int statePlayer) {
		this.statePlayer = statePlayer;
	}

	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}
	
	public String getPlayerName() {
		return playerName;
	}
	
	public String getGameName() {
		return gameName;
	}



}
