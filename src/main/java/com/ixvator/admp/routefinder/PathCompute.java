/*
 * Turns a directions response into route totals and then into a trip cost. setDirectionsResponse
 * walks every step of the first route and splits metres between the Ukraine part and the rest by
 * watching step instructions for a border-crossing marker. It also adds up metres for each toll
 * country. It must run before computeResult, which combines those totals with a caller-supplied
 * parameter array, stores the parameters in user preferences and hands a row-by-row breakdown to
 * each listener on a single background thread. computeResult returns the rounded total as a
 * string.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GLeg;
import com.ixvator.admp.map.directions.mapping.GRoute;
import com.ixvator.admp.map.directions.mapping.GStatus;
import com.ixvator.admp.map.directions.mapping.GStep;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

public class PathCompute {
		

	
	/**
	 * Written by setDirectionsResponse and read by computeResult and isComputeAvailable;
	 * kilometres are rounded from summed step metres, and days allow 500 km per day rounded up, so
	 * 1001 km gives ceil(2.002) = 3 days.
	 */
	private long routeKilometersInUkraine = 0;						
	private long routeDaysUkr = 0;									
	private long routeDaysEurope = 0;								
	private long routeKilometersInEurope = 0;	

	private Preferences prefs;
	
	public Preferences getPrefs() {
		return prefs;
	}
	
	/**
	 * False when the first leg's start address lacks the fixed marker text; in that case
	 * getKiloMetersBasedOnCapacity skips the full-tank model and prices each region at its own
	 * fuel cost.
	 */
	private boolean inUkraine = true;		
	
		
	/**
	 * Per-kilometre toll prices keyed by the same strings that step instructions are searched for;
	 * payCountriesMeters holds the metres driven under each key and is zeroed for every new
	 * response.
	 */
	private HashMap <String, Double> countriesPricesPerKm = new HashMap<String, Double>();
	private HashMap <String, Long> payCountriesMeters = new HashMap<String, Long>();		

	/**
	 * Kept in a HashSet, so a listener added twice is registered once and the call order among
	 * listeners is unspecified.
	 */
	private Set<PathComputeListener> pathComputeListeners = new HashSet<PathComputeListener>();
	/**
	 * One worker thread runs every listener callback, so updates from successive computeResult
	 * calls arrive in submission order and off the caller's thread.
	 */
	private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
	
	public static final String GRN = "\u0433\u0440\u043d";
	
	
	public PathCompute() {
		// The node is chosen by the package of the runtime class, so saveFieldsValues writes to
		// and getPrefs reads from the same node.
		prefs = Preferences.userNodeForPackage(getClass());
	}
	
	public void addPathComputeListener(PathComputeListener listener) {
		pathComputeListeners.add(listener);
	}
		
					
	/**
	 * Replaces all route totals; a null or non-OK response sets them to zero, which makes
	 * isComputeAvailable return false. An OK response uses only the first route, and that route
	 * needs at least one leg.
	 */
	public void setDirectionsResponse (GDirectionsResponse response) {
		
		// Runs first so per-country metres restart at zero; otherwise metres from earlier
		// responses would keep adding up.
		setDefaultValuesForCoolCountries();	
														
				
		if (response == null) {
							
			routeKilometersInUkraine = 0;
			routeKilometersInEurope = 0;
			routeDaysUkr = 0;
			routeDaysEurope = 0;
																			
		} else if (response.getStatus() == GStatus.OK) {
							
				GRoute route = response.getRoutes().iterator().next();
				
				GLeg firstLeg = route.getLegs().get(0);
				
				inUkraine = true;
				
				boolean ukraineRoad = true; 			
				boolean payCountry = false;
				String payCountryName = "";
				
				// A start address without the marker text counts the trip as starting abroad, so
				// all metres count as Europe until a crossing back is seen.
				if (firstLeg.getStartAddress().indexOf("\u0423\u043a\u0440\u0430\u0438\u043d\u0430") == -1) {
					inUkraine = false;		
					ukraineRoad = false;
				}
				
				int routeMetersInUkraine = 0;
				int routeMetersInEurope = 0;
				int routeSeconds = 0;
				
				LinkedList <String> ukraineBorderCrossNames = new LinkedList<String>();
							
					// Works as a state machine over steps: while ukraineRoad is true, metres go to
					// Ukraine; otherwise they go to Europe and, while payCountry is set, also to
					// that country's counter.
					for (GLeg leg : route.getLegs()) {							
																	
							for (GStep step : leg.getSteps()) {
																	
																	
									if (ukraineRoad) {
											
										// The crossing step itself is counted on the side being
										// left, because the switch happens only after its metres
										// are added.
										routeMetersInUkraine += step.getDistance().getValue();
									
																			
										if (step.getInstructions().indexOf("\u041f\u0435\u0440\u0435\u0441\u0435\u0447\u0435\u043d\u0438\u0435 \u0433\u0440\u0430\u043d\u0438\u0446\u044b:") != -1) {
											
											//ukr border cross
											
											// выход с Украины
											
											for (String name : getCountriesPricesPerKm().keySet()) {
																											
												if (step.getInstructions().indexOf(name) != -1) {
																				
													payCountry = true;
													payCountryName = name;
													
													break;
													
												} else {
													
													payCountry = false;
												}								
											}

											
											
											ukraineRoad = false;						
										
										}	
										
										
									} else {
									
											int stepMeters = step.getDistance().getValue();
												
											routeMetersInEurope += stepMeters;
									
											if (payCountry) {
												
												// Metres are credited to the country picked at the
												// previous crossing before this step's own crossing
												// check runs, so a crossing step still counts toward
												// the country being left.
												long previous = getPayCountriesMeters().get(payCountryName);
												
												getPayCountriesMeters().put(payCountryName, previous + stepMeters);
											}										
																							
											// Every crossing inside Europe picks the toll country
											// again, and turns payCountry off when the new country
											// has no price entry.
											if (step.getInstructions().indexOf("\u041f\u0435\u0440\u0435\u0441\u0435\u0447\u0435\u043d\u0438\u0435 \u0433\u0440\u0430\u043d\u0438\u0446\u044b:") != -1) {
											
												for (String name : getCountriesPricesPerKm().keySet()) {
													
													if (step.getInstructions().indexOf(name) != -1) {
																					
														
														payCountry = true;
														payCountryName = name;
														
														break;
														
													} else {
														
														payCountry = false;
													}								
												}
												
											}	
											
											// The longer marker extends the general one, so such a
											// step first passes the check above and is then
											// overridden here: counting returns to the Ukraine
											// side with no toll country.
											if (step.getInstructions().indexOf("\u041f\u0435\u0440\u0435\u0441\u0435\u0447\u0435\u043d\u0438\u0435 \u0433\u0440\u0430\u043d\u0438\u0446\u044b: \u0423\u043a\u0440\u0430\u0438\u043d\u0430") != -1) {
												
												//ukr border cross
										
												ukraineRoad = true;
												payCountry = false;
											}																				
										} 
								
				
							}				
							
							routeSeconds += leg.getDuration().getValue();				
						}
							
					// Example: 123456 m rounds to 123 km, and ceil(123/500.0) gives 1 day; a route
					// with no Europe part gets 0 Europe km and 0 Europe days.
					routeKilometersInUkraine = Math.round(routeMetersInUkraine / 1e3);
					routeKilometersInEurope = Math.round(routeMetersInEurope/1e3);
					routeDaysUkr = (long)Math.ceil(routeKilometersInUkraine/500.0);
					routeDaysEurope = (long)Math.ceil(routeKilometersInEurope/500.0);
								
		} else {
			
			routeKilometersInUkraine = 0;
			routeKilometersInEurope = 0;
			routeDaysUkr = 0;
			routeDaysEurope = 0;
		
		}
	}
	
	/**
	 * Splits the trip distance into kilometres bought at Ukraine prices and at Europe prices,
	 * returned as {UA, EU}. Starting in Ukraine, one full tank (capacity / consumption * 100)
	 * covers that many Europe km. Example: 400 L at 25 per 100 km gives 1600 km. With 300 km
	 * Ukraine and 2000 km Europe one way, UA is 1900 and EU is 400. Two ways, EU is 4000 - 1600 =
	 * 2400 and UA is 4600 - 2400 = 2200.
	 */
	private double []getKiloMetersBasedOnCapacity(boolean ukraineStart, double tankCapacity, double fuelConsumption, boolean twoWays) {
		
		double kilometersOnUAFuel = 0;
		double kilometersOnEUROFuel = 0;			
        
		double params[] = new double[2];
        
		
		
		// A start abroad, or a consumption of zero or less, bypasses the tank model, so each
		// region is priced at its own fuel cost.
		if (ukraineStart && fuelConsumption > 0) {
        
			double kmWithFullTank = (tankCapacity / fuelConsumption) * (100);
			
			if (twoWays) {
							
				// For a round trip, the tank must cover both passes through Europe, hence the
				// doubled Europe distance.
				if (routeKilometersInEurope * 2 < kmWithFullTank) {
				
					kilometersOnUAFuel = (routeKilometersInUkraine + routeKilometersInEurope) * 2;
				
					kilometersOnEUROFuel = 0;
				
				} else {
				
					kilometersOnEUROFuel = routeKilometersInEurope * 2 - kmWithFullTank;
					kilometersOnUAFuel = (routeKilometersInUkraine + routeKilometersInEurope) * 2 - kilometersOnEUROFuel;
				}
			
			} else {
			
				if (routeKilometersInEurope <= kmWithFullTank) {
				
					kilometersOnUAFuel = routeKilometersInUkraine + routeKilometersInEurope;
					kilometersOnEUROFuel = 0;
				}
				else {
				
					kilometersOnUAFuel = routeKilometersInUkraine + kmWithFullTank;
					kilometersOnEUROFuel = routeKilometersInEurope - kmWithFullTank;
				}
			
			}
		
		
		} else {
			
			kilometersOnUAFuel = routeKilometersInUkraine * (twoWays ? 2 : 1);
			kilometersOnEUROFuel = routeKilometersInEurope * (twoWays ? 2 : 1);
		}
        
        
        params[0] = kilometersOnUAFuel;
        params[1] = kilometersOnEUROFuel;
        
        return params;
        
	}
	
		
			
	/**
	 * Restores the three fixed price entries and zeroes their metre counters.
	 */
	private void setDefaultValuesForCoolCountries() {
		
		addCountryToPriceMap("\u0412\u0435\u043d\u0433\u0440\u0438\u044f", new Double(0.024));
		addCountryToPriceMap("\u0410\u0432\u0441\u0442\u0440\u0438\u044f", new Double(0.33));
		addCountryToPriceMap("\u0418\u0442\u0430\u043b\u0438\u044f", new Double(0.15));
		
		addPayCountryMeters("\u0412\u0435\u043d\u0433\u0440\u0438\u044f", new Long(0));
		addPayCountryMeters("\u0410\u0432\u0441\u0442\u0440\u0438\u044f", new Long(0));
		addPayCountryMeters("\u0418\u0442\u0430\u043b\u0438\u044f", new Long(0));
		
	}
	
	/**
	 * Returns false until a response with a nonzero distance has been set, and again after a null
	 * or failed response.
	 */
	public boolean isComputeAvailable() {
		if ((routeKilometersInUkraine + routeKilometersInEurope == 0) || (routeDaysUkr + routeDaysEurope == 0)) {
			
			return false;
		}
		
		return true;
	}
	
	private void addCountryToPriceMap(String name, Double price) {
		
		countriesPricesPerKm.put(name, price);
	}
	
	private void addPayCountryMeters(String name, Long meters) {
		
		payCountriesMeters.put(name, meters);
	}
	
	private HashMap<String, Double> getCountriesPricesPerKm() {
		return countriesPricesPerKm;
	}

	private HashMap<String, Long> getPayCountriesMeters() {
		return payCountriesMeters;
	}
	
	/**
	 * Computes the trip cost in the GRN unit from the stored route totals. params needs at least
	 * 11 values in the order saveFieldsValues stores them: euro rate, Ukraine and Europe per diem,
	 * salary per km, yearly depreciation percent, balance cost, consumption per 100 km, Ukraine
	 * and Europe fuel prices, tank capacity and border cost. Europe per diem, Europe fuel and
	 * tolls are taken in euros and multiplied by the rate.
	 */
	public String computeResult(double []params, boolean twoWays) {

		
        double daysInEU = routeDaysEurope;
        double daysInUA = routeDaysUkr;
                
        double totalWayKm = (routeKilometersInUkraine+routeKilometersInEurope);
        
        // setDirectionsResponse stores one-way values only, so a round trip doubles both days and
        // distance here.
        if (twoWays) {
        	        	
        	daysInEU = routeDaysEurope*2;
        	daysInUA = routeDaysUkr*2;
        	        	
        	totalWayKm = (2*(routeKilometersInUkraine + routeKilometersInEurope));
        	
        }
                                
        double totalDays = daysInEU+daysInUA;
                
        double EUR_UAH		= params[0];

        double sutochnieUkr = params[1] * daysInUA; 

        double sutochnieEuro = params[2] *daysInEU * EUR_UAH; 

        double salary =  params[3] * totalWayKm;
                        
        // The yearly percent becomes a daily fraction: 20 gives 0.2 / 365 per day, so a balance
        // cost of 100000 over 4 days depreciates about 219.18.
        double amPerYear =  params[4] / 100.0; 
        
        double balanceCost =  params[5]; 

        double amPerDay = amPerYear / 365.0;

        double fuelConsumption = params[6]; 

        double fuelCostUA =  params[7];

        double fuelCostEU =  params[8];
        
        double tankCapacity = params[9];
        
        double kmOnFuel[] = getKiloMetersBasedOnCapacity(inUkraine,tankCapacity,fuelConsumption,twoWays);

        double kilometersOnUAFuel = kmOnFuel[0];
        double kilometersOnEUROFuel = kmOnFuel[1];
        
        // Consumption is per 100 km, so multiplying by 0.01 gives litres per km; 25 gives 0.25
        // L/km.
        double totalPetrolCost = (fuelConsumption * 0.01) * (fuelCostUA * kilometersOnUAFuel + fuelCostEU * EUR_UAH * kilometersOnEUROFuel);

        double amortization = balanceCost * amPerDay * totalDays;
                
        
        // The border cost applies only when the route has a Europe part.
        double borderProblems = (routeKilometersInEurope > 0) ? params[10] : 0; 
        
                      
        double payForCoolCountriesEUR = 0;
        
        // The key that setDefaultValuesForCoolCountries registers first is billed in whole 500 km
        // blocks at 12 euros each rather than per km: 620000 m gives ceil(1.24) = 2 blocks, which
        // is 24 euros. The other keys use rounded km times their price.
        double hungaryPayEUR = (long) Math.ceil(getPayCountriesMeters().get("\u0412\u0435\u043d\u0433\u0440\u0438\u044f") / 500000.0) * 12.0;
        
        for (String name : getPayCountriesMeters().keySet()) {
        	                	
        	if (!name.equals("\u0412\u0435\u043d\u0433\u0440\u0438\u044f")) {
        	
        		payForCoolCountriesEUR += Math.round(getPayCountriesMeters().get(name) / 1e3) * getCountriesPricesPerKm().get(name);
        	}
        	
        	
        	
        }
        
        payForCoolCountriesEUR += hungaryPayEUR;        
        
        if (twoWays) {
        	
        	// Toll metres were counted one way, so a round trip doubles the toll.
        	payForCoolCountriesEUR *= 2;
        }       
                		
		// Sums all parts in GRN; tolls are converted from euros at this point.
		double value = (sutochnieUkr + sutochnieEuro + salary + amortization + totalPetrolCost + borderProblems + payForCoolCountriesEUR * EUR_UAH);
		
		
		BigDecimal bd = new BigDecimal(value);
		// Rounds half-up to two decimals, so 10.125 becomes 10.13.
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);		                                                        			
		
		// Parameters are stored on every computation, whether or not any listener is registered.
		saveFieldsValues(params);
							
		// Seven breakdown rows, each holding a label, a two-decimal amount and the GRN unit; the
		// toll total is part of the returned sum but has no row here.
		final Object [][]update = {{"\u0421\u0443\u0442\u043e\u0447\u043d\u044b\u0435 \u043f\u043e \u0423\u043a\u0440\u0430\u0438\u043d\u0435", 
									new BigDecimal(sutochnieUkr).setScale(2,BigDecimal.ROUND_HALF_UP), GRN},
									{"\u0421\u0443\u0442\u043e\u0447\u043d\u044b\u0435 \u043f\u043e \u0415\u0432\u0440\u043e\u043f\u0435", 
									new BigDecimal(sutochnieEuro).setScale(2,BigDecimal.ROUND_HALF_UP), GRN},
									{"\u0417\u0430\u0440\u043f\u043b\u0430\u0442\u0430 \u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f", 
									new BigDecimal(salary).setScale(2,BigDecimal.ROUND_HALF_UP), GRN},
									{"\u0426\u0435\u043d\u0430 \u0443\u043a\u0440. \u0442\u043e\u043f\u043b\u0438\u0432\u0430", 
									new BigDecimal(fuelConsumption * 0.01 * fuelCostUA * kilometersOnUAFuel).setScale(2,BigDecimal.ROUND_HALF_UP), GRN},
									{"\u0426\u0435\u043d\u0430 \u0435\u0432\u0440\u043e. \u0442\u043e\u043f\u043b\u0438\u0432\u0430", 
									new BigDecimal(fuelConsumption * 0.01 * fuelCostEU * EUR_UAH * kilometersOnEUROFuel).setScale(2,BigDecimal.ROUND_HALF_UP), GRN},
									{"\u0410\u043c\u043c\u043e\u0440\u0442\u0438\u0437\u0430\u0446\u0438\u044f", 
									new BigDecimal(amortization).setScale(2,BigDecimal.ROUND_HALF_UP), GRN},
									{"\u0417\u0430\u0442\u0440\u0430\u0442\u044b \u043d\u0430 \u0433\u0440\u0430\u043d\u0438\u0446\u0435", 
									new BigDecimal(borderProblems).setScale(2,BigDecimal.ROUND_HALF_UP), GRN}};
		
		// Listeners receive the rows asynchronously on the executor thread, not before this method
		// returns.
		firePathComputeChanged(update);
										
		return String.valueOf(bd.doubleValue());
	}

	/**
	 * Stores params under fixed keys in the node that getPrefs exposes; the indices must match the
	 * ones computeResult reads.
	 */
	private void saveFieldsValues(double []params) {

		prefs.putDouble("EURO_COURSE", params[0]);		
		prefs.putDouble("PER_DIEM_UKRAINE", params[1]);		
		prefs.putDouble("PER_DIEM_EUROPE", params[2]);
		prefs.putDouble("PER_KILOMETER_SALARY", params[3]);	
		prefs.putDouble("DEPRECIATION", params[4]);		
		prefs.putDouble("BALANCE_COST", params[5]);
		prefs.putDouble("CONSUMPTION_OF_FUEL", params[6]);	
		prefs.putDouble("FUEL_COST_IN_UKRAINE", params[7]);
		prefs.putDouble("FUEL_COST_IN_EUROPE", params[8]);	
		prefs.putDouble("FUEL_CAPACITY", params[9]);	
		prefs.putDouble("BORDER", params[10]);	
	}
	
	
	/**
	 * Queues one task per listener; all tasks share the same update array, so a listener that
	 * changes it also changes what later listeners see.
	 */
	private void firePathComputeChanged(final Object[][] update) {
				
		for (final PathComputeListener listener : pathComputeListeners) {
			
			
			Runnable task  = new Runnable() {
				
				@Override
				public void run() {
					
					listener.pathComputeUpdated(update);
					
				}
			};
						
			singleThreadExecutor.execute(task);
		}
	}
	
	
}
