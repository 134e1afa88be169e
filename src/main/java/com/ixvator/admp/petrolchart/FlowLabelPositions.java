/*
 * Item label generator for an XY plot that thins labels according to the visible domain length.
 * For series 0 to 3 it returns the Y value as text when the item's x lies far enough past the last
 * labelled x, kept in time; the gap needed grows with the visible length. Higher series get no
 * labels. The state carries across calls, so the rule assumes items arrive in rising x.
 */
package com.ixvator.admp.petrolchart;

import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

/**
 * Item labels, thinned out depending on the visible domain range
 */
class FlowLabelPositions implements XYItemLabelGenerator {

private XYPlot plot;
/**
 * The x of the last labelled item; 0 means none yet, and then any item passes the gap test.
 */
private long time=0;

public FlowLabelPositions(XYPlot plot) {
    this.plot = plot;
}

public String generateLabel(XYDataset dataset, int series, int item) {
	
	// Series 4 and above never get labels.
	if(series>3)
		return null;
	
//Test if Should we skip this label value, or not?
if(time>dataset.getX(series,item).longValue())
{
	// x went backwards, as at a new series or a redraw, so the item is labelled and spacing
	// restarts from here.
	time=dataset.getX(series,item).longValue();
return ""+dataset.getYValue(series,item);	
}

// Each test pairs a bound on the visible domain length with a minimum x gap from time; under
// 120000, every item is labelled. A failed gap falls through to wider bounds with larger gaps,
// which also fail, so the first bound above the length decides. For example, a length of 500000
// needs a gap over 20000: after a label at 1000000, x 1015000 gets null and x 1025000 gets a
// label.
if(plot.getDomainAxis().getRange().getLength()<120000)
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<360000&&(time==0||time<dataset.getX(series,item).longValue()-5000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<600000&&(time==0||time<dataset.getX(series,item).longValue()-20000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<900000&&(time==0||time<dataset.getX(series,item).longValue()-30000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<1200000&&(time==0||time<dataset.getX(series,item).longValue()-40000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<1500000&&(time==0||time<dataset.getX(series,item).longValue()-50000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<1800000&&(time==0||time<dataset.getX(series,item).longValue()-60000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<2100000&&(time==0||time<dataset.getX(series,item).longValue()-70000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<2700000&&(time==0||time<dataset.getX(series,item).longValue()-90000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<3300000&&(time==0||time<dataset.getX(series,item).longValue()-110000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<3900000&&(time==0||time<dataset.getX(series,item).longValue()-130000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<5000000&&(time==0||time<dataset.getX(series,item).longValue()-150000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<6000000&&(time==0||time<dataset.getX(series,item).longValue()-180000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<9000000&&(time==0||time<dataset.getX(series,item).longValue()-250000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<12000000&&(time==0||time<dataset.getX(series,item).longValue()-300000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<15000000&&(time==0||time<dataset.getX(series,item).longValue()-350000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<18000000&&(time==0||time<dataset.getX(series,item).longValue()-500000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}
else if(plot.getDomainAxis().getRange().getLength()<21000000&&(time==0||time<dataset.getX(series,item).longValue()-650000))
{
	time=dataset.getX(series,item).longValue();
	return ""+dataset.getYValue(series,item);
}

// Reached when no gap was large enough. It is also reached for every item once the visible length
// is 21000000 or more, except items caught by the backward check.
return null;
}

}
