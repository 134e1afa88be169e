/*
 * Shows the route forecast model's agricultural fields in a read-only table and drives their
 * editing through model parameters rather than drawing on the map itself. init registers the
 * dialog as a model listener and loads AGRO_FIELDS into the table. Until a list arrives, the table
 * shows a single placeholder row and stays disabled, along with the refresh and save buttons.
 * Selecting a row moves the map to that field and enables the edit, import and clear buttons, each
 * of which hands the selected field to the model as EDITING_AGRO_FIELD. If the edit button started
 * the work and the model later clears EDITING_AGRO_FIELD, paramsUpdated asks the model to save.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.map.util.FieldObject;
import com.ixvator.admp.map.util.OziExplorerGeoZoneImport;
import com.ixvator.admp.util.GeoLib;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class RouteForecastAgroFieldEditor extends JDialog implements RouteForecastMView, RouteForecastModelListener {

    private static final Log log = LogFactory.getLog(RouteForecastAgroFieldEditor.class);

    /**
     * Header order must match the column indices used in getValueAt and getColumnClass: 0 name, 1
     * area, 2 perimeter.
     */
    private static final String[] columns = new String[]{"Название", "Площадь, га", "Периметр, км"};
    /**
     * Shared by every row: no thousands grouping and at most two fraction digits, so an area of
     * 1234.567 is shown as 1234.57, with the decimal separator of the default locale.
     */
    private static final NumberFormat nf = NumberFormat.getInstance();

    /**
     * Green at alpha 50 of 255, a light tint that marks unsaved or changed rows while keeping the
     * text readable.
     */
    private static final Color editingColor = new Color(0, 255, 0, 50);

    static {
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(2);
    }
    private JTable fieldTable;
    private JButton update;
    private JButton save;
    private JButton edit;
    private JButton reset;
    private JButton importButton;
    private RouteForecastModel model;
    /**
     * Numbers default names of rows added by insertNewRow; starting at 1 makes the first one
     * "Новое поле 1", and the counter is never reset while the dialog lives.
     */
    private int globalFieldIndex = 1;
    /**
     * Null until the first approved import, so the file chooser first opens in its default
     * directory and later in the folder last imported from.
     */
    private File lastImportedFileFolder;
    /**
     * Set only by the edit button and read by paramsUpdated, which triggers a save when editing
     * ends and then clears it, so one edit leads to one save.
     */
    private RouteForecastAgroField editingField;

    public RouteForecastAgroFieldEditor(Window parent) {
        super(parent);
        setAlwaysOnTop(true);
        setTitle("Редактор полей");
        setSize(360, 500);
        fieldTable = new JTable(new FieldTableModel());
        fieldTable.setDragEnabled(false);
        fieldTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fieldTable.setRowSelectionAllowed(true);
        // Kept disabled until a field list is delivered through init or paramsUpdated, which call
        // setComponentsEnabled(true).
        fieldTable.setEnabled(false);
        fieldTable.getTableHeader().setReorderingAllowed(false);
        fieldTable.setColumnSelectionAllowed(false);
        // The same renderer for every column makes the whole row carry the unsaved or selection
        // colour, not just one cell.
        for (int i = 0; i < fieldTable.getColumnCount(); i++) {
            fieldTable.getColumnModel().getColumn(i).setCellRenderer(new FieldCellRenderer());
        }

        fieldTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // The view row is used directly as an index into the model's list; this holds
                // because no row sorter is installed, so view and model rows match.
                int selectedRow = fieldTable.getSelectedRow();
                if (selectedRow > -1) {
                    RouteForecastAgroField fieldToEdit = ((FieldTableModel) fieldTable.getModel()).data.get(selectedRow);
                    setRow2ButtonEnabled(true);
                    GeoLib.moveMapToFitPointsRouteForecast(fieldToEdit.getPoints(), model, false);
                } else {
                    setRow2ButtonEnabled(false);
                }
            }
        });

        update = new JButton("Обновить");
        update.setEnabled(false);
        update.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog does no loading itself: it only sets the flag in the model, and the
                // table changes only when the model reports a new AGRO_FIELDS list.
                model.setParam(RouteForecastModel.Param.UDPATE_AGRO_FIELDS, true, true);
            }
        });
        save = new JButton("Сохранить");
        save.setEnabled(false);
        save.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                model.setParam(RouteForecastModel.Param.SAVE_AGRO_FIELDS, true, true);
            }
        });

        edit = new JButton("Редактировать");
        edit.setEnabled(false);
        edit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = fieldTable.getSelectedRow();
                if (row > -1) {
                    RouteForecastAgroField fieldToEdit = ((FieldTableModel) fieldTable.getModel()).data.get(row);
                    log.info("fieldToEdit=" + fieldToEdit);
                    // Remembered so that paramsUpdated can tell this edit's end apart from other
                    // changes to EDITING_AGRO_FIELD.
                    editingField = fieldToEdit;
                    model.setParam(RouteForecastModel.Param.EDITING_AGRO_FIELD, fieldToEdit);
                }
            }
        });

        reset = new JButton("Очистить");
        reset.setEnabled(false);
        reset.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = fieldTable.getSelectedRow();
                if (row > -1) {
                    RouteForecastAgroField fieldToEdit = ((FieldTableModel) fieldTable.getModel()).data.get(row);
                    // Mutates the shared field object, then repaints its row so the table shows 0
                    // for area and perimeter. This path does not set editingField, so ending this
                    // edit does not by itself trigger a save.
                    fieldToEdit.resetField();
                    ((FieldTableModel) fieldTable.getModel()).rowChanged(row);
                    model.setParam(RouteForecastModel.Param.EDITING_AGRO_FIELD, fieldToEdit, true);
                }

            }
        });

        importButton = new JButton("Импорт");
        importButton.setEnabled(false);
        importButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = fieldTable.getSelectedRow();
                if (row > -1) {
                    RouteForecastAgroField fieldToEdit = ((FieldTableModel) fieldTable.getModel()).data.get(row);
                    log.info("fieldToEdit=" + fieldToEdit);
                    // A null folder on the first import makes the chooser start in its default
                    // directory.
                    final JFileChooser openChooser = new JFileChooser(lastImportedFileFolder);
                    openChooser.setAcceptAllFileFilterUsed(true);
                    openChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    openChooser.setFileFilter(new FileFilter() {
                        @Override
                        public String getDescription() {
                            return "OziExplorer Track Point File Version 2.1";
                        }

                        @Override
                        public boolean accept(File f) {
                            // Directories pass so the user can navigate; other files must end with
                            // ".plt" exactly, so "TRACK.PLT" is hidden. The accept-all filter
                            // stays available, so any file can still be chosen.
                            if (!f.isDirectory() && !f.getName().endsWith(".plt")) {
                                return false;
                            }
                            return true;
                        }
                    });
                    int result = openChooser.showOpenDialog(RouteForecastAgroFieldEditor.this);
                    if (result == JFileChooser.APPROVE_OPTION) {
                        File selectedFile = openChooser.getSelectedFile();
                        // Stored before the existence check, so the next import starts in this
                        // folder even if this file turns out unusable.
                        lastImportedFileFolder = selectedFile.getParentFile();
                        if (selectedFile != null && selectedFile.exists()) {
                            List<FieldObject> points = null;
                            // On a parse or read error a message is shown and points stays null,
                            // so the field is left untouched.
                            try {
                                points = OziExplorerGeoZoneImport.parse(selectedFile);
                            } catch (ParseException e1) {
                                JOptionPane.showMessageDialog(RouteForecastAgroFieldEditor.this, "Неверный формат файла", "Ошибка", JOptionPane.ERROR_MESSAGE);
                            } catch (IOException e1) {
                                JOptionPane.showMessageDialog(RouteForecastAgroFieldEditor.this, "Ошибка распознавания: " + e1.getLocalizedMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                            }
                            log.info("points=" + points);
                            if (points != null) {
                                // Only the first parsed object's points are used; any further
                                // objects in the file are ignored, and area and perimeter are not
                                // recomputed here.
                                fieldToEdit.setPoints(points.get(0).getPoints());
                                model.setParam(RouteForecastModel.Param.EDITING_AGRO_FIELD, fieldToEdit, true);
                            }
                        }
                    }
                }
            }
        });

        // Grid rows of the dialog: the table at 0, which takes all spare height through weighty 1,
        // the update and save buttons at 1, and the edit, import and clear buttons at 3, with row
        // 2 skipped.
        int row = 0;

        setLayout(new GridBagLayout());
        add(new JScrollPane(fieldTable), new GridBagConstraints(0, row++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 3, 5), 0, 0));
        JPanel row1 = new JPanel(new GridBagLayout());
        row1.add(update, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 5, 3), 0, 0));
        row1.add(save, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 5), 0, 0));
        add(row1, new GridBagConstraints(0, row++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        row++;
        JPanel row2 = new JPanel(new GridBagLayout());
        row2.add(edit, new GridBagConstraints(0, row, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 5, 3), 0, 0));
        row2.add(importButton, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 5, 5), 0, 0));
        row2.add(reset, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 5, 5), 0, 0));
        add(row2, new GridBagConstraints(0, row++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        setLocationRelativeTo(parent);
    }

    /**
     * Keeps its own list instead of DefaultTableModel's vectors and overrides the read methods to
     * use it. It starts with a placeholder row with id 0 and null points, which the renderer
     * therefore paints as unsaved.
     */
    private class FieldTableModel extends DefaultTableModel {

        List<RouteForecastAgroField> data = new LinkedList<RouteForecastAgroField>();

        public FieldTableModel() {
            data.add(new RouteForecastAgroField(0L, "Загрузка данных...", 0, 0, false, null));
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            if (column == 0) {
                return String.class;
            } else if (column == 1) {
                return Double.class;
            } else if (column == 2) {
                return Double.class;
            } else {
                return null;
            }
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public int getRowCount() {
            // DefaultTableModel's constructor calls getRowCount before this class's field
            // initializer has run, while data is still null.
            if (data == null) {
                return 0;
            }
            return data.size();
        }

        @Override
        public Object getValueAt(int row, int column) {
            RouteForecastAgroField field = data.get(row);
            if (column == 0) {
                return field.getName();
            } else if (column == 1) {
                // Returns formatted text rather than the Double the column class names, so the
                // two-digit rounding applies in the table, e.g. 0.456 shows as 0.46.
                return nf.format(field.getArea());
            } else if (column == 2) {
                return nf.format(field.getPerimeter());
            } else {
                return null;
            }
        }

        /**
         * No-op together with isCellEditable returning false, so nothing in the table can be
         * edited in place.
         */
        @Override
        public void setValueAt(Object aValue, int row, int column) {
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        void insertNewRow() {
            // A new row gets id 0, so it counts as unsaved, is active, and has an empty mutable
            // list, so clear and import can work on it.
            data.add(new RouteForecastAgroField(0, "Новое поле " + globalFieldIndex++, 0, 0, true, new LinkedList<GeoPosition>()));
            fireTableRowsInserted(data.size() - 1, data.size() - 1);
        }

        /**
         * Adopts the caller's list rather than copying it and sorts it in place by name, so the
         * list held by the model is reordered too and both share the same field objects.
         */
        void setData(List<RouteForecastAgroField> data) {
            this.data = data;
            Collections.sort(this.data);
            fireTableDataChanged();
        }

        void rowChanged(int row) {
            fireTableRowsUpdated(row, row);
        }

    }

    private class FieldCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            RouteForecastAgroField field = ((FieldTableModel) table.getModel()).data.get(row);
            // A field counts as unsaved when it has no id yet or someone has called
            // setDirty(true); the field's own setters never set dirty.
            boolean unsaved = field.getId() == 0 || field.isDirty();
            if (isSelected) {
                // Selection colour wins over the unsaved tint, so a selected unsaved row looks
                // like any other selected row.
                component.setBackground(fieldTable.getSelectionBackground());
            } else {
                if (unsaved) {
                    component.setBackground(editingColor);
                } else {
                    component.setBackground(Color.white);
                }
            }
            return component;
        }
    }

    public static void main(String[] args) {
        // Started without a parent or model, the table keeps its placeholder row and stays
        // disabled; exit code 1 follows once the modal dialog is closed.
        RouteForecastAgroFieldEditor editor = new RouteForecastAgroFieldEditor(null);
        editor.setModal(true);
        editor.setVisible(true);
        System.exit(1);
    }

    @Override
    public void destroy(JXMapViewer map, RouteForecastModel model) {
        // Detaches from the model so later parameter changes no longer reach this dialog; the map
        // argument is not used.
        model.removeModelListener(this);
        this.model = null;
    }

    @Override
    public void init(JXMapViewer map, RouteForecastModel model) {
        this.model = model;
        model.addModelListener(this);

        // If the model holds no list yet, the table keeps its placeholder and controls stay
        // disabled until an AGRO_FIELDS update arrives.
        final List<RouteForecastAgroField> agroFields = (List<RouteForecastAgroField>) model.getParam(RouteForecastModel.Param.AGRO_FIELDS);
        if (agroFields != null) {
            // Table and button changes run on the Swing event dispatch thread, whichever thread
            // called init.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ((FieldTableModel) fieldTable.getModel()).setData(agroFields);
                    setComponentsEnabled(true);
                }
            });
        }
    }

    private void setComponentsEnabled(boolean enabled) {
        // The edit, import and clear buttons are not touched here: they follow the row selection
        // through setRow2ButtonEnabled.
        fieldTable.setEnabled(enabled);
        update.setEnabled(enabled);
        save.setEnabled(enabled);
    }

    @Override
    public void paramsUpdated(Map<RouteForecastModel.Param, Object> params, RouteForecastModel.Param... updatedParams) {
        for (RouteForecastModel.Param param : updatedParams) {
            if (param == RouteForecastModel.Param.AGRO_FIELDS) {
                // Read from the model when the update arrives, then handed to the event thread,
                // where setData sorts and shows it.
                final List<RouteForecastAgroField> agroFields = (List<RouteForecastAgroField>) model.getParam(RouteForecastModel.Param.AGRO_FIELDS);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ((FieldTableModel) fieldTable.getModel()).setData(agroFields);
                        setComponentsEnabled(true);
                    }
                });
            } else if (param == RouteForecastModel.Param.EDITING_AGRO_FIELD) {
                // editing finished: persist the edited field
                if (editingField != null && model.getParam(RouteForecastModel.Param.EDITING_AGRO_FIELD) == null) {
                    // Clearing editingField right after the save request makes later clears of
                    // EDITING_AGRO_FIELD skip saving until the edit button is used again.
                    model.setParam(RouteForecastModel.Param.SAVE_AGRO_FIELDS, true, true);
                    editingField = null;
                }
            }
        }
    }

    /**
     * Enabled only while a row is selected, because all three buttons act on the selected field.
     */
    private void setRow2ButtonEnabled(boolean enabled) {
        edit.setEnabled(enabled);
        reset.setEnabled(enabled);
        importButton.setEnabled(enabled);
    }
}
