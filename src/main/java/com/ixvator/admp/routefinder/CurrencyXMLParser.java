/*
 * Reads an XML rate feed and pulls out the sale rates for three currency codes. The parsing method
 * walks every row element, takes the first exchangerate child and keeps its sale attribute when
 * its ccy attribute is USD, EUR or RUR. ParseResult carries the three numbers back to the caller.
 */
package com.ixvator.admp.routefinder;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class CurrencyXMLParser {

	private static final Log log = LogFactory.getLog(CurrencyXMLParser.class);
	
	private static final String USD = "USD";
	private static final String EUR = "EUR";
	private static final String RUR = "RUR";
	
	static class ParseResult {
		double usd, eur, rur;

		public ParseResult(double usd, double eur, double rur) {
			this.usd = usd;
			this.eur = eur;
			this.rur = rur;
		}

		public double getUsd() {
			return usd;
		}

		public double getEur() {
			return eur;
		}

		public String toString() {
			return "ParseResult[usd=" + usd + " eur=" + eur + " rur=" + rur+"]";
		}

		public double getRur() {
			return rur;
		}
	}
	
	public static ParseResult parsePrivatbank(InputStream data) throws Exception {	
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// the feed comes from the network, so external entities stay off
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(data);
		// normalize merges adjacent text nodes so the tree looks the same however the input was
		// split.
		doc.getDocumentElement().normalize();
		NodeList rows = doc.getDocumentElement().getElementsByTagName("row");
		// Currencies absent from the feed stay 0 in the result; if a code appears in several rows,
		// the last row wins.
		double usd=0, eur=0, rur=0;
		for (int i=0; i<rows.getLength(); i++) {
			Element row = (Element) rows.item(i);
			// Only the first exchangerate in each row is read; a row without one makes item(0)
			// null and the getAttribute call below throw.
			Element exchangerate = (Element) row.getElementsByTagName("exchangerate").item(0);
			String ccy = exchangerate.getAttribute("ccy");
			String sale = exchangerate.getAttribute("sale");
			if (USD.equals(ccy)) {
				// An empty or non-numeric sale makes Double.parseDouble throw
				// NumberFormatException, which ends the whole parse.
				usd = Double.parseDouble(sale);
			}
			else if (EUR.equals(ccy)) {
				eur = Double.parseDouble(sale);
			}
			else if (RUR.equals(ccy)) {
				rur = Double.parseDouble(sale);
			}
		}
		return new ParseResult(usd, eur, rur);
	}
}
