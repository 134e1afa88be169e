/*
 * Shows a modal feedback dialog with a prompt, a wrapping text area and a send button. Send trims
 * the text, keeps it for getDescription, starts a SupportThread with it unless one started by this
 * dialog is still alive, and then closes the dialog.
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
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class HelpDialog extends JDialog {
    private String name;
    private String description;

    public HelpDialog(Component parent, boolean isZone) {
        this(parent, null, null, isZone);
    }

    /**
     * Per dialog instance, so the liveness check only blocks a second start from this same dialog.
     */
    private SupportThread insertThread;
    public HelpDialog(final Component parent, String n, String d, boolean isZone) {
        super(SwingUtilities.windowForComponent(parent));
        setModal(true);
        setLayout(new GridBagLayout());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("Письмо");

        int row = 0;

        JLabel name = new JLabel("<html>Если у Вас возникли какие-либо вопросы или предложения,<Br> можете отправить их нам в этом письме:</html>");

        final JTextArea description = new JTextArea(10, 10);
        description.setSize(100, 100);
        description.setLineWrap(true);

        final JButton ok = new JButton("Отправить");
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stored in the field so getDescription can return it after the modal dialog has
                // closed.
                HelpDialog.this.description = description.getText().trim();
                if(insertThread == null || !insertThread.isAlive()){
                    insertThread = new SupportThread(SwingUtilities.windowForComponent(parent), HelpDialog.this.description);
                    insertThread.start();
                }

                // The dialog closes whether or not a new thread was started.
                dispose();
            }
        });

        add(name, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 2, 2), 0, 0));
        row++;

        add(new JScrollPane(description), new GridBagConstraints(0, row, 1, 1, 0.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2, 2, 2, 5), 0, 0));
        row++;

        add(ok, new GridBagConstraints(0, row, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(2, 5, 5, 5), 0, 0));

        // Fixed 372 by 300 size, and resizing is turned off.
        setSize(372, 300);

        setResizable(false);
        setLocationRelativeTo(parent);
    }

    public String getDescription() {
        return description;
    }
}
