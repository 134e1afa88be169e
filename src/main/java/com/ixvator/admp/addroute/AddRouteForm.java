/*
 * Hosts a single AddPanel inside a frame the caller supplies; the flag picks creation (true) or
 * update (false) mode, the frame title and the preferred height, 200 or 250. init must run before
 * dispose, since the frame is stored only there.
 */
package com.ixvator.admp.addroute;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;

import org.compiere.swing.CPanel;

public class AddRouteForm extends CPanel {
	
	private JFrame frame;
	private AddPanel panel;
	
	private boolean flag;//true-создание заявки, false-корректировка заявки
	
	public AddRouteForm(boolean flag){
	this.flag=flag;
	}
	
	/**
	 * Closes the stored frame; the panel reference is cleared only in creation mode.
	 */
	public void dispose(){
		if(flag)
		panel=null;
		frame.dispose();
	}
	
	public void init(JFrame frame){
		this.frame=frame;
		if(flag){
		frame.setTitle("Создание заявки (ver. 0.925.b)");
		setPreferredSize (new Dimension (500, 200));
		panel = new AddPanel(this,flag);
		setLayout (new BorderLayout());
		add (panel, BorderLayout.CENTER);
		frame.getContentPane().add(this, BorderLayout.CENTER);
		}else{
		frame.setTitle("Обновление заявок (ver. 0.925.b)");
		setPreferredSize (new Dimension (500, 250));
		panel = new AddPanel(this,flag);
		setLayout (new BorderLayout());
		add (panel, BorderLayout.CENTER);
		frame.getContentPane().add(this, BorderLayout.CENTER);
		}
	}

}
