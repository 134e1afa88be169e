/*
 * Builds a form panel that shows, as a bar chart, how many passengers a chosen vehicle carried on
 * each day between two dates. init lays out a row of vehicle, date and apply controls above a
 * chart panel, then starts InitTask, which loads vehicles off the event thread and fills the combo
 * box on it. Pressing apply disables the button and starts ApplyTask, which reads the controls on
 * the event thread and queries the database in the background. ApplyTask then hands the new series
 * and axis ranges back to the event thread and re-enables the button. Dragging the chart pans the
 * shared time axis within the data range.
 */
package com.ixvator.admp.passchart;

import com.ixvator.admp.CA;
import com.ixvator.admp.chart.util.MyMouseWheelHandler;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleGroup;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.admp.util.TimeLib;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.compiere.apps.form.FormFrame;
import org.compiere.apps.form.FormPanel;
import org.compiere.apps.form.VSQLProcess;
import org.compiere.grid.ed.VDate;
import org.compiere.swing.CButton;
import org.compiere.swing.CComboBox;
import org.compiere.swing.CLabel;
import org.compiere.swing.CPanel;
import org.compiere.util.CLogger;
import org.compiere.util.DisplayType;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

public class PassangersChart extends CPanel implements FormPanel
{
    private static CLogger log = CLogger.getCLogger (VSQLProcess.class);

    private int m_WindowNo;
    private JFrame m_frame;

    private CComboBox vehicle;
    
    private VDate startDate;
    private VDate finishDate;
    private CButton apply;
    
    /**
     * The X pixel and the visible domain range are captured on mouse press, and mouseDragged
     * measures each pan from them, so every drag event sets the window from the total movement
     * since the press.
     */
    private int chartPressedX;
    private Range chartCurrentAxisRange;
    
    /**
     * Single-series dataset behind the bar plot; ApplyTask replaces its series on the event
     * thread.
     */
    private TimeSeriesCollection passangersData;
    private NumberAxis passangersAxis;
    private DateAxis compoundTimeAxis;
    
    /**
     * Used only by the tooltip generator to print the day of a bar.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    private JPanel chartPanel;
    
    private static final String passChartDescription = "Количество пассажиров, перевезенных за день";

    /**
     * Disposes the hosting frame only when init was given one; clearing the field makes a second
     * call do nothing.
     */
    public void dispose()
    {
        if (m_frame != null)
            m_frame.dispose();

        m_frame = null;
    }

    public void init (int WindowNo, FormFrame frame)
    {
    	CA.ca();
    	
    	// The initial delay is a global ToolTipManager setting, so it affects every tooltip in the
    	// application, not just the chart's.
    	ToolTipManager.sharedInstance().setInitialDelay(300);

        m_WindowNo = WindowNo;
        this.setLayout(new BorderLayout());
                
        this.add(initTopPanel(), BorderLayout.NORTH);
        chartPanel = initChartPanel();
        this.add(chartPanel, BorderLayout.CENTER);
        
        this.setPreferredSize(new Dimension(900, 500));
        // With a null frame, as TestChart passes, the panel is not added anywhere and the caller
        // must place it itself.
        if( frame != null )
        {
        	frame.setJMenuBar(null);
            frame.setTitle("График пассажиропотока (ver. 0.925.b)");
            m_frame = frame;
            m_frame.getContentPane().add(this, BorderLayout.CENTER);
        }
        
        // Vehicles load off the event thread; until the results are posted the combo box is empty,
        // and apply would report that no vehicle is selected.
        new InitTask().start();
    }
    
