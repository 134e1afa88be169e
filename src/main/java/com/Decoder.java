/*
 * Upper-cases a string and turns null into an empty string.
 */
package com;

public class Decoder {

	public String decode(String str){
		
		return str!=null?str.toUpperCase():"";
	}
}
