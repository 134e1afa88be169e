/*
 * A fixed palette of 17 opaque colours, each decoded from a hex RGB string with Color.decode.
 */
package com.ixvator.admp.map;

import java.awt.Color;

public class Settings {
    /**
     * The array reference is final, but any code can still replace its elements.
     */
    public static final Color[] colors = new Color[]{
        Color.decode("0x00008B"),
        Color.decode("0x654321"),
        Color.decode("0x5D3954"),
        Color.decode("0xA40000"),
        Color.decode("0x08457E"),
        Color.decode("0xCD5B46"),
        Color.decode("0x008B8B"),
        Color.decode("0x535878"),
        Color.decode("0xB8360B"),
        Color.decode("0x013220"),
        Color.decode("0x1A2421"),
        Color.decode("0xBDB76B"),
        Color.decode("0x734F96"),
        Color.decode("0x8B008B"),
        Color.decode("0x556B2F"),
        Color.decode("0xFF8C00"),
        Color.decode("0xE75480")
    };
}
