package com.allavan.system.resource.exception;

/**
 * This class is used to descript exception of resource module.
 * <p>
 */

public class EosResourceException extends Exception{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays 0 for every instance: only this initializer assigns it.
	 */
	private int exceptionCode = 0;
	
	/**
	 * Default constructor.
	 */
	public EosResourceException(){
		
	}
	
	/**
	 * Constructor.
	 * @param msg message descript exception.
	 */
	public EosResourceException(String msg){
		super(msg);
	}
	
	
	/**
	 * With a non-null cause, the message is taken from cause.toString().
	 */
	public EosResourceException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Constructor.
	 * @param message message descript exception.
	 * @param cause Throwable expception be wrapped,null which throw a new chained exception.
	 */
	public EosResourceException(String message,Throwable cause){
		super(message,cause);
	}


	public int getExceptionCode() {
		return exceptionCode;
	}
	
	
}
