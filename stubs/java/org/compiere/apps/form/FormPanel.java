/*
 * Stand-in for the ADempiere Swing client's org.compiere.apps.form.FormPanel, which no registry serves:
 * the contract of a form that the client opens in a FormFrame.
 */
package org.compiere.apps.form;

public interface FormPanel
{
	public void init(int WindowNo, FormFrame frame);

	public void dispose();
}
