/*
 * Produces item labels for the first four series of a JFreeChart XY plot. Each label shows the
 * item's y value in full, and labels that would sit too close along the x axis for the current
 * zoom are dropped. generateLabel filters out higher series and turns an IndexOutOfBoundsException
 * into no label. getReturn applies the spacing rule using the last labelled x stored in a field,
 * so the labels depend on drawing order. Unlike the fuel label generators, it handles no
 * annotations and shows the y value without truncating it.
 */
package com.ixvator.admp.petrolchart;

import java.util.ArrayList;

import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * Keeps the x of the last labelled item between calls, so one instance should serve one plot.
 */
public class PowerLabelPosition implements XYItemLabelGenerator {
    private XYPlot plot; //XYPlot для графика который требуется отобразить
    /**
     * Last labelled x for all series together. A value of 0 means no label has been given yet.
     */
    private long time=0L;
    private ArrayList<FuelZS> fuel = new ArrayList<>();

    private XYLineAndShapeRenderer renderer1;

    private boolean zSPertrol=false;
    /**
     * Конструктор
     *
     * @param plot - XYPlot для графика который требуется отобразить
     */
    public PowerLabelPosition(XYPlot plot, XYLineAndShapeRenderer renderer) {
        // The plot is read on every call for its domain-axis range, which picks the spacing band.
        this.plot = plot;
        renderer1 = renderer;
    }



    /**
     * Returns the label text for one drawn item, or null to leave it unlabelled.
     */
    @Override
    public String generateLabel(XYDataset dataset, int series, int item) {

        try {
            // Only series 0 to 3 are labelled; higher series return here without touching the
            // spacing reference.
            if (series > 3) {
                return null;
            }

            // Only IndexOutOfBoundsException from the lookup becomes a missing label; any other
            // exception reaches the caller.
            return getReturn(dataset, series, item);
        }catch (IndexOutOfBoundsException e){
            return null;
        }
    }

