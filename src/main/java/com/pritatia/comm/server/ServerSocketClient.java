/*
 * Runs one server-side connection on its own thread, reading newline-terminated text messages from
 * a client socket and forwarding each to the ServerManager by message type. The constructor wraps
 * the socket streams, registers this client with the manager and starts the thread. Outgoing
 * messages go through sendMessage from any caller. When the read loop ends, the client is
 * unregistered and the socket closed.
 */
package com.pritatia.comm.server;

import android.util.Log;

import com.pritatia.entity.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class ServerSocketClient extends Thread {
	public static final String TAG = "SocketClient";

	private BufferedReader in;
	private PrintWriter out;
	private Socket socket;
	private ServerManager manager;

	public ServerSocketClient(Socket s, ServerManager manager)
			throws IOException {
		this.manager = manager;
		this.socket = s;
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
				socket.getOutputStream())), true);
		// The client is registered before start(), so the manager can already call sendMessage
		// while the read loop has not yet begun.
		manager.addSocketClient(this);
		start();
	}

	public void run() {
		try {
			// The loop ends on end of stream (null) or an "END" line; any exception, including one
			// from Message.parse on a malformed line, also ends the connection through the catch
			// below.
			while (true) {
				String req = in.readLine();
				if (req == null || req.equals("END")) {
					break;
				} else {
					processResponce(out, req);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception running SocketClient");
		} finally {
			// Unregistering runs in finally so the manager never keeps a client whose loop has
			// exited.
			manager.removeSocketClient(this);
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "Exception running SocketClient:  + Socket not closed");
			}
		}
	}

	/**
	 * Lines whose type matches none of the four branches are read and ignored.
	 */
	private void processResponce(PrintWriter out, String req) {
		Message message = Message.parse(req);
		if (Message.REGISTER.equals(message.getType())) {
			manager.addPlayer(this, message);
		} else if (Message.ANSWER.equals(message.getType())) {
			manager.processAnswer(message);
		} else if (Message.SYNC_RESPONSE.equals(message.getType())) {
			manager.processSyncResponse(message);
		} else if (Message.DISCONNECT.equals(message.getType())) {
			manager.processDisconnect(message.getId());
		}

	}

	/**
	 * The writer was built with autoFlush, so println sends each message right away.
	 */
	public void sendMessage(Message message) {
		out.println(message.toString());
	}

}
