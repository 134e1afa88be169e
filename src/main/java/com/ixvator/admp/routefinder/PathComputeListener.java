/*
 * Receives PathCompute cost rows: label, two-decimal amount and unit, on the executor thread.
 */
package com.ixvator.admp.routefinder;

public interface PathComputeListener {

	public void pathComputeUpdated(Object[][] update);

}
