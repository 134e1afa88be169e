/*
 * Shows the refuelment stops of one vehicle as a read-only table. The stops come from the track
 * activities held in an MModel, and a combo box picks the vehicle. When the model reports
 * TRACK_DATA_ACTIVITIES, paramsUpdated rebuilds the combo on the event thread and selects the
 * first vehicle. The combo's listener then keeps only that vehicle's VehicleRefuelment entries,
 * refills the table and writes the vehicle back as TRACK_MODE_SELECTED_VEHICLE. Selecting a row
 * stores the refuelment as TRACK_MODE_SELECTED_ACTIVITY and centers the map on it, while a double
 * click opens one shared chart window. The listeners read the model field, so init must run before
 * the table or combo is used.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.MModel.Param;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleActivity;
import com.ixvator.admp.map.data.VehicleRefuelment;
import com.ixvator.admp.petrolchart.PetrolVSVelocityChart;
import com.ixvator.admp.util.TimeLib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.swing.CLabel;
import org.compiere.swing.CPanel;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * Панель с таблицей заправок
 */
public class TrackRefuelmentTableView extends CPanel implements MView, MModelListener {
	private static final Log log = LogFactory.getLog(TrackRefuelmentTableView.class);
	/**
	 * Column headers; their order matches the column indexes in getValueAt, and their count sets
	 * how many columns get the custom renderer.
	 */
	private static final String columns[] = new String[] {
		"Начало", 
		"Окончание", 
		"Длительность",
		"Кол-во топлива, л"};
	private MModel model;
	/**
	 * Shared by the table cells and the chart window title for start and finish timestamps.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("D HH:mm:ss");
	private static final NumberFormat nf = NumberFormat.getInstance();
	private JTable table;
	/**
	 * Activities per vehicle as last read from TRACK_DATA_ACTIVITIES; null until the first such
	 * update, and the combo only ever holds keys of this map.
	 */
	private Map<Vehicle, List<VehicleActivity>> activities;
	private JComboBox vehicleCombo = new JComboBox();
	/**
	 * Created on the first double click and reused afterwards, so later double clicks refill the
	 * same window instead of opening new ones.
	 */
	private ChartFrame chartFrame;
	private JScrollPane tableScroller;
	static {
		nf.setMaximumFractionDigits(3);
		nf.setGroupingUsed(true);
	}
	
