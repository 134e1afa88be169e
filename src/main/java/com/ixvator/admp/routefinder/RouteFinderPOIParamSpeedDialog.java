/*
 * Modal dialog that collects a name and an integer speed limit for a point or zone of interest,
 * optionally prefilled from earlier values. Both text fields feed updateOkEnabled through document
 * listeners, so OK is enabled only while neither field is empty. Pressing OK parses the speed,
 * stores the trimmed name and the speed in fields, and disposes the dialog. The caller reads them
 * through the getters after the modal setVisible call returns. If the window is closed instead,
 * getName stays null and getNumSpeed stays -1.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.data.RouteStatusTC;
import com.ixvator.admp.map.data.RouteStatusTask;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RouteFinderPOIParamSpeedDialog extends JDialog {
    private static final Log log = LogFactory.getLog(RouteFinderPOIParamSpeedDialog.class);

    private String name;
    private String description;
    /**
     * -1 means no speed: the constructor skips prefilling for it, and it stays -1 unless OK stores
     * a parsed value.
     */
    private long numSpeed = -1;
    private ArrayList<RouteStatusTask> routeTask;
    private ArrayList<RouteStatusTC> routeTC;
    final JTextField nameGeo;

    final JTextField numberSpeed;
    /**
     * Count of fields that must be non-empty for OK to be enabled; updateOkEnabled compares its
     * tally against it.
     */
    private int numberOfBixes = 2;
    private JButton ok;

    /**
     * The constructor copies only a non-zero routeID, so 0 means no route and is what getRouteID
     * returns otherwise.
     */
    private long routeID = 0;

    private boolean flag_final = true;

    /**
     * Delegates with null name and description, speed -1 and routeID 0, so nothing is prefilled
     * and OK starts disabled.
     */
    public RouteFinderPOIParamSpeedDialog(Component parent,boolean isZone) {


        this(parent, null, null, -1, 0,isZone);
    }

    /**
     * Tallies the non-empty fields: with both filled, i is 2 and matches numberOfBixes. Spaces
     * count as text here, so a speed of "  " enables OK, but the handler then trims it to "" and
     * shows the warning.
     */
    private void updateOkEnabled() {
        int i = 0;
        if (!nameGeo.getText().isEmpty()) ++i;

        if (!numberSpeed.getText().isEmpty()) ++i;

        ok.setEnabled(numberOfBixes == i);


    }

    /**
     * isZone only chooses between the zone title and the point title. The name, numSpeed and
     * routeID arguments drive the prefill further down.
     */
    public RouteFinderPOIParamSpeedDialog(Component parent, String name, String description, long numSpeed, long routeID,boolean isZone) {
        // The owner is the window that contains parent, so the modal dialog blocks that window.
        // windowForComponent gives null when parent has no window ancestor, and the dialog then
        // has no owner.
        super(SwingUtilities.windowForComponent(parent));
        // Modal, so setVisible(true) blocks the caller until dispose runs from OK or the window is
        // closed.
        setModal(true);
        setLayout(new GridBagLayout());
        // Closing through the title bar disposes without storing anything, so the getters keep
        // their initial values.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        if (isZone)
        {
            setTitle("Зона интереса");
        }
        else
        {
            setTitle("Точка интереса");
        }
        // Each field's add post-increments row, so a label and its field share a row and the
        // button lands on row 2.
        int row = 0;


        if (name != null) {
            this.flag_final = false;
        }


        this.nameGeo = new JTextField();

        // Insertions and removals call updateOkEnabled.
        this.nameGeo.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateOkEnabled();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateOkEnabled();
            }

            // changedUpdate reports attribute changes only, so text edits already arrive through
            // the two methods above.
            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });

        this.numberSpeed = new JTextField();

        // The same pattern on the speed field, so an edit in either field re-evaluates OK.
        this.numberSpeed.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateOkEnabled();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateOkEnabled();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });

        // OK must exist before the prefill below, because setText fires insertUpdate and updateOkEnabled
        // then calls ok.setEnabled.
        this.ok = new JButton("ОК");
        // Starts disabled; the prefill below enables it only if both fields end up non-empty.
        this.ok.setEnabled(false);
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs on the event thread; the values are stored before dispose so the caller can
                // read them once the modal call returns.
                // Non-numeric or out-of-int-range text is reported before anything is stored, so the
                // dialog stays open and the fields keep their earlier values.
                final int speed;
                try {
                    // Example: " 60 " trims to 60, while "60.5", "" or "3000000000" throw
                    // NumberFormatException and show the warning.
                    speed = Integer.parseInt(RouteFinderPOIParamSpeedDialog.this.numberSpeed.getText().trim());
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(RouteFinderPOIParamSpeedDialog.this,
                            "Ограничение скорости должно быть целым числом", getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // A name made only of spaces is stored as an empty string.
                RouteFinderPOIParamSpeedDialog.this.name = RouteFinderPOIParamSpeedDialog.this.nameGeo.getText().trim();
                RouteFinderPOIParamSpeedDialog.this.description = RouteFinderPOIParamSpeedDialog.this.nameGeo.getText().trim();
                // The int is widened to long; a failed parse never reaches this line, so numSpeed
                // keeps its earlier value.
                RouteFinderPOIParamSpeedDialog.this.numSpeed = speed;
                RouteFinderPOIParamSpeedDialog.this.dispose();
            }
        });


        // setText fires insertUpdate, so an edit dialog given both a name and a speed opens with
        // OK already enabled.
        if (name != null) {
            this.nameGeo.setText(name);
        }
        // Example: 60 becomes the text "60", and the -1 sentinel leaves the field empty.
        if (numSpeed != -1) {
            this.numberSpeed.setText(numSpeed+"");
        }
        if (routeID != 0) {
            this.routeID = routeID;
        }


        // Column 0 holds right-aligned labels with weightx 0. Column 1 fields have weightx 1 and
        // fill horizontally, so they take all extra width.
        add(new JLabel("Название:", SwingConstants.RIGHT),
                new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 5, 2, 2), 0, 0));
        add(nameGeo,
                new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 2, 2, 5), 0, 0));

        add(new JLabel("Ограничение скорости:", SwingConstants.RIGHT),
                new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 5, 2, 2), 0, 0));
        add(numberSpeed,
                new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 2, 2, 5), 0, 0));

        // The button spans both columns and is centred without stretching.
        add(ok,
                new GridBagConstraints(0, row++, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(2, 5, 5, 5), 0, 0));


        // Fixed size rather than pack, so the dialog opens at the same size whatever the title and
        // text lengths.
        setSize(300, 130);
        setLocationRelativeTo(parent);

    }

    public long getRouteID() {
        return routeID;
    }

    /**
     * Overrides Component.getName, so it returns the name stored by OK, not the component name,
     * and null until OK succeeds.
     */
    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns -1 until OK has stored a parsed speed.
     */
    public long getNumSpeed() {
        return numSpeed;
    }


}
