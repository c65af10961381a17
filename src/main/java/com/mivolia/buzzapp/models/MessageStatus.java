/*
 * States of a chat message, listed from not yet sent to read.
 */
package com.mivolia.buzzapp.models;

/** Stored by ordinal(): keep this order. */
public enum MessageStatus {
	SEND, SENDING, SENT, DELIVERED, READ
}
