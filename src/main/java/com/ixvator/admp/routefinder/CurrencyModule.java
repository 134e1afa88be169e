/*
 * Fetches current exchange rates over HTTP and hands the response stream to CurrencyXMLParser.
 * updateCourse is static and returns a new result, or null on any failure; the instance field only
 * stores a result that a caller sets.
 */
package com.ixvator.admp.routefinder;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CurrencyModule {

	private static final Log log = LogFactory.getLog(CurrencyModule.class);
	
	/**
	 * The source address can be replaced through the admp.currency.url system property, read once
	 * when the class loads.
	 */
	private static final String PRIVATBANK_URL = System.getProperty("admp.currency.url", "https://privat24.privatbank.ua/p24/accountorder?oper=prp&exchange&PUREXML&coursid=5");
	
	private CurrencyXMLParser.ParseResult MBparseResult;

	public CurrencyXMLParser.ParseResult getMBparseResult() {
		return MBparseResult;
	}

	public void setMBparseResult(CurrencyXMLParser.ParseResult mbparseResult) {
		MBparseResult = mbparseResult;
	}
	
	public static CurrencyXMLParser.ParseResult updateCourse() {
		try {
			log.info("Read from "+PRIVATBANK_URL);
			URL url = new URL(PRIVATBANK_URL);
	        // try-with-resources closes the stream even when parsing throws.
	        try (InputStream is = url.openStream()) {
	            return CurrencyXMLParser.parsePrivatbank(is);
	        }
		} catch (Exception e) {
			e.printStackTrace();
			// Callers must handle null, as URL, network and parse errors all end here.
			return null;
		}
	}
}
