/*
 * Declares an empty main method, so running this class does nothing.
 */
package com.misanor.mercedes.driver;

public class tcpasync {

	public static void main(String[] args) {
	}
}
