/*
 * Holds a player's score and answer counters, plus the outcome and point value of the last answer
 * so it can later be undone or flipped. addScore and deductScore record an answer;
 * cancelUserAnswer and revertUserAnswer act on the recorded one. Serialization is written by hand
 * in a fixed field order.
 */
package com.pritatia.entity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Player implements Serializable {
	private static final long serialVersionUID = 8424122673864454477L;
	private String id;
	private String name;
	private int score;
	/**
	 * Before any answer the flag is true and the cost 0, so a cancel then subtracts 0 from the
	 * score but still decrements correctAnswers.
	 */
	private boolean isLastAnswerCorrect = true;
	private int lastAnswerCost = 0;
	private int correctAnswers = 0;
	private int wrongAnswers = 0;

	public Player() {
		super();
	}
	
	public Player(String name) {
		super();
		this.name = name;
	}

	/**
	 * Must read in exactly the order writeObject writes; changing one method requires the same
	 * change in the other.
	 */
	private void readObject(ObjectInputStream stream)
			throws ClassNotFoundException, IOException {
		this.isLastAnswerCorrect = stream.readBoolean();
		this.lastAnswerCost = stream.readInt();

		this.id = (String) stream.readObject();
		this.name = (String) stream.readObject();
		this.score = stream.readInt();
		this.correctAnswers = stream.readInt();
		this.wrongAnswers = stream.readInt();
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeBoolean(isLastAnswerCorrect);
		stream.writeInt(lastAnswerCost);

		stream.writeObject(id);
		stream.writeObject(name);
		stream.writeInt(score);
		stream.writeInt(correctAnswers);
		stream.writeInt(wrongAnswers);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getCorrectAnswers() {
		return correctAnswers;
	}

	public void setCorrectAnswers(int correctAnswers) {
		this.correctAnswers = correctAnswers;
	}

	public int getWrongAnswers() {
		return wrongAnswers;
	}

	public void setWrongAnswers(int wrongAnswers) {
		this.wrongAnswers = wrongAnswers;
	}

	public void addScore(int sum) {
		this.score += sum;
		this.correctAnswers++;

		this.isLastAnswerCorrect = true;
		this.lastAnswerCost = sum;
	}
	
	/**
	 * Moves one answer between the counters by the sign of sum; a sum of 0 changes nothing, and
	 * the last-answer fields stay untouched.
	 */
	public void modifyScore(int sum) {
		this.score += sum;
		if (sum > 0) {
			this.correctAnswers++;
			this.wrongAnswers--;
		} else if (sum < 0) {
			this.correctAnswers--;
			this.wrongAnswers++;
		}
	}

	/**
	 * sum is the positive cost; it is subtracted and also stored as lastAnswerCost for undoing.
	 */
	public void deductScore(int sum) {
		this.score -= sum;
		this.wrongAnswers++;

		this.isLastAnswerCorrect = false;
		this.lastAnswerCost = sum;
	}

	/**
	 * After addScore(30) from zero: score 0, correctAnswers back down, flag now false. The flag
	 * flips, so a second call would take the wrong-answer branch and add 30 back.
	 */
	public void cancelUserAnswer() {
		if (this.isLastAnswerCorrect) {
			this.correctAnswers--;
			this.score -= lastAnswerCost;
		} else {
			this.wrongAnswers--;
			this.score += lastAnswerCost;
		}

		this.isLastAnswerCorrect = !this.isLastAnswerCorrect;
	}

	/**
	 * Subtracting twice the cost turns a correct answer into a wrong one: after addScore(30) from
	 * zero the score becomes 30 - 60 = -30, the same as deductScore(30). Repeated calls toggle
	 * between the two.
	 */
	public void revertUserAnswer() {
		if (this.isLastAnswerCorrect) {
			this.correctAnswers--;
			this.wrongAnswers++;
			this.score -= lastAnswerCost * 2;
		} else {
			this.correctAnswers++;
			this.wrongAnswers--;
			this.score += lastAnswerCost * 2;
		}

		this.isLastAnswerCorrect = !this.isLastAnswerCorrect;
	}

	@Override
	public String toString() {
		return "Player [id=" + id + ", name=" + name + ", score=" + score
				+ "]";
	}

}
