/*
 * Opens a disposable Swing window that hosts a RouteFinderForm created with true and shows it
 * centred on screen. Two static console helpers print results: one splits a directions URL into
 * its path segments, the other URL-decodes a string as UTF-8.
 */
package com.ixvator.admp.routefinder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class TestRouteFinder extends JFrame {
	private static final long serialVersionUID = -923571143216969476L;


	public TestRouteFinder() {

		super();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		final RouteFinderForm form = new RouteFinderForm(true);
		form.init(this);

		getContentPane().add(form);

		pack();
	}

	public static void strCorrect(String s) {
		ArrayList<String> rezult = new ArrayList<String>();
		// After the fixed prefix is removed, only text followed by a '/' is collected, so
		// "a/b/@c/" yields [a, b, @c], and the trailing segment starting with '@' is then dropped,
		// giving [a, b].
		String str = s.replaceFirst("https://www.google.com.ua/maps/dir/", "");
		int pos = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '/') {
				rezult.add(str.substring(pos, i));
				pos = i + 1;
			}
		}
		if (!rezult.isEmpty() && rezult.get(rezult.size() - 1).charAt(0) == '@') {
			rezult.remove(rezult.size() - 1);
		}
		System.out.println(rezult);
	}

	static void decode(String s) {
		try {
			// Turns percent escapes and '+' into characters, so "a%20b+c" prints "a b c".
			String decodedValue = URLDecoder.decode(s, "UTF-8");
			System.out.println(decodedValue);
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		final TestRouteFinder form = new TestRouteFinder();
		form.setLocationRelativeTo(null);
		form.setVisible(true);
	}

}
