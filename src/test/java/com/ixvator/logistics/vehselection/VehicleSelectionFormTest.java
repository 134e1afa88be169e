/*
 * Drives VehicleSelectionForm against three trucks inserted once per class and checks that a new
 * loading position refreshes the existing table in place. Class setup connects, points the outside
 * services at the local replacement, clears leftovers with the same clear that runs after the
 * class, and inserts trucks 9301 to 9303, each with a tracker device at a point.
 */
package com.ixvator.logistics.vehselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.compiere.util.DB;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Launcher;

public class VehicleSelectionFormTest
{
	/** Three trucks of the login client near Kiev, with their tracker devices. */
	@BeforeClass
	public static void trucks() throws Exception
	{
		Launcher.connect();
		Launcher.useReplacement();
		// Clearing first removes rows an interrupted run may have left, so the fixed-id inserts do
		// not hit existing keys.
		clear();
		for (int i = 0; i < 3; i++)
		{
			DB.executeUpdateEx("insert into aus_truck (aus_truck_id, ad_client_id, aus_tr_vendor, aus_tr_regnumber) values (?, ?, ?, ?)",
					new Object[] {9301 + i, 1000001, "Truck " + i, "AA000" + i + "AA"}, null);
			// Device points are built in SRID 4326 at X 30.5, 30.6 and 30.7 with Y 50.4; i / 10.0
			// keeps the division in floating point.
			DB.executeUpdateEx("insert into public.is_dev (is_dev_id, aus_truck_id, geom) values (?, ?, ST_SetSRID(ST_MakePoint(?, ?), 4326))",
					new Object[] {9301 + i, 9301 + i, BigDecimal.valueOf(30.5 + i / 10.0), BigDecimal.valueOf(50.4)}, null);
		}
	}

	@AfterClass
	public static void clear() throws Exception
	{
		DB.executeUpdateEx("delete from public.is_dev where is_dev_id between ? and ?", new Object[] {9301, 9303}, null);
		DB.executeUpdateEx("delete from aus_truck where aus_truck_id between ? and ?", new Object[] {9301, 9303}, null);
	}

	/**
	 * Reads the form's direct children on the event thread through invokeAndWait and returns only
	 * the scroll panes.
	 */
	private static List<JScrollPane> panes(VehicleSelectionForm form) throws Exception
	{
		final List<JScrollPane> panes = new ArrayList<JScrollPane>();
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : form.getComponents())
				if (c instanceof JScrollPane)
					panes.add((JScrollPane) c);
		});
		return panes;
	}

	@Test
	public void aLaterCalculationRefreshesTheOneTable() throws Exception
	{
		final VehicleSelectionForm form = new VehicleSelectionForm();
		form.init();
		form.setLoadingDate(new Date());
		form.setLoadingPosition("Киев|50.4501,30.5234");
		// The pane appears only after the form's first calculation, so this polls for up to 10 s
		// (100 × 100 ms).
		for (int i = 0; i < 100 && panes(form).isEmpty(); i++)
			Thread.sleep(100);
		final JTable table = (JTable) panes(form).get(0).getViewport().getView();
		final int[] refreshed = {0};
		// Each model event bumps the counter, which the test uses as its signal that the table has
		// been refreshed.
		table.getModel().addTableModelListener(e -> refreshed[0]++);
		form.setLoadingPosition("Макаров|50.4647,29.8108");
		for (int i = 0; i < 100 && refreshed[0] == 0; i++)
			Thread.sleep(100);
		final List<JScrollPane> panes = panes(form);
		// The new position must still give exactly one pane, holding the same table object, with
		// one row for each of the three trucks.
		assertEquals(1, panes.size());
		assertSame(table, panes.get(0).getViewport().getView());
		assertEquals(3, table.getRowCount());
	}
}
