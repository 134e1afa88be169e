/*
 * Stand-in for the ADempiere Swing client's org.compiere.apps.form.FormFrame, which no registry serves:
 * the frame a form is opened in. Closing it disposes the form, as the client does.
 */
package org.compiere.apps.form;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.compiere.swing.CFrame;

public class FormFrame extends CFrame
{
	private FormPanel m_panel;

	public FormFrame()
	{
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				if (m_panel != null)
					m_panel.dispose();
				else
					dispose();
			}
		});
	}

	/** Opens the form in this frame through init(windowNo, frame). */
	public void openForm(FormPanel panel, int windowNo)
	{
		m_panel = panel;
		panel.init(windowNo, this);
	}
}
