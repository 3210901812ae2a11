/*
 * Listens on a multicast group for game announcements and passes each sender whose address is not
 * in the shared games list to the activity through addGame. The search ends when a listed host
 * announces again, when ten seconds pass without a packet, or when cancel closes the socket. In
 * each case the progress bar is hidden, with a flag that is true only when the list is still
 * empty.
 */
package com.MiteRa.SAXBuzzer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

public class MulticastClientThread extends Thread {
	
	private ArrayList<Game> games;
	private volatile MulticastSocket socket = null;
	private volatile InetAddress address = null;
	private volatile boolean getGames;
	private SAXBuzzer context;
	
	public MulticastClientThread(SAXBuzzer context, ArrayList<Game> games) {
		this.context = context;
		this.games = games;
		getGames = false;
	}
	
	@Override
	public void run() {
    	getGames = true;
    	
		try {
			socket = new MulticastSocket(42974);
			address = InetAddress.getByName("230.0.0.1");
			socket.joinGroup(address);
			// The ten-second timeout makes receive throw, and that is how a search with no more
			// announcements ends.
			socket.setSoTimeout(10000);

		} catch (IOException e) {
			e.printStackTrace();
			// Without a socket nothing can be received, so the search ends as a timeout would.
			if (socket == null) {
				getGames = false;
				context.hidProgressBarSearchGames(games.size() == 0);
				return;
			}
		}
        
        byte[] buf = new byte[256];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
	     
		try {
			while (getGames){
				socket.receive(packet);
				
				boolean newGame = true;
				
				// Senders are matched by host address only, so a repeat from a listed address
				// stops the search instead of adding a duplicate.
				for (int i = 0; i < games.size() && newGame; i++) {
					if (games.get(i).getAdressIP().equals(packet.getAddress().getHostAddress())) {
						newGame = false;
					}
				}
				
				if (newGame) {
					// Only the received length is decoded, using the platform default charset.
					String gameName = new String(packet.getData(), 0, packet.getLength());
		       		Game game = new Game(packet.getAddress().getHostAddress(), gameName);
		       		
		       		context.addGame(game);
				} else {
					context.hidProgressBarSearchGames(false);
					getGames = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			getGames = false;
			if (games.size() == 0) {
				context.hidProgressBarSearchGames(true);
			} else {
				context.hidProgressBarSearchGames(false);
			}
			
			
		}
		
		try {
			socket.leaveGroup(address);
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Closing the socket makes a blocked receive throw, which ends run through its IOException
	 * branch.
	 */
	public synchronized void cancel() {
		getGames = false;
		
		if (socket != null && address != null) {
			try {
				socket.leaveGroup(address);
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket.close();
		}
	}
	
	public synchronized boolean isGettingGames() {
		return getGames;
	}


}
