/*
 * Hosts a DrozdLinkPanel inside a FormFrame. init with a frame builds the layout and keeps that
 * frame. dispose destroys the panel and disposes the frame, so it needs a prior init with a
 * non-null frame.
 */
package com.ixvator.admp.drozdlink;

import com.ixvator.admp.CA;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;

import org.compiere.apps.form.FormFrame;
import org.compiere.apps.form.FormPanel;
import org.compiere.swing.CPanel;

public class DrozdLinkForm extends CPanel implements FormPanel {

    
    private FormFrame frame;
    private DrozdLinkPanel panel;
    
    @Override
    public void dispose() {
        panel.destroy();
        panel = null;
        frame.dispose();
        frame = null;
    }

    @Override
    public void init(int WindowNo, FormFrame frame) {
        CA.ca();
        // With a null frame nothing is built and panel stays null.
        if(frame != null) {
            init(frame);
            this.frame = frame;
        }
    }
    
    /**
     * Clears the frame's menu bar, sets its title, and places this form, which holds a new panel,
     * in the centre of the frame.
     */
    public void init(JFrame frame) {
        frame.setJMenuBar(null);
        frame.setTitle("Привязка модулей Дрозд к ТС (ver. 0.925.b)");
        setPreferredSize(new Dimension(500,700));
        panel = new DrozdLinkPanel();
        setLayout(new java.awt.BorderLayout());
        add(panel,BorderLayout.CENTER);

        frame.getContentPane().add(this, BorderLayout.CENTER);
    }
    
}
