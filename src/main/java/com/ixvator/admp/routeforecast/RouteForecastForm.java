/*
 * Hosts a RouteForecastPanel inside a form frame of the host application. init(int, FormFrame)
 * builds the UI only when it is given a frame, and keeps that frame for dispose, which drops the
 * panel and disposes the frame. The JFrame overload titles the frame, installs the panel's menu
 * bar and adds this panel to the frame's centre.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.CA;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;

import org.compiere.apps.form.FormFrame;
import org.compiere.apps.form.FormPanel;
import org.compiere.swing.CPanel;

public class RouteForecastForm extends CPanel      implements FormPanel{
		private FormFrame frame;
	    private RouteForecastPanel panel;

	    public void dispose()
	    {
	    	panel = null;
	        frame.dispose();
	        frame = null;

	    }

	    public void init(int WindowNo, FormFrame mFrame)
	    {
	        CA.ca();
	        if(mFrame != null)
	        {
	            init(mFrame);
	            frame = mFrame;
	        }
	    }

	    public void init(JFrame mFrame)
	    {
	        mFrame.setTitle("Прогнозирование дислокации ТС (ver. 0.925.b)");
	        setPreferredSize(new Dimension(1000, 700));
	        panel = new RouteForecastPanel();
	        // Needs the panel created above, since the menu bar comes from it.
	        mFrame.setJMenuBar(panel.getMenu());
	        setLayout(new BorderLayout());
	        add(panel, BorderLayout.CENTER);
	        mFrame.getContentPane().add(this, BorderLayout.CENTER);
	    }


	
}
