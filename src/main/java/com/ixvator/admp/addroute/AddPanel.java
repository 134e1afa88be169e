/*
 * Swing panel that works in one of two modes, chosen by the constructor flag. With true it loads
 * three id-to-name maps from DBProvider, shows them in combo boxes with two date pickers, and on
 * confirm maps the chosen names back to ids for ThreadSaveNewRoute. With false it loads a list of
 * Route objects; picking one fills read-only fields and the dates, and confirm passes that route's
 * transportation id, the dates and two checkbox states to ThreadUpdateRoute. Each mode loads its
 * data before building the widgets, because the builders read the fields, and both close the
 * owning AddRouteForm through its dispose.
 */
package com.ixvator.admp.addroute;

import com.ixvator.admp.map.data.Route;
import com.ixvator.admp.util.DBProvider;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.compiere.grid.ed.VComboBox;
import org.compiere.grid.ed.VDate;
import org.compiere.swing.CCheckBox;
import org.compiere.swing.CLabel;
import org.compiere.swing.CTextField;
import org.compiere.util.DisplayType;

public class AddPanel extends JPanel {

	/**
	 * Pattern year-month-day hours:minutes:seconds, used only by the update-mode combo listener to
	 * read a route's loading and unloading text.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private AddRouteForm addRouteForm;
	
	/**
	 * Key is the id passed on save, value is the text shown in the combo; lookup is by value, so
	 * if two ids share a name, whichever the HashMap iterates first wins.
	 */
	private Map<Integer,String> cbpartnerMap = new HashMap<Integer,String>();
	private Map<Integer,String> routeMap = new HashMap<Integer,String>();
	private Map<Integer,String> tsMap = new HashMap<Integer,String>();
	/**
	 * Filled and read only in update mode (flag false); stays empty if loading throws.
	 */
	private ArrayList<Route> zayavki = new ArrayList<Route>();
	
	/**
	 * If loading fails, the exception is only printed and the field stays empty. The form is built
	 * anyway.
	 */
	public AddPanel(AddRouteForm addRouteForm,boolean flag) {
		this.addRouteForm=addRouteForm;
		
		// Loading comes first in both branches because init and initUp build their combo items
		// from the maps or the list.
		if(flag){
		getNames();
		init();
		}else{
		getZayavki();
		initUp();
		}
	}

