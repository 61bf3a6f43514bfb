/*
 * Client side of the game link. startClient finds the server either by scanning the local subnet
 * or from a manually set address, opens a socket on the saved port and starts a background thread
 * that calls readServer repeatedly. Each line read is parsed into a Message and handled by its
 * type. Most types are passed to ClientView through runOnUiThread, while SYNC_REQUEST is answered
 * directly with this device's clock reading. The connectionClosed flag is shared by the reader
 * thread, close() and the error path, and it is what stops the read loop. Static helpers list the
 * device's IPv4 addresses used for subnet scanning.
 */
package com.pritatia.comm;

import android.util.Log;

import com.pritatia.entity.Message;
import com.pritatia.exceptions.ClientStartupException;
import com.pritatia.exceptions.IPAutodectException;
import com.pritatia.exceptions.ServerAutodectException;
import com.pritatia.exceptions.ServerConnectionException;
import com.pritatia.siclient.ClientView;
import com.pritatia.siclient.ServerView;
import com.pritatia.util.CommUtil;
import com.pritatia.util.SavedSettingsUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientCommSocket { 

	public static final String TAG = "ClientCommSocket";
		
	private BufferedReader in;
	private PrintWriter out;
	
	private SavedSettingsUtil savedSettingsUtil = SavedSettingsUtil.getInstance();
	private String manualServerIP = null;
	
	private Socket socket;
	private ClientView clientView;

	/**
	 * Set by close(), by a DISCONNECT message or by a read failure. The reader thread checks it
	 * before each read and exits once it is true.
	 */
	private boolean connectionClosed = false;

	
	public ClientCommSocket(ClientView clientView) {
		this.clientView = clientView;
	}
	
	public ClientCommSocket(ServerView serverView) {

	}

	public boolean isConnectionClosed() {
		return connectionClosed;
	}
	


	public void setConnectionClosed(boolean connectionClosed) {
		this.connectionClosed = connectionClosed;
	}
	
	/**
	 * The UPDATE text carries a State in the form ServerManager produces with
	 * State.serializeState.
	 */
	private com.pritatia.entity.State parseMessageToState(Message message){
		return com.pritatia.entity.State.deserializeState(message.getText());
	}
	
	/**
	 * Reads and handles one message from the server
	 * @return true if the message was handled
	 * @throws ServerConnectionException if connection with server is lost
	 */
	private boolean readServer() throws ServerConnectionException{
		try {
			// Blocks until the server sends a full line. Closing the socket from another thread
			// makes this call throw, which is how the reader is unblocked.
			String str = in.readLine();
		   	Message message = Message.parse(str);
			if("UPDATE".equals(message.getType())){
				
				final com.pritatia.entity.State state = parseMessageToState(message);
				clientView.runOnUiThread(new Thread(){
					public void run(){
					   clientView.updateSummaryCallback(state);					
					}
				});				   	  
			}else if ("SYNC_REQUEST".equals(message.getType())){
				// Replies with the request's timestamp t0 and the local receive time t1 as the
				// text "t0;t1". ServerManager.processSyncResponse combines these with the reply's
				// timestamp and its own receive time into one NTPSyncBean sample.
				long t0 = message.getTimestamp();
				long t1 = System.currentTimeMillis();
                Message response = new Message("SYNC_RESPONSE",
                        t0 + ";" + t1);
                sendMessage(response);
            }else if ("SYNC_COMPLETED".equals(message.getType())){
            	clientView.runOnUiThread(new Thread(){
					public void run(){
					   clientView.onSyncronizationComplete();					
					}
				});
			}else if("STATUS_ANSWERING".equals(message.getType())){
				clientView.runOnUiThread(new Thread(){
					public void run(){
						clientView.changeStatus("STATUS_ANSWERING");
					}
				});
			}else if("STATUS_NOT_ANSWERING".equals(message.getType())){
				 clientView.runOnUiThread(new Thread(){
						public void run(){
							clientView.changeStatus("STATUS_NOT_ANSWERING");
						}
					});
			}else if("ANSWER_INCORRECT".equals(message.getType())){
				clientView.runOnUiThread(new Thread(){
					public void run(){
						clientView.disableAnswerButton();
					}
				});
			}else if("DISCONNECT".equals(message.getType())){
				// Set before close() so the reader loop stops at its next check instead of reading
				// from the closed socket.
				connectionClosed = true;
				clientView.runOnUiThread(new Thread(){
					public void run(){
						clientView.onDisconnect();
					}
				});
				close();
			}else if("RESTORE_PLAYER".equals(message.getType())){
				clientView.runOnUiThread(new Thread(){
					public void run(){
						clientView.enableAnswerButton();
					}
				});
			}else if("ANSWER_CORRECT".equals(message.getType())){
				clientView.runOnUiThread(new Thread(){
					public void run(){
						clientView.enableAnswerButton();
					}
				});
			}
		} catch (Throwable ste) {	
			// A true flag means close() or DISCONNECT caused this failure, and returning false
			// makes the loop in startClient exit without a popup.
			if (connectionClosed) {
				// closed on purpose: the read loop ends quietly
				return false;
			}
			try {
				//close the socket in case of error to let the possibly blocking readServer() method to fail and return back
				socket.close();				
			} catch (Exception e) {
				Log.e(TAG, "Exception closing socket"); 
			}
			
			clientView.runOnUiThread(new Thread(){
				public void run(){
					//disconnect in case of server disruption
					clientView.disconnect(false);	
				}
			});
			
			// The reader loop in startClient catches this, sets connectionClosed and shows a
			// restart popup, so the loop ends on its next check.
			throw new ServerConnectionException();		
		}
		// Reached for every parsed message, including types that no branch handles, so the read
		// loop keeps going.
		return true;
	}

	/**
	 * Closes the connection to the server
	 */
	public void close() {
		// The flag is set first so the read failure this close causes is not reported as a lost
		// server.
		connectionClosed = true;
		try {
			socket.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception closing socket");
		}
	}

	public String getManualServerIP() {
		return manualServerIP;
	}

	public void setManualServerIP(String serverIP) {
		this.manualServerIP = serverIP;
	}

	//////////// Auto Detect Server
	// To check if string only contains ip address characters.
	private static final String IPADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
	private static Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
	/**
	 * Finds server on the network and returns its IP address
	 */
	private String autoFindServer() throws IPAutodectException {
		try {
			
			String myIp = getLocalIpAddress();
			
			if(myIp == null){
				return null;
			}
			
			String subnetIP = myIp.substring(0, myIp.lastIndexOf(".") + 1);
			
			CommUtil commUtil = new CommUtil();
			
			return commUtil.autoFindServer(subnetIP);
		} catch (Exception e) {
			// Any failure during detection, including errors from CommUtil, surfaces as
			// IPAutodectException.
			throw new IPAutodectException();
		}
	}
	

	/** 
	 * Starts the client
	 * @param autoconnect
	 * @throws IPAutodectException 
	 * @throws ServerAutodectException 
	 * @throws ClientStartupException 
	 */
	public boolean startClient(boolean autoconnect) throws IPAutodectException, ServerAutodectException, ClientStartupException {
		
		// Cleared first so a flag left by an earlier close() does not stop the new reader thread
		// at once.
		connectionClosed = false;
		
		// Both the manual reachability check and the socket use this saved port.
		int port = savedSettingsUtil.getPortPref();		
		
		try {
					
			InetAddress ipAddress = null;
			if(autoconnect){
				String autodetectedServer = autoFindServer();
				ipAddress = InetAddress.getByName(autodetectedServer);
			}else{
				// Without autoconnect, a manual address must have been set through
				// setManualServerIP. Otherwise startup fails with ServerAutodectException.
				if(getManualServerIP()==null){
					throw new ServerAutodectException();
				}else{
					ipAddress = InetAddress.getByName(getManualServerIP());
					
					//Check if server address is correct
					if(!CommUtil.isConnectionValid(ipAddress.getHostAddress(), port)){
						// A failed reachability check is turned into ClientStartupException by the
						// generic catch below, like any other startup error.
						throw new Exception();
					}
				}				
			}			
			socket = new Socket(ipAddress, port);
			
			in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			// Autoflush is on, so each println in sendMessage is written out immediately.
			out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);

			Thread readFromServerThread = new Thread() {
				public void run() {
					while (true) {
						try {
							// readServer returns false only after an intentional close, and its
							// ServerConnectionException is caught below, so either path ends the
							// loop.
							if (connectionClosed || !readServer()) {
								break;
							}
						} catch (Exception e) {
							connectionClosed = true;
							clientView.displayPopup("Exception reading server, please restart");
						}
					}
				}
			};
			
			readFromServerThread.start();

		} catch (IPAutodectException | ServerAutodectException e) {
			// Detection errors are rethrown unchanged so the caller can tell them apart. All other
			// failures become ClientStartupException.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception starting client: " + e.getMessage());
			throw new ClientStartupException();
		}
		// Success always returns true, and failures are reported only by exception.
		return true;
	}

	/**
	 * Sends message to the server
	 */
	public void sendMessage(Message msg) {
		try {
			// Before startClient, out is null. The resulting exception is caught and logged like
			// any write error, so a send never throws to the caller.
			out.println(msg.toString());
		} catch (Exception e) {
			Log.e("ClientCommSocket", "Exception in CommSocket.sendMessage(): "
					+ e.getMessage());
		}
	}
	
	/**
	 * Returns the local ip address
	 * @return
	 * @throws Exception
	 */
	public static String getLocalIpAddress() throws Exception {
	        // Walks every interface and address and returns the first non-loopback address that
	        // passes validateIP, so IPv6 addresses are skipped. Returns null if none qualifies.
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                	String address = inetAddress.getHostAddress().toString(); 
	                	
	                	// A leading slash is stripped because the anchored pattern must start at
	                	// the first digit.
	                	if(address.indexOf("/")==0){
	                		address = address.substring(1);
	                	}
	                	
	                	if(validateIP(address)){
	                		return address;
	                	}
	                }
	            }
	        }
	        
	        return null;
	   }
	
	
	/**
	 * Returns all ip addresses of local hosts
	 * @return
	 * @throws Exception
	 */
	public static List<String> getAllLocalIpAddresses() throws Exception {
		List<String> result = new ArrayList<String>();
		
        // Applies the same filtering as getLocalIpAddress but collects every matching IPv4 address
        // in enumeration order. The list is empty when none match.
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress()) {
                	String address = inetAddress.getHostAddress().toString(); 
                	
                	if(address.indexOf("/")==0){
                		address = address.substring(1);
                	}
                	
                	if(validateIP(address)){
                		result.add(address);
                	}
                }
            }
        }
        return result;
   }
	
	
	/**
	 * Validate ip address with regular expression
	 * @param ip ip address for validation
	 * @return true valid ip address, false invalid
	 */
	private static boolean validateIP(final String ip){		  
		  // matches() requires the whole string to fit the pattern.
		  Matcher matcher = pattern.matcher(ip);
		  return matcher.matches();	    	    
	  }
}
