/*
 * Holds the server's game data. This covers registered players in join order and by id, the
 * players who missed the current question, and the current tema and question value. Question
 * values step through 10, 20, 30, 40 and 50 within a tema before the next tema starts.
 * getCurrentState packages the players and the current position into a State for clients and the
 * view.
 */
package com.pritatia.comm.server;

import com.pritatia.entity.Player;
import com.pritatia.entity.State;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GameManager {

	public static final String TAG = "GameManager";

	private Set<Player> players = new LinkedHashSet<Player>();

	private Map<String, Player> playersMap = new HashMap<String, Player>();

	/**
	 * Cleared whenever the question changes or a new game starts, so it only holds misses for the
	 * current question.
	 */
	private Set<Player> wrongAnsweredPlayers = new HashSet<Player>();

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

	public Set<Player> getPlayers() {
		return players;
	}

	public Player getPlayerById(String id) {
		return playersMap.get(id);
	}

	/**
	 * Return false if player is re-connected. This means that the name of the
	 * existing player will be updated.
	 */
	public boolean addPlayer(Player player) {
		boolean result = false;
		// A known id keeps its existing Player object and only takes the new name, so the score
		// survives a reconnect.
		if (!playersMap.containsKey(player.getId())) {
			players.add(player);
			playersMap.put(player.getId(), player);
			result = true;
		} else {
			playersMap.get(player.getId()).setName(player.getName());
			result = false;
		}
		return result;
	}

	public void removePlayer(String playerId) {
		if (playersMap.containsKey(playerId)) {
			Player player = playersMap.get(playerId);
			if (players.contains(player)) {
				players.remove(player);
			}
			// Also dropped from the wrong-answer set so that set can never outgrow the player set.
			wrongAnsweredPlayers.remove(player);
			playersMap.remove(playerId);
		}
	}

	/**
	 * Starts new game. New game mean: score is at zero, and questions go from
	 * tema 1 starting with 10 cost question.
	 */
	public void startNewGame() {
		wrongAnsweredPlayers.clear();
		for (Player player : players) {
			player.setScore(0);
			player.setCorrectAnswers(0);
			player.setWrongAnswers(0);
		}
		setCurrentQuestion(10);
		setCurrentTema(1);
	}

	/**
	 * Returns true if new tema is initiated.
	 */
	public boolean nextQuestion() {
		wrongAnsweredPlayers.clear();
		boolean result = false;
		// At 50 the question value resets to 10 and tema advances, so tema 2 question 50 becomes
		// tema 3 question 10 and the method returns true. Question 30 simply becomes 40.
		if (getCurrentQuestion() == 50) {
			// start next tema
			setCurrentQuestion(10);
			setCurrentTema(getCurrentTema() + 1);
			result = true;
		} else {
			setCurrentQuestion(getCurrentQuestion() + 10);
		}
		return result;
	}

	public void addWrongPlayer(Player player) {
		this.wrongAnsweredPlayers.add(player);
	}

	public void clearWrongPlayers() {
		this.wrongAnsweredPlayers.clear();
	}

	public Set<Player> getWrongPlayers() {
		return wrongAnsweredPlayers;
	}

	/**
	 * Builds a new State on each call from the players in join order.
	 */
	public State getCurrentState() {
		State currentState = new State();
		for (Player player : players) {
			currentState.addPlayer(player);
		}
		currentState.setCurrentQuestion(getCurrentQuestion());
		currentState.setCurrentTema(getCurrentTema());
		return currentState;
	}
}