	private void getNames(){
		// All three loads share one try, so a failure in a later call leaves the maps after it
		// empty while the earlier ones keep their data.
		try {
			cbpartnerMap = DBProvider.getCBPartner();
			routeMap = DBProvider.getRouteNew();
			tsMap = DBProvider.getTS();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void getZayavki(){
		try {
			zayavki = DBProvider.getRouteTask();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the creation form: three labelled combos, a date row, then the two buttons, each on
	 * the next grid row.
	 */
	private void init() {
		this.setLayout(new GridBagLayout());
		short row=0;
		final CLabel cbparnter = new CLabel("Бизнес-партнер");
		final VComboBox cbparnterBox = new VComboBox();
		// The blank first item is the default selection; it matches no map value, so its id stays
		// 0 and the check before saving rejects it.
		cbparnterBox.addItem("");
		// Items appear in HashMap iteration order, not sorted by id or name.
		for(String a:cbpartnerMap.values()){
			cbparnterBox.addItem(a);
		}
		this.add(cbparnter,new GridBagConstraints(0, row, 1, 1, 0, 0, 
			    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0)); 
		// Field spans grid columns 1 to 3 with weightx 1, so it stretches while the label in
		// column 0 keeps its size.
		this.add(cbparnterBox,new GridBagConstraints(1, row, 3, 1, 1, 0,
			    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5), 0,0));
		row++;
		
		final CLabel route = new CLabel("Маршрут");
		final VComboBox routeBox = new VComboBox();
		routeBox.addItem("");
		for(String a:routeMap.values()){
			routeBox.addItem(a);
		}
		this.add(route,new GridBagConstraints(0, row, 1, 1, 0, 0, 
			    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0)); 
		this.add(routeBox,new GridBagConstraints(1, row, 3, 1, 1, 0,
			    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5), 0,0));
		row++;
		
		final CLabel ts = new CLabel("ТС");
		final VComboBox tsBox = new VComboBox();
		tsBox.addItem("");
		for(String a:tsMap.values()){
			tsBox.addItem(a);
		}
		this.add(ts,new GridBagConstraints(0, row, 1, 1, 0, 0, 
			    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0)); 
		this.add(tsBox,new GridBagConstraints(1, row, 3, 1, 1, 0,
			    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5), 0,0));
		row++;
		
		final VDate startDate = new VDate(DisplayType.DateTime);
		startDate.setMinimumSize(new Dimension(100,20));
		startDate.setPreferredSize(new Dimension(200,20));
		// Defaults the loading time to one day ago: 24*3600*1000 = 86,400,000 ms before now;
		// finishDate below defaults to now.
		startDate.setValue(new Date(System.currentTimeMillis()-24*3600*1000L));
		final VDate finishDate = new VDate(DisplayType.DateTime);
		finishDate.setPreferredSize(new Dimension(200,20));
		finishDate.setMinimumSize(new Dimension(100,20));
		finishDate.setValue(new Date());
		
		add(new CLabel("Загрузка"),new GridBagConstraints(0, row, 1, 1, 0, 0, 
			    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0));
		add (startDate, new GridBagConstraints(1, row, 1, 1, 1, 0, 
			GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5),0,0));
		add(new CLabel(" Выгрузка"),new GridBagConstraints(2, row, 1, 1, 0, 0, 
			    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0));
		add (finishDate, new GridBagConstraints(3, row, 1, 1, 1, 0, 
			GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5),0,0));
		row++;
		final JButton ok = new JButton("Добавить");
		add (ok, new GridBagConstraints(1, row, 1, 1, 1, 0, 
			GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5),0,0));
		final JButton cancel = new JButton("Отмена");
		add (cancel, new GridBagConstraints(3, row, 1, 1, 1, 0, 
			GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5),0,0));
		
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// 0 marks an unmatched selection; the check further down treats any 0 as a field
				// not filled.
				Integer cbparnter=0;
				Integer route=0;
				Integer ts=0;
				for (Map.Entry<Integer, String> e : cbpartnerMap.entrySet()) {
					// Compares the selected text with each name until one matches, turning the
					// displayed name back into its id.
					if(cbparnterBox.getSelectedItem().equals(e.getValue())){
						cbparnter = e.getKey();
						break;
					}
				}
				
				for (Map.Entry<Integer, String> e : routeMap.entrySet()) {
					if(routeBox.getSelectedItem().equals(e.getValue())){
						route = e.getKey();
						break;
					}
				}
				
				for (Map.Entry<Integer, String> e : tsMap.entrySet()) {
					if(tsBox.getSelectedItem().equals(e.getValue())){
						ts = e.getKey();
						break;
					}
				}
				
				System.out.println(cbparnter+" "+route+" "+ts+" "+startDate.getTimestamp()+" "+finishDate.getTimestamp());
				
				if(cbparnter!=0 && route!=0 && ts !=0){
				// Both timestamps are read at click time; the success message and dispose follow
				// straight after the object is constructed, with no result read from it here.
				new ThreadSaveNewRoute(cbparnter,route,ts,startDate.getTimestamp(),finishDate.getTimestamp());
				JOptionPane.showMessageDialog(addRouteForm, "Заявка удачно добавлена!", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
				addRouteForm.dispose();
				}else{
					JOptionPane.showMessageDialog(addRouteForm, "Заполните все поля!", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
				}
				
				
			}
		});
		
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				addRouteForm.dispose();	
			}
		});
	}

	/**
	 * Builds the update form: route combo, four read-only fields, two checkboxes, the date row,
	 * then the buttons.
	 */
	private void initUp() {
		this.setLayout(new GridBagLayout());
		short row=0;
		
		final CLabel zayavkiL = new CLabel("Заявки");
		final VComboBox zayavkiBox = new VComboBox();
		for(Route zayavka:zayavki){
			// A route whose getSname is a single space is shown as a blank item, which the confirm
			// button refuses as no selection.
			if(zayavka.getSname().equals(" ")){
			zayavkiBox.addItem("");
			}else{
				zayavkiBox.addItem(zayavka.toString());
			}
		}
		this.add(zayavkiL,new GridBagConstraints(0, row, 1, 1, 0, 0, 
			    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0)); 
		this.add(zayavkiBox,new GridBagConstraints(1, row, 3, 1, 1, 0,
			    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5), 0,0));
		row++;
		
		final CLabel name = new CLabel("Название");
		final CTextField nameBox = new CTextField();
		// Read-only; filled only by the zayavkiBox listener below.
		nameBox.setEditable(false);
		this.add(name,new GridBagConstraints(0, row, 1, 1, 0, 0, 
			    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0)); 
		this.add(nameBox,new GridBagConstraints(1, row, 3, 1, 1, 0,
			    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5), 0,0));
		row++;
		
		
		final CLabel cbparnter = new CLabel("Бизнес-партнер");
		final CTextField cbparnterBox = new CTextField();
		cbparnterBox.setEditable(false);
		this.add(cbparnter,new GridBagConstraints(0, row, 1, 1, 0, 0, 
			    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0)); 
		this.add(cbparnterBox,new GridBagConstraints(1, row, 3, 1, 1, 0,
			    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5), 0,0));
		row++;
		
		final CLabel route = new CLabel("Маршрут");
		final CTextField routeBox = new CTextField();
		routeBox.setEditable(false);
		this.add(route,new GridBagConstraints(0, row, 1, 1, 0, 0, 
			    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0)); 
		this.add(routeBox,new GridBagConstraints(1, row, 3, 1, 1, 0,
			    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5), 0,0));
		row++;
		
		final CLabel ts = new CLabel("ТС");
		final CTextField tsBox = new CTextField();
		tsBox.setEditable(false);
		this.add(ts,new GridBagConstraints(0, row, 1, 1, 0, 0, 
			    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0)); 
		this.add(tsBox,new GridBagConstraints(1, row, 3, 1, 1, 0,
			    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5), 0,0));
		row++;
		
		// The two checkbox states are passed to ThreadUpdateRoute in the order transpCheckBox,
		// then closeCheckBox.
		final CCheckBox closeCheckBox = new CCheckBox("Отметить как выполненная");
		
		final CCheckBox transpCheckBox = new CCheckBox("Закрыть заявку");
		
		this.add(closeCheckBox,new GridBagConstraints(1, row, 1, 1, 0, 0, 
	    		GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0));

		this.add(transpCheckBox,new GridBagConstraints(3, row, 1, 1, 0, 0, 
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0));
	
		
		row++;
		final VDate startDate = new VDate(DisplayType.DateTime);
		startDate.setMinimumSize(new Dimension(100,20));
		startDate.setPreferredSize(new Dimension(200,20));
		
		startDate.setValue(new Date(System.currentTimeMillis()-24*3600*1000L));
		
		final VDate finishDate = new VDate(DisplayType.DateTime);
		finishDate.setPreferredSize(new Dimension(200,20));
		finishDate.setMinimumSize(new Dimension(100,20));
		finishDate.setValue(new Date());
		
		add(new CLabel("Загрузка"),new GridBagConstraints(0, row, 1, 1, 0, 0, 
			    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0));
		add (startDate, new GridBagConstraints(1, row, 1, 1, 1, 0, 
			GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5),0,0));
		
		add(new CLabel(" Выгрузка"),new GridBagConstraints(2, row, 1, 1, 0, 0, 
			    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 3, 3), 0,0));
		add (finishDate, new GridBagConstraints(3, row, 1, 1, 1, 0, 
			GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5),0,0));
		row++;
		final JButton ok = new JButton("Обновить");
		add (ok, new GridBagConstraints(1, row, 1, 1, 1, 0, 
			GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5),0,0));
		final JButton cancel = new JButton("Отмена");
		add (cancel, new GridBagConstraints(3, row, 1, 1, 1, 0, 
			GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5),0,0));
		
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// A blank selection, including a route shown blank above, stops here with a prompt
				// and the form stays open.
				if(!zayavkiBox.getSelectedItem().equals("")){
					for(Route zayavka:zayavki){
						// Routes are matched by their toString text, the same text used to fill
						// the combo, and the first match is used.
						if(zayavkiBox.getSelectedItem().equals(zayavka.toString())){
							new ThreadUpdateRoute(zayavka.getIs_tranportation_id(),startDate.getTimestamp(),finishDate.getTimestamp(),transpCheckBox.isSelected(),closeCheckBox.isSelected());
							break;
						}
					}
					JOptionPane.showMessageDialog(addRouteForm, "Заявка удачно обновлена!", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
					addRouteForm.dispose();
				}else{
					JOptionPane.showMessageDialog(addRouteForm, "Выбирите заявку для обновления!", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
		
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				addRouteForm.dispose();	
			}
		});
		
		// Fires on each combo selection and copies the matching route's fields into the read-only
		// boxes and date pickers.
		zayavkiBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				for(Route zayavka:zayavki){
					if(zayavkiBox.getSelectedItem().equals(zayavka.toString())){
						nameBox.setText(zayavka.getDocumentno());
						cbparnterBox.setText(zayavka.getPname());
						routeBox.setText(zayavka.getName());
						tsBox.setText(zayavka.getSname());
						System.out.println(zayavka.getLoading());
						try {
							// Parsing then formatting rewrites the stored text in the formatter's
							// pattern; both dates share one try, so if loading fails to parse,
							// unloading is not set either and both pickers keep their previous
							// values.
							startDate.setValue(dateFormatter.format(dateFormatter.parse(zayavka.getLoading())));
							finishDate.setValue(dateFormatter.format(dateFormatter.parse(zayavka.getUnloading())));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						System.out.println(zayavkiBox.getSelectedItem());
						break;
					}
				}
			}
		});
		
	}

}
