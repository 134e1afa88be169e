/*
 * Produces item labels for a JFreeChart XY plot with the same range-based thinning as
 * FuelLabelPositions. It can also replace the labels of series 1 with a refuelling volume read
 * from the renderer's plot dataset. generateLabel shows or hides an optional annotation list
 * according to the domain range. It then passes the item to getReturn, which builds the text and
 * applies the spacing rule using the last labelled x kept in a field. The annotations and the
 * volume mode are supplied through setters rather than the constructor, and an
 * IndexOutOfBoundsException while labelling gives no label.
 */
package com.ixvator.admp.petrolchart;

import java.util.ArrayList;

import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

/**
 * An instance is tied to one plot and keeps its spacing and annotation state between calls.
 */
public class FuelZSLabelPositions implements XYItemLabelGenerator {
    private XYPlot plot; //XYPlot для графика который требуется отобразить
    /**
     * X of the last labelled item across all series. A value of 0 means no label has been given
     * yet.
     */
    private long time=0L;
    private ArrayList<FuelZS> fuel = new ArrayList<>();
    private double baseAnchor;

    private XYLineAndShapeRenderer renderer1; //наложение заправок на график

    /**
     * Off by default; only setZSPertrol changes it.
     */
    private boolean zSPertrol=false;//для серии 1 подписывать объём заправки вместо значения
    /**
     * Null until setZSAnnotations is called. A null or empty list leaves the plot's annotations
     * alone.
     */
    private ArrayList<XYTextAnnotation> annotations; //набор аннотаций для графика
    /**
     * True while the current list is on the plot; setZSAnnotations clears it when the list is
     * swapped.
     */
    private boolean addAnnot=false;
    /**
     * Конструктор
     *
     * @param plot - XYPlot для графика который требуется отобразить
     */
    public FuelZSLabelPositions(XYPlot plot, XYLineAndShapeRenderer renderer) {
        this.plot = plot;
        // The renderer is used only to reach its plot's dataset when series 1 is labelled with
        // volumes. A null renderer turns that mode off even when the flag is set.
        renderer1 = renderer;
    }
    private void addAnnotations() {
        // There is no duplicate check here; generateLabel calls it only while addAnnot is false.
        for (XYTextAnnotation ann : annotations) {
            plot.addAnnotation(ann);
        }
    }
    private void removeAnnotations() {
        // Works on the current list, which is why setZSAnnotations removes the shown list before
        // replacing it.
        for (XYTextAnnotation ann : annotations) {
            plot.removeAnnotation(ann);
        }
    }
    @Override
    public String generateLabel(XYDataset dataset, int series, int item) {

        try {
            // Items of series 4 and above get no label and do not trigger the annotation step.
            if (series > 3) {
                return null;
            }

            if (annotations != null && !annotations.isEmpty()) {
                // Annotations are shown below the same 21000000 limit that ends labelling in
                // getReturn and are hidden above it. addAnnot makes each switch happen only once.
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

            // Only IndexOutOfBoundsException is caught, both here and in the annotation step
            // above. Other exceptions, such as from the casts in getReturn, reach the caller.
            return getReturn(dataset, series, item);
        }catch (IndexOutOfBoundsException e){
            // An out-of-range index anywhere in the steps above gives no label for this item
            // instead of breaking the drawing.
            return null;
        }
    }

    private ArrayList<Double> values = new ArrayList<>();
    /**
     * Builds the label text first and then applies the spacing rule, so text may be built and then
     * dropped. The bands and gaps are the same as in FuelLabelPositions.
     */
    private String getReturn(XYDataset dataset, int series, int item){
        String rez=null;
        boolean flag=false;
        // Volume mode applies only to series 1 and needs both the flag and a renderer. Other
        // series, and series 1 with the mode off, show the truncated y value.
        if (zSPertrol && series == 1 && renderer1 != null) {
            // The volume comes from getLiters on the second series of the renderer's plot dataset,
            // not from the dataset passed in. So that plot dataset must be a TimeSeriesCollection
            // whose second series is a TimeSeriesMy.
            if (((TimeSeriesMy) ((TimeSeriesCollection) renderer1.getPlot().getDataset()).getSeries().get(1)).getLiters(item) >= 0) {
                // A non-negative volume is written after a plus sign inside the bracket and litre
                // text, and zero counts as non-negative, so it also gets the plus.
                rez="[+" + ((TimeSeriesMy) ((TimeSeriesCollection) renderer1.getPlot().getDataset()).getSeries().get(1)).getLiters(item) + " л]";

            } else {
                // A negative volume already carries its own minus sign, so no sign is added.
                rez="[" + ((TimeSeriesMy) ((TimeSeriesCollection) renderer1.getPlot().getDataset()).getSeries().get(1)).getLiters(item) + " л]";
            }
            flag=true;
        } else {
            // The cast truncates toward zero, so 45.8 becomes "45".
            rez=((int) dataset.getYValue(series, item)) + "";
            flag=false;
        }

        //чем шире видимый интервал, тем больше минимальный промежуток между подписями
        if (time > dataset.getX(series, item).longValue()) {
            // A smaller x than the stored one means drawing restarted further left, for example at
            // the next series. The item is labelled and resets the reference.
            time = dataset.getX(series, item).longValue();
            return rez;
        } else {

            // Under 120000 of visible range, every item is labelled.
            if (plot.getDomainAxis().getRange().getLength() < 120000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            } else {
                if (plot.getDomainAxis().getRange().getLength() < 360000) {
                    // An item is labelled if nothing was labelled yet or its x is more than 5000
                    // past the stored x. With time 200000, x 205000 is skipped and x 205001 is
                    // labelled.
                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 5000)) {
                        time = dataset.getX(series, item).longValue();
                        return rez;
                    } else
                        return null;
                } else {
                    if (plot.getDomainAxis().getRange().getLength() < 600000) {
                        // For ranges from 360000 to below 600000, the gap must exceed 20000.
                        if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 20000)) {
                            time = dataset.getX(series, item).longValue();
                            return rez;
                        } else
                            return null;
                    } else {
                        if (plot.getDomainAxis().getRange().getLength() < 900000) {
                            if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 30000)) {
                                time = dataset.getX(series, item).longValue();
                                return rez;
                            } else
                                return null;
                        } else {
                            if (plot.getDomainAxis().getRange().getLength() < 1200000) {
                                // For ranges from 900000 to below 1200000 the gap must exceed
                                // 40000: after a label at 500000, the next possible one is at
                                // 540001.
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
                                            // Up to 2100000 the gap grows by 10000 per band. From
                                            // here it grows unevenly, to 90000, 110000 and 130000
                                            // in the next three bands.
                                            if (plot.getDomainAxis().getRange().getLength() < 2700000) {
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
                                                        if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 130000)) {
                                                            time = dataset.getX(series, item).longValue();
                                                            return rez;
                                                        } else
                                                            return null;
                                                    } else {
                                                        // For ranges from 3900000 to below 5000000, the gap
                                                        // must exceed 150000.
                                                        if (plot.getDomainAxis().getRange().getLength() < 5000000) {
                                                            if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 150000)) {
                                                                time = dataset.getX(series, item).longValue();
                                                                return rez;
                                                            } else
                                                                return null;
                                                        } else {
                                                            if (plot.getDomainAxis().getRange().getLength() < 6000000) {
                                                                if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 180000)) {
                                                                    time = dataset.getX(series, item).longValue();
                                                                    return rez;
                                                                } else
                                                                    return null;
                                                            } else {
                                                                // For ranges from 6000000 to below 9000000, the gap
                                                                // must exceed 250000.
                                                                if (plot.getDomainAxis().getRange().getLength() < 9000000) {
                                                                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 250000)) {
                                                                        time = dataset.getX(series, item).longValue();
                                                                        return rez;
                                                                    } else
                                                                        return null;
                                                                } else {
                                                                    if (plot.getDomainAxis().getRange().getLength() < 12000000) {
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
                                                                            // For ranges from 15000000 to below 18000000, the
                                                                            // gap jumps to 500000.
                                                                            if (plot.getDomainAxis().getRange().getLength() < 18000000) {
                                                                                if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 500000)) {
                                                                                    time = dataset.getX(series, item).longValue();
                                                                                    return rez;
                                                                                } else
                                                                                    return null;
                                                                            } else {
                                                                                // In the last band with labels, up to just below
                                                                                // 21000000, labelled x values must be more than
                                                                                // 650000 apart.
                                                                                if (plot.getDomainAxis().getRange().getLength() < 21000000) {
                                                                                    if (time == 0L || !(time >= dataset.getX(series, item).longValue() - 650000)) {
                                                                                        time = dataset.getX(series, item).longValue();

                                                                                        return rez;
                                                                                    } else
                                                                                        return null;
                                                                                } else {
                                                                                    // Wider ranges show no labels. This branch leaves
                                                                                    // the annotations alone, because generateLabel has
                                                                                    // already removed them for such ranges.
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
    /**
     * The flag is read on every label call, so a change affects series 1 labels from the next call
     * on.
     */
    public void setZSPertrol(boolean zSPertrol){
        this.zSPertrol=zSPertrol;
    }
    /**
     * Setting a new list, or null, takes the old list off the plot if it was shown. The new list
     * appears once generateLabel runs with a range below 21000000.
     */
    public void setZSAnnotations(ArrayList<XYTextAnnotation> annotations){
        // Annotations of the current list that are on the plot are removed before it is replaced.
        if (addAnnot && this.annotations != null) {
            removeAnnotations();
        }
        // The flag is cleared even when nothing was removed, so the next label call with a small
        // enough range adds the new list.
        addAnnot = false;
        this.annotations=annotations;
    }
}
