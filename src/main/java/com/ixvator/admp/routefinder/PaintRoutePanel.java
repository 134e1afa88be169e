/*
 * Builds a Swing grid of lettered route rows: an origin combo box and button, then one row per
 * waypoint combo box with a lettered button and an icon delete button. It has two modes. Built
 * with a RequestPanel it runs init, which also adds a destination row; built with a SaleMan it
 * runs initSaleMan, which has no destination row. The lists passed in are kept by reference and
 * changed in place, so the caller sees every appended button or name/id entry and every deletion.
 * A delete removes the same index from the three waypoint lists, then has the owner resize,
 * rebuild its GUI and revalidate.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PaintRoutePanel extends JPanel {

	private static final Log log = LogFactory.getLog(PaintRoutePanel.class);
	
	private JComboBox originTF;
	private JButton originTFButton;
	private JButton destinationTFButton;
	private JComboBox destinationTF;
	private ArrayList<JComboBox> waypointsTF;
	private List<JButton> waypointsTFButtons;
	/**
	 * Kept index-aligned with waypointsTF and waypointsTFButtons; the delete listeners remove the
	 * same index n from all three lists.
	 */
	private List<waypointsTFNameId> waypointsNameId;
	/**
	 * Set only in request-panel mode; it stays null when the SaleMan constructor is used, and init
	 * dereferences it to create buttons and handle deletes.
	 */
	private RequestPanel requestpanel;
	/**
	 * Set only in salesman mode; it stays null when the RequestPanel constructor is used, and
	 * initSaleMan depends on it the same way.
	 */
	private SaleMan saleMan;
	private GDirectionsRequest request;
	private RouteFinderModel model;
	private JScrollPane scrollpane;


	/**
	 * Stores the given references without copying them, then lays out the rows with init.
	 * Component sizes and button texts on the passed-in widgets are overwritten.
	 */
	public PaintRoutePanel(RequestPanel requestpanel, GDirectionsRequest request, RouteFinderModel model,JComboBox originTF, JButton originTFButton, JButton destinationTFButton, JComboBox destinationTF, ArrayList<JComboBox> waypointsTF,List<JButton> waypointsTFButtons,List<waypointsTFNameId> waypointsNameId,JScrollPane scrollpane) {
		this.requestpanel =requestpanel;
		this.request=request;
		this.model=model;
		this.originTF = originTF;
		this.originTFButton = originTFButton;
		this.destinationTFButton = destinationTFButton;
		this.destinationTF = destinationTF;
		this.waypointsTF = waypointsTF;
		this.waypointsTFButtons=waypointsTFButtons;
		this.waypointsNameId=waypointsNameId;
		this.scrollpane=scrollpane;
		init();
		
	}
	
	/**
	 * Salesman mode takes no destination combo or button, so initSaleMan lays out only the origin
	 * and waypoint rows.
	 */
	public PaintRoutePanel(SaleMan saleMan, GDirectionsRequest request, RouteFinderModel model,JComboBox originTF, JButton originTFButton, ArrayList<JComboBox> waypointsTF,List<JButton> waypointsTFButtons,List<waypointsTFNameId> waypointsNameId,JScrollPane scrollpane) {
		this.saleMan =saleMan;
		this.request=request;
		this.model=model;
		this.originTF = originTF;
		this.originTFButton = originTFButton;
		this.waypointsTF = waypointsTF;
		this.waypointsTFButtons=waypointsTFButtons;
		this.waypointsNameId=waypointsNameId;
		this.scrollpane=scrollpane;
		initSaleMan();
		
	}
	
	
	/**
	 * Columns are 0 for the label, 1 for the combo box, 2 for the lettered button and 4 for the
	 * delete icon. The origin is row 0, waypoint i is row i+1 and the destination follows the last
	 * waypoint. For example, two waypoints give labels alphabet[0] to alphabet[3], with the
	 * destination at row 3.
	 */
	private void init() {

		this.setLayout(new GridBagLayout());

		int row = 0;
		
		this.add(new JLabel(RouteFinderModel.alphabet[0], SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));

		// Every combo box in the grid uses these sizes: 200 to 550 pixels wide, preferring 338,
		// and 25 high. Fill is NONE, so the preferred width is what normally shows.
		originTF.setMinimumSize(new Dimension(200, 25));
		originTF.setPreferredSize(new Dimension(338, 25));
		originTF.setMaximumSize(new Dimension(550, 25));
		
		originTFButton.setPreferredSize(new Dimension(25, 25));
		originTFButton.setMinimumSize(new Dimension(25, 25));
		originTFButton.setMaximumSize(new Dimension(25, 25));
		originTFButton.setText(RouteFinderModel.alphabet[0]);
		
		this.add(originTF, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
		
		this.add(originTFButton, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));

		row++;
		
		
		for(int i=0; i < waypointsTF.size() ;i++){	
			waypointsTF.get(i).setMinimumSize(new Dimension(200, 25));
			waypointsTF.get(i).setPreferredSize(new Dimension(338, 25));
			waypointsTF.get(i).setMaximumSize(new Dimension(550, 25));
			// Pads the list so index i exists. A new entry gets a null name and the id 0 (no zone
			// picked), and existing entries are kept.
			if(waypointsNameId.isEmpty() || waypointsNameId.size() < i+1){
				waypointsNameId.add(new waypointsTFNameId(null,0));
			}
			
			// Same padding as the name/id list. The loop runs i upward, so at step i the list
			// already has at least i entries, and one append makes index i valid before the get
			// calls below.
			if(waypointsTFButtons.isEmpty() || waypointsTFButtons.size() < i+1){
				waypointsTFButtons.add(requestpanel.createButton(i));
			}
			waypointsTFButtons.get(i).setPreferredSize(new Dimension(25, 25));
			waypointsTFButtons.get(i).setMinimumSize(new Dimension(25, 25));
			waypointsTFButtons.get(i).setMaximumSize(new Dimension(25, 25));
			// alphabet[0] belongs to the origin, so waypoint i takes letter i+1. The text is reset
			// here even on existing buttons, so letters follow the current order after a delete.
			waypointsTFButtons.get(i).setText(RouteFinderModel.alphabet[i+1]);
			
			
			final JLabel label= new JLabel(RouteFinderModel.alphabet[i+1], SwingConstants.RIGHT);
			this.add(label, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
			this.add(waypointsTF.get(i),  new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
		               GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));		
			this.add(waypointsTFButtons.get(i),  new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.WEST,
		               GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
			// The listener finds its row by this combo reference, not by the loop index i, because
			// earlier deletes shift positions in the lists before this button is clicked.
			final JComboBox comboBox = waypointsTF.get(i);
	         try {
	        	// The icon is loaded relative to this class's package. On an IOException the trace
	        	// is printed and the row simply gets no delete button; the rest of the layout
	        	// still builds.
	        	final JButton delete = new JButton(new ImageIcon(ImageIO.read(getClass().getResource("icons/delete.png"))));
	        	delete.setPreferredSize(new Dimension(24, 24));;
	        	delete.setMinimumSize(new Dimension(24, 24));
	        	delete.setMaximumSize(new Dimension(24, 24));
	        	delete.addActionListener(new ActionListener() {
		              public void actionPerformed(ActionEvent e) {
		          			// n tracks the for-each position so the same index can be removed from
		          			// all three lists. The break right after the removals stops the loop
		          			// from iterating a list that has just been modified, which would throw
		          			// ConcurrentModificationException.
		          			int n = 0;
		          			for(JComboBox jcb : waypointsTF){
		          				if(jcb.equals(comboBox)){
		          					waypointsTF.get(n).setVisible(false);
		          					waypointsTF.remove(n);
		          					
		          					waypointsTFButtons.get(n).setVisible(false);
		          					waypointsTFButtons.remove(n);
		          					waypointsNameId.remove(n);
		          					break;
		          				}
		          				n++;
		          			}
		          			// Resize the request panel to fit the remaining waypoints
		          			switch(waypointsTF.size())
		          			{
		          			case 0:
		          				requestpanel.change(250, 100);
		          				break;
		          			case 1:
		          				requestpanel.change(250, 125);
		          				break;
		          			case 2:
		          				requestpanel.change(250, 150);
		          				break;
		          			case 3:
		          				requestpanel.change(250, 175);
		          				break;
		          			case 4:
		          				requestpanel.change(250, 200);
		          				break;
		          			// The height is 100 plus 25 for each remaining waypoint. For example,
		          			// 3 waypoints give 175. At four or more it stays at 200.
		          			default:
		          				requestpanel.change(250, 200);
		          				break;
		          			
		          			}
		          			// These widgets belong to this panel and stay shown until it is
		          			// rebuilt, so they are hidden first. The owner then clears itself and
		          			// rebuilds from the lists, which are now one entry shorter.
		          			delete.setVisible(false);
		          			label.setVisible(false);
		          			requestpanel.removeAll();
		          			requestpanel.initGUI();
		          			requestpanel.revalidate();
		          			// The route is recalculated only when the request already has both an
		          			// origin and a destination. Otherwise deleting a waypoint just redraws
		          			// the form.
		          			if(request.getOrigin() != null && request.getDestination() != null){
		          				model.setParam(RouteFinderModel.Param.CALCULATE_ROUTE_COMMAND, true, true);
		          			}  
		               }
		            });
	        	this.add(delete,new GridBagConstraints(4, row, 1, 1, 0, 0, GridBagConstraints.EAST,
			               GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
	         } catch (IOException e) {
	            e.printStackTrace();
	         }
			
			row++;
		}
		
		// The destination label index is waypointsTF.size()+1, so alphabet must hold at least
		// size+2 entries. With no waypoints, the destination sits at row 1 with alphabet[1].
		this.add(new JLabel(RouteFinderModel.alphabet[waypointsTF.size()+1], SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		destinationTF.setMinimumSize(new Dimension(200, 25));
		destinationTF.setPreferredSize(new Dimension(338, 25));
		destinationTF.setMaximumSize(new Dimension(550, 25));
		destinationTFButton.setPreferredSize(new Dimension(25, 25));
		destinationTFButton.setMinimumSize(new Dimension(25, 25));
		destinationTFButton.setMaximumSize(new Dimension(25, 25));
		destinationTFButton.setText(RouteFinderModel.alphabet[waypointsTF.size()+1]);
		this.add(destinationTF, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
		this.add(destinationTFButton,  new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.WEST,
	               GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
		
		
	}
	
	/**
	 * removeAll runs first so that init re-adds rows to an empty panel instead of stacking
	 * duplicates. The new references replace the old ones before init reads them.
	 */
	public void update(RequestPanel requestpanel, GDirectionsRequest request, RouteFinderModel model,JComboBox originTF, JButton originTFButton, JButton destinationTFButton, JComboBox destinationTF, ArrayList<JComboBox> waypointsTF,List<JButton> waypointsTFButtons,List<waypointsTFNameId> waypointsNameId,JScrollPane scrollpane){
		this.removeAll();
		this.requestpanel =requestpanel;
		this.request=request;
		this.model=model;
		this.originTF = originTF;
		this.originTFButton = originTFButton;
		this.destinationTFButton = destinationTFButton;
		this.destinationTF = destinationTF;
		this.waypointsTF = waypointsTF;
		this.waypointsTFButtons=waypointsTFButtons;
		this.waypointsNameId=waypointsNameId;
		this.scrollpane=scrollpane;
		init();
	}
	
	
	/**
	 * Same row layout and padding as init, but buttons come from saleMan.createButton, delete
	 * resizes and rebuilds saleMan, and no destination row is added.
	 */
	private void initSaleMan() {

		this.setLayout(new GridBagLayout());

		int row = 0;
		
		this.add(new JLabel(RouteFinderModel.alphabet[0], SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));

		originTF.setMinimumSize(new Dimension(200, 25));
		originTF.setPreferredSize(new Dimension(338, 25));
		originTF.setMaximumSize(new Dimension(550, 25));
		
		originTFButton.setPreferredSize(new Dimension(25, 25));
		originTFButton.setMinimumSize(new Dimension(25, 25));
		originTFButton.setMaximumSize(new Dimension(25, 25));
		originTFButton.setText(RouteFinderModel.alphabet[0]);
		
		this.add(originTF, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
		
		this.add(originTFButton, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));

		row++;
		
		
		for(int i=0; i < waypointsTF.size() ;i++){	
			waypointsTF.get(i).setMinimumSize(new Dimension(200, 25));
			waypointsTF.get(i).setPreferredSize(new Dimension(338, 25));
			waypointsTF.get(i).setMaximumSize(new Dimension(550, 25));
			if(waypointsNameId.isEmpty() || waypointsNameId.size() < i+1){
				waypointsNameId.add(new waypointsTFNameId(null,0));
			}
			
			if(waypointsTFButtons.isEmpty() || waypointsTFButtons.size() < i+1){
				// As in init, the check runs once per i in order, so at most one button is
				// appended per step and index i exists afterwards.
				waypointsTFButtons.add(saleMan.createButton(i));
			}
			waypointsTFButtons.get(i).setPreferredSize(new Dimension(25, 25));
			waypointsTFButtons.get(i).setMinimumSize(new Dimension(25, 25));
			waypointsTFButtons.get(i).setMaximumSize(new Dimension(25, 25));
			waypointsTFButtons.get(i).setText(RouteFinderModel.alphabet[i+1]);
			
			
			final JLabel label= new JLabel(RouteFinderModel.alphabet[i+1], SwingConstants.RIGHT);
			this.add(label, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
			this.add(waypointsTF.get(i),  new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
		               GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));		
			this.add(waypointsTFButtons.get(i),  new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.WEST,
		               GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
			final JComboBox comboBox = waypointsTF.get(i);
	         try {
	        	final JButton delete = new JButton(new ImageIcon(ImageIO.read(getClass().getResource("icons/delete.png"))));
	        	delete.setPreferredSize(new Dimension(24, 24));;
	        	delete.setMinimumSize(new Dimension(24, 24));
	        	delete.setMaximumSize(new Dimension(24, 24));
	        	delete.addActionListener(new ActionListener() {
		              public void actionPerformed(ActionEvent e) {
		          			int n = 0;
		          			for(JComboBox jcb : waypointsTF){
		          				// Matches by the captured combo reference for the same reason as
		          				// in init: earlier deletes have shifted the indices.
		          				if(jcb.equals(comboBox)){
		          					waypointsTF.get(n).setVisible(false);
		          					waypointsTF.remove(n);
		          					
		          					waypointsTFButtons.get(n).setVisible(false);
		          					waypointsTFButtons.remove(n);
		          					waypointsNameId.remove(n);
		          					break;
		          				}
		          				n++;
		          			}
		          			// Resize the salesman panel to fit the remaining waypoints
		          			switch(waypointsTF.size())
		          			{
		          			case 0:
		          				saleMan.change(250, 100);
		          				break;
		          			case 1:
		          				saleMan.change(250, 125);
		          				break;
		          			case 2:
		          				saleMan.change(250, 150);
		          				break;
		          			case 3:
		          				saleMan.change(250, 175);
		          				break;
		          			case 4:
		          				saleMan.change(250, 200);
		          				break;
		          			default:
		          				saleMan.change(250, 200);
		          				break;
		          			
		          			}
		          			// After saleMan rebuilds from the shortened lists, its map is
		          			// repainted. Unlike the request-panel listener, no route recalculation
		          			// is requested here.
		          			delete.setVisible(false);
		          			label.setVisible(false);
		          			saleMan.removeAll();
		          			saleMan.initGUI();
		          			saleMan.revalidate();
		          			saleMan.getMap().repaint();
		               }
		            });
	        	this.add(delete,new GridBagConstraints(4, row, 1, 1, 0, 0, GridBagConstraints.EAST,
			               GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
	         } catch (IOException e) {
	            e.printStackTrace();
	         }
			
			row++;
		}
		
	}
	
	/**
	 * Salesman-mode counterpart of the other update: it clears the panel, swaps in the new
	 * references and rebuilds the grid with initSaleMan.
	 */
	public void update(SaleMan saleMan, GDirectionsRequest request, RouteFinderModel model,JComboBox originTF, JButton originTFButton, ArrayList<JComboBox> waypointsTF,List<JButton> waypointsTFButtons,List<waypointsTFNameId> waypointsNameId,JScrollPane scrollpane){
		this.removeAll();
		this.saleMan =saleMan;
		this.request=request;
		this.model=model;
		this.originTF = originTF;
		this.originTFButton = originTFButton;
		this.waypointsTF = waypointsTF;
		this.waypointsTFButtons=waypointsTFButtons;
		this.waypointsNameId=waypointsNameId;
		this.scrollpane=scrollpane;
		initSaleMan();
		
	}

}
