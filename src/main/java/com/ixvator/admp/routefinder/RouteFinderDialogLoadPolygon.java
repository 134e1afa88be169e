package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.data.RoutePolygon;
import com.ixvator.admp.util.DBProvider;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modal picker for a route polygon by name. After it closes, getID and getName return the choice.
 */
public class RouteFinderDialogLoadPolygon extends JDialog {

	private static final Log log = LogFactory.getLog(RouteFinderDialogLoadPolygon.class);
	     private String   name ;
	     private ArrayList<RoutePolygon> routeTask;
	     final JComboBox statusExitZ;
	     /**
	      * Number of valid selections needed before OK is enabled. There is a single combo here.
	      */
	     private int numberOfBixes =1;
	     private JButton ok;
	     private String statusExitZID;
	     /**
	      * The given route id (0 if none) until Сохранить takes the selected polygon's.
	      */
	     private long ID=0;
	     private long selectedID;
		public RouteFinderDialogLoadPolygon(Component parent, boolean isZone) {
		this(parent, null, 0,isZone);

		
	}
	/**
	 * Fills the combo with a leading blank entry, so each combo index is the list index plus 1. On
	 * failure the error is logged; if the list could not be loaded, it is empty and the combo holds
	 * only the blank entry.
	 */
	private void getRouteTaskTC() {
   	  try {
   		  routeTask = DBProvider.getRoutePolygons();
		final DefaultComboBoxModel model = (DefaultComboBoxModel)statusExitZ.getModel();
         model.removeAllElements();
         model.addElement("");
	
         
         for (Object p : routeTask.toArray()) {
	    
	        
            // The combo shows toString while lookups compare getName, so a choice resolves only
            // when the two match.
            model.addElement(p.toString());
               
         }
          
   	  }
   	  catch(Exception e1) {log.info("" + e1.getMessage());
   	  e1.printStackTrace();
   	  if (routeTask == null) {
   		  routeTask = new ArrayList<RoutePolygon>();
   		  ((DefaultComboBoxModel)statusExitZ.getModel()).addElement("");
   	  }
   	  }
   }
	 /**
	  * Linear search by name in which the first duplicate wins. When nothing matches, the name
	  * becomes "-1" and the selected id keeps its previous value.
	  */
	 private void getIDRouteStatusExitZ(String item){
	       int i=0;
	      for ( i=0; i<routeTask.size(); i++)
	       {      
	           if (routeTask.get(i).getName().equals(item)) break;
	       }
	      if (i==routeTask.size()){
	          statusExitZID ="-1";
	          return;
	      }
	      log.info("routeTask ID = "+routeTask.get(i).getId()+" name = "+routeTask.get(i).getName());
	      selectedID = routeTask.get(i).getId();
	      statusExitZID = routeTask.get(i).getName();
	   }
	 /**
	  * Maps a name to a combo index: list index plus 1 for the blank entry, or 0 when not found.
	  * For example, the third polygon gives 2 + 1 = 3.
	  */
	 private int getIDStatusTZ(String item){
	       int i=0;
	       for ( i=0; i<routeTask.size(); i++)
	       {      
	           if (routeTask.get(i).getName().equals(item)) return i+1;
	       }
	      if (i==routeTask.size()){
	          return 0;
	      }
		return 0;
	   }
	 /**
	  * Enables OK once the required selections are valid, and disables it again otherwise once the
	  * button exists.
	  */
	 private void updateOkEnabled()
	   {
	       int i=0;
	       if( statusExitZID !=null && !statusExitZID.equals("-1")) ++i;   
	       if (numberOfBixes == i) ok.setEnabled(true);
	       else if (ok != null) ok.setEnabled(false);
	   }
	public RouteFinderDialogLoadPolygon(Component parent, String n, long routeID, boolean isZone) {
		super(SwingUtilities.windowForComponent(parent));
		 this.setModal(true);
		 this.setLayout(new GridBagLayout());
		 this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			statusExitZ = new JComboBox();
			// The listener is added before filling, so adding the first element already runs the
			// lookup. routeTask is assigned before any element is added.
			statusExitZ.addActionListener(new ActionListener(){
	            public void actionPerformed(ActionEvent e)
	            {
	                JComboBox box = (JComboBox)e.getSource();
	                String item = (String)box.getSelectedItem();
	               
	                getIDRouteStatusExitZ(item);
	                updateOkEnabled();
	            }

			});
			getRouteTaskTC();
			ok = new JButton("Сохранить");
			ok.setEnabled(false);
			ok.addActionListener(new ActionListener(){
	            public void actionPerformed(ActionEvent e)
	            {
	            	// OK is enabled only after a valid choice, so statusExitZID is set here.
	            	name =statusExitZID.trim();
	            	ID = selectedID;
	                dispose();
	            }

			});
            name = n;
            if( routeID!=0){ID=routeID;
            
            }
         
            if( n!=null ){
            // setSelectedIndex fires the listener, so a matching n enables OK at once.
            statusExitZ.setSelectedIndex(getIDStatusTZ(n));
            
            }
	         this.add(new JLabel("Выбор гео зоны:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
	         this.add(statusExitZ, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
	         this.add(ok, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 5, 5), 0, 0));
	         setSize( 300, 120);
	         setLocationRelativeTo(parent);
	}
	  public long getID(){
		   	 return ID;
		    }
		   /**
		    * Overrides Component.getName. Returns the polygon name saved with Сохранить, else the
		    * given name, so closing the window keeps the given choice.
		    */
		   public String getName(){
		    	return name;
		    }
}
