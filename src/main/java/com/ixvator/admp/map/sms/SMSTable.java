/*
 * JTable that shows SMS messages with a direction arrow, the text, the creation time, the status
 * and a delivered checkmark. A private model holds the message list. setData replaces that list,
 * addNewSMS puts one message at the top, and updateData merges changed messages and re-sorts the
 * list with the newest first. Each public mutator posts its work to the event thread, so the
 * loading and update threads may call them. The icons are read once from the classpath in a static
 * block. Rows whose status is VU_NEW show bold text and date.
 */
package com.ixvator.admp.map.sms;

import com.ixvator.admp.map.PositionPainter;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMSTable extends JTable {

    private static final Log log = LogFactory.getLog(SMSTable.class);
    /**
     * Five headers whose indexes match getValueAt, getColumnClass and the renderers set in the
     * constructor.
     */
    private static final String[] columns = {"", "Текст", "Создано", "Статус", ""};
    private static final Font textFont = new Font("Arial", Font.PLAIN, 14);
    private static final Font textFontBold = new Font("Arial", Font.BOLD, 14);

    private static BufferedImage upArrow;
    private static BufferedImage downArrow;
    private static BufferedImage delivered;
    /**
     * Two-digit year and 24-hour time to the second; this shared formatter is used only by
     * DateCellRenderer.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm:ss");

    static {
        // Absolute resource paths are resolved through PositionPainter's class; an IOException
        // only prints a stack trace and leaves the images null.
        try {
            upArrow = ImageIO.read(PositionPainter.class.getResourceAsStream("/com/ixvator/admp/map/sms/up_arrow-16.png"));
            downArrow = ImageIO.read(PositionPainter.class.getResourceAsStream("/com/ixvator/admp/map/sms/dl_arrow-16.png"));
            delivered = ImageIO.read(PositionPainter.class.getResourceAsStream("/com/ixvator/admp/map/sms/checkmark-20.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public SMSTable() {
        setModel(new SMSTableModel());
        setFont(textFont);
        getTableHeader().setReorderingAllowed(false);
        // Renderers and widths are set by column index. Columns 0 and 4 are at most 30 px wide, 2
        // is fixed at 190 px and 3 at 150 px, and the text column takes the remaining width.
        // Column 3 keeps the default renderer.
        getTableHeader().getColumnModel().getColumn(0).setCellRenderer(new ImageCellRenderer());
        getTableHeader().getColumnModel().getColumn(0).setMaxWidth(30);
        getTableHeader().getColumnModel().getColumn(1).setCellRenderer(new TextCellRenderer());
        getTableHeader().getColumnModel().getColumn(2).setCellRenderer(new DateCellRenderer());
        getTableHeader().getColumnModel().getColumn(2).setMinWidth(190);
        getTableHeader().getColumnModel().getColumn(2).setMaxWidth(190);
        getTableHeader().getColumnModel().getColumn(3).setMinWidth(150);
        getTableHeader().getColumnModel().getColumn(3).setMaxWidth(150);
        getTableHeader().getColumnModel().getColumn(4).setCellRenderer(new StatusCellRenderer());
        getTableHeader().getColumnModel().getColumn(4).setMaxWidth(30);

    }

    /**
     * rowAtPoint gives -1 outside any row, which yields null; otherwise the row index is used
     * directly on the model list.
     */
    public SMS getSmsAtPoint(Point point) {
        int rowIndex = rowAtPoint(point);
        if (rowIndex >= 0) {
            return ((SMSTableModel) getModel()).data.get(rowIndex);
        }
        return null;
    }

    public void addNewSMS(final SMS sms) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A null message is ignored; any other message becomes row 0.
                if (sms != null) {
                    ((SMSTableModel) getModel()).addFirst(sms);
                }
            }
        });

    }

    private class SMSTableModel extends DefaultTableModel {

        /**
         * synchronizedList locks on the list itself; setData replaces this reference with whatever
         * list the caller supplied.
         */
        List<SMS> data = Collections.synchronizedList(new LinkedList<SMS>());

        @Override
        public int getRowCount() {
            // Lets setData(null) show an empty table instead of failing when rows are counted.
            if (data == null) {
                return 0;
            }
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return Image.class;
            }
            if (columnIndex == 1) {
                return String.class;
            }
            if (columnIndex == 2) {
                return Date.class;
            }
            if (columnIndex == 3) {
                return String.class;
            }
            if (columnIndex == 4) {
                return String.class;
            }
            return null;
        }

        /**
         * Columns 0, 3 and 4 all return the status; their renderers turn it into an arrow, plain
         * text or a checkmark.
         */
        @Override
        public Object getValueAt(int row, int column) {
            SMS sms = data.get(row);
            if (column == 0) {
                return sms.getStatus();
            }
            if (column == 1) {
                return sms.getText();
            }
            if (column == 2) {
                return sms.getTime();
            }
            if (column == 3) {
                return sms.getStatus();
            }
            if (column == 4) {
                return sms.getStatus();
            }
            return null;
        }

        /**
         * Left empty; together with isCellEditable returning false, edits never reach the model.
         */
        @Override
        public void setValueAt(Object aValue, int row, int column) {
        }

        private void setData(List<SMS> data) {
            this.data = data;
            fireTableDataChanged();
        }

        private void addFirst(SMS sms) {
            data.add(0, sms);
            fireTableRowsInserted(0, 0);
        }

        /**
         * Merges a batch: a message already present (by equals) is replaced where it stands, an
         * unknown one is put first, then the whole list is sorted in reverse natural order.
         * Example: list [B, A] and update {C, A'} with A' equal to A give [C, B, A'] before
         * sorting, then a newest-first order.
         */
        private void updateData(Set<SMS> updatedData) {
            // Locks the same monitor the synchronized list uses, so indexOf, set, add and sort run
            // as one step against other locked list calls.
            synchronized (data) {
                for (SMS sms : updatedData) {
                    int index = data.indexOf(sms);
                    if (index > -1) {
                        data.set(index, sms);
                    } else {
                        data.add(0, sms);
                    }
                }
                Collections.sort(data, Collections.reverseOrder());
            }
            // The list is changed on the event thread. The change notice follows in a later
            // event.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    fireTableDataChanged();
                }
            });
        }
    }

    /**
     * Called from the loading thread; the model swap and its change event both happen on the event
     * thread.
     */
    public void setData(final List<SMS> data) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ((SMSTableModel) getModel()).setData(data);
            }
        });
    }

    /**
     * Called from the update thread through SMSHistoryDialog; the merge runs on the event thread.
     */
    public void updateData(final Set<SMS> data) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ((SMSTableModel) getModel()).updateData(data);
            }
        });
    }

    private class ImageCellRenderer implements TableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            SMS.Status status = (SMS.Status) value;
            BufferedImage image;
            // VU_NEW and VU_READ mark incoming messages and get the down arrow; every other
            // status, null included, gets the up arrow.
            if (status == SMS.Status.VU_NEW || status == SMS.Status.VU_READ) {
                image = downArrow;
            } else {
                image = upArrow;
            }
            // A new label is built for each cell paint.
            return new JLabel(new ImageIcon(image));
        }
    }

    private class StatusCellRenderer implements TableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            SMS.Status status = (SMS.Status) value;
            BufferedImage image = null;
            // Only VU_READ and UV_TRANSMITTED count as delivered; any other status renders an
            // empty label.
            if (status == SMS.Status.VU_READ || status == SMS.Status.UV_TRANSMITTED) {
                image = delivered;
            }
            return image == null ? new JLabel() : new JLabel(new ImageIcon(image));
        }
    }

    private class DateCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {

            // The cell value is formatted as a Date, while bold or plain is chosen from the row's
            // SMS status read directly from the model.
            Component component = super.getTableCellRendererComponent(table, format.format((Date) value), isSelected, hasFocus, row,
                    column);
            if (((SMSTableModel) getModel()).data.get(row).getStatus() == SMS.Status.VU_NEW) {
                component.setFont(textFontBold);
            } else {
                component.setFont(textFont);
            }
            return component;
        }
    }

    private class TextCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {

            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Same bold rule as the date column: only VU_NEW rows are bold.
            if (((SMSTableModel) getModel()).data.get(row).getStatus() == SMS.Status.VU_NEW) {
                component.setFont(textFontBold);
            } else {
                component.setFont(textFont);
            }
            return component;
        }
    }

}
