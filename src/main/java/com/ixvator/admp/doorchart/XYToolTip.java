/*
 * Builds chart tooltips that show an item's Y value as an integer and its X value as a date-time.
 */
package com.ixvator.admp.doorchart;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class XYToolTip implements XYToolTipGenerator {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    @Override
    public String generateToolTip(XYDataset dataset, int series, int item) {
        Number x = dataset.getX(series, item);
        Number y = dataset.getY(series, item);
        StringBuilder sb = new StringBuilder("Значение: ");
        // The value is truncated, not rounded, so 12.7 shows as 12.
        sb.append(y.intValue());
        sb.append(" Дата: ");
        // X must be a Long holding epoch milliseconds; another Number type makes this cast throw a
        // ClassCastException.
        sb.append(XYToolTip.dateFormat.format(new Date((Long)x)));
        return sb.toString();
    }
    
}
