/*
 * Chooses which points of an XY chart get a text label, thinning them out as the visible span of
 * the plot's domain axis widens. For each item the renderer asks about, generateLabel reads the
 * axis range length from the plot given to the constructor and picks a minimum x gap for that
 * span. It returns the item's y value as a whole number only when the item lies more than that gap
 * past the last labelled x. That last labelled x is held in one field shared by all series and all
 * calls, so the result depends on the order in which items are asked for.
 */
package com.ixvator.admp.petrolchart;

import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

public class StopMoveLabelPositions implements XYItemLabelGenerator
{
	/**
	 * Queried on every call for its current domain axis range, so zooming changes the label
	 * spacing without rebuilding this generator.
	 */
	private XYPlot plot;
	/**
	 * X value of the last item labelled; while it is 0 any branch below labels the next item.
	 */
	private long time = 0;

	public StopMoveLabelPositions(XYPlot plot)
	{
		this.plot = plot;
	}

	public String generateLabel(XYDataset dataset, int series, int item)
	{
		System.out.println(series+" "+item);
		// Series with an index above 3 are never labelled.
		if(series>3)return null;
		// An x below the last labelled one, as when a new series or a new drawing pass starts back
		// at an earlier time, labels the item and restarts the spacing from there.
		if(time > dataset.getX(series, item).longValue())
		{
			time = dataset.getX(series, item).longValue();
			// The cast drops the fraction, so a value of 12.9 is shown as 12.
			return (int)dataset.getYValue(series, item)+"";
		}

		// Spans under 120000 x units label every item in series 0 to 3.
		if(plot.getDomainAxis().getRange().getLength() < 120000) // 120 sec
		{
			time = dataset.getX(series, item).longValue();
			return (int)dataset.getYValue(series, item)+"";
		}
		else if(plot.getDomainAxis().getRange().getLength() < 360000) // 6 min
		{
			// Each wider span below requires a larger gap, from 5000 here up to 650000; an item
			// exactly one gap after the last label is still skipped because the test is strict.
			if(time == 0 || time < dataset.getX(series, item).longValue() - 5000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 600000) // 10 min
		{
			// For a span of 500000 the gap is 20000: after a label at 100000, an item at 115000
			// fails 100000 < 95000 and gets none, while one at 125000 passes 100000 < 105000 and
			// is labelled.
			if(time == 0 || time < dataset.getX(series, item).longValue() - 20000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 900000) // 15 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 30000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 1200000) // 20 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 40000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 1500000) // 25 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 50000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 1800000) // 30 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 60000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 2100000) // 35 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 70000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 2700000) // 45 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 90000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 3300000) // 55 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 110000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 3900000) // 65 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 130000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 5000000)
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 150000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 6000000) // 100 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 180000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 9000000) // 150 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 250000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 12000000) // 200 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 300000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 15000000) // 250 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 350000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 18000000) // 300 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 500000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		else if(plot.getDomainAxis().getRange().getLength() < 21000000) // 350 min
		{
			if(time == 0 || time < dataset.getX(series, item).longValue() - 650000)
			{
				time = dataset.getX(series, item).longValue();
				return (int)dataset.getYValue(series, item)+"";
			}
			return null;
		}
		// Spans of 21000000 or more fall through every branch, so nothing is labelled.
		return null;
	}
}
