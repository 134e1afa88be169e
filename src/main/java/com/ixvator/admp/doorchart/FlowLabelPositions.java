/*
 * Decides which chart points get an item label and shows or hides a set of text annotations, based
 * on how wide the visible domain range is. The renderer calls generateLabel for each item; it
 * skips series above 3, adds the annotations to the plot when the range is shorter than 15000000
 * and removes them when it is wider, then delegates to getReturn. getReturn keeps the X of the
 * last labelled point in the shared field time and returns an empty string to label a point or
 * null to leave it bare. Because time carries over between calls, which points get a label depends
 * on the order in which items are requested.
 */
package com.ixvator.admp.doorchart;

import com.ixvator.admp.petrolchart.FuelZS;

import java.util.ArrayList;

import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

public class FlowLabelPositions implements XYItemLabelGenerator {
    private XYPlot plot;
    /**
     * X value of the last point that received a label; 0 means no point has been labelled yet, so
     * the next one always passes.
     */
    private long time = 0;
    private ArrayList<FuelZS> fuel = new ArrayList<>();
    private double baseAnchor;
    private XYLineAndShapeRenderer renderer;
    private boolean zSPertrol = false;
    /**
     * May be null or empty, in which case generateLabel leaves the plot's annotations alone.
     */
    private ArrayList<XYTextAnnotation> annotations;
    /**
     * True while the current annotations list is on the plot; it guards against adding the list
     * twice or removing it when it is absent.
     */
    private boolean addAnnot = false;
    
    public FlowLabelPositions(XYPlot plot, XYLineAndShapeRenderer renderer) {
        this.plot = plot;    
        this.renderer = renderer;
    }

    private void addAnnotations() {
        for(XYTextAnnotation ann : annotations) {
            plot.addAnnotation(ann);
        }
    }
    
    private void removeAnnotations() {
        for(XYTextAnnotation ann : annotations) {
            plot.removeAnnotation(ann);
        }    
    }
    
    @Override
    public String generateLabel(XYDataset dataset, int series, int item) {
        try {    
            // Series with an index above 3 get no label and do not toggle the annotations.
            if(series > 3) {
                return null;
            }
            if(annotations != null && !annotations.isEmpty()) {
                // 15000000 is the same limit as the 4 h 10 min band below, so annotations appear
                // only for spans up to that band.
                if(plot.getDomainAxis().getRange().getLength() < 15000000) {
                    if(!addAnnot) {
                        addAnnotations();
                        addAnnot = true;
                    }
                }
                else {
                    if(addAnnot) {
                        removeAnnotations();
                        addAnnot = false;
                    }
                }
            }
            return getReturn(dataset, series, item);
        }
        catch(IndexOutOfBoundsException e) {}
        return null;
    }
    
    private ArrayList<Double> values = new ArrayList<>();
    // Thins out labels: the wider the visible range, the larger the minimal gap between labelled points
    private String getReturn(XYDataset dataset, int series, int item) {
        String rez = "";
        boolean flag = false;
        // Going backwards in X, for example when a redraw starts again from the left, restarts the
        // spacing: with time=500000 and x=100000, time becomes 100000 and this point is labelled.
        if(time > dataset.getX(series, item).longValue()) {
            time = dataset.getX(series, item).longValue();
            return rez;
        }
        
        // Below this span every point is labelled, and time still tracks each one so the next zoom
        // level starts from a valid position.
        if(plot.getDomainAxis().getRange().getLength() < 120000) {//2 мин
            time = dataset.getX(series, item).longValue();
            return rez;
        }
        if(plot.getDomainAxis().getRange().getLength() < 360000) { // 6 мин
            // The gap must strictly exceed the threshold: with time=10000, x=14000 gives 9000,
            // which is not above 10000, so null is returned; x=16000 gives 11000, so "" is
            // returned and time becomes 16000.
            if(time == 0 || time < dataset.getX(series, item).longValue() - 5000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        
        if(plot.getDomainAxis().getRange().getLength() < 600000) { // 10 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 20000) {// 20 сек
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
       }
        
        if(plot.getDomainAxis().getRange().getLength() < 900000) { // 15 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 30000) {// 30 сек
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        
        if(plot.getDomainAxis().getRange().getLength() < 1200000) { // 20 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 40000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        
        if(plot.getDomainAxis().getRange().getLength() < 1500000) { // 25 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 50000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
                return null;
        }
        
        if(plot.getDomainAxis().getRange().getLength() < 1800000) { // 30 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 60000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        
        if(plot.getDomainAxis().getRange().getLength() < 2100000) { // 35 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 70000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        
        if(plot.getDomainAxis().getRange().getLength() < 2700000) { // 45 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 90000) {// 1.5 мин
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        if(plot.getDomainAxis().getRange().getLength() < 3300000) { // 55 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 110000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        if(plot.getDomainAxis().getRange().getLength() < 3900000) { // 1 ч 5 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 130000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        
        // 5000000 is roughly 1 h 23 min; the required gap here is 150000.
        if(plot.getDomainAxis().getRange().getLength() < 5000000) {
            if(time == 0 || time < dataset.getX(series, item).longValue() - 150000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        
        if(plot.getDomainAxis().getRange().getLength() < 6000000) { // 1 ч 40 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 180000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        if(plot.getDomainAxis().getRange().getLength() < 9000000) { // 2 ч 30 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 250000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        
        if(plot.getDomainAxis().getRange().getLength() < 12000000) { // 3 ч 20 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 300000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        
        if(plot.getDomainAxis().getRange().getLength() < 15000000) { // 4 ч 10 мин
            if(time == 0 || time < dataset.getX(series, item).longValue() - 350000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        
        if(plot.getDomainAxis().getRange().getLength() < 18000000) { // 5 ч
            if(time == 0 || time < dataset.getX(series, item).longValue() - 500000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        
        if(plot.getDomainAxis().getRange().getLength() < 21000000) { // 5 ч 50 мин     
            if(time == 0 || time < dataset.getX(series, item).longValue() - 650000) {
                time = dataset.getX(series, item).longValue();
                return rez;
            }
            return null;
        }
        
        
        
        // Spans of 21000000 or more get no labels at all.
        return null;
    }
    
    public void setZSPertrol(boolean zSPertrol) {
        this.zSPertrol = zSPertrol;
    }
    
    /**
     * The old list is removed from the plot before it is replaced, because once the field points
     * at the new list the old annotations could no longer be removed. The new list appears on the
     * next generateLabel call if the span is short enough.
     */
    public void setZSAnnotations(ArrayList<XYTextAnnotation> annotations) {
        if(addAnnot) {
            removeAnnotations();
            addAnnot = false;
        }
        this.annotations = annotations;
    }
}
