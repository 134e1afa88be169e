package com.ixvator.admp.routefinder;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.google.gson.Gson;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;

public class PathComputeTest {

	/** A one-leg route from start over steps given as km, instruction pairs. */
	private static PathCompute route(String start, Object... steps) {
		JSONArray list = new JSONArray();
		for (int i = 0; i < steps.length; i += 2) {
			list.put(new JSONObject().put("distance", new JSONObject().put("value", (Integer) steps[i] * 1000))
					.put("html_instructions", steps[i + 1]));
		}
		JSONObject leg = new JSONObject().put("start_address", start).put("steps", list)
				.put("duration", new JSONObject().put("value", 0));
		String json = new JSONObject().put("status", "OK")
				.put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg)))).toString();
		PathCompute compute = new PathCompute();
		compute.setDirectionsResponse(new Gson().fromJson(json, GDirectionsResponse.class));
		return compute;
	}

	/** Rates: EUR course, border cost and fuel (consumption per 100 km, UAH/l, EUR/l, tank l); the rest 0. */
	private static double[] rates(double eur, double border, double consumption, double fuelUa, double fuelEu, double tank) {
		return new double[] {eur, 0, 0, 0, 0, 0, consumption, fuelUa, fuelEu, tank, border};
	}

	@Test
	public void tollsGoToTheCountryLeftAndHungaryIsBilledPerStartedFiveHundredKm() {
		PathCompute compute = route("Киев, Украина", 100, "Двигайтесь", 10, "Пересечение границы: Венгрия",
				600, "Двигайтесь", 20, "Пересечение границы: Австрия", 100, "Двигайтесь",
				30, "Пересечение границы: Украина", 50, "Двигайтесь");
		// Hungary 620 km: 2 * 12 EUR; Austria 130 km (with the step back into Ukraine): 42.9 EUR
		assertEquals("2676.0", compute.computeResult(rates(40, 0, 0, 0, 0, 0), false));
		assertEquals("5352.0", compute.computeResult(rates(40, 0, 0, 0, 0, 0), true));
	}

	@Test
	public void fuelFromUkraineLastsOneTankAbroadAndTheBorderIsPaidOnce() {
		PathCompute fromUkraine = route("Киев, Украина", 190, "Двигайтесь", 10, "Пересечение границы: Польша", 1000, "Двигайтесь");
		// one way: 700 km on UAH fuel, 500 km beyond the 500 km tank on EUR fuel
		assertEquals("1077.0", fromUkraine.computeResult(rates(10, 7, 10, 1, 2, 50), false));
		// there and back: 2000 km abroad less one tank on EUR fuel, the rest on UAH fuel
		assertEquals("3097.0", fromUkraine.computeResult(rates(10, 7, 10, 1, 2, 50), true));

		PathCompute fromAbroad = route("Варшава, Польша", 190, "Двигайтесь", 10, "Пересечение границы: Польша", 1000, "Двигайтесь");
		assertEquals("2407.0", fromAbroad.computeResult(rates(10, 7, 10, 1, 2, 50), false));
		// there and back from abroad: fuel for both ways, the border paid once
		assertEquals("4807.0", fromAbroad.computeResult(rates(10, 7, 10, 1, 2, 50), true));
	}
}
