/*
 * Opens a disposable Swing window that hosts a RouteFinderForm created with false and shows it
 * centred on screen. It also has the same two static console helpers: one splits a directions URL
 * into its path segments, the other URL-decodes a string as UTF-8.
 */
package com.ixvator.admp.routefinder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class TestSaleMan extends JFrame {
	private static final long serialVersionUID = 1L;


	public TestSaleMan() {

		super();
		
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		final RouteFinderForm form = new RouteFinderForm(false);
		form.init(this);
		
		getContentPane().add(form);
		
		pack();
	}

	public static void strCorrect(String s) {
		ArrayList<String> rezult = new ArrayList<String>();
		// After the prefix is removed, any text after the last '/' is discarded, and a final
		// collected segment that starts with '@' is removed before the list is printed.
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
			// UTF-8 is always available, so the catch branch below is not reached for this charset
			// name.
			String decodedValue = URLDecoder.decode(s, "UTF-8");
			System.out.println(decodedValue);
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		final TestSaleMan form = new TestSaleMan();
		form.setLocationRelativeTo(null);
		form.setVisible(true);
	}

}
