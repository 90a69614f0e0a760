/*
 * Holds the status code and text of the reader's reply; callers compare the type against OK and
 * ERROR, and ResponseManager builds a new one for every exchange or failure.
 */
package com.raltevan.sdk.miura.messages;

/**
 * The status of the card reader's last reply: a message type ("00" done, "11" error) and the
 * reader's text.
 */
public class Message {

    public static final String OK = "00";
    public static final String ERROR = "11";

    private final String messageType;
    private final String message;

    public Message(String messageType, String message) {
        this.messageType = messageType;
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessage() {
        return message;
    }
}
