/*
 * Modal dialog that shows a refuelling's start, end and liters for editing. On Save it asks for
 * confirmation only when a value differs from the one passed in. The caller shows the dialog and,
 * because it is modal, gets control back after the Save handler calls dispose, then reads the
 * getters. getID is 1 when changes were confirmed, and the getters then hold the new values;
 * otherwise it is 0 and the getters return the values passed in.
 */
package com.ixvator.admp.petrolchart;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.grid.ed.VDate;
import org.compiere.util.DisplayType;

/**
 * Dialog for editing a refuelling
 *
 */
public class DialogUpdateDeleteFuel extends JDialog {

	/** log			*/
	private static final Log log = LogFactory
			.getLog(DialogUpdateDeleteFuel.class);

	/** Start Date	*/
	private Date stDate;
	/** End Date	*/
	private Date enDate;
	/** Liters		*/
	private int liters;

	/**	ID	*/
	private long ID;

	/**
	 * Final so the Save listener can read it; its trimmed text must parse as an int there.
	 */
	final JTextField litersField;

	/** Route Start	*/
	private VDate routeStartDate;
	/** Route Finish */
	private VDate routeFinishDate;

	/** Save button */
	private JButton ok;

	/**
	 * 
	 * @param parent
	 * @param start date start
	 * @param finish date finish
	 * @param lit liters
	 * @param id id object chanel
	 * @param flag unused
	 */
	public DialogUpdateDeleteFuel(Component parent, final Date start,
			final Date finish, final int lit,final long id, boolean flag) {

		this(parent, start, finish, lit,id);

	}
	/**
	 * 	Dialog to edit a refuelling
	 * 	@param parent parent Component
	 * 	@param start
	 * 	@param finish
	 * 	@param lit
	 * 	@param id
	 */

	public DialogUpdateDeleteFuel(Component parent, final Date start,
			final Date finish, final int lit,final long id) {

		// The window that holds parent becomes the owner of the dialog.
		super(SwingUtilities.windowForComponent(parent));
		stDate=start;
		enDate=finish;
		liters=lit;
		ID=id;

		setModal(true);
		this.setLayout(new GridBagLayout());
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setTitle("Редактирование заправки");

		/** Start Date	*/
		routeStartDate = new VDate(DisplayType.DateTime);
		routeStartDate.setMinimumSize(new Dimension(100, 20));
		routeStartDate.setPreferredSize(new Dimension(200, 20));
		// start and finish must be non-null; the editors get copies, while stDate and enDate keep
		// the originals for the change check.
		routeStartDate.setValue(new Date(stDate.getTime()));

		/** finish date */
		routeFinishDate = new VDate(DisplayType.DateTime);	
		routeFinishDate.setPreferredSize(new Dimension(200, 20));
		routeFinishDate.setMinimumSize(new Dimension(100, 20));
		routeFinishDate.setValue(new Date(enDate.getTime()));

		/** liters field */
		int row = 0;
		this.litersField = new JTextField();
		litersField.setText(""+liters);
		// 0 = nothing saved; set to 1 when changes are confirmed
		this.ID = 0;

		ok = new JButton(
				"Сохранить");
		ok.setEnabled(true);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A change is any of the three values differing; for example, liters 40 and the
				// text " 40 " count as equal after trim. Non-numeric text makes parseInt throw, so
				// dispose is not reached and the dialog stays open.
				if(liters!=Integer.parseInt(litersField.getText().trim())||stDate.getTime()!=routeStartDate.getTimestamp().getTime()||enDate.getTime()!=routeFinishDate.getTimestamp().getTime())
				{
					int confirm = JOptionPane.showConfirmDialog(
								DialogUpdateDeleteFuel.this
								, "Сохранить изменения?", "Подтверждение",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
					// Only Yes copies the edited values into the fields the getters return and
					// sets ID to 1.
					if (confirm == JOptionPane.YES_OPTION) {
						liters=Integer.parseInt(litersField.getText().trim());
						stDate=routeStartDate.getTimestamp();
						enDate=routeFinishDate.getTimestamp();
						ID=1;
				}
				else{
					// No keeps the original values and leaves ID at 0.
					ID=0;
					
				}
					}
				// Runs for unchanged values and after both Yes and No, closing the dialog and
				// ending the modal wait.
				dispose();
			}

		});

		// Labels go in column 0, right-aligned; editors go in column 1, where weightx 1 lets them
		// take any extra width.
		this.add(new JLabel("Начало заправки:", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(5, 5, 3, 3), 0, 0));
		this.add(routeStartDate, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 3, 3, 5), 0, 0));
		row++;
		
		this.add(new JLabel("Конец заправки:", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(3, 5, 5, 3), 0, 0));
		this.add(routeFinishDate, new GridBagConstraints(1, row, 1, 1,
				1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(3, 3, 5,
						5), 0, 0));
		row++;
		this.add(new JLabel("Количество литров:", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(5, 5, 2, 2), 0, 0));
		this.add(litersField, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 2, 2, 5), 0, 0));
		row++;
		// The button spans both columns.
		this.add(ok, new GridBagConstraints(0, row, 2, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(2, 5, 5, 5), 0, 0));
		setSize(330, 150);
		setLocationRelativeTo(parent);

	}

	/**
	 * Start date
	 * 
	 * @return
	 */
	public Date getStartDate() {
		// The edited value after a confirmed save, otherwise the start passed in.
		return stDate;
	}
	
	/**
	 * End date
	 * 
	 * @return
	 */
	public Date getEndDate()
	{
		return enDate;
	}
	/**
	 * Liters
	 * 
	 * @return
	 */
	public int getLiters() {
		return liters;
	}

	/**
	 * 1 if changes were confirmed, otherwise 0
	 * 
	 * @return
	 */
	public long getID() {
		return ID;
	}

}
