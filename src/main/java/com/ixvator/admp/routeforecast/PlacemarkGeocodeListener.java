/*
 * Finishes geocoding one route point: once the future completes, the first placemark in its
 * geocoder response replaces the point at this listener's index in the painter's first directions
 * request. A route calculation is then requested through the painter's model.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.map.directions.mapping.GGeoCoderResponse;
import com.ixvator.admp.map.directions.mapping.GPlacemark;
import com.ixvator.admp.routeforecast.RouteForecastModel.Param;
import com.ixvator.util.AFuture;
import com.ixvator.util.AFutureListener;

final class PlacemarkGeocodeListener implements AFutureListener {

    private final AFuture future;

    private final int index;

    final RouteForecastMapPainter painter;

    PlacemarkGeocodeListener(RouteForecastMapPainter mapPainter,
        AFuture future, int index) {
      this.painter = mapPainter;
      this.future = future;
      this.index = index;
    }

    public void operationComplete() {
      if (future.getResult() != null
          && ((GGeoCoderResponse) future.getResult()).getPlacemarks() != null
          && ((GGeoCoderResponse) future.getResult()).getPlacemarks().size() > 0) {
        GPlacemark placemark = (GPlacemark) ((GGeoCoderResponse) future.getResult()).getPlacemarks().iterator()
            .next();
        // Index 0 is the origin, 1 to n are waypoints and n+1 is the destination; with 2
        // waypoints, index 2 sets waypoint slot 1 and index 3 sets the destination.
        if (index == 0) {
          RouteForecastMapPainter.getRequest(painter).setOrigin(placemark);
        } else if (index == RouteForecastMapPainter.getRequest(painter).getWaypoints().size() + 1) {
          RouteForecastMapPainter.getRequest(painter).setDestination(placemark);
        } else {
          RouteForecastMapPainter.getRequest(painter).getWaypoints().set(index - 1,
              placemark);
        }
      }
      // Runs even when no placemark came back.
      RouteForecastMapPainter.getModel(painter).setParam(Param.CALCULATE_ROUTE_COMMAND, true, true);
    }
  }
