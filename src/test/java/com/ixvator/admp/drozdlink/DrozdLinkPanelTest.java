package com.ixvator.admp.drozdlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixvator.admp.ChartsData;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.compiere.util.Trx;
import org.junit.Test;

public class DrozdLinkPanelTest extends ChartsData
{
	/** Waits until the panel's load (first, or after a save) has enabled the table again. */
	private static void loaded(JTable table) throws Exception
	{
		for (int i = 0; i < 100 && !table.isEnabled(); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static int row(JTable table, String vehicle)
	{
		for (int i = 0; i < table.getRowCount(); i++)
			if (vehicle.equals(table.getValueAt(i, 0)))
				return i;
		throw new AssertionError(vehicle);
	}

	@Test
	public void loadsTheVehiclesLinksAndSavesTheChangedOnes() throws Exception
	{
		final DrozdLinkPanel panel = new DrozdLinkPanel();
		final JTable table = (JTable) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
		loaded(table);
		assertEquals("AA1111AA", table.getValueAt(row(table, "Bus A"), 1));
		assertEquals("SN-9101", table.getValueAt(row(table, "Bus A"), 2).toString());
		assertNull(table.getValueAt(row(table, "Bus B"), 2));

		// Bus B gets the free SN-9102 (a new link), Bus A gives its Drozd up (its link is kept, device 0)
		SwingUtilities.invokeAndWait(() -> {
			table.getModel().setValueAt(new Drozd(9102, "SN-9102", 0), row(table, "Bus B"), 2);
			table.getModel().setValueAt(new Drozd(-1, "", -1), row(table, "Bus A"), 2);
			for (Component c : panel.getComponents())
				if (c instanceof JButton && "Сохранить".equals(((JButton) c).getText()))
					((JButton) c).doClick();
		});
		loaded(table);

		// the save's transaction is committed and closed, none is left open
		for (Trx trx : Trx.getActiveTransactions())
			assertFalse(trx.getTrxName(), trx.getTrxName().startsWith("UpdateDrozd"));
		assertEquals("[9102]", rows("select is_dev_id from public.is_obj where s_resource_id = 9102").toString());
		assertEquals("[0]", rows("select is_dev_id from public.is_obj where is_obj_id = 9101").toString());
		assertEquals("SN-9102", table.getValueAt(row(table, "Bus B"), 2).toString());
		assertNull(table.getValueAt(row(table, "Bus A"), 2));
	}
}
