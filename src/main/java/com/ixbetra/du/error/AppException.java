/*
 * A checked exception that carries no message or cause.
 */
package com.ixbetra.du.error;

public class AppException extends Exception {
	
	public AppException() {
		super();
	}
}
