/*
 * Produces item labels for a JFreeChart XY plot and thins them out so they do not crowd together
 * as the visible domain range widens. JFreeChart calls generateLabel for each drawn item. Each
 * call first shows or hides a supplied set of text annotations, depending on the current domain
 * range. It then checks whether the item lies far enough along the x axis from the last labelled
 * item. Between calls the only state kept is that last labelled x and a flag saying whether the
 * annotations are on the plot, so the labels depend on the order in which items are drawn.
 */
package com.ixvator.admp.petrolchart;

import java.util.ArrayList;

import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

/**
 * One instance serves one plot: the last labelled x and the annotation flag describe that plot's
 * drawing, so sharing an instance between charts would mix their spacing and annotation state.
 */
public class FuelLabelPositions implements XYItemLabelGenerator {
    private XYPlot plot; //XYPlot для графика который требуется отобразить
    /**
     * X value of the last item that got a label, shared by all series. A value of 0 means nothing
     * has been labelled yet, so the next item gets a label whatever its x.
     */
    private long time=0L;

    /**
     * May be null or empty, and then generateLabel never touches the plot's annotations.
     */
    private ArrayList<XYTextAnnotation> annotations; //набор аннотаций для графика
    /**
     * True while the annotations are on the plot. It is checked before each add or remove, so the
     * same list is not added twice in a row.
     */
    private boolean addAnnot=false;


    /**
     * Конструктор
     *
     * @param plot - XYPlot для графика который требуется отобразить
     */
    public FuelLabelPositions(XYPlot plot, ArrayList<XYTextAnnotation> annotations) {
        this.plot = plot;

        // The list is kept as given, not copied, so later changes to the caller's list change what
        // gets added or removed.
        this.annotations = annotations;
    }

    /**
     * Добавление аннотаций на график
     */
    private void addAnnotations() {
        // Adds every annotation without checking for ones already on the plot, so generateLabel
        // calls it only while addAnnot is false.
        for (XYTextAnnotation ann : annotations) {
            plot.addAnnotation(ann);
        }
    }

    /**
     * Удаление аннотаций с графика
     */
    private void removeAnnotations() {
        // Removes the annotations the list holds now; one that was put on the plot and later
        // dropped from the list stays on the plot.
        for (XYTextAnnotation ann : annotations) {
            plot.removeAnnotation(ann);
        }
    }

