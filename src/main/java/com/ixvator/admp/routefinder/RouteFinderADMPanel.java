/*
 * Embeds a RouteFinderPanel in a FormFrame. When the panel's action fires, it opens a window with
 * a fixed id, starts a new record there and fills its route, origin and destination columns from
 * the calculated route request. init(int, FormFrame) builds the panel first and then sets up the
 * frame on the event thread; dispose releases the frame.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.CA;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.apps.AEnv;
import org.compiere.apps.APanel;
import org.compiere.apps.AWindow;
import org.compiere.apps.form.FormFrame;
import org.compiere.apps.form.FormPanel;
import org.compiere.model.GridField;
import org.compiere.model.GridTab;
import org.compiere.swing.CButton;
import org.compiere.swing.CPanel;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class RouteFinderADMPanel extends CPanel implements FormPanel{

	private static final Log log = LogFactory.getLog(RouteFinderADMPanel.class);
	
	private JFrame frame;
	private RouteFinderPanel rfpanel;
	
	/**
	 * Later calls do nothing, because the field is cleared after the first dispose.
	 */
	@Override
	public void dispose() {
		if (frame != null)
			frame.dispose();
		frame = null;
	}

	@Override
	public void init(int WindowNo, FormFrame frame) {
		
				
		CA.ca();
				
		init();
		
		// A null frame leaves the panel built but not placed in any window.
		if (frame != null) {
				this.frame = frame;
				try {
					// invokeAndWait blocks until the frame is titled, given the menu, sized to
					// 1000x700 and centred, so the frame is ready when init returns.
					SwingUtilities.invokeAndWait(new Runnable() {				
						@Override
						public void run() {
							frame.setTitle("Расчет маршрута");
							frame.getContentPane().add(RouteFinderADMPanel.this);
							frame.setJMenuBar(rfpanel.getMenu());
							frame.setSize(1000,700);
							frame.setLocationRelativeTo(null);
							
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
		}
	}  

		
	private void init() {
			
		// Runs when RouteFinderPanel fires its action and copies that panel's current route
		// request into a new record.
		rfpanel = new RouteFinderPanel(new ActionListener() {							
			
			@Override
			public void actionPerformed(ActionEvent e) {			
									
				final int PURCHASE_ORDER_WINDOW_ID = 1000035;
				
				AWindow poFrame = new AWindow();
				
				// When initWindow returns false, the listener does nothing more.
				boolean ok = poFrame.initWindow(PURCHASE_ORDER_WINDOW_ID, null);
				
				if (ok) {
					
					poFrame.pack();
					AEnv.showCenterScreen(poFrame);
					
					APanel panel = poFrame.getAPanel();
					// Sends the "Multi" command to the APanel before taking its current tab and
					// starting a new record with dataNew(false).
					panel.actionPerformed(new ActionEvent(new CButton(), 0, "Multi"));
					
					GridTab tab = panel.getCurrentTab();					
					
					tab.dataNew(false);
																			
					GDirectionsRequest request = rfpanel.getCalculatedRouteRequest();
						
					String rf = request.getOrigin().getAddress() + " - " + request.getDestination().getAddress();

					// Fields are matched by column name: the route gets "origin - destination",
					// and origin and destination each get "address|lat,lon", for example
					// "address|50.45,30.52".
					for (GridField gf : tab.getFields()) {

						if (gf.getColumnName().equals("aus_to_route")) {
							tab.setValue(gf, rf);							
						
						} else if (gf.getColumnName().equals("aus_to_origin")) {
							
							// Each coordinate lookup has its own try block, so a failure is logged
							// and the other columns are still filled.
							try {
								GeoPosition position = request.getOrigin().getPoint().getLocation();							
								String data = request.getOrigin().getAddress()  + "|" + position.getLatitude() + "," + position.getLongitude();																
								tab.setValue(gf, data);
								
								System.out.println(data);
								
							} catch (Exception ex) {
								
								log.error("Error settings origin", ex);
								
							}
							
						
						} else if (gf.getColumnName().equals("aus_to_destination")) {
							
							try {
								GeoPosition position = request.getDestination().getPoint().getLocation();
								String data = request.getDestination().getAddress() + "|" + position.getLatitude() + "," + position.getLongitude();
																
								System.out.println(data);	
								tab.setValue(gf, data);
								
							} catch (Exception ex) {
								log.error("Error settings destination", ex);
							}
						}							
					}	
					
					
				}
																															
			}
		}
		);
		
		setLayout(new BorderLayout());
		
		
		add(rfpanel);
	}
}
