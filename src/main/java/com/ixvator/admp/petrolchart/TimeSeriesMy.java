/*
 * Extends TimeSeries with a list of integers appended alongside each addOrUpdate call and read
 * back by getLiters using that list's index.
 */
package com.ixvator.admp.petrolchart;

import java.util.ArrayList;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

public class TimeSeriesMy extends TimeSeries
{
	ArrayList<Integer> valu = new ArrayList<Integer>();

	public TimeSeriesMy(Comparable name)
	{
		super(name);
	}

	public void addOrUpdate(RegularTimePeriod time, Number num, int value)
	{
		// The integer is appended on every call, whether the period was new or only updated.
		super.addOrUpdate(time, num);
		valu.add(value);
	}

	public int getLiters(int index)
	{
		// Indexes at or past the list's size give 0 instead of throwing.
		if(!valu.isEmpty() && valu.size()>index)
		{
			return valu.get(index);
		}
		return 0;
	}
}
