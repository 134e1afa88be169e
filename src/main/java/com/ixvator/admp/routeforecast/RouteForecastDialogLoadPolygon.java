/*
 * Shows a modal dialog that lists the route polygons from DBProvider.getRoutePolygons in a combo
 * box, with an empty entry first, and saves the picked polygon's name and id. The constructor
 * fills the combo and then preselects the given name. Each selection runs getIDRouteStatusExitZ
 * and then updateOkEnabled, so OK is enabled only while a known polygon is chosen. Pressing
 * Сохранить copies the pending name and id into name and ID and disposes the dialog. Callers read
 * the result through getName and getID.
 */
package com.ixvator.admp.routeforecast;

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

public class RouteForecastDialogLoadPolygon extends JDialog {
	public RouteForecastDialogLoadPolygon(Component parent, final boolean isTZ) {
		this(parent, null, 0, isTZ);
	}
     private static final Log log = LogFactory.getLog(RouteForecastDialogLoadPolygon.class);
	private String name;
	private ArrayList<RoutePolygon> routeTask;
	final JComboBox statusExitZ;
	/**
	 * Number of valid selections needed before OK is enabled; nothing shown changes it from 1.
	 */
	private int numberOfBixes = 1;
	private JButton ok;
	/**
	 * Name of the matched polygon, or "-1" when the selection matches none; it stays null until
	 * the first selection event.
	 */
	private String statusExitZID;
	private long ID = 0;
	/**
	 * Id of the last matched polygon, copied into ID only when Сохранить is pressed.
	 */
	private long selectedID;
	
	private void getRouteTaskTC() {
		try {
			routeTask = DBProvider.getRoutePolygons();
			
			DefaultComboBoxModel model = (DefaultComboBoxModel)statusExitZ.getModel();
			model.removeAllElements();
			// The empty first entry shifts each polygon's combo index up by one, which
			// getIDStatusTZ allows for.
			model.addElement("");
			for (Object p : routeTask.toArray()) {
				model.addElement(p.toString());
			}

		}
		catch(Exception e) {
			log.info(e.getMessage()+"");
			e.printStackTrace();
			// Keeps routeTask non-null after a failed load, so the name lookups just find nothing.
			if (routeTask == null) routeTask = new ArrayList<RoutePolygon>();
		}
	}
	
	/**
	 * Finds the polygon by exact name. With no match, statusExitZID becomes "-1" and selectedID
	 * keeps its previous value.
	 */
	private void getIDRouteStatusExitZ(final String item) {
		int i = 0;
		for (i = 0; i < routeTask.size(); i++) {
			if (routeTask.get(i).getName().equals(item)) {
				break;
			}
		}
		if (i == routeTask.size()) {
			statusExitZID = "-1";
		} else {
			log.info("routeTask ID = "+routeTask.get(i).getId()+" name = "+routeTask.get(i).getName());
			selectedID = routeTask.get(i).getId();
		statusExitZID = routeTask.get(i).getName();
		}
	}
	
    /**
     * Returns the combo index for a polygon name: its position in routeTask plus one for the
     * leading empty entry, or 0, the empty entry, when there is no match. For names [A, B], "B"
     * gives 2.
     */
    private int getIDStatusTZ(final String item){
        int i = 0;
        for (i = 0; i < routeTask.size(); i++) {
            if (routeTask.get(i).getName().equals(item)) {
                return i + 1;
            }
        }
        if (i == routeTask.size()) {
            return 0;
        }
        return 0;
    }
	
	/**
	 * Enables OK once the count of valid selections equals numberOfBixes, and disables it again
	 * otherwise once the button exists.
	 */
	private void updateOkEnabled() {
		int i=0;
		if(statusExitZID!=null && statusExitZID.equals("-1")==false) {
			i++;
		}
		if(numberOfBixes==i) {
			ok.setEnabled(true);
		} else if (ok != null) {
			ok.setEnabled(false);
		}
	}
	
	public RouteForecastDialogLoadPolygon(Component parent, final String name, final long routeID, final boolean isTZ) {
    	super(SwingUtilities.windowForComponent(parent));
		setModal(true);
		setLayout(new GridBagLayout());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
 		statusExitZ = new JComboBox();
		statusExitZ.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JComboBox box = (JComboBox)e.getSource();
				final String item = (String)box.getSelectedItem();
				getIDRouteStatusExitZ(item);
				updateOkEnabled();
			}
		});
		// Loads the polygons before the preselection below, which looks names up in routeTask.
		getRouteTaskTC();
	
		ok = new JButton("Сохранить");
		ok.setEnabled(false);
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
                    // statusExitZID is non-null and not "-1" here, because OK is enabled only in
                    // that case.
                    RouteForecastDialogLoadPolygon.this.name = statusExitZID.trim();
                    ID = selectedID;
				dispose();
			}
		});
		
		this.name = name;
		// A zero routeID leaves ID at its initial 0.
		if (routeID != 0) {
			this.ID = routeID;
		}
		
		// The combo has no items only if loading threw before the empty entry was added.
		if (name != null && statusExitZ.getItemCount() > 0) {
			// Selecting fires the combo's action listener, which sets the selected id and name,
			// and can enable OK.
			statusExitZ.setSelectedIndex(getIDStatusTZ(name));
		}
		
		add(new JLabel("Выбор гео зоны:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		add(statusExitZ, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		add(ok, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(2, 5, 5, 5), 0, 0));
		setSize(300,120);
		setLocationRelativeTo(parent);
	}
    

    public long getID(){
    	return ID;
    }

    /**
     * Overrides Component.getName. Returns the polygon name saved with Сохранить, else the given
     * name, so closing the window keeps the given choice.
     */
    @Override
    public String getName() {
    	return name;
    }
    
}