    /**
     * Returns the label text for one drawn item, or null to leave that item unlabelled.
     */
    @Override
    public String generateLabel(XYDataset dataset, int series, int item) {

        // Returning here also skips the annotation step, so items of series 4 and above neither
        // get labels nor show or hide annotations.
        if (series > 3) {//подписи только для первых четырёх серий
            return null;
        }

        if (annotations != null && !annotations.isEmpty()) {//аннотации показываются только при достаточно малом масштабе
            // The 21000000 limit is the same as the widest band below that still allows labels, so
            // the annotations are on the plot exactly when labels can appear. Thanks to addAnnot
            // each switch happens only once.
            if (plot.getDomainAxis().getRange().getLength() < 21000000) {
                if (!addAnnot) {
                    addAnnotations();
                    addAnnot = true;
                }
            } else if (addAnnot) {
                removeAnnotations();
                addAnnot = false;
            }
        }

        //чем шире видимый интервал, тем больше минимальный промежуток между подписями

        if (time > dataset.getX(series, item).longValue()) {
            // An x below the stored one means drawing has started again further left, for example
            // at the next series or on a redraw. The item is labelled at once and becomes the new
            // reference.
            time = dataset.getX(series, item).longValue();
            // The cast truncates toward zero: 45.8 becomes "45" and -2.7 becomes "-2".
            return ((int) dataset.getYValue(series, item)) + "";
        } else {

            // With a visible domain range under 120000 every item is labelled, and each one still
            // moves the reference forward.
            if (plot.getDomainAxis().getRange().getLength() < 120000) {
                time = dataset.getX(series, item).longValue();
                return ((int) dataset.getYValue(series, item)) + "";
            } else {
                if (plot.getDomainAxis().getRange().getLength() < 360000) {
                    // An item is labelled when nothing is stored yet or its x lies more than 5000
                    // past the stored x. With time 100000, x 105000 gives null because 100000 >=
                    // 100000, while x 105001 gives a label and time becomes 105001.
                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 5000)) {
                        time = dataset.getX(series, item).longValue();
                        return ((int) dataset.getYValue(series, item)) + "";
                    } else
                        return null;
                } else {
                    // Each later band runs from the previous limit up to its own and raises the
                    // minimum gap; here ranges from 360000 to below 600000 need more than 20000
                    // between labelled x values.
                    if (plot.getDomainAxis().getRange().getLength() < 600000) {
                        if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 20000)) {
                            time = dataset.getX(series, item).longValue();
                            return ((int) dataset.getYValue(series, item)) + "";
                        } else
                            return null;
                    } else {
                        // For ranges from 600000 to below 900000 the gap must exceed 30000.
                        // Skipped items do not move the reference: after a label at 200000, items
                        // at 210000 and 230000 are skipped and one at 230001 is labelled.
                        if (plot.getDomainAxis().getRange().getLength() < 900000) {
                            if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 30000)) {
                                time = dataset.getX(series, item).longValue();
                                return ((int) dataset.getYValue(series, item)) + "";
                            } else
                                return null;
                        } else {
                            // For ranges from 900000 to below 1200000, labelled x values must be
                            // more than 40000 apart.
                            if (plot.getDomainAxis().getRange().getLength() < 1200000) {
                                if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 40000)) {
                                    time = dataset.getX(series, item).longValue();
                                    return ((int) dataset.getYValue(series, item)) + "";
                                } else
                                    return null;
                            } else {
                                if (plot.getDomainAxis().getRange().getLength() < 1500000) {
                                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 50000)) {
                                        time = dataset.getX(series, item).longValue();
                                        return ((int) dataset.getYValue(series, item)) + "";
                                    } else
                                        return null;
                                } else {
                                    // Up to this band the gap grows by 10000 per band, reaching
                                    // 60000 for ranges below 1800000.
                                    if (plot.getDomainAxis().getRange().getLength() < 1800000) {
                                        if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 60000)) {
                                            time = dataset.getX(series, item).longValue();
                                            return ((int) dataset.getYValue(series, item)) + "";
                                        } else
                                            return null;
                                    } else {
                                        if (plot.getDomainAxis().getRange().getLength() < 2100000) {
                                            if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 70000)) {
                                                time = dataset.getX(series, item).longValue();
                                                return ((int) dataset.getYValue(series, item)) + "";
                                            } else
                                                return null;
                                        } else {
                                            // From here the gaps grow unevenly: after 70000 for
                                            // ranges below 2100000 they jump to 90000 for ranges
                                            // below 2700000.
                                            if (plot.getDomainAxis().getRange().getLength() < 2700000) {
                                                if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 90000)) {
                                                    time = dataset.getX(series, item).longValue();
                                                    return ((int) dataset.getYValue(series, item)) + "";
                                                } else
                                                    return null;
                                            } else {
                                                if (plot.getDomainAxis().getRange().getLength() < 3300000) {
                                                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 110000)) {
                                                        time = dataset.getX(series, item).longValue();
                                                        return ((int) dataset.getYValue(series, item)) + "";
                                                    } else
                                                        return null;
                                                } else {
                                                    // For ranges from 3300000 to below 3900000, labelled
                                                    // x values must be more than 130000 apart.
                                                    if (plot.getDomainAxis().getRange().getLength() < 3900000) {
                                                        if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 130000)) {
                                                            time = dataset.getX(series, item).longValue();
                                                            return ((int) dataset.getYValue(series, item)) + "";
                                                        } else
                                                            return null;
                                                    } else {
                                                        // For ranges from 3900000 to below 5000000 the gap
                                                        // must exceed 150000: after a label at 1000000, an
                                                        // item at 1150000 is skipped and one at 1150001 is
                                                        // labelled.
                                                        if (plot.getDomainAxis().getRange().getLength() < 5000000) {
                                                            if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 150000)) {
                                                                time = dataset.getX(series, item).longValue();
                                                                return ((int) dataset.getYValue(series, item)) + "";
                                                            } else
                                                                return null;
                                                        } else {
                                                            if (plot.getDomainAxis().getRange().getLength() < 6000000) {
                                                                if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 180000)) {
                                                                    time = dataset.getX(series, item).longValue();
                                                                    return ((int) dataset.getYValue(series, item)) + "";
                                                                } else
                                                                    return null;
                                                            } else {
                                                                // For ranges from 6000000 to below 9000000 the gap
                                                                // is 250000.
                                                                if (plot.getDomainAxis().getRange().getLength() < 9000000) {
                                                                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 250000)) {
                                                                        time = dataset.getX(series, item).longValue();
                                                                        return ((int) dataset.getYValue(series, item)) + "";
                                                                    } else
                                                                        return null;
                                                                } else {
                                                                    if (plot.getDomainAxis().getRange().getLength() < 12000000) {
                                                                        if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 300000)) {
                                                                            time = dataset.getX(series, item).longValue();
                                                                            return ((int) dataset.getYValue(series, item)) + "";
                                                                        } else
                                                                            return null;
                                                                    } else {
                                                                        if (plot.getDomainAxis().getRange().getLength() < 15000000) {
                                                                            if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 350000)) {
                                                                                time = dataset.getX(series, item).longValue();
                                                                                return ((int) dataset.getYValue(series, item)) + "";
                                                                            } else
                                                                                return null;
                                                                        } else {
                                                                            // For ranges from 15000000 to below 18000000 the gap
                                                                            // jumps to 500000.
                                                                            if (plot.getDomainAxis().getRange().getLength() < 18000000) {
                                                                                if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 500000)) {
                                                                                    time = dataset.getX(series, item).longValue();
                                                                                    return ((int) dataset.getYValue(series, item)) + "";
                                                                                } else
                                                                                    return null;
                                                                            } else {
                                                                                // In the last band that still shows labels, up to
                                                                                // just under 21000000, labelled x values must be
                                                                                // more than 650000 apart.
                                                                                if (plot.getDomainAxis().getRange().getLength() < 21000000) {
                                                                                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 650000)) {
                                                                                        time = dataset.getX(series, item).longValue();

                                                                                        return ((int) dataset.getYValue(series, item)) + "";
                                                                                    } else
                                                                                        return null;
                                                                                } else {
                                                                                    // Any wider range gets no label. The annotations are
                                                                                    // also taken off if they are still on, which keeps
                                                                                    // addAnnot in step with the plot.
                                                                                    if (addAnnot) {
                                                                                        removeAnnotations();
                                                                                        addAnnot = false;
                                                                                    }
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
}