    private ArrayList<Double> values = new ArrayList<>();
    /**
     * The bands and gaps match the fuel label generators; only the label text differs.
     */
    private String getReturn(XYDataset dataset, int series, int item){
        String rez=null;

            // Uses the double's full text without truncating: 12.5 stays "12.5" and 3 shows as
            // "3.0".
            rez=dataset.getYValue(series, item) + "";

        //чем шире видимый интервал, тем больше минимальный промежуток между подписями
        if (time > dataset.getX(series, item).longValue()) {
            // An x below the stored one means a fresh pass from the left, such as the next series,
            // so the item is labelled and becomes the reference.
            time = dataset.getX(series, item).longValue();
            return rez;
        } else {

            // Below 120000 of visible domain range every item gets a label, and each one moves the
            // reference forward.
            if (plot.getDomainAxis().getRange().getLength() < 120000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            } else {
                if (plot.getDomainAxis().getRange().getLength() < 360000) {
                    // For ranges from 120000 to below 360000, an item needs an x more than 5000
                    // past the last labelled x. After a label at 50000, an item at 55000 is
                    // skipped and one at 55001 is labelled.
                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 5000)) {
                        time = dataset.getX(series, item).longValue();
                        return rez;
                    } else
                        return null;
                } else {
                    if (plot.getDomainAxis().getRange().getLength() < 600000) {
                        // For ranges from 360000 to below 600000, labels must be more than 20000
                        // apart.
                        if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 20000)) {
                            time = dataset.getX(series, item).longValue();
                            return rez;
                        } else
                            return null;
                    } else {
                        if (plot.getDomainAxis().getRange().getLength() < 900000) {
                            // For ranges from 600000 to below 900000 the gap must exceed 30000. A
                            // skipped item does not move the reference: after a label at 400000,
                            // items at 410000 and 430000 are skipped and one at 430001 is
                            // labelled.
                            if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 30000)) {
                                time = dataset.getX(series, item).longValue();
                                return rez;
                            } else
                                return null;
                        } else {
                            if (plot.getDomainAxis().getRange().getLength() < 1200000) {
                                // For ranges from 900000 to below 1200000, labels must be more
                                // than 40000 apart.
                                if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 40000)) {
                                    time = dataset.getX(series, item).longValue();
                                    return rez;
                                } else
                                    return null;
                            } else {
                                if (plot.getDomainAxis().getRange().getLength() < 1500000) {
                                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 50000)) {
                                        time = dataset.getX(series, item).longValue();
                                        return rez;
                                    } else
                                        return null;
                                } else {
                                    if (plot.getDomainAxis().getRange().getLength() < 1800000) {
                                        // For ranges from 1500000 to below 1800000, labels must be
                                        // more than 60000 apart.
                                        if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 60000)) {
                                            time = dataset.getX(series, item).longValue();
                                            return rez;
                                        } else
                                            return null;
                                    } else {
                                        if (plot.getDomainAxis().getRange().getLength() < 2100000) {
                                            if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 70000)) {
                                                time = dataset.getX(series, item).longValue();
                                                return rez;
                                            } else
                                                return null;
                                        } else {
                                            if (plot.getDomainAxis().getRange().getLength() < 2700000) {
                                                // After the 70000 band the gaps grow unevenly; here
                                                // ranges below 2700000 need more than 90000.
                                                if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 90000)) {
                                                    time = dataset.getX(series, item).longValue();
                                                    return rez;
                                                } else
                                                    return null;
                                            } else {
                                                if (plot.getDomainAxis().getRange().getLength() < 3300000) {
                                                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 110000)) {
                                                        time = dataset.getX(series, item).longValue();
                                                        return rez;
                                                    } else
                                                        return null;
                                                } else {
                                                    if (plot.getDomainAxis().getRange().getLength() < 3900000) {
                                                        // For ranges from 3300000 to below 3900000, labels
                                                        // must be more than 130000 apart.
                                                        if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 130000)) {
                                                            time = dataset.getX(series, item).longValue();
                                                            return rez;
                                                        } else
                                                            return null;
                                                    } else {
                                                        if (plot.getDomainAxis().getRange().getLength() < 5000000) {
                                                            // For ranges from 3900000 to below 5000000 the gap
                                                            // must exceed 150000: after a label at 1000000, the
                                                            // next can be at 1150001.
                                                            if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 150000)) {
                                                                time = dataset.getX(series, item).longValue();
                                                                return rez;
                                                            } else
                                                                return null;
                                                        } else {
                                                            if (plot.getDomainAxis().getRange().getLength() < 6000000) {
                                                                // For ranges from 5000000 to below 6000000, labels
                                                                // must be more than 180000 apart.
                                                                if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 180000)) {
                                                                    time = dataset.getX(series, item).longValue();
                                                                    return rez;
                                                                } else
                                                                    return null;
                                                            } else {
                                                                if (plot.getDomainAxis().getRange().getLength() < 9000000) {
                                                                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 250000)) {
                                                                        time = dataset.getX(series, item).longValue();
                                                                        return rez;
                                                                    } else
                                                                        return null;
                                                                } else {
                                                                    if (plot.getDomainAxis().getRange().getLength() < 12000000) {
                                                                        // For ranges from 9000000 to below 12000000, labels
                                                                        // must be more than 300000 apart.
                                                                        if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 300000)) {
                                                                            time = dataset.getX(series, item).longValue();
                                                                            return rez;
                                                                        } else
                                                                            return null;
                                                                    } else {
                                                                        if (plot.getDomainAxis().getRange().getLength() < 15000000) {
                                                                            if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 350000)) {
                                                                                time = dataset.getX(series, item).longValue();
                                                                                return rez;
                                                                            } else
                                                                                return null;
                                                                        } else {
                                                                            if (plot.getDomainAxis().getRange().getLength() < 18000000) {
                                                                                // For ranges from 15000000 to below 18000000, the
                                                                                // gap jumps to 500000.
                                                                                if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 500000)) {
                                                                                    time = dataset.getX(series, item).longValue();
                                                                                    return rez;
                                                                                } else
                                                                                    return null;
                                                                            } else {
                                                                                if (plot.getDomainAxis().getRange().getLength() < 21000000) {
                                                                                    // In the last band with labels, up to just below
                                                                                    // 21000000, labelled x values must be more than
                                                                                    // 650000 apart.
                                                                                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 650000)) {
                                                                                        time = dataset.getX(series, item).longValue();

                                                                                        return rez;
                                                                                    } else
                                                                                        return null;
                                                                                } else {
                                                                                    // Ranges of 21000000 and wider get no labels at all.
                                                                                    return null;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }
    public void setZSPertrol(boolean zSPertrol){
        this.zSPertrol=zSPertrol;
    }
}
