/*
 * Coordinates the server side. It registers players with their sockets, keeps a per-player
 * NTPManager fed by SYNC_REQUEST and SYNC_RESPONSE rounds, and runs the answer race. The first
 * answer after a cutout starts a thread that waits 500 ms and orders the collected answers. That
 * thread then tells the first player to answer, tells the rest not to, and opens a popup in
 * ServerView. The view reports the outcome through processAnswerCallback, which adjusts scores and
 * either resumes or advances the question. Each state change is pushed as a serialized UPDATE to
 * every client and as a player list to the view.
 */
package com.pritatia.comm.server;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.pritatia.comm.ntp.NTPManager;
import com.pritatia.comm.ntp.NTPSyncBean;
import com.pritatia.entity.Answer;
import com.pritatia.entity.Message;
import com.pritatia.entity.Player;
import com.pritatia.siclient.ServerView;
import com.pritatia.util.Constants;
import com.pritatia.util.SavedSettingsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server side Server Manager
 *
 */
public class ServerManager {
	
	public static final String TAG = "Manager"; 
	
	SavedSettingsUtil savedSettingsUtil = SavedSettingsUtil.getInstance();
		
	/**
	 * sendSummaryUpdate broadcasts to this set, while disconnectAll and per-player sends go
	 * through the sockets map.
	 */
	private Set<ServerSocketClient> clients = new LinkedHashSet<ServerSocketClient>();
	
	GameManager gameManager = new GameManager();
	
	/**
	 * Last UPDATE message. It is rebuilt by refreshStatus and resent unchanged by
	 * sendSummaryUpdate.
	 */
	private Message currentStatus = new Message();
	
	private long lastCutoutTime = System.currentTimeMillis();
	
	/** Player id -> socket map */
	private Map<String, ServerSocketClient> sockets = new HashMap<String, ServerSocketClient>();
	
	private Map<String, NTPManager> offsetsMap = new HashMap<String, NTPManager>();
	
	/**
	 * Answers gathered during the current wait window. processAnswerCallback clears it.
	 */
	private List<Answer> answers = new ArrayList<Answer>(10);
	
	private boolean isStoppedAcceptingAnswers = false;
	
	/**
	 * Limits each round to one chooser thread. processAnswerCallback resets it.
	 */
	private boolean isAnswerThreadStarted = false;
	
	private ServerView serverView;
	
	private boolean answered = false;
	
	private boolean isCountdownStarted = false;
	
	 ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
	
	public ServerManager(ServerView serverView){
		this.serverView = serverView;
	}
	
	public boolean isCountdownStarted() {
		return isCountdownStarted;
	}

	public void setCountdownStarted(boolean isCountdownStarted) {
		this.isCountdownStarted = isCountdownStarted;
	}

	public boolean isAnswered() {
		return answered;
	}

	public void setAnswered(boolean answered) {
		this.answered = answered;
	}

	public void displayPopup(String message){
		serverView.displayPopup(message);
	}

	public long getLastCutoutTime() {
		return lastCutoutTime;
	}

	public void setLastCutoutTime(long lastCutoutTime) {
		this.lastCutoutTime = lastCutoutTime;
	}

	/**
	 * Adds new socket client
	 * @param socketClient
	 */
	public synchronized void addSocketClient(ServerSocketClient socketClient){
		clients.add(socketClient);
	}

	public synchronized void removeSocketClient(ServerSocketClient socketClient){
		clients.remove(socketClient);
	}
	
	/**
	 * Sends new message to all clients
	 */
	public synchronized void sendSummaryUpdate(){
		for(ServerSocketClient client: clients){
			client.sendMessage(currentStatus);
		}
	}
	
	/**
	 * Starts new game.
	 * All clients will be disconnected.
	 */
	public void startNewGame(){
		
		disconnectAll();
		
		// Copied to an array because processDisconnect removes players from the set, which would
		// break a direct loop over it.
		Player[] players = gameManager.getPlayers().toArray(
				new Player[gameManager.getPlayers().size()]);
		for (int i = 0; i < players.length; i++) {
			Player player = players[i];
			processDisconnect(player.getId());
		}
	}
	
	public synchronized void processAnswer(Message message){
		long currentTime = System.currentTimeMillis();
		
		if(!isStoppedAcceptingAnswers){
			if(currentTime - getLastCutoutTime() > Constants.CUTOUT_TIME){ //Ignore answers received within 1 second after the last cutout
				// Needs an earlier addPlayer for this id, which created its NTPManager. Each
				// answer's timestamp is adjusted by that client's averaged offset so answers from
				// different devices can be compared.
				long offset = offsetsMap.get(message.getId()).getOffset();
				answers.add(new Answer(message.getId(), message.getTimestamp(), message.getTimestamp() - offset));				
				
				// Only the first accepted answer starts the chooser, and later answers within the
				// wait just join the list.
				if(!isAnswerThreadStarted){
					isAnswerThreadStarted = true;
					Thread answerChooser = new Thread(){
						public void run(){
							waitForAllAnswers();
						}
					};
					answerChooser.start();
				}				
			}
		}
	}
	
	
	public void clearScore(){
		gameManager.startNewGame();
		

		serverView.updatePlayersList(gameManager.getCurrentState());		
		notifyClientsOnStatusChange();
	}
	

