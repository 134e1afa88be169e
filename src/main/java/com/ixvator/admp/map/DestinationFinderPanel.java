/*
 * Provides a small place-search panel made of an editable combo box for the query and a search
 * button. Pressing Enter in the combo's editor or clicking the button sends the typed text to
 * GeoCoderProcessor.geocode and disables the combo until the result arrives. The result's
 * placemarks then replace the combo's items. Choosing a placemark in the combo puts its location
 * into the map model as LOCATION_MARKER, and an empty result clears that marker. The model is
 * attached by init and detached by destroy, and the listeners that set the marker check it for
 * null first.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.directions.GeoCoderProcessor;
import com.ixvator.admp.map.directions.mapping.GGeoCoderResponse;
import com.ixvator.admp.map.directions.mapping.GPlacemark;
import com.ixvator.util.AFuture;
import com.ixvator.util.AFutureListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class DestinationFinderPanel extends JPanel implements MModelListener, MView {


    /**
     * Set by init and cleared by destroy; a search started while it is null still runs, with null
     * passed to geocode.
     */
    MModel model;

    private JComboBox destination; 

    private JButton find;

    public DestinationFinderPanel() {
        setLayout(new GridBagLayout());

        destination = createComboBox();

        // The combo spans three grid columns on the first row and stretches horizontally; the
        // button sits below it in the middle column at its natural size.
        add(destination, new GridBagConstraints(0, 0, 3, 1, 1, 0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));


       

        find = new JButton("Найти");
        find.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Only typed text is geocoded; if the editor holds a placemark object, the click
                // does nothing.
                Object data =  destination.getEditor().getItem();
                if (data instanceof String) {
                    // Disabled until the result comes back, so the query cannot be edited in the
                    // meantime.
                    destination.setEnabled(false);
                    final AFuture<GGeoCoderResponse> future = GeoCoderProcessor.geocode((String) data, model);
                    future.addListener(new AFutureListener() {
                        public void operationComplete() {
                            GGeoCoderResponse response = future.getResult();
                            // This local model is the combo's list model and hides the panel's
                            // MModel field, hence the qualified DestinationFinderPanel.this.model
                            // below.
                            DefaultComboBoxModel model = (DefaultComboBoxModel) destination.getModel();
                                    model.removeAllElements();
                            if (response == null || response.getPlacemarks() == null || response.getPlacemarks().size() <= 0) {
                                if (DestinationFinderPanel.this.model != null) DestinationFinderPanel.this.model.setParam(MModel.Param.LOCATION_MARKER, null);


                            } else {
                                for (GPlacemark p : response.getPlacemarks()) {
                                    model.addElement(p);
                                }
                            }
                            // Selecting the first placemark fires the combo's action listener,
                            // which sets LOCATION_MARKER to that placemark's location.
                            if (destination.getItemCount() > 0) destination.setSelectedIndex(0);
                            destination.setEnabled(true);
                            destination.getEditor().selectAll();
                        }
                    });

                }
            }
        });
        add(find, new GridBagConstraints(1, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0,
                0));


    }

    /**
     * No model parameter is reflected back into the panel.
     */
    public void paramsUpdated(Map<MModel.Param, Object> params, MModel.Param... updatedParams) {
        
    }

    public void destroy(JXMapViewer map, MModel model) {
        this.model = null;
    }

    public void init(JXMapViewer map, MModel model) {
        this.model = model;
    }

    /**
     * Builds the editable combo and wires its two listeners: one reacts to a selection, the other
     * to Enter in the editor.
     */
    private JComboBox createComboBox() {
        final JComboBox combo = new JComboBox();

        combo.setEditable(true);

        combo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Selecting the editor text lets the next typed query replace it.
                combo.getEditor().selectAll();
                Object selectedValue = combo.getSelectedItem();
                // Typed strings also reach this listener; only a chosen placemark that has a point
                // moves the marker.
                if (selectedValue instanceof GPlacemark) {
                    GPlacemark placemark = (GPlacemark) selectedValue;
                    if (placemark != null && placemark.getPoint() != null && model != null) {
                        GeoPosition location = placemark.getPoint().getLocation();
                        model.setParam(MModel.Param.LOCATION_MARKER, location);
                    }
                }
            }
        });


        // Enter in the editor repeats the button's search for the typed text on this combo.
        combo.getEditor().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object data = combo.getEditor().getItem();

                if (data instanceof String) {
                    
                    combo.setEnabled(false);
                    final AFuture<GGeoCoderResponse> future = GeoCoderProcessor.geocode((String) data, model);
                    future.addListener(new AFutureListener() {
                        public void operationComplete() {
                            GGeoCoderResponse response = future.getResult();
                            DefaultComboBoxModel model = (DefaultComboBoxModel) combo.getModel();
                                    model.removeAllElements();
                            if (response == null || response.getPlacemarks() == null || response.getPlacemarks().size() <= 0) {
                                if (DestinationFinderPanel.this.model != null) DestinationFinderPanel.this.model.setParam(MModel.Param.LOCATION_MARKER, null);
                                

                            } else {
                                for (GPlacemark p : response.getPlacemarks()) {
                                    model.addElement(p);
                                }
                            }
                            // destination is this same combo by the time a result arrives, because
                            // the constructor stores the returned combo in it.
                            if (destination.getItemCount() > 0) combo.setSelectedIndex(0);
                            combo.setEnabled(true);
                            combo.getEditor().selectAll();


                        }
                    });

                }
            }
        });

        return combo;
    }



}
