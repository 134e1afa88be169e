/*
 * Shows one SMS in a modal dialog owned by the window that holds the given parent component. The
 * constructor builds everything through init, which fills a read-only text pane with the message,
 * turns the SMS status into display text and lays out a GridBag grid. The scrolling text spans two
 * columns on top, followed by a time row and a status row of name/value labels. The dialog is
 * centred on the parent only after init has fixed its 400x300 size.
 */
package com.ixvator.admp.map.sms;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class SMSViewer extends JDialog
{
    private static final Font vehFont = new Font("Arial", Font.BOLD, 18);
    
    private JTextPane text = new JTextPane();
    /**
     * One formatter per dialog; the time row prints day, month and two-digit year, then 24-hour
     * time, e.g. 05.03.24 14:07:09.
     */
    private SimpleDateFormat dataFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
    
	public SMSViewer(Component parent, SMS sms)
	{
		// The owner is looked up from the component, so the dialog stays tied to whatever window
		// holds the parent.
		super(SwingUtilities.windowForComponent(parent));
		
		init(sms);
		// Must follow init, because centring uses the size set there.
		setLocationRelativeTo(parent);
	}

    private void init(SMS sms)
    {
		setModal(true);
		
        setTitle("SMS - " + sms.getVehicle().getName() + " " + sms.getVehicle().getRegNumber());
        
        text.setEditable(false);
        text.setText(sms.getText());
        
        // Any status other than the six checked below leaves this null, so the status value label
        // gets null text.
        String statusText = null;
        if (sms.getStatus() == SMS.Status.UV_AWAIT)
            statusText = "Ожидает отправки на ТС";
        else if (sms.getStatus() == SMS.Status.UV_NEW)
            statusText = "В обработке...";
        else if (sms.getStatus() == SMS.Status.UV_TRANSMITTING)
            statusText = "Передача на ТС...";
        else if (sms.getStatus() == SMS.Status.UV_TRANSMITTED)
            statusText = "Передано на ТС";
        else if (sms.getStatus() == SMS.Status.VU_NEW)
            statusText = "Получено с ТС";
        else if (sms.getStatus() == SMS.Status.VU_READ)
            statusText = "Прочитано";
        
        // Incoming messages (VU_NEW, VU_READ) label their time as received ("Получено"); all
        // others label it as created ("Создано").
        String statusLabelText = sms.getStatus() == SMS.Status.VU_NEW || sms.getStatus() == SMS.Status.VU_READ ? "Получено:" : "Создано:";
        
        JScrollPane scroll = new JScrollPane(text);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		getContentPane().setLayout(new GridBagLayout());
        
        int row = 0;
		// Only this row has vertical weight, so extra height goes to the message text while the
		// two label rows keep their preferred height.
		getContentPane().add(scroll, new GridBagConstraints(0, row, 2, 1, 1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(5, 5, 2, 5),0,0));
		row++;
		getContentPane().add(new ParamNameLabel(statusLabelText), new GridBagConstraints(0, row, 1, 1, 0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE, new Insets(2, 5, 2, 2),0,0));
		getContentPane().add(new ParamValueLabel(dataFormat.format(sms.getTime())), new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(2, 2, 2, 5),0,0));
		row++;
		getContentPane().add(new ParamNameLabel("Статус:"), new GridBagConstraints(0, row, 1, 1, 0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE, new Insets(2, 5, 5, 2),0,0));
		getContentPane().add(new ParamValueLabel(statusText), new GridBagConstraints(1, row, 1, 1, 1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(2, 2, 5, 5),0,0));
		row++;
		
		setSize(400, 300);
    }

	/**
	 * Bold right-aligned caption, so captions line up against the value column.
	 */
	private class ParamNameLabel extends JLabel
	{
		public ParamNameLabel(String text)
		{
			super(text);
			
			setFont(new Font("Arial", Font.BOLD, 14));
			setHorizontalAlignment(JLabel.RIGHT);
		}
	}
	
	private class ParamValueLabel extends JLabel
	{
		public ParamValueLabel(String text)
		{
			super(text);
			
			setFont(new Font("Arial", Font.PLAIN, 14));
			setHorizontalAlignment(JLabel.LEFT);
		}
	}
}
