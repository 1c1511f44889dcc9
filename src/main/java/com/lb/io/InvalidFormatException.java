package com.lb.io;

/**
 * A track that cannot be packed; unchecked, so callers may leave it to the thread's handler.
 */
public class InvalidFormatException extends RuntimeException {

	public InvalidFormatException(String message)
	{
		super(message);
	}
}
