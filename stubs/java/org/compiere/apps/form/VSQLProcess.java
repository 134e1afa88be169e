/*
 * Stand-in for the ADempiere Swing client's org.compiere.apps.form.VSQLProcess, which no registry serves.
 * The plug-in only names the class (as a logger category).
 */
package org.compiere.apps.form;

public class VSQLProcess
{
}
