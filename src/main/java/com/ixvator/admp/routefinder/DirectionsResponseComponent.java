/*
 * Shows a directions response as totals plus a table of steps, and keeps the table selection in
 * step with a shared route-finder model. init registers the panel as a model listener and installs
 * a step listener that writes any clicked step back into the model under GSTEP_SELECTED.
 * paramsUpdated reacts to GDIRECTIONS_RESPONSE by filling the fields and table, and to
 * GSTEP_SELECTED by selecting the matching row. destroy undoes both registrations. Table data and
 * selection change through SwingUtilities.invokeLater, so they take effect on the event thread
 * after the current call returns.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GLeg;
import com.ixvator.admp.map.directions.mapping.GRoute;
import com.ixvator.admp.map.directions.mapping.GStatus;
import com.ixvator.admp.map.directions.mapping.GStep;
import com.ixvator.admp.routefinder.RouteFinderModel.Param;
import com.ixvator.admp.util.GUILib;
import com.ixvator.admp.util.TimeLib;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXMapViewer;

public class DirectionsResponseComponent
		extends
			JPanel
		implements
			RouteFinderComponent,
			RouteFinderModelListener {

	/**
	 * Column headers for the steps table; StepsTableModel takes both its column count and names
	 * from this array, so a new header adds a column for which getValueAt returns null until it
	 * gets its own branch.
	 */
	private static final String[]			columns				= new String[]{
			"Растояние",
			"Время",
			"Информация"
																};

	public GDirectionsResponse				response;

	private JTable							stepsTable;

	private JTextField						distance			= createTextField();
	private JTextField						duration			= createTextField();
	private JTextPane						summary				= new JTextPane();

	private JScrollPane						stepTableScroll;

	/**
	 * Set by init and cleared by destroy; while null, row selections are not passed on.
	 */
	private DirectionsStepSeletionListener	listener;

	private int								routeMeters			= 0;

	public DirectionsResponseComponent() {

		// Must run before the layout code, because the scroll pane added last wraps stepsTable.
		initTable();

		// Two-column grid: labels in column 0 with no weight, read-only fields in column 1 with
		// horizontal weight 1, and the steps table below spanning both columns.
		this.setLayout(new GridBagLayout());

		int row = 0;

		this.summary.setEditable(false);
		this.summary.setBorder(BorderFactory.createLineBorder(this.summary.getSelectionColor(),
				1));

		this.add(new JLabel("Протяженность:", SwingConstants.RIGHT), new GridBagConstraints(
				0,
				row,
				1,
				1,
				0,
				0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(
						2,
						5,
						2,
						2),
				0,
				0));
		this.add(this.distance, new GridBagConstraints(1,
				row,
				1,
				1,
				1,
				0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(
						2,
						2,
						2,
						5),
				0,
				0));

		row++;

		this.add(new JLabel("Время в пути:", SwingConstants.RIGHT), new GridBagConstraints(
				0,
				row,
				1,
				1,
				0,
				0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(
						2,
						5,
						2,
						2),
				0,
				0));
		this.add(this.duration, new GridBagConstraints(1,
				row,
				1,
				1,
				1,
				0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(
						2,
						2,
						2,
						5),
				0,
				0));

		row++;

		this.add(new JLabel("Доп. информация:", SwingConstants.RIGHT), new GridBagConstraints(
				0,
				row,
				1,
				1,
				0,
				0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(
						2,
						5,
						2,
						2),
				0,
				0));
		this.add(this.summary, new GridBagConstraints(
				1,
				row,
				1,
				1,
				1,
				0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(
						2,
						2,
						2,
						5),
				0,
				0));

		row++;

		this.stepTableScroll = new JScrollPane(this.stepsTable);

		// Only this cell has vertical weight, so the table takes all extra height when the panel
		// grows.
		this.add(this.stepTableScroll, new GridBagConstraints(
				0,
				row,
				2,
				1,
				1,
				1,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(5,
						5,
						5,
						5),
				0,
				0));

	}

	/**
	 * Runs later on the event thread, so it sees data queued by an earlier setData. indexOf
	 * matches by equals, and a step not in the table gives -1 and leaves the selection alone. The
	 * check against the current row ends a cycle: selecting a row fires the selection listener,
	 * which sets GSTEP_SELECTED in the model, which calls back here with the same step, now
	 * already selected.
	 */
	private void setSelectedStep(final GStep step) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				int rowIndex = ((StepsTableModel) DirectionsResponseComponent.this.stepsTable.getModel()).data.indexOf(step);
				int selectedRow = DirectionsResponseComponent.this.stepsTable.convertRowIndexToModel(DirectionsResponseComponent.this.stepsTable.getSelectedRow());
				if (rowIndex > -1 && selectedRow != rowIndex) {
					GUILib.selectAndScrollTo(rowIndex,
							DirectionsResponseComponent.this.stepsTable,
							DirectionsResponseComponent.this.stepTableScroll,
							false);
				}
			}
		});
	}

	/**
	 * Three cases: null clears everything, OK fills the totals and table, any other status clears
	 * the totals and table and shows a message.
	 */
	private void setDirectionsResponse(final GDirectionsResponse response) {
		if (response == null) {
			((StepsTableModel) this.stepsTable.getModel()).setData(new LinkedList<GStep>());
			this.distance.setText("");
			this.duration.setText("");
			this.summary.setText("");
		} else if (response.getStatus() == GStatus.OK) {
			// отобразить маршрут
			GRoute route = response.getRoutes().iterator().next(); // за основу
																	// берем
																	// первый
																	// маршрут
																	// из
																	// списка
			int routeMeters = 0;
			int routeSeconds = 0;
			List<GStep> steps = new LinkedList<GStep>();
			// Legs are summed and their steps joined in leg order into one table, e.g. legs of
			// 1200 m and 800 m give 2000 m.
			for (GLeg leg : route.getLegs()) {
				routeMeters += leg.getDistance().getValue();
				routeSeconds += leg.getDuration().getValue();
				steps.addAll(leg.getSteps());
			}

			this.summary.setText(route.getSummary());

			// Rounded to whole kilometres, half up: 1499 m shows "0 км"? No: 1499 / 1000.0 = 1.499
			// rounds to 1, 1500 m rounds to 2. The same rounded value is written back into the
			// response.
			this.distance.setText(Math.round(routeMeters / 1000.0) + " км");
			response.setDistance((int) Math.round(routeMeters / 1000.0));
			this.duration.setText(TimeLib.toDate(routeSeconds));

			((StepsTableModel) this.stepsTable.getModel()).setData(steps);
		} else if (response.getStatus() != GStatus.OK) {
			// отобразить описание ошибки
			((StepsTableModel) this.stepsTable.getModel()).setData(new LinkedList<GStep>());
			this.distance.setText("");
			this.duration.setText("");

			// A status with no branch here leaves the summary showing its previous text.
			if (response.getStatus() == GStatus.OVER_QUERY_LIMIT) {
				this.summary.setText("Превышен лимит запросов");
			} else if (response.getStatus() == GStatus.NOT_FOUND) {
				this.summary.setText("Начальная или конечня точка маршрута не найдена");
			} else if (response.getStatus() == GStatus.INVALID_REQUEST) {
				this.summary.setText("Неверный запрос");
			} else if (response.getStatus() == GStatus.REQUEST_DENIED) {
				this.summary.setText("Запрос отклонен сервером");
			} else if (response.getStatus() == GStatus.MAX_WAYPOINTS_EXCEEDED) {
				this.summary.setText("Слишком много промежуточных пунктов");
			} else if (response.getStatus() == GStatus.MAX_WAYPOINTS_EXCEEDED) {
				this.summary.setText("Слишком много промежуточных пунктов");
			} else if (response.getStatus() == GStatus.UNKNOWN_ERROR) {
				this.summary.setText("Неизвестная ошибка. Повторите запрос");
			}
		}
	}

	/**
	 * Read-only field used for the distance and duration totals.
	 */
	private static JTextField createTextField() {
		JTextField tf = new JTextField();

		tf.setEditable(false);

		return tf;
	}

	private void initTable() {
		this.stepsTable = new JTable();
		this.stepsTable.setModel(new StepsTableModel());
		this.stepsTable.setAutoCreateColumnsFromModel(true);
		this.stepsTable.setRowSelectionAllowed(true);
		// Fixed row height, since the HTML renderer does not resize rows.
		this.stepsTable.setRowHeight(23);
		this.stepsTable.setDragEnabled(false);
		this.stepsTable.getTableHeader().setReorderingAllowed(false);
		this.stepsTable.getColumnModel().getColumn(0).setMaxWidth(80);
		this.stepsTable.getColumnModel().getColumn(1).setMaxWidth(80);
		// Instructions arrive wrapped in html tags and are drawn by HTMLCellRenderer.
		this.stepsTable.getColumnModel().getColumn(2).setCellRenderer(new HTMLCellRenderer());
		// Single selection, so getSelectedRow names the one chosen step.
		this.stepsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.stepsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events while the selection is being dragged, so only the
				// final row is reported.
				if (!DirectionsResponseComponent.this.stepsTable.getSelectionModel().getValueIsAdjusting()) {
					int selectedRow = DirectionsResponseComponent.this.stepsTable.convertRowIndexToModel(DirectionsResponseComponent.this.stepsTable.getSelectedRow());
					// With no row selected the index is -1 and nothing is forwarded.
					if (selectedRow > -1) {
						GStep step = ((StepsTableModel) DirectionsResponseComponent.this.stepsTable.getModel()).data.get(selectedRow);
						if (DirectionsResponseComponent.this.listener != null) {
							DirectionsResponseComponent.this.listener.stepSelected(step);
						}
					}
				}
			}
		});
	}

	/**
	 * Read-only table model over a list of steps, rebuilt wholesale by setData rather than edited
	 * row by row.
	 */
	private class StepsTableModel
			extends
				DefaultTableModel {

		/**
		 * Kept as the list the caller passed, not a copy.
		 */
		List<GStep>					data				= new LinkedList<GStep>();

		public StepsTableModel() {

		}

		@Override
		public String getColumnName(int column) {
			return DirectionsResponseComponent.columns[column];
		}

		@Override
		public int getColumnCount() {
			return DirectionsResponseComponent.columns.length;
		}

		@Override
		public int getRowCount() {
			if (this.data != null) {
				return data.size();
			}
			return 0;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// указание ячеек пригодных для редактирования
			return false;
		}

		/**
		 * Distance and duration come from the step's display text; instructions are wrapped so
		 * Swing renders their markup.
		 */
		@Override
		public Object getValueAt(int row, int column) {
			GStep step = data.get(row);
			if (column == 0) {
				return step.getDistance().getText();
			}
			if (column == 1) {
				return step.getDuration().getText();
			}
			if (column == 2) {
				return "<html>" + step.getInstructions() + "</html>";
			}
			return null;
		}

		/**
		 * Left empty so the superclass cannot store values; every cell is read from data.
		 */
		@Override
		public void setValueAt(Object aValue,
				int row,
				int column) {
			// чтобы не дать возможность методу setValueAt()
			// из суперкласса менять значения ячеек таблицы
		}

		/**
		 * The swap and fireTableDataChanged run together on the event thread, so the table never
		 * counts rows from one list and reads them from another.
		 */
		public void setData(final List<GStep> data) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					StepsTableModel.this.data = data;
					StepsTableModel.this.fireTableDataChanged();
				}
			});
		}
	}

	/**
	 * Builds a new non-editable HTML JTextPane for each cell, with the table's selection
	 * background when the row is selected.
	 */
	private class HTMLCellRenderer
			extends
				DefaultTableCellRenderer {

		public HTMLCellRenderer() {

		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {

			JTextPane textPane = new JTextPane();
			textPane.setEditable(false);
			textPane.setContentType("text/html");
			textPane.setText((String) value);
			textPane.setBackground(isSelected
					? DirectionsResponseComponent.this.stepsTable.getSelectionBackground()
					: DirectionsResponseComponent.this.stepsTable.getBackground());

			return textPane;
		}

	}

	/**
	 * Stops model updates and row-selection forwarding; pairs with init on the same model.
	 */
	@Override
	public void destroy(JXMapViewer map,
			final RouteFinderModel model) {
		model.removeModelListener(this);
		this.listener = null;
	}

	/**
	 * Must be called before selections reach the model; until then listener is null.
	 */
	@Override
	public void init(JXMapViewer map,
			final RouteFinderModel model) {
		model.addModelListener(this);

		this.listener = new DirectionsStepSeletionListener() {
			@Override
			public void stepSelected(GStep step) {
				model.setParam(Param.GSTEP_SELECTED,
						step);
			}
		};
	}

	/**
	 * Handles updated params in the order given; parameters other than these two are ignored.
	 */
	@Override
	public void paramsUpdated(final Map<Param, Object> params,
			Param... updatedParams) {

		for (Param param : updatedParams) {

			if (param == Param.GDIRECTIONS_RESPONSE) {
				GDirectionsResponse response = (GDirectionsResponse) params.get(Param.GDIRECTIONS_RESPONSE);

				setDirectionsResponse(response);
			} else if (param == Param.GSTEP_SELECTED) {

				GStep step = (GStep) params.get(Param.GSTEP_SELECTED);

				setSelectedStep(step);
			}
		}

	}

}