	/**
	 * Конструктор 
	 */
	public TrackRefuelmentTableView() {
		// инициализация таблицы
		table = new JTable();
		table.setModel(new TrackRefuelmentTableModel());
		table.setAutoCreateColumnsFromModel(true);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.setDragEnabled(false);
		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		// The renderer goes on every column so that selection and fuel-decrease shading cover the
		// whole row.
		for (int i = 0; i < columns.length; i++)
			table.getColumnModel().getColumn(i).setCellRenderer(new ColorCellRenderer());
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int rowIndex = table.getSelectedRow();
				if (rowIndex > -1) {
					// Converts the view index to a model index so a sorted view still picks the
					// matching refuelment.
					rowIndex = table.convertRowIndexToModel(rowIndex);
					VehicleActivity activity = ((TrackRefuelmentTableModel) table.getModel()).data.get(rowIndex);
					// если выбран этот же пункт повторно, сдвигать карту не надо
					if ((activity instanceof VehicleRefuelment) && !activity.equals(model.getParam(Param.TRACK_MODE_SELECTED_ACTIVITY))) {
						VehicleRefuelment refuelment = (VehicleRefuelment) activity;
						GeoPosition location = refuelment.getLocation();
						// The activity is stored before the map is moved; rows that are not
						// refuelments are ignored entirely.
						model.setParam(Param.TRACK_MODE_SELECTED_ACTIVITY, activity);
						model.setMapCenterPosition(location);
					}
				}
			}
		});
		// обработка событий комбо
		vehicleCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Vehicle vehicle = (Vehicle) vehicleCombo.getSelectedItem();
				// A vehicle with no entry in the map gets an empty list, so the table is cleared
				// rather than failing.
				List<VehicleActivity> data = activities.get(vehicle);
				if (data == null)
					data = new LinkedList<VehicleActivity>();
				((TrackRefuelmentTableModel) table.getModel()).data = getStopsWithFuelChanges(data);
				((TrackRefuelmentTableModel) table.getModel()).fireTableDataChanged();
				// Records the choice under the same parameter that paramsUpdated reacts to by
				// selecting the vehicle in the combo.
				model.setParam(Param.TRACK_MODE_SELECTED_VEHICLE, vehicle);
			}
		});
		// обработка событий клика по таблице
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// -1 means the click hit no row, for example empty space below the last row.
				int row = table.rowAtPoint(e.getPoint());
				if (row > -1) {
					VehicleRefuelment refuelment = (VehicleRefuelment) ((TrackRefuelmentTableModel) table.getModel()).data.get(row);
					// Unlike the selection listener, this sets the activity on every click,
					// including repeated clicks on the same row, and does not move the map.
					model.setParam(Param.TRACK_MODE_SELECTED_ACTIVITY, refuelment, true);
					if (e.getClickCount() >= 2) {
						if (chartFrame == null)
							chartFrame = new ChartFrame();
						chartFrame.showData(refuelment);
					}
				}
			}
		});
		// лейауты
		setLayout(new GridBagLayout());
		// Row 0 holds the label and the combo; only the combo's column gets horizontal weight.
		add(new CLabel("Транспортное средство:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		add(vehicleCombo, new GridBagConstraints(1, 0, 1, 1, 1, 0,  
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
		tableScroller = new JScrollPane(table);
		// The table spans both columns and takes all extra space in both directions.
		add(tableScroller, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, 
				GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));
	}
	
	@Override
	public void destroy(JXMapViewer map, MModel model) {
		// The field is cleared, and the listener is removed from the model that is passed in.
		this.model = null;
		model.removeMModelListener(this);
	}

	@Override
	public void init(JXMapViewer map, MModel model) {
		this.model = model;
		model.addMModelListener(this);
	}

	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		// One call may carry several parameters, and each is handled on its own; LOADING_DATA and
		// TRACK_MODE_SELECTED_ACTIVITY are accepted but have no effect here.
		for (Param param : updatedParams)

			if (param == Param.LOADING_DATA) {
			}

			else if (param == Param.TRACK_DATA_ACTIVITIES) {
				// The value is cast unchecked to the vehicle map; the combo model is built here
				// and handed to the combo only inside invokeLater.
				activities = (Map<Vehicle, List<VehicleActivity>>) model.getParam(Param.TRACK_DATA_ACTIVITIES);
				// формируем модель списка ТС
				final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
				for (Entry<Vehicle, List<VehicleActivity>> entry : activities.entrySet())
					comboModel.addElement(entry.getKey());
				// заносим её в комбо в потоке обработки событий
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						vehicleCombo.setModel(comboModel);
						// setSelectedIndex(0) makes the combo fire its action event, whose
						// listener fills the table for the first vehicle; with no vehicles there
						// is nothing to select, so the table is emptied directly.
						if (activities.size() > 0)
							vehicleCombo.setSelectedIndex(0);
						else {
							((TrackRefuelmentTableModel) table.getModel()).data = new LinkedList<VehicleActivity>();
							((TrackRefuelmentTableModel) table.getModel()).fireTableDataChanged();
						}
					}
				});
			}

			else if (param == Param.TRACK_MODE_SELECTED_VEHICLE){
				final Vehicle vehicle = (Vehicle) model.getParam(Param.TRACK_MODE_SELECTED_VEHICLE);
				if (vehicle != null) {
					// The selection is applied only once the combo has items, and it is always
					// made on the event thread.
					if (vehicleCombo.getModel().getSize() > 0)
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								vehicleCombo.setSelectedItem(vehicle);
							}
						});
				}
			}
		else if (param == Param.TRACK_MODE_SELECTED_ACTIVITY){
				
			}
	}
	
	/**
	 * Модель таблицы заправок транспортного средства
	 */
	private class TrackRefuelmentTableModel extends DefaultTableModel {
		
		/**
		 * Данные таблицы
		 */
		List<VehicleActivity> data = new LinkedList<VehicleActivity>();

		/**
		 * Конструктор
		 */
		public TrackRefuelmentTableModel() {
			super();
		}
		
		@Override
		public String getColumnName(int column) {
			return columns[column];
		}
		
		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public int getRowCount() {
			if (data != null)
				return data.size();
			else
				return 0;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// The cast holds because data is only ever filled by getStopsWithFuelChanges or with
			// empty lists.
			VehicleRefuelment dao = (VehicleRefuelment) data.get(row);
			if (column == 0)
				return dateFormat.format(dao.getStart());
			else if (column == 1)
				return dateFormat.format(dao.getFinish());
			else if (column == 2)
				return TimeLib.formatTime(dao.getFinish().getTime() - dao.getStart().getTime());
			else if (column == 3)
				return dao.getFuelChange();
			return null;
		}
		
		@Override
		public void setValueAt(Object aValue, int row, int column) {
		}

		/**
		 * Together with the empty setValueAt, this keeps every cell read-only.
		 */
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}
	
	/**
	 * Рендерер ячеек таблицы: подсвечивает выделенную строку
	 * и строки с уменьшением топлива, выравнивает текст по центру
	 */
	private class ColorCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);
    		// Selected rows get translucent red (alpha 100 of 255), unselected rows with a
    		// negative fuel change get light gray, and the rest get the table background.
    		VehicleRefuelment dao = (VehicleRefuelment) ((TrackRefuelmentTableModel) table.getModel()).data.get(row);
            if (isSelected)
        		component.setBackground(new Color(255, 0, 0, 100));
            else {
            	// The background is reset explicitly because one renderer component paints every
            	// cell and would otherwise keep the previous cell's color.
            	if (dao.getFuelChange() < 0)
                	component.setBackground(Color.LIGHT_GRAY);
                else
                	component.setBackground(table.getBackground());
            }
            setHorizontalAlignment(SwingConstants.CENTER);
            return component;
        }
	};

	/**
	 * Получение и возврат массива остановок, на которых зафиксированы 
	 * изменения уровней топлива
	 * @param activities массив данных о действиях ТС
	 * @return список заправок из переданных действий
	 */
	private List<VehicleActivity> getStopsWithFuelChanges(List<VehicleActivity> activities) {
		// Keeps only VehicleRefuelment instances, in input order, in a new list and leaves the
		// input unchanged; empty input gives an empty list.
		List<VehicleActivity> refuelments = new LinkedList<VehicleActivity>();
		for (VehicleActivity activity : activities) {
			if (activity instanceof VehicleRefuelment) 
				refuelments.add(activity);
		}
		return refuelments;
	}
	
	/**
	 * Фрейм, содержащий одиночный график расхода топлива
	 */
	private class ChartFrame extends JFrame {
		
		private PetrolVSVelocityChart chart;
		
		public ChartFrame() {
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			setTitle("График топлива");
			// инициализация графика
			chart = new PetrolVSVelocityChart();
			chart.initPanel(true);
			// лейауты
			getContentPane().add(chart, BorderLayout.CENTER);
			// прочее
			pack();
			// A null reference centers the window on the screen.
			setLocationRelativeTo(null);
		}
		
		void showData(VehicleRefuelment refuelment) {
			// The title joins the fuel change, the letter л and the formatted start; a change of
			// 40.5 shows 40.5л before the start time.
			setTitle(new StringBuilder("График топлива - заправка ")
				.append(refuelment.getFuelChange())
				.append("л ").append(dateFormat.format(refuelment.getStart())).toString());
			// The chart range is widened by 1000 ms on each side of the refuelment, so its start
			// and finish fall inside the plotted interval.
			chart.show(refuelment.getVehicle(), 
					new Date(refuelment.getStart().getTime() - 1000),
					new Date(refuelment.getFinish().getTime() + 1000));
			setVisible(true);
			// Brings a reused window to the front when it is already open behind others.
			toFront();
		}
	}
}
