/*
 * Asks in dialogs for a number and then for a date in dd.MM.yyyy form, repeating the date prompt
 * until it parses or the user cancels.
 */
package com.ixvator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public class Test1 {

    public static void main(String[] args) {
        // SimpleDateFormat is lenient by default, so input such as 32.01.2020 rolls over into the
        // next month instead of failing.
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
        boolean ok = false;
        String number = JOptionPane.showInputDialog("Please enter number");
        Date d = null;
        // Cancelling the number prompt yields null and skips the date prompt.
        if (number != null) {
            String date = null;
            while (date == null) {

                date = JOptionPane.showInputDialog("Please enter date");
                if (date == null) {
                    // Cancelling the date dialog yields null and ends main.
                    return;
                }
                try {
                    d = f.parse(date);
                } catch (ParseException ex) {
                    JOptionPane.showMessageDialog(null, "Please enter date in dd.mm.yyyy format");
                    // Resetting date to null after a parse error is what keeps the loop asking.
                    date = null;
                }
            }

        }
        

    }
    
}
