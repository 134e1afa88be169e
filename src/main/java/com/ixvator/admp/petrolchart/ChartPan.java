/*
 * A JFreeChart ChartPanel that passes all its display options to the superclass. It adds two
 * methods that each show a blocking information message about a deleted or changed refuelling.
 * DeleteFuelThread calls deleteDone once its database update succeeds.
 */
package com.ixvator.admp.petrolchart;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 *	Chart Panel
 *
 */
class ChartPan extends ChartPanel {

	private static final Log log = LogFactory.getLog(ChartPan.class);

	public ChartPan(JFreeChart jFreeChart, boolean properties, boolean save, boolean print,
			boolean zoom, boolean tooltips) {
		super(jFreeChart, properties, save, print, zoom, tooltips);
	}

	/** Deleted			*/
	public void deleteDone(long ID){
		// The call blocks until the dialog closes, and its result is ignored.
		JOptionPane.showConfirmDialog(this, "Заправка удалена","Уведомление",JOptionPane.DEFAULT_OPTION , JOptionPane.INFORMATION_MESSAGE);

	}

	/**Updated			*/
	public void updateDone(long ID){
		// Same blocking message box as deleteDone, reporting a successful change.
		JOptionPane.showConfirmDialog(this, "Заправка успешно изменена","Уведомление",JOptionPane.DEFAULT_OPTION , JOptionPane.INFORMATION_MESSAGE);

	}

}
