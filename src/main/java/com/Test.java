/*
 * Runs URLLoader.Loader on a fixed point and discards the returned text.
 */
package com;

public class Test {
	public static void main(String[] args) {
		URLLoader b = new URLLoader();
		b.Loader("POINT(29.801739 50.507584)");
	}
}
