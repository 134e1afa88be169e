/*
 * Panel wrapping a Swing colour chooser with an OK button, shown in its own frame to recolour
 * either a map field or a point of interest. Each change of the chosen colour is stored in
 * newColor and pushed at once to both painter fields. Each constructor replaces only one of them,
 * and the other stays a default instance. In point mode, OK also hands the last colour, position
 * and texts to POIPainter.RGBField after closing the frame. The static createAndShowGUI methods
 * build that frame, install the panel, position it relative to the calling dialog and show it.
 */
package com.ixvator.admp.map;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class ColorChooser extends JPanel
implements ChangeListener {
	private static final long serialVersionUID = 1L;
	protected JColorChooser tcc;
	/**
	 * Both painters start as default instances so stateChanged can call both without null checks.
	 */
	private FieldPainterView field = new FieldPainterView();
	private POIPainter point = new POIPainter();
	/**
	 * Latest chosen colour; null until the user changes the selection.
	 */
	private Color newColor;

	public ColorChooser(FieldPainterView input, JFrame fr) {
		super(new BorderLayout());
		field = input;
		tcc = new JColorChooser();
		tcc.getSelectionModel().addChangeListener(this);
		tcc.setBorder(BorderFactory.createTitledBorder(
				"Выберите цвет"));

		add(tcc, BorderLayout.CENTER);
		int componentsCount = tcc.getPreviewPanel().getParent().getComponentCount(); 
		tcc.remove(componentsCount);
		// getChooserPanels is re-read after each removal, so all four calls remove the same
		// position, the one that starts at length-4: with 5 panels, index 1 goes four times and
		// only the first panel stays.
		tcc.removeChooserPanel(tcc.getChooserPanels()[tcc.getChooserPanels().length-4]);
		tcc.removeChooserPanel(tcc.getChooserPanels()[tcc.getChooserPanels().length-3]);
		tcc.removeChooserPanel(tcc.getChooserPanels()[tcc.getChooserPanels().length-2]);
		tcc.removeChooserPanel(tcc.getChooserPanels()[tcc.getChooserPanels().length-1]);

		JButton exit = new JButton("OK");
		// A mouse listener reacts only to a real mouse click, where press and release happen on
		// the button.
		exit.addMouseListener(new MouseListener(){
			@Override
			public void mouseClicked(MouseEvent e) {
				// Disposes the frame built by createAndShowGUI, which holds this panel.
				fr.setVisible(false);
				fr.dispose();
			}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseReleased(MouseEvent e) {}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
		});
		add(exit, BorderLayout.PAGE_END);
	}

	public ColorChooser(POIPainter input, JFrame frame, GeoPosition pos, String lastadrText, String nameText) {
		super(new BorderLayout());
		point = input;
		tcc = new JColorChooser();
		tcc.getSelectionModel().addChangeListener(this);
		tcc.setBorder(BorderFactory.createTitledBorder(
				"Выберите цвет"));

		add(tcc, BorderLayout.CENTER);
		int componentsCount = tcc.getPreviewPanel().getParent().getComponentCount(); 
		tcc.remove(componentsCount);
		tcc.removeChooserPanel(tcc.getChooserPanels()[tcc.getChooserPanels().length-4]);
		tcc.removeChooserPanel(tcc.getChooserPanels()[tcc.getChooserPanels().length-3]);
		tcc.removeChooserPanel(tcc.getChooserPanels()[tcc.getChooserPanels().length-2]);
		tcc.removeChooserPanel(tcc.getChooserPanels()[tcc.getChooserPanels().length-1]);

		JButton exit = new JButton("OK");
		exit.addMouseListener(new MouseListener(){
			@Override
			public void mouseClicked(MouseEvent e) {
				frame.setVisible(false);
				frame.dispose();
				// Runs after the frame is gone and passes newColor as last set by stateChanged.
				point.RGBField(newColor, pos, lastadrText, nameText);
			}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseReleased(MouseEvent e) {}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
		});
		add(exit, BorderLayout.PAGE_END);
	}

	/**
	 * Fires on every selection change, so the painters follow the colour live before OK is
	 * pressed.
	 */
	public void stateChanged(ChangeEvent e) {
		newColor = tcc.getColor();
		field.RGBField(newColor);
		point.setUpdatedRGBPoint(newColor);
	}

	protected static void createAndShowGUI(FieldPainterView field, JDialog dialod) {
		JFrame frame = new JFrame("Цвет");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JComponent newContentPane = new ColorChooser(field, frame);
		newContentPane.setOpaque(true); //content panes must be opaque
		frame.setContentPane(newContentPane);

		frame.setLocationRelativeTo(dialod);
		// Places the frame relative to the dialog, then moves it down by a third of the dialog
		// width; a 600-pixel-wide dialog gives 200 pixels. pack comes after, so the unpacked size
		// sets the anchor.
		frame.setLocation((int)(frame.getLocation().getX()), (int)(frame.getLocation().getY()) + (dialod.getWidth()/3));
		frame.pack();
		frame.setVisible(true);
	}

	protected static void createAndShowGUI(POIPainter point, POIParamDialog poiParamDialog, GeoPosition pos, String lastadrText, String nameText) {
		JFrame frame = new JFrame("Цвет");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JComponent newContentPane = new ColorChooser(point, frame, pos, lastadrText, nameText);
		newContentPane.setOpaque(true); //content panes must be opaque
		frame.setContentPane(newContentPane);

		// A new frame sits at (0,0), so a 300x200 POI dialog gives the location (400, 300).
		frame.setLocation((int)(frame.getLocation().getX() + poiParamDialog.getHeight()*2), (int)(frame.getLocation().getY()) + poiParamDialog.getWidth());
		frame.pack();
		frame.setVisible(true);
	}
}
