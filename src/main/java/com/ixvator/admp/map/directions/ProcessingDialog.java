/*
 * Shows a modal dialog holding an indeterminate progress bar with a caption, centered on the given
 * dialog or frame, or on the screen when none is given.
 */
package com.ixvator.admp.map.directions;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * Индикатор того, что идёт загрузка чего-либо...
 */
public class ProcessingDialog extends JDialog {

    public ProcessingDialog(String text, JDialog parent) {
        super(parent);
        init(text);
        setLocationRelativeTo(parent);
    }

    public ProcessingDialog(String text) {
        init(text);
        setLocationRelativeTo(null);
    }

    public ProcessingDialog(String text, JFrame parent) {
        super(parent);
        init(text);
        setLocationRelativeTo(parent);
    }

    private void init(String text) {
        // Being modal, showing the dialog blocks the calling code until it is hidden or disposed,
        // so the work it covers must run elsewhere and close it when done.
        setModal(true);
        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        progress.setPreferredSize(new Dimension(200, 30));
        // A null text falls back to a default Russian caption; setStringPainted makes the text
        // show inside the bar.
        if (text != null)
            progress.setString(text);
        else progress.setString("Работаем...");
        progress.setStringPainted(true);
        getContentPane().add(progress, BorderLayout.CENTER);
        pack();
    }

}