	/**
	 * Wait for some time and then decide which player will be allowed to
	 * enter answer first.
	 */
	private void waitForAllAnswers() {
		if(savedSettingsUtil.isVibrateButtonPref()){
			serverView.vibrate();
		}
		
		try {
			// Answers that arrive during this sleep are still added to the list before the choice
			// is made.
			Thread.sleep(getWaitForAnswersDelay());
		} catch (InterruptedException e) { }
		
		processAnswerPopup();
	}
	
	
	public long getWaitForAnswersDelay(){
		return 500L;
	}
	
	
	public boolean hasActiveAnswers(){
		return answers.size() > 0;
	}
		
	private void processAnswerPopup(){
		
		if(answers.size()>= 1){
		//Chose who will answer the first
		
		Collections.sort(answers);
		final String id = answers.get(0).getId();
		
		ServerSocketClient client = sockets.get(id);
		client.sendMessage(Message.MESSAGE_ANSWERING);

		for(int i = 1; i < answers.size(); i++){
			ServerSocketClient tmpClient = sockets.get(answers.get(i).getId());
			tmpClient.sendMessage(Message.MESSAGE_NOT_ANSWERING);
		}
		
		final String playerName;
		// The winner may have disconnected and been removed in the meantime, hence the fallback
		// name.
		if(gameManager.getPlayerById(id) == null){
			playerName = "Undefined";
		}else{
			playerName = gameManager.getPlayerById(id).getName();
		}

		serverView.runOnUiThread(new Thread(){
			public void run(){
					serverView.showAnsweringPopup(playerName, id);
				
			}
		});
		}
	}
	
	
	public void updateCountdown(int secondsLeft){
		final int fSecondsLeft = secondsLeft;
		
		serverView.runOnUiThread(new Thread(){
			public void run(){
					
					serverView.updateCountdown(fSecondsLeft);
					
					boolean isPlayCountdownSound = savedSettingsUtil.isCountdownSoundPref();
					
					if(isPlayCountdownSound){	
						// A short 100 ms tone plays for each second above 1, a 1000 ms tone plays
						// at 1, and nothing plays at 0.
						if(fSecondsLeft > 1){
					         toneG.startTone(ToneGenerator.TONE_DTMF_3, 100);
					    }else if(fSecondsLeft == 1){
					    	 toneG.startTone(ToneGenerator.TONE_DTMF_3, 1000);
					    }	
					}
			}
		});
	}
	
	
	public void processAnswerCallback(final int action, final String id){

		// Every outcome resets the round so new answers are accepted and a new chooser thread can
		// start.
		isStoppedAcceptingAnswers = false;
		isAnswerThreadStarted = false;
		
		answers.clear();
		
		// Captured before clearing so a cancelled or partly missed question can resume the
		// countdown the answer interrupted.
		boolean wasCountdownStarted = isCountdownStarted();
		setCountdownStarted(false);
		
		if(action == Constants.ANSWER_CANCEL){
			if(wasCountdownStarted){
				//proceed with countdown
				serverView.startCountdown(null);
			}
			
			setAnswered(false);
		}else{
						
			final Player player = gameManager.getPlayerById(id);
			
			if(Constants.ANSWER_CORRECT == action){
				//   CORRECT ANSWER
				
				player.addScore(gameManager.getCurrentQuestion());

				ServerSocketClient client = sockets.get(id);
				client.sendMessage(Message.CORRECT_ANSWER_MESSAGE);
				
				setAnswered(false);
				
				jumpToNextQuestion();
			}else if (Constants.ANSWER_INCORRECT == action){
				//  INCORRECT ANSWER
				
				player.deductScore(gameManager.getCurrentQuestion());
				
				
				setAnswered(false);
				
				final ServerSocketClient client = sockets.get(id);
				client.sendMessage(Message.INCORRECT_ANSWER_MESSAGE);
				
				//Register the player that missed the question
				gameManager.addWrongPlayer(player);
									
				// When every player has missed, nobody is left to answer and the game moves on.
				// For example, with 3 players the third wrong answer makes both sets the same
				// size.
				if(gameManager.getWrongPlayers().size() == gameManager.getPlayers().size()){
					//proceed to next question
					jumpToNextQuestion();
					

					setAnswered(false);		
					
					// jumpToNextQuestion has already notified clients, so the common notification
					// below is skipped.
					return;
				}else{
				
					if(wasCountdownStarted){
						//proceed with countdown
						serverView.startCountdown(null);
					}
				}
				
				
			}
			
			//COMMON ACTIONS FOR ANSWER PROCESSING
			notifyClientsOnStatusChange();
		}			
	}
	
	
	public GameManager getGameManager() {
		return gameManager;
	}

