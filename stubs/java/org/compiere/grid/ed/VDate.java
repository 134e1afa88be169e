/*
 * Stand-in for the ADempiere Swing client's org.compiere.grid.ed.VDate, which no registry serves:
 * a date (DisplayType.Date) or date/time (DisplayType.DateTime) text field. A value typed in and
 * confirmed (Enter or leaving the field) is announced as a vetoable "value" change.
 */
package org.compiere.grid.ed;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyVetoException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.compiere.util.DisplayType;

public class VDate extends JPanel
{
	private final SimpleDateFormat m_format;
	private final JTextField m_text = new JTextField(16);
	private Timestamp m_value;

	public VDate()
	{
		this(DisplayType.Date);
	}

	public VDate(int displayType)
	{
		super(new BorderLayout());
		m_format = new SimpleDateFormat(displayType == DisplayType.DateTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		add(m_text, BorderLayout.CENTER);
		m_text.addActionListener(e -> commitText());
		m_text.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				commitText();
			}
		});
	}

	/** Takes a Date (or Timestamp), a text in the field's format, or null. */
	public void setValue(Object value)
	{
		if (value instanceof Date)
			m_value = new Timestamp(((Date) value).getTime());
		else if (value == null)
			m_value = null;
		else
		{
			try
			{
				m_value = new Timestamp(m_format.parse(value.toString()).getTime());
			}
			catch (ParseException e)
			{
				m_value = null;
			}
		}
		m_text.setText(m_value == null ? "" : m_format.format(m_value));
	}

	public Object getValue()
	{
		return m_value;
	}

	public Timestamp getTimestamp()
	{
		return m_value;
	}

	private void commitText()
	{
		final Timestamp old = m_value;
		setValue(m_text.getText());
		if (old == null ? m_value == null : old.equals(m_value))
			return;
		try
		{
			fireVetoableChange("value", old, m_value);
		}
		catch (PropertyVetoException e)
		{
			setValue(old);
		}
	}
}
