/*
 * Accepts TCP connections from players and gives each socket its own started ReplyServerThread,
 * appended to the list shared with the caller. cancel clears the flag and closes the server
 * socket, which makes a pending accept throw and ends run.
 */
package com.MiteRa.SAXBuzzer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class ConnectionServerThread extends Thread {

	private SAXBuzzer context;
	private ArrayList<ReplyServerThread> threadsToReply;
	private boolean listen;
	private ServerSocket serverSocket;
	/**
	 * Players connect to this same port, and ReplyClientThread uses it for its socket.
	 */
	static final int SocketServerPORT = 12593;

	public ConnectionServerThread(SAXBuzzer context, ArrayList<ReplyServerThread> threadsToReply) {
		this.context = context;
		this.threadsToReply = threadsToReply;
		listen = true;
	}

	@Override
	public void run() {
		Socket socket = null;
		try {
			serverSocket = new ServerSocket(SocketServerPORT);

			while (listen) {

				socket = serverSocket.accept();
							
				ReplyServerThread socketServerReplyThread = new ReplyServerThread(socket, context);
				socketServerReplyThread.start();
				threadsToReply.add(socketServerReplyThread);

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void cancel() {

		try {
			listen = false;
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
		}
	}

}
