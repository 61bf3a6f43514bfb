/*
 * Holds the game position (topic and question numbers) and the players, kept both in a list and in
 * a map by id. addPlayer and clearPlayers refresh the update timestamp. serializeState and
 * deserializeState convert to and from a ";"-separated text with "#" between score fields.
 */
package com.pritatia.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class State implements Serializable {
	private static final String SCORE_INFO_DELIMITER = "#";
	/**
	 * One instance shared by every user of EMPTY_STATE.
	 */
	public static final State EMPTY_STATE = new State();
	public static final String TAG = "State";

	private long updateTimestamp;

	private static final long serialVersionUID = 4870787453901797594L;
	private List<Player> players = new ArrayList<>();
	private Map<String, Player> playersMap = new HashMap<>();
	
	/**
	 * A new State starts at topic 1, question 10.
	 */
	private int currentTema = 1;
	private int currentQuestion = 10;
	
	public int getCurrentTema() {
		return currentTema;
	}

	public void setCurrentTema(int currentTema) {
		this.currentTema = currentTema;
	}

	public int getCurrentQuestion() {
		return currentQuestion;
	}

	public void setCurrentQuestion(int currentQuestion) {
		this.currentQuestion = currentQuestion;
	}

	/**
	 * Only addPlayer and clearPlayers call this; the position setters do not change the timestamp.
	 */
	private void updateTimestamp() {
		this.updateTimestamp = System.currentTimeMillis();
	}
	
	public long getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public void addPlayer(Player p) {
		players.add(p);
		playersMap.put(p.getId(), p);
		updateTimestamp();
	}
	
	public void clearPlayers() {
		players.clear();
		updateTimestamp();
	}

	public List<Player> getPlayers() {
		return players;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("State ::: ");
		for (Player p : players) {
			sb.append(p.toString()).append("; ");
		}
		return sb.toString();
	}

	/**
	 * Example: topic 1, question 10, one player with id p1, name n1, score 30, 3 correct, 1 wrong
	 * gives "1;10;p1;n1;30#3#1".
	 */
	public static String serializeState(State state) {
		StringBuilder text = new StringBuilder();
		text.append(state.getCurrentTema()).append(";").append(state.getCurrentQuestion());
		for (Player player : state.getPlayers()) {
			text.append(";").append(player.getId())
					.append(";").append(player.getName())
					.append(";").append(player.getScore()).append(SCORE_INFO_DELIMITER).append(player.getCorrectAnswers())
					.append(SCORE_INFO_DELIMITER).append(player.getWrongAnswers());
		}

		return text.toString();
	}
	
	/**
	 * The text must hold at least the two position fields, or parsing throws.
	 */
	public static State deserializeState(String in) {
		State state = new State();
		
		String[] statusInfo = in.split(";");
		int currentTema = Integer.parseInt(statusInfo[0]);
		int currentQuestion = Integer.parseInt(statusInfo[1]);
		state.setCurrentQuestion(currentQuestion);
		state.setCurrentTema(currentTema);
		// Each player takes three fields after the two position fields: "1;10;p1;n1;30#3#1" splits
		// into 5 parts, so (5-2)/3 = 1 player, and "1;10" gives none.
		for (int i = 0; i < (statusInfo.length - 2) / 3; i++) {
			// Offset i*3+3 is the name; the id at i*3+2 is not read, so each restored Player has a
			// null id.
			Player p = new Player(statusInfo[i * 3 + 3]);
			String scoreInfo = statusInfo[i * 3 + 4];
			String[] scoreInfoArray = scoreInfo.split(SCORE_INFO_DELIMITER);
			p.setScore(Integer.parseInt(scoreInfoArray[0]));
			p.setCorrectAnswers(Integer.parseInt(scoreInfoArray[1]));
			p.setWrongAnswers(Integer.parseInt(scoreInfoArray[2]));
			state.addPlayer(p);
		}
		
		return state;
	}
}
