/*
 * Kind of content a chat message carries, one letter per kind.
 */
package com.mivolia.buzzapp.models;

/** Stored by name(): T text, I image, V video, A audio, F file, L location. */
public enum MessageType {
	T, I, V, A, F, L
}
