/*
 * Fills a combo box with the placemarks of a finished geocode request and opens its popup. When
 * none came back, it clears the model's LOCATION_MARKER instead.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.directions.mapping.GGeoCoderResponse;
import com.ixvator.admp.map.directions.mapping.GPlacemark;
import com.ixvator.util.AFuture;
import com.ixvator.util.AFutureListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

class GeocodeResultListener implements AFutureListener {
    private final DestinationFinderPanel panel;
    private final AFuture future;
    private final JComboBox combo;

    GeocodeResultListener(DestinationFinderPanel panel, AFuture future, JComboBox combo) {
        this.panel = panel;
        this.future = future;
        this.combo = combo;
    }

    public void operationComplete() {
        // The result must be a non-null GGeoCoderResponse, since it is cast and dereferenced
        // directly.
        GGeoCoderResponse response = (GGeoCoderResponse) future.getResult();
        DefaultComboBoxModel model = (DefaultComboBoxModel) combo.getModel();
        model.removeAllElements();
        if (response.getPlacemarks() != null && response.getPlacemarks().size() > 0) {
            for (GPlacemark p : response.getPlacemarks()) {
                model.addElement(p);
            }
        } else {
            // Uses the panel's package-private model field, which must be set when this runs.
            panel.model.setParam(MModel.Param.LOCATION_MARKER, null);
            
        }
        combo.setEnabled(true);
        combo.getEditor().selectAll();
        // No item is selected here, unlike in the panel's own handlers; the popup is shown so the
        // user can pick one.
        combo.setPopupVisible(true);
    }
}
