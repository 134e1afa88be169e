/*
 * A modal dialog that asks for the name and description of a point or zone of interest. The isZone
 * flag only chooses the window title. Pressing OK copies the trimmed text of both inputs into
 * fields and closes the dialog. Because the dialog is modal, a caller that shows it can read
 * getName and getDescription once showing returns, and both are null if the window was closed
 * without OK.
 */
package com.ixvator.admp.map;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class POIParamDialog extends JDialog {
    /**
     * Stays null until OK is pressed; closing the window any other way leaves it null.
     */
    private String name;
    private String description;
    
    /**
     * Delegates with null initial values, so both inputs start empty.
     */
    public POIParamDialog(Component parent, boolean isZone) {
        this(parent, null, null, isZone);
    }
    
    public POIParamDialog(Component parent, String initialName, String initialDescription, boolean isZone) {
        // The owner is the window that contains parent; if parent is in no window,
        // windowForComponent returns null and the dialog gets no owner.
        super(SwingUtilities.windowForComponent(parent));
        setModal(true);
        setLayout(new GridBagLayout());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        if(isZone) {
            setTitle("Зона интереса");
        } else {
            setTitle("Точка интереса");
        }
        
        int row = 0;
        // This local shadows the field of the same name, which is why the OK listener writes
        // through POIParamDialog.this.name.
        final JTextField name = new JTextField();
        final JTextPane description = new JTextPane();
        
        if(initialName != null)
            name.setText(initialName);
        
        if(initialDescription != null)
            description.setText(initialDescription);
        
        final JButton ok = new JButton("ОК");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The text is trimmed, so "  Well 3 " is stored as "Well 3", and a blank entry is
                // stored as an empty string, not null.
                POIParamDialog.this.name = name.getText().trim();
                POIParamDialog.this.description = description.getText().trim();
                POIParamDialog.this.dispose();
            }
        });
        
        // Labels sit in column 0 and inputs in column 1; only the input column has weightx 1, so
        // it takes all extra width.
        add(new JLabel("Название:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
        add(name, new GridBagConstraints(1, row, 1, 1, 1d, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
        row++;
        
        // Only the description row has weighty 1, so it takes extra height on resize while the
        // name row stays one line tall.
        add(new JLabel("Описание:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 5, 2, 2), 0, 0));
        add(new JScrollPane(description), new GridBagConstraints(1, row, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 5), 0, 0));
        row++;
        
        add(ok, new GridBagConstraints(0, row, 2, 1, 1d, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 5, 5), 0, 0));
        
        setSize(300, 150);
        setLocationRelativeTo(parent);
    }
    
    /**
     * This overrides Component.getName, so anything that asks this dialog for its component name
     * gets the entered name or null.
     */
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
}
