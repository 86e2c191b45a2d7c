/*
 * Sends a message, returns the reply, and carries an in-use flag.
 */
package com.tellelio.gateway.connector.connect;

/**
 * 一个连接
 */
public interface IConnect {

	Object sendAndReceive(Object message) throws Exception;

	boolean isInUse();

	void setInUse(boolean inUse);
}
