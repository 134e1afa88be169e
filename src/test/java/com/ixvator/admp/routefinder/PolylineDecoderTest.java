/*
 * Decodes one encoded polyline with PolylineDecoder.decodePoly and compares each point's latitude
 * and longitude, in order, with the listed values to within 1e-9.
 */
package com.ixvator.admp.routefinder;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class PolylineDecoderTest {

	/** The points (38.5, -120.2), (40.7, -120.95), (43.252, -126.453) in the encoded polyline format. */
	private static final String ENCODED = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";

	@Test
	public void decodesEveryPointInOrder() {
		ArrayList<Location> points = PolylineDecoder.decodePoly(ENCODED);
		double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
		// The size is checked first, so the loop never reads past the decoded list.
		assertEquals(expected.length, points.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], points.get(i).getLatitude(), 1e-9);
			assertEquals(expected[i][1], points.get(i).getLongitude(), 1e-9);
		}
	}
}
