/*
 * A modal dialog that asks for a route's name, start and end. Document listeners on all three text
 * fields call updateOkEnabled after every insert or removal, so the Save button is enabled only
 * while every field holds non-blank text. Save stores the trimmed values and closes the dialog.
 * Because the dialog is modal, the caller can read the getters once showing returns; they are null
 * if the window was closed without saving.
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
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RouteSaveDialog extends JDialog {
    /**
     * Null until Save is pressed, as are start and end.
     */
    private String name;
    private String start;
    private String end;
    /**
     * The number of text fields that must be non-empty before Save is enabled. It has to match the
     * number of checks in updateOkEnabled.
     */
    private short numberOfBixes = 3;
    /**
     * The three fields are assigned once in the constructor; the listeners and updateOkEnabled
     * read them.
     */
    final JTextField nameJ;
    final JTextField startJ;
    final JTextField endJ;
    private JButton ok;
    
    /**
     * Delegates to the one-argument constructor.
     */
    public RouteSaveDialog(Component parent, boolean isZone) {
        this(parent);
    }
    
    // enables the save button only when all fields are filled
    private void updateOkEnabled(){
        // Counts the filled fields. For example, name "A", start "  " and end "B" give i = 2,
        // which does not equal 3, so Save stays disabled.
        int i = 0;
        // Text is trimmed here, so a field holding only spaces does not count as filled.
        if (!nameJ.getText().trim().isEmpty()) ++i;
        if (!startJ.getText().trim().isEmpty()) ++i;
        if (!endJ.getText().trim().isEmpty()) ++i;
        if (this.numberOfBixes == i){
            this.ok.setEnabled(true);
        } else {
            this.ok.setEnabled(false);
        }
    }
    
    public RouteSaveDialog(Component parent) {
        // The owner is the window that contains parent, or no owner if parent is in no window.
        super(SwingUtilities.windowForComponent(parent));
        setModal(true);
        setLayout(new GridBagLayout());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                
        setTitle("Сохранение маршрута");
        
        int row = 0;
        nameJ = new JTextField();
        // insertUpdate and removeUpdate report text edits; changedUpdate reports only attribute
        // changes, so it has nothing to do here. The start and end fields use the same listener
        // shape.
        nameJ.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent arg0) {}
            @Override
            public void insertUpdate(DocumentEvent arg0) {updateOkEnabled();}
            @Override
            public void removeUpdate(DocumentEvent arg0) {updateOkEnabled();}
        });
        
        startJ = new JTextField();
        startJ.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent arg0) {}
            @Override
            public void insertUpdate(DocumentEvent arg0) {updateOkEnabled();}
            @Override
            public void removeUpdate(DocumentEvent arg0) {updateOkEnabled();}
        });
        
        endJ = new JTextField();
        endJ.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent arg0) {}
            @Override
            public void insertUpdate(DocumentEvent arg0) {updateOkEnabled();}
            @Override
            public void removeUpdate(DocumentEvent arg0) {updateOkEnabled();}
        });
        
        ok = new JButton("Сохранить");
        // Disabled at start because all three fields start empty; updateOkEnabled enables it once each has
        // text.
        this.ok.setEnabled(false);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Trimmed here as well, matching the check that enabled the button.
                RouteSaveDialog.this.name = nameJ.getText().trim();
                RouteSaveDialog.this.start = startJ.getText().trim();
                RouteSaveDialog.this.end = endJ.getText().trim();
                // Disposing closes the window, which lets the caller's blocked show call return.
                RouteSaveDialog.this.dispose();                
            }
        });
        
        // Labels sit in column 0 and inputs in column 1; only the input column has weightx 1, so
        // it takes all extra width.
        add(new JLabel("Название маршрута:", SwingConstants.RIGHT), 
                new GridBagConstraints(0, row, 1, 1, 
                                0, 0, 
                                GridBagConstraints.EAST, 
                                GridBagConstraints.NONE, 
                                new Insets(5, 5, 2, 2), 
                                0, 0));
        add(nameJ, 
                new GridBagConstraints(1, row, 1, 1, 
                                1d, 0, 
                                GridBagConstraints.CENTER, 
                                GridBagConstraints.HORIZONTAL, 
                                new Insets(5, 2, 2, 5), 
                                0, 0));
        row++;
        
        add(new JLabel("Начало маршрута:", SwingConstants.RIGHT), 
                new GridBagConstraints(0, row, 1, 1, 
                                0, 1, 
                                GridBagConstraints.EAST, 
                                GridBagConstraints.NONE, 
                                new Insets(2, 5, 2, 2), 
                                0, 0));
        // The start and end inputs use BOTH fill and weighty 1, so they share extra height on
        // resize while the name row keeps its height.
        add(startJ, 
                new GridBagConstraints(1, row, 1, 1, 
                                1, 1, 
                                GridBagConstraints.CENTER, 
                                GridBagConstraints.BOTH, 
                                new Insets(2, 2, 2, 5), 
                                0, 0));
        row++;
        
        add(new JLabel("Конец маршрута:", SwingConstants.RIGHT), 
                new GridBagConstraints(0, row, 1, 1, 
                                0, 1, 
                                GridBagConstraints.EAST, 
                                GridBagConstraints.NONE, 
                                new Insets(2, 5, 2, 2), 
                                0, 0));
        add(endJ, 
                new GridBagConstraints(1, row, 1, 1, 
                                1, 1, 
                                GridBagConstraints.CENTER, 
                                GridBagConstraints.BOTH, 
                                new Insets(2, 2, 2, 5), 
                                0, 0));
        row++;
        
        // Save spans both columns and keeps its natural size.
        add(ok, 
                new GridBagConstraints(0, row, 2, 1, 
                                1d, 0, 
                                GridBagConstraints.CENTER, 
                                GridBagConstraints.NONE, 
                                new Insets(2, 5, 5, 5), 
                                0, 0));
        
        // Fixed initial size of 300 by 150, which holds four rows.
        setSize(300, 150);
        setLocationRelativeTo(parent);
    }
    /**
     * This overrides Component.getName, so a caller asking for the component's name gets the
     * entered route name or null.
     */
    public String getName() {
        return name;
    }
    
    public String getStart() {
        return start;
    }
    
    public String getEnd() {
        return end;
    }
}