	public void jumpToNextQuestion(){
		Set<Player> wrongAnsweredPlayers = gameManager.getWrongPlayers();		
		// Players locked out by a wrong answer get RESTORE_PLAYER before nextQuestion clears the
		// wrong set.
		for(Player player: wrongAnsweredPlayers){				
			ServerSocketClient tmpClient = sockets.get(player.getId());
			tmpClient.sendMessage(Message.MESSAGE_RESTORE_PLAYER);
		}

		//Load next question
		gameManager.nextQuestion();
	
		// Restarts each player's sample counter so every new question begins with a fresh round of
		// eight sync exchanges.
		for(Player p : gameManager.getPlayers()){
			resynchronize(p.getId());	
		}
		
		//save current state
		String currentStatusString = com.pritatia.entity.State.serializeState(gameManager.getCurrentState());		
		serverView.saveCurrentState(currentStatusString);
		
		notifyClientsOnStatusChange();
	}
	
	/**
	 * Sends all updates to all clients
	 */
	public void notifyClientsOnStatusChange(){
		// The status message must be rebuilt before sendSummaryUpdate resends it.
		refreshStatus();
		updatePlayersList();
		sendSummaryUpdate();
	}
	
	/**
	 * Updates the current status
	 */
	public synchronized void refreshStatus() {
		String gameStateData = 
				com.pritatia.entity.State.serializeState(gameManager.getCurrentState());
		
		currentStatus = new Message("UPDATE", gameStateData);	
	}
	
	
	/**
	 * Adds the new player
	 * @param socketClient
	 * @param statusMessage
	 */
	public synchronized void addPlayer(ServerSocketClient socketClient, Message statusMessage){
		
		Player player = new Player();
		player.setName(statusMessage.getText());
		player.setId(statusMessage.getId());
		
		// The socket is stored before calculateOffset because processSyncRequest looks it up by
		// id.
		sockets.put(player.getId(), socketClient);
		
		calculateOffset(player.getId());
		
		// A reconnect with a known id replaces the socket and the NTPManager but keeps the score,
		// and only the name is updated.
		gameManager.addPlayer(player);
		
		notifyClientsOnStatusChange();
	}
	
	/**
	 * Handles client disconnect
	 */
	public synchronized void processDisconnect(String id){

		if(sockets.containsKey(id)){
			sockets.remove(id);
		}
		
		gameManager.removePlayer(id);

		
		notifyClientsOnStatusChange();
	}
	
	
	private void updatePlayersList() {
		serverView.runOnUiThread(new Thread(){
			public void run(){
				serverView.updatePlayersList(gameManager.getCurrentState());				
			}
		});
	}
	
	public ServerSocketClient getSocketById(String id){
		return sockets.get(id);
	}
	
	
	
	/*****************
	 * 
	 * NTP
	 * 
	 *****************/
	
	/**
	 * Calculates the offset of machine time on client side
	 */
	public void calculateOffset(final String id){		
		// A new manager starts empty, so its first eight responses fill it before SYNC_COMPLETED
		// is sent.
		NTPManager ntpManager = new NTPManager();
		offsetsMap.put(id, ntpManager);
		
		processSyncRequest(id);
	}
	
	/**
	 * Resynchronize
	 */
	private void resynchronize(final String id){		
		NTPManager ntpManager = offsetsMap.get(id);
		// Old samples stay in the ring buffer and only the counter restarts, so the next eight
		// samples overwrite them.
		ntpManager.resetCounter();
		processSyncRequest(id);
	}
	
	public void processSyncRequest(final String id){
		
		ServerSocketClient socket = getSocketById(id);
		
		Message syncMessage = new Message("SYNC_REQUEST", "NA"); 
		socket.sendMessage(syncMessage);
	}
	
	public void processSyncResponse(Message message){
		
		// The client's text is "t0;t1", its echo of the request timestamp and its own receive
		// time. t2 is the reply's timestamp and t3 is the server's receive time.
		String[] t0t1 = message.getText().split(";");
		long t0 = Long.parseLong(t0t1[0]);
		long t1 = Long.parseLong(t0t1[1]);
		long t2 = message.getTimestamp();
		long t3 = System.currentTimeMillis();
		
		NTPSyncBean bean = new NTPSyncBean(t0, t1, t2, t3);
		
		NTPManager ntpManager = offsetsMap.get(message.getId());
		
		ntpManager.addBean(bean);
		
		// Each response triggers the next request until eight samples have arrived since the last
		// reset. The client is then told syncing is complete.
		if(ntpManager.needsMoreInitialData()){
			processSyncRequest(message.getId());
		}else{
			ServerSocketClient socket = getSocketById(message.getId());
			Message syncMessage = new Message("SYNC_COMPLETED"); 
			socket.sendMessage(syncMessage);
		}		
	}
	
	public void disconnectAll(){
		// Only sockets in the player map get DISCONNECT, and the players themselves are removed
		// separately.
		for(ServerSocketClient socket: sockets.values()){
			socket.sendMessage(Message.MESSAGE_DISCONNECT);
		}
	}
}
