/*
 * Declares an empty main method; running this class does nothing.
 */
package com.ixvator.admp.util;

public class Snippet {
    public static void main(String[] args) {
    }
}
