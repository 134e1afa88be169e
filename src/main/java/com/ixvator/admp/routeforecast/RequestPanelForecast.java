/*
 * Lets the user pick a trailer and a route start time, then passes the map's first directions
 * request to the forecast model. The constructor fills the trailer combo from DBProvider and lays
 * out the form, and init supplies the model. calculate checks the inputs, then sends the model a
 * table clear, the origin request, a new RouteForecastPositionUpdateThread and the route
 * calculation command, in that order.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.map.data.Trailer;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.routeforecast.RouteForecastModel.Param;
import com.ixvator.admp.util.DBProvider;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.grid.ed.VDate;
import org.compiere.util.DisplayType;
import org.jdesktop.swingx.JXMapViewer;

/**
 * Command panel of the forecast: the trailer and the route start the forecast is made for.
 * "Рассчитать" needs the loading point set by a double click on the map; it clears the table,
 * starts one pass of the position thread for the trailer and the route calculation of every request.
 */
public class RequestPanelForecast extends JPanel {

	private static final Log log = LogFactory.getLog(RequestPanelForecast.class);
	private RouteForecastModel model;
	private JComboBox trailerBox = new JComboBox();
	private VDate routeStartDate = new VDate(DisplayType.DateTime);

	public RequestPanelForecast() {
		try {
			// If the load throws, the trailers added so far stay in the combo and the panel is
			// still built. With an empty combo, calculate finds no selection and shows its
			// message.
			for (Trailer trailer : DBProvider.getTrailerSet())
				trailerBox.addItem(trailer);
		} catch (Exception e) {
			log.error("Trailer list load failed", e);
			JOptionPane.showMessageDialog(null, "Ошибка загрузки списка прицепов: " + e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
		}
		routeStartDate.setPreferredSize(new Dimension(200, 20));
		routeStartDate.setValue(new Date());

		JButton calculate = new JButton("Рассчитать");
		calculate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				calculate();
			}
		});

		// Labels sit right-aligned in column 0 and editors in column 1 for two rows. The editors'
		// weightx of 1 gives them the extra width, and the button spans both columns in row 2.
		setLayout(new GridBagLayout());
		add(new JLabel("Прицеп:", SwingConstants.RIGHT), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		add(trailerBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		add(new JLabel("Начало рейса:", SwingConstants.RIGHT), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		add(routeStartDate, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		add(calculate, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
	}

	/**
	 * calculate reads model, so init has to run before the button is first pressed.
	 */
	public void init(JXMapViewer map, RouteForecastModel model) {
		this.model = model;
	}

	private void calculate() {
		ArrayList<GDirectionsRequest> requests = model.getDirectionsRequest();
		Trailer trailer = (Trailer) trailerBox.getSelectedItem();
		// isEmpty is checked first so that get(0) never runs on an empty list. A null origin means
		// no loading point is chosen yet, a null trailer means the combo is empty, and a null
		// timestamp means the date was cleared.
		if (requests.isEmpty() || requests.get(0).getOrigin() == null || trailer == null || routeStartDate.getTimestamp() == null) {
			JOptionPane.showMessageDialog(this, "Выберите прицеп, начало рейса и пункт загрузки (двойной щелчок на карте)", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		log.info("trailer=" + trailer.getId() + " start=" + routeStartDate.getTimestamp());
		model.setParam(Param.JTABLE_CLEAR_FROM_DRC, true, true);
		model.setParam(Param.GET_ORIGIN_POINT, requests.get(0), true);
		// The thread gets the same first request as the origin, the selected trailer's id and the
		// start time. start() runs it off the event thread, so the route command below is sent
		// without waiting for it.
		new RouteForecastPositionUpdateThread(model, DBProvider.getVehiclesForecast(), requests.get(0), trailer.getId(), routeStartDate.getTimestamp()).start();
		model.setParam(Param.CALCULATE_ROUTE_COMMAND, true, true);
	}
}
