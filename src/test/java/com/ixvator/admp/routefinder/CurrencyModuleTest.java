/*
 * Checks that CurrencyModule.updateCourse returns EUR, USD and RUR sale rates equal to the
 * expected values, after Launcher.useReplacement has run in the class setup.
 */
package com.ixvator.admp.routefinder;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import host.Launcher;

public class CurrencyModuleTest {

	@BeforeClass
	public static void pointAtReplacement() throws Exception {
		Launcher.useReplacement();
	}

	@Test
	public void saleRatesAreReadFromTheBank() {
		CurrencyXMLParser.ParseResult rates = CurrencyModule.updateCourse();
		assertEquals(48.30, rates.getEur(), 1e-9);
		assertEquals(41.75, rates.getUsd(), 1e-9);
		assertEquals(0.46, rates.getRur(), 1e-9);
	}
}