    private JPanel initTopPanel()
    {
    	CPanel topPanel = new CPanel();
    	
    	CLabel chartLabel = new CLabel("График пассажиропотока для ");
    	vehicle = new CComboBox();
    	CLabel fromLabel = new CLabel("c");    	
    	startDate = new VDate(DisplayType.Date);
    	startDate.setPreferredSize(new Dimension(150, 20));
    	CLabel untilLabel = new CLabel("по");    	
    	finishDate = new VDate(DisplayType.Date);
    	finishDate.setPreferredSize(new Dimension(150, 20));
    	apply = new CButton("Применить");
    	apply.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The button stays disabled until ApplyTask's doFinish re-enables it, so this
				// button can start only one query at a time.
				apply.setEnabled(false);
				new ApplyTask().start();
			}    		
    	});
    	
    	topPanel.setLayout(new GridBagLayout());
    	// x++ places the seven components left to right in one row; the combo box has weight 2 and
    	// each date field has 1, so extra width is shared 2:1:1 among them.
    	int x = 0;
    	topPanel.add(chartLabel, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 2), 0, 0));
    	topPanel.add(vehicle, new GridBagConstraints(x++, 0, 1, 1, 2.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 5, 2), 0, 0));
    	topPanel.add(fromLabel, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 2, 5, 2), 0, 0));
    	topPanel.add(startDate, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 5, 2), 0, 0));
    	topPanel.add(untilLabel, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 2, 5, 2), 0, 0));
    	topPanel.add(finishDate, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 5, 2), 0, 0));
    	topPanel.add(apply, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 2, 5, 5), 0, 0));

    	return topPanel;    	
    }
        
    private JPanel initChartPanel()
    {
        passangersData = new TimeSeriesCollection(new TimeSeries(passChartDescription));
        
        // 0.05 is the margin: the fraction trimmed from each bar's width.
        XYBarRenderer renderer1 = new XYBarRenderer(0.05);
        renderer1.setToolTipGenerator(new XYToolTipGenerator()
    	{			
			public String generateToolTip(final XYDataset dataset, final int series, final int item)
			{
				final Number x = dataset.getX(series, item);
				final Number y = dataset.getY(series, item);
				final StringBuilder sb = new StringBuilder("Кол-во пассажиров: ");
				sb.append(y.intValue());
				sb.append(" Дата: ");
				// A time series dataset reports X as a millisecond instant held in a Long, hence
				// the cast.
				sb.append(dateFormat.format(new Date(((Long) x).longValue())));
				return sb.toString();
			}
    	});
        
        passangersAxis = new NumberAxis("Кол-во пассажиров");
        passangersAxis.setAutoRange(true);
        
        // The domain axis is null here because the combined plot below supplies the shared date
        // axis.
        XYPlot passangersPlot = new XYPlot(passangersData, null, passangersAxis, renderer1);
        passangersPlot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
        
        compoundTimeAxis = new DateAxis("Время");
        compoundTimeAxis.setDateFormatOverride(new SimpleDateFormat("yyyy-MM-dd"));
        CombinedDomainXYPlot plot = new CombinedDomainXYPlot(compoundTimeAxis);
        plot.add(passangersPlot, 1);
        plot.setOrientation(PlotOrientation.VERTICAL);

        JFreeChart chart = new JFreeChart(plot);
        
        ChartPanel panel = new ChartPanel(chart, true, true, true, true, true);
        // Built-in zooming is off; wheel events go to MyMouseWheelHandler, and dragging pans
        // through the listeners below.
        panel.setRangeZoomable(false);
        panel.setDomainZoomable(false);
        panel.setMouseZoomable(false);
        panel.setMouseWheelEnabled(false);        
        panel.addMouseWheelListener(new MyMouseWheelHandler(panel));
        panel.setPreferredSize(new Dimension(500, 270));
        
        panel.addMouseListener(new MouseAdapter()
		{					
			@Override
			public void mousePressed(MouseEvent e)
			{				
				panel.setCursor(new Cursor(Cursor.MOVE_CURSOR));
				chartPressedX = e.getX();
				chartCurrentAxisRange = panel.getChart().getXYPlot().getDomainAxis().getRange();
			}
			
			@Override
			public void mouseReleased(MouseEvent e)
			{				
				panel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			
			@Override
			public void mouseExited(MouseEvent e)
			{	
				// Restores the cursor if the pointer leaves the panel during a drag.
				if( panel.getCursor().getType() != Cursor.DEFAULT_CURSOR )
					panel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
        
        panel.addMouseMotionListener(new MouseMotionListener()
		{
			
			@Override
			public void mouseMoved(MouseEvent e)
			{

			}
			
			@Override
			public void mouseDragged(MouseEvent e)
			{
				// Converts the pixel drag into axis units using the ratio of visible range to plot
				// width. For example, a 500 px plot showing 10 days and dragged 50 px to the right
				// shifts by 1 day. The window moves the opposite way, to earlier dates, so the
				// content follows the pointer.
				final int deltaX = e.getX() - chartPressedX;
				final double plotWidth = panel.getChartRenderingInfo().getPlotInfo().getPlotArea().getWidth();
				final double currentAxisWidth = chartCurrentAxisRange.getUpperBound() - chartCurrentAxisRange.getLowerBound();
				final int absDeltaX = Math.abs(deltaX);
				final double absAxisShift = absDeltaX * currentAxisWidth / plotWidth;
				final double axisShift = Math.signum(deltaX) * absAxisShift;
				
				double newAxisStartPoint = chartCurrentAxisRange.getLowerBound() - axisShift;				
				double newAxisFinishPoint = newAxisStartPoint + currentAxisWidth;
				
				final Range dataRange = panel.getChart().getXYPlot().getDataRange(panel.getChart().getXYPlot().getDomainAxis());
				// Without data there is no range to clamp against, so the drag does nothing.
				if( dataRange == null )
					return;
				
				// keep the visible window within the data range while panning
				if( newAxisStartPoint < dataRange.getLowerBound() )
				{
					// The window width is kept: if data starts at day 0 and the new start is day
					// -2, the start becomes day 0 and the end becomes day 0 plus the width.
					newAxisStartPoint = Math.max(newAxisStartPoint, dataRange.getLowerBound());					
					newAxisFinishPoint = newAxisStartPoint + currentAxisWidth;
				}
				else if( newAxisFinishPoint > dataRange.getUpperBound() )
				{
					// Mirrors the lower case: the end is pinned to the last data point and the
					// start moves back by the width.
					newAxisFinishPoint = Math.min(newAxisFinishPoint, dataRange.getUpperBound());
					newAxisStartPoint = newAxisFinishPoint - currentAxisWidth;
				}
				
				panel.getChart().getXYPlot().getDomainAxis().setRange(new Range(newAxisStartPoint, newAxisFinishPoint));
			}
			
		});
        
        return panel;
    }
    
    /**
     * Gathers the vehicles of every group returned by DBProvider.getVehicleGroups and sorts them
     * by their natural order. It adds them to the combo box model on the event thread, because
     * Swing models are changed there.
     */
    private class InitTask extends Thread
    {    	
		public void run()
		{
			try
			{
				final Set<VehicleGroup> vehicleGroups = DBProvider.getVehicleGroups(480);
				final List<Vehicle> vehicles = new LinkedList<Vehicle>();
				for(final VehicleGroup group : vehicleGroups )
				{
					vehicles.addAll(group.getVehicles());
				}				
				Collections.sort(vehicles);						
				
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						for( final Vehicle v : vehicles )
							((DefaultComboBoxModel) vehicle.getModel()).addElement(v);
					}
				});				
			} catch (Exception e)
			{
				e.printStackTrace();
				// On any failure the combo box stays empty and the user sees an error dialog.
				showError("Не удалось загрузить список транспортных средств");
			}
		}
    }

	/**
	 * Can be called from any thread, because the dialog is shown later on the event thread,
	 * parented to this panel.
	 */
	private void showError(final String message)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(PassangersChart.this, message, "Ошибка",
                    JOptionPane.ERROR_MESSAGE);
			}
		});
	}
    
    /**
     * One run of the apply action: it copies the inputs, validates them, queries the database and
     * publishes the result. Every path through run ends in doFinish, which re-enables the button.
     */
    private class ApplyTask extends Thread
    {
    	private TimeSeries passangerSeries;
    	private final Vehicle veh;
    	private Timestamp start;
    	private Timestamp finish;

		// Created on the event thread, so the Swing fields are read and set here.
		public ApplyTask()
		{
			veh = (Vehicle) vehicle.getSelectedItem();
						
			start  = startDate.getTimestamp();
			finish = finishDate.getTimestamp();
			
			// When both dates are empty, the fields are set to now and to three days earlier (3 ×
			// 86,400,000 ms) and then read again, so the timestamps match what the fields show. If
			// only one date is empty, run rejects it.
			if( start == null && finish == null )
			{
				finishDate.setValue(new Date());
				Date startD = new Date();
				startD.setTime(System.currentTimeMillis() - 3 * 86400000l);
				startDate.setValue(startD);
				start  = startDate.getTimestamp();
				finish = finishDate.getTimestamp();
			}
		}
		
		@Override
		public void run()
		{
			// Checks run in the order vehicle, start, finish, then date order. The first failure
			// shows its message and returns without a query, leaving passangerSeries null so the
			// chart keeps its previous data.
			if( veh == null )
			{
				showError("Транспортное средство не выбрано");
				doFinish();
				return;
			}
			
			if( start == null )
			{
				showError("Начальная дата не задана");
				
				doFinish();
				return;
			}
			
			if( finish == null )
			{
				showError("Конечная дата не задана");
				doFinish();
				return;
			}
			
			if( finish.before(start) )
			{
				showError("Конечная дата должна быть больше начальной");
				doFinish();
				return;
			}
			
			PreparedStatement passangersStmt = null;
			ResultSet passangersResult = null;
           	try
			{	
           		String sql = DBProvider.getSQLQuery("/com/ixvator/admp/passchart/selectPassangersByDate.sql");
           		// The placeholder gets the local offset at the start in hours, e.g. 10,800,000 ms / 3,600,000
           		// gives 3.
           		sql = sql.replaceAll("\\(:GMT_LOCAL_TIMEDIFF:\\)", String.valueOf(TimeZone.getDefault().getOffset(start.getTime()) / (60 * 60 * 1000)));           		
           		
				passangersStmt = DBProvider.prepareStatement( sql, null );
				
				// Parameters in order: the vehicle's object ID, then the start and finish
				// converted with TimeLib.toGMT.
				passangersStmt.setLong(1, veh.getObjID());
				passangersStmt.setTimestamp(2, new Timestamp(TimeLib.toGMT(start.getTime())));
				passangersStmt.setTimestamp(3, new Timestamp(TimeLib.toGMT(finish.getTime())));
										
				passangersResult = passangersStmt.executeQuery();
			
				passangerSeries = new TimeSeries(passChartDescription);
				
				// These starting values keep the axis lower bound at or below 0 and the upper
				// bound at 31 or more; for example, counts 5 and 12 give a range of 0 to 42.
				int minPass = 0;
				int maxPass = 1;
				
				while( passangersResult.next() )
				{
					final int passAmount = passangersResult.getInt(1);
					minPass = Math.min(minPass, passAmount);
					maxPass = Math.max(maxPass, passAmount);
					final Date passDate = passangersResult.getDate(2);
					// Rows are keyed by day, so a later row for the same day replaces the earlier
					// one.
					passangerSeries.addOrUpdate( new Day( new Date(passDate.getTime()) ), passAmount );
				}
				
				final int minAxis = minPass;
				final int maxAxis = maxPass + 30;
				final Date rangeStart = start;
				final Date rangeEnd = finish;
				// The axis ranges are set on the event thread; doFinish swaps in the series
				// itself.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						passangersAxis.setRange(minAxis, maxAxis);
						compoundTimeAxis.setRange( rangeStart, rangeEnd );						
					}
				});
			}
			catch(Exception e)
			{
				e.printStackTrace();
				showError("Ошибка при построении графика: " + e);
			}
			finally
			{
				// The result set and statement are closed whether the query succeeded or failed,
				// before doFinish runs.
				DBProvider.close(passangersResult, passangersStmt);
			}
			
			doFinish();
		}
		
		/**
		 * Swaps in the new series only if run got as far as creating it, and re-enables the apply
		 * button in every case.
		 */
		private void doFinish()
		{
			SwingUtilities.invokeLater(new Runnable()
			{						
				public void run()
				{
					if( passangerSeries != null )
					{
						// Removing the old series first keeps the collection at exactly one
						// series.
						passangersData.removeAllSeries();
						passangersData.addSeries(passangerSeries);
					}					
					apply.setEnabled(true);
				}
			});
		}
    }
}
