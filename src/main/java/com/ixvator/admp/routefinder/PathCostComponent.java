/*
 * Swing panel that works out and shows the cost of the currently routed trip. It gets a directions
 * response through paramsUpdated and hands it to PathCompute. Whenever PathCompute says it can
 * compute, computeResult reads eleven numeric fields into a fixed-order array and writes the
 * returned text into the read-only total field. PathCompute reports the per-category breakdown
 * back through pathComputeUpdated, which rebuilds the "Результат" table on the event thread.
 * Recomputation is triggered by the two-ways checkbox, by Enter or a changed value in any
 * parameter field, and by a fetched euro rate; init must run before any HIDE_PATH_COST event,
 * since that branch reads the stored model.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.routefinder.CurrencyXMLParser.ParseResult;
import com.ixvator.admp.routefinder.RouteFinderModel.Param;
import com.ixvator.admp.routefinder.RouteFinderModel.SwitchPathCost;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;

/**
 * Acts as three kinds of listener at once: a model listener for route and visibility changes, a
 * component with an init/destroy life cycle, and the callback target of its own PathCompute for
 * breakdown rows.
 */
public class PathCostComponent extends javax.swing.JPanel implements RouteFinderModelListener, RouteFinderComponent,
        PathComputeListener {

    private static final Log log = LogFactory.getLog(PathCostComponent.class);

    public static final String[] countriesRussianNames = new String[] { "Польша", "Молдавия", "Беларусь", "Венгрия",
            "Словакия", "Румыния", };

    /**
     * Headers for the breakdown table: category, price and an unnamed unit column. They are reused
     * when pathComputeUpdated replaces the data, so every row PathCompute sends must have these
     * three cells in this order.
     */
    private static final String columns[] = { "Категория", "Цена", "", };

    private RouteFinderModel model;

    /**
     * The listeners attached by createEditableTextField read pathCompute, result and twoWays only
     * when an event fires. These field initializers can therefore run before those fields are
     * assigned further down.
     */
    private JFormattedTextField perDiemUkr = createEditableTextField();
    private JFormattedTextField perDiemEurope = createEditableTextField();
    private JFormattedTextField perKilometerSalary = createEditableTextField();
    private JFormattedTextField fuelCostInUkraine = createEditableTextField();
    private JFormattedTextField fuelCostInEurope = createEditableTextField();
    private JFormattedTextField course = createEditableTextField();
    private JFormattedTextField balanceCost = createEditableTextField();
    private JFormattedTextField depreciation = createEditableTextField();
    private JFormattedTextField consumptionOfFuel = createEditableTextField();
    private JFormattedTextField border = createEditableTextField();
    private JFormattedTextField fuelCapacity = createEditableTextField();
    /**
     * Its selection is passed as the twoWays argument on every recomputation, not only when it is
     * toggled.
     */
    private JCheckBox twoWays = new JCheckBox();

    private JButton refreshCourse;

    private JTextField result = createTextField();

    /**
     * Holds the current directions response and the stored parameter defaults, and produces both
     * the total text and the breakdown rows. The constructor registers this panel as its listener.
     */
    private PathCompute pathCompute = new PathCompute();

    private JTabbedPane tabbedPane;

    private JTable table;

    /**
     * Every form row uses the same four-column grid. The label spans columns 0–1, the value sits
     * in column 2 (the only column with horizontal weight, so it absorbs extra width), and a unit
     * label goes in column 3.
     */
    public PathCostComponent() {
        // Registered before any UI is built, so a breakdown callback has the table available once
        // construction ends.
        pathCompute.addPathComputeListener(this);

        JPanel topPanel = new JPanel();
        setLayout(new BorderLayout());
        topPanel.setLayout(new GridBagLayout());
        int row = 0;
        result.setFont(new Font(null, Font.BOLD, 14));
        topPanel.add(
                new JLabel("<html><font size=\"3\"><NOBR>Себестоимость рейса:</NOBR></font></html>"),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        topPanel.add(result, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        topPanel.add(new JLabel("<html><font size=\"3\">грн</font></html>", JLabel.LEFT), new GridBagConstraints(3,
                row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        row++;
        // Toggling recomputes only when PathCompute reports it can. Otherwise the total field
        // keeps its current text until the next route arrives.
        twoWays.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (pathCompute.isComputeAvailable()) {
                    result.setText(computeResult(twoWays.isSelected()));
                }
            }
        });
        topPanel.add(
                new JLabel("<html><font size=\"2\"><NOBR>В обе стороны </NOBR></font></html>", JLabel.RIGHT),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        topPanel.add(twoWays, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        row++;

        tabbedPane = new JTabbedPane();

        JPanel computePanel = initComputePanel();
        table = initTable();

        tabbedPane.addTab("Результат", new JScrollPane(table));
        tabbedPane.addTab("Параметры", computePanel);
        add(topPanel, BorderLayout.NORTH);
        add(tabbedPane, BorderLayout.SOUTH);
    }

    /**
     * Starts with seven zero-priced placeholder rows. Column reordering is turned off because the
     * width limits here and in pathComputeUpdated address the price and unit columns by index 1
     * and 2. Capping them at 50–70 px leaves the rest of the width to the category column.
     */
    private JTable initTable() {
        JTable table = new JTable();
        Object[][] rows = new Object[][] { { "Суточные по Украине", new Double(0), "грн" },
                { "Суточные по Европе", new Double(0), "грн" }, { "Зарплата водителя", new Double(0), "грн" },
                { "Цена укр. топлива", new Double(0), "грн" }, { "Цена евро. топлива", new Double(0), "грн" },
                { "Аммортизация", new Double(0), "грн" }, { "Затраты на границе", new Double(0), "грн" } };
        // Cells are display-only. pathComputeUpdated casts the model back to DefaultTableModel, so
        // any replacement model must stay a subclass of it.
        table.setModel(new DefaultTableModel(rows, columns) {

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

        });
        table.getTableHeader().setReorderingAllowed(false);
        table.getColumnModel().getColumn(1).setMinWidth(50);
        table.getColumnModel().getColumn(1).setMaxWidth(70);
        table.getColumnModel().getColumn(2).setMinWidth(50);
        table.getColumnModel().getColumn(2).setMaxWidth(70);
        return table;
    }

    /**
     * Each row seeds its field from pathCompute.getPrefs(), passing 0 as the fallback, so an
     * absent key starts the field at zero. Every field holds a Number from the start, which keeps
     * the casts in computeResult and focusLost from meeting null.
     */
    private JPanel initComputePanel() {
        JPanel computePanel = new JPanel();
        computePanel.setLayout(new GridBagLayout());
        int row = 0;

        perDiemUkr.setValue(pathCompute.getPrefs().getDouble("PER_DIEM_UKRAINE", 0));
        computePanel.add(
                new JLabel("<html><font size=\"2\"><NOBR>Суточные по Украине:</NOBR></font></html>", JLabel.RIGHT),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(perDiemUkr, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(new JLabel("<html><font size=\"2\">грн/день</font></html>", JLabel.LEFT), new GridBagConstraints(
                3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        row++;

        perDiemEurope.setValue(pathCompute.getPrefs().getDouble("PER_DIEM_EUROPE", 0));
        computePanel.add(
                new JLabel("<html><font size=\"2\"><NOBR>Суточные по Европе:</NOBR></font></html>", JLabel.RIGHT),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(perDiemEurope, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(new JLabel("<html><font size=\"2\">евро/день</font></html>", JLabel.LEFT), new GridBagConstraints(
                3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        row++;

        perKilometerSalary.setValue(pathCompute.getPrefs().getDouble("PER_KILOMETER_SALARY", 0));
        computePanel.add(
                new JLabel("<html><font size=\"2\"><NOBR>Зарплата водителя:</NOBR></font></html>", JLabel.RIGHT),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(perKilometerSalary, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(new JLabel("<html><font size=\"2\">грн/км</font></html>", JLabel.LEFT), new GridBagConstraints(3,
                row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        row++;

        fuelCostInUkraine.setValue(pathCompute.getPrefs().getDouble("FUEL_COST_IN_UKRAINE", 0));
        computePanel.add(
                new JLabel("<html><font size=\"2\"><NOBR>Цена укр. топлива:</NOBR></font></html>", JLabel.RIGHT),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(fuelCostInUkraine, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(new JLabel("<html><font size=\"2\">грн/л</font></html>", JLabel.LEFT), new GridBagConstraints(3,
                row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        row++;

        fuelCostInEurope.setValue(pathCompute.getPrefs().getDouble("FUEL_COST_IN_EUROPE", 0));
        computePanel.add(
                new JLabel("<html><font size=\"2\"><NOBR>Цена евро. топлива:</NOBR></font></html>", JLabel.RIGHT),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(fuelCostInEurope, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(new JLabel("<html><font size=\"2\">евро/л</font></html>", JLabel.LEFT), new GridBagConstraints(3,
                row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        row++;

        // The euro rate row puts the refresh button in column 3 where the other rows have a unit
        // label.
        course.setValue(pathCompute.getPrefs().getDouble("EURO_COURSE", 0));
        computePanel.add(
                new JLabel("<html><font size=\"2\"><NOBR>Курс гривны к евро:</NOBR></font></html>", JLabel.RIGHT),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(course, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        try {
            // getResource with a relative name looks the icon up next to this class's package on
            // the classpath.
            refreshCourse = new JButton(new ImageIcon(ImageIO.read(getClass().getResource("icons/packageUpdateS.png"))));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Pinning all three sizes to 19×19 stops GridBagLayout from stretching or shrinking the
        // icon button.
        refreshCourse.setPreferredSize(new Dimension(19, 19));
        refreshCourse.setMinimumSize(new Dimension(19, 19));
        refreshCourse.setMaximumSize(new Dimension(19, 19));

        refreshCourse.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The currency update runs on a new thread so the event thread is not blocked
                // while it works. A null ParseResult leaves the rate field and total unchanged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ParseResult resultCourse = CurrencyModule.updateCourse();
                        if (resultCourse != null) {
                            // Field and total updates are posted back to the event thread, because
                            // Swing components must only be touched there.
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    // setValue installs the new rate directly, without going
                                    // through the field's parser. The recomputation below then
                                    // uses it straight away.
                                    course.setValue(resultCourse.getEur());
                                    if (pathCompute.isComputeAvailable()) {
                                        result.setText(computeResult(twoWays.isSelected()));
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        computePanel.add(refreshCourse, new GridBagConstraints(3, row, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        row++;

        balanceCost.setValue(pathCompute.getPrefs().getDouble("BALANCE_COST", 0));
        computePanel.add(
                new JLabel("<html><font size=\"2\"><NOBR>Балансовая стоимость:</NOBR></font></html>", JLabel.RIGHT),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(balanceCost, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(new JLabel("<html><font size=\"2\">грн</font></html>", JLabel.LEFT), new GridBagConstraints(3,
                row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        row++;

        depreciation.setValue(pathCompute.getPrefs().getDouble("DEPRECIATION", 0));
        computePanel.add(
                new JLabel("<html><font size=\"2\"><NOBR>Аммортизация:</NOBR></font></html>", JLabel.RIGHT),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(depreciation, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(new JLabel("<html><font size=\"2\">%</font></html>", JLabel.LEFT), new GridBagConstraints(3,
                row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        row++;

        consumptionOfFuel.setValue(pathCompute.getPrefs().getDouble("CONSUMPTION_OF_FUEL", 0));
        computePanel.add(new JLabel(
                "<html><font size=\"2\"><NOBR>Расход топлива л/100км:</NOBR></font></html>", JLabel.RIGHT),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(consumptionOfFuel, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(new JLabel("<html><font size=\"2\">л/100 км</font></html>", JLabel.LEFT), new GridBagConstraints(
                3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        row++;

        border.setValue(pathCompute.getPrefs().getDouble("BORDER", 0));
        computePanel.add(
                new JLabel("<html><font size=\"2\"><NOBR>Затраты на границе:</NOBR></font></html>", JLabel.RIGHT),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(border, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(new JLabel("<html><font size=\"2\">грн</font></html>", JLabel.LEFT), new GridBagConstraints(3,
                row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        row++;

        fuelCapacity.setValue(pathCompute.getPrefs().getDouble("FUEL_CAPACITY", 0));
        computePanel.add(
                new JLabel("<html><font size=\"2\"><NOBR>Объем бака:</NOBR></font></html>", JLabel.RIGHT),
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(fuelCapacity, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        computePanel.add(new JLabel("<html><font size=\"2\">л</font></html>", JLabel.LEFT), new GridBagConstraints(3, row,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        row++;

        // An empty label with vertical weight 1 spans all four columns under the last row. It
        // soaks up spare height so the parameter rows stay packed at the top.
        computePanel.add(new JLabel(""), new GridBagConstraints(0, row, 4, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        return computePanel;
    }

    /**
     * params carries all current model values, while updatedParams names only those that changed.
     * Only the changed ones are acted on, and others are ignored.
     */
    @Override
    public void paramsUpdated(final Map<Param, Object> params, Param... updatedParams) {
        for (Param p : updatedParams) {
            if (p == Param.GDIRECTIONS_RESPONSE) {
                final GDirectionsResponse resp = (GDirectionsResponse) params.get(Param.GDIRECTIONS_RESPONSE);
                // A null response clears the total. It is still passed to PathCompute below so the
                // previous route is not kept, and isComputeAvailable then decides whether anything
                // is recomputed.
                if (resp == null) {
                    result.setText("");
                }
                pathCompute.setDirectionsResponse(resp);
                if (pathCompute.isComputeAvailable()) {
                    result.setText(computeResult(twoWays.isSelected()));
                }
            } else if (p == Param.HIDE_PATH_COST) {
                // Showing the panel assumes the parent's parent is a JSplitPane. The parent is made
                // visible first, since a split pane puts its divider at the end while a side is hidden.
                if (model.getParam(Param.HIDE_PATH_COST) == SwitchPathCost.HIDE) {
                    // The parent container is hidden rather than this panel, so the whole side of
                    // the split that holds the panel drops out of the layout.
                    getParent().setVisible(false);
                } else if (model.getParam(Param.HIDE_PATH_COST) == SwitchPathCost.SHOW) {
                    // setDividerLocation with a double is proportional: 0.75 puts the divider at
                    // three quarters of the split pane's width or height, measured from the left
                    // or top.
                    getParent().setVisible(true);
                    ((JSplitPane) getParent().getParent()).setDividerLocation(0.75);
                }
            }
        }
    }

    /**
     * Only unregisters from the model passed in; the stored model field stays set.
     */
    @Override
    public void destroy(JXMapViewer map, RouteFinderModel model) {
        model.removeModelListener(this);
    }

    /**
     * The model is kept because the HIDE_PATH_COST branch of paramsUpdated queries it directly
     * rather than reading the params map.
     */
    @Override
    public void init(JXMapViewer map, RouteFinderModel model) {
        model.addModelListener(this);
        this.model = model;
    }

    /**
     * NumberFormat.getInstance() follows the default locale, so the decimal separator a user types
     * must match it. For example, "2,5" rather than "2.5" under a comma locale.
     */
    private JFormattedTextField createEditableTextField() {
        final JFormattedTextField tf = new JFormattedTextField(NumberFormat.getInstance());
        // A JFormattedTextField commits a valid edit on the Enter key press, so by key release
        // computeResult reads the new value. An invalid edit is not committed, and the
        // recomputation then uses the old value.
        tf.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (pathCompute.isComputeAvailable()) {
                        result.setText(computeResult(twoWays.isSelected()));
                    }
                }
            }
        });
        // Losing focus commits explicitly and recomputes only if the number changed. Tabbing
        // through the form therefore does not rerun the computation: previous 30, typed 32 gives
        // 32 != 30 and recomputes, while retyping 30 does not.
        tf.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (pathCompute.isComputeAvailable()) {
                    // Cast to Number rather than Double: values seeded from prefs are Double, but
                    // NumberFormat parses whole input such as "32" to a Long.
                    double previousValue = ((Number) tf.getValue()).doubleValue();
                    try {
                        tf.commitEdit();
                    } catch (ParseException e1) {
                        // Text that fails to parse leaves the last committed value in place and
                        // skips recomputation.
                        return;
                    }
                    double newValue = ((Number) tf.getValue()).doubleValue();
                    if (previousValue != newValue) {
                        result.setText(computeResult(twoWays.isSelected()));
                    }
                }
            }
        });
        tf.setEditable(true);
        return tf;
    }

    /**
     * Display-only field used for the total; its text comes only from computeResult or is cleared
     * in paramsUpdated.
     */
    private static JTextField createTextField() {
        JTextField tf = new JTextField();
        tf.setEditable(false);
        return tf;
    }

    /**
     * Reads every parameter field's current committed value, so text still being edited in a field
     * is not seen. The boolean argument shadows the twoWays checkbox field, and callers pass the
     * checkbox state.
     */
    private String computeResult(boolean twoWays) {
        double EUR_UAH = ((Number) course.getValue()).doubleValue();
        double sutochnieUkr = ((Number) perDiemUkr.getValue()).doubleValue();
        double sutochnieEuro = ((Number) perDiemEurope.getValue()).doubleValue();
        double salary = ((Number) perKilometerSalary.getValue()).doubleValue();
        double amPerYear = ((Number) depreciation.getValue()).doubleValue();
        double balanceCost = ((Number) this.balanceCost.getValue()).doubleValue();
        double fuelConsumption = ((Number) consumptionOfFuel.getValue()).doubleValue();
        double fuelCostUA = ((Number) fuelCostInUkraine.getValue()).doubleValue();
        double fuelCostEU = ((Number) fuelCostInEurope.getValue()).doubleValue();
        double tankCapacity = ((Number) fuelCapacity.getValue()).doubleValue();
        double borderProblems = ((Number) border.getValue()).doubleValue();
        // The array's order is the contract with PathCompute.computeResult: index 0 is the euro
        // rate and index 10 the border cost. Reordering or adding fields here must match what
        // PathCompute expects at each index.
        double[] params = new double[] { EUR_UAH, sutochnieUkr, sutochnieEuro, salary, amPerYear, balanceCost,
                fuelConsumption, fuelCostUA, fuelCostEU, tankCapacity, borderProblems, };
        return pathCompute.computeResult(params, twoWays);
    }

    /**
     * May be called off the event thread, so the table rebuild is posted with invokeLater. The
     * update array is read later on the event thread, not copied at call time.
     */
    @Override
    public void pathComputeUpdated(final Object[][] update) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                Vector<Vector> vector = new Vector<Vector>();
                for (Object[] row : update) {
                    // Each row is copied into a Vector because setDataVector takes rows as a
                    // Vector of Vectors.
                    Vector vRow = new Vector(Arrays.asList(row));
                    vector.add(vRow);
                }
                ((DefaultTableModel) table.getModel()).setDataVector(vector, new Vector(Arrays.asList(columns)));
                // setDataVector with column identifiers makes the table create fresh TableColumns,
                // which drops the earlier width limits. They are therefore set again here to match
                // initTable.
                table.getColumnModel().getColumn(1).setMinWidth(50);
                table.getColumnModel().getColumn(1).setMaxWidth(70);
                table.getColumnModel().getColumn(2).setMinWidth(50);
                table.getColumnModel().getColumn(2).setMaxWidth(70);
                ((DefaultTableModel) table.getModel()).fireTableDataChanged();
            }
        });
    }
}
