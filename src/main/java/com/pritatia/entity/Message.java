/*
 * Models one line of the text protocol: timestamp, sender id, type and free text. toString writes
 * them as "timestamp:id:type:text", and parse splits that form back into a Message. The string
 * constants name the message types, which receivers compare with equals. The shared instances
 * below carry a type and the "NA" text.
 */
package com.pritatia.entity;

import com.pritatia.util.Util;

public class Message {
	public static final String RESTORE_PLAYER = "RESTORE_PLAYER";
	public static final String STATUS_NOT_ANSWERING = "STATUS_NOT_ANSWERING";
	public static final String STATUS_ANSWERING = "STATUS_ANSWERING";
	public static final String ANSWER_INCORRECT = "ANSWER_INCORRECT";
	public static final String ANSWER_CORRECT = "ANSWER_CORRECT";
	public static final String SYNC_RESPONSE = "SYNC_RESPONSE";
	public static final String SYNC_REQUEST = "SYNC_REQUEST";
	public static final String SYNC_COMPLETED = "SYNC_COMPLETED";
	public static final String REGISTER = "REGISTER";
	public static final String ANSWER = "ANSWER";
	public static final String UPDATE = "UPDATE";
	public static final String DISCONNECT = "DISCONNECT";

	/**
	 * These instances are built once when the class loads, so their timestamp is the class-load
	 * time and not the time they are sent.
	 */
	public static final Message CORRECT_ANSWER_MESSAGE = new Message(Message.ANSWER_CORRECT);
	public static final Message INCORRECT_ANSWER_MESSAGE = new Message(Message.ANSWER_INCORRECT);
	public static final Message MESSAGE_ANSWERING = new Message(Message.STATUS_ANSWERING);
	public static final Message MESSAGE_NOT_ANSWERING = new Message(Message.STATUS_NOT_ANSWERING);
	public static final Message MESSAGE_RESTORE_PLAYER = new Message(Message.RESTORE_PLAYER);
	public static final Message MESSAGE_DISCONNECT = new Message(Message.DISCONNECT);
	
	private long timestamp;
	private String id;
	private String type;
	private String text;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String toString() {
		return new StringBuilder().append(timestamp).append(":").append(id)
				.append(":").append(type).append(":").append(text).toString();
	}

	/**
	 * Leaves timestamp at 0 and type and text null; toString would then write the literal "null"
	 * for those fields.
	 */
	public Message() {
		this.id = Util.getDeviceId();
	}

	/**
	 * Text defaults to "NA" so the wire form always has a fourth field, e.g. "123:abc:ANSWER:NA"
	 * where abc is the local device id.
	 */
	public Message(String type) {
		this.timestamp = System.currentTimeMillis();
		this.id = Util.getDeviceId();
		this.type = type;
		this.text = "NA";
	}

	public Message(String type, String text) {
		this.timestamp = System.currentTimeMillis();
		this.id = Util.getDeviceId();
		this.type = type;
		this.text = text;
	}

	/**
	 * Stamps the local device id; the constructor below takes the id as given, which parse needs
	 * to keep the sender's id.
	 */
	public Message(long timestamp, String type, String text) {
		this.timestamp = timestamp;
		this.id = Util.getDeviceId();
		this.type = type;
		this.text = text;
	}

	public Message(long timestamp, String id, String type, String text) {
		this.timestamp = timestamp;
		this.id = id;
		this.type = type;
		this.text = text;
	}

	/**
	 * The limit of 4 keeps colons inside the text, e.g. "5:p1:ANSWER:a:b" gives text "a:b". Fewer
	 * than four fields throws ArrayIndexOutOfBoundsException, and a non-numeric first field throws
	 * NumberFormatException.
	 */
	public static Message parse(String source) {
		String[] params = source.split(":", 4);
		long timestamp = Long.parseLong(params[0]);

		return new Message(timestamp, params[1], params[2], params[3]);
	}

}
