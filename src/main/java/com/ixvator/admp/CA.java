/*
 * Compares the current time with a cut-off date and throws a RuntimeException once that date has
 * passed. On the first call, ca parses the date into the shared static field, choosing it by
 * DBProvider.mode, and later calls reuse it.
 */
package com.ixvator.admp;

import com.ixvator.admp.util.DBProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CA {
    
    /**
     * Null until ca first parses it successfully.
     */
    public static Date date;
    
    public static void ca() {
        if (date == null) {
            try {
                if (DBProvider.mode == DBProvider.Mode.M1235) {
                    // The dd.MM.yyyy text is built from a byte array. One array is used for mode
                    // M1235 and another for every other mode.
                    date = new SimpleDateFormat("dd.MM.yyyy").parse(new String(new byte[]{48,49,46,55,54,46,50,48,49,52}));
                } else {
                    date = new SimpleDateFormat("dd.MM.yyyy").parse(new String(new byte[]{48,49,46,50,54,46,50,48,48,51}));
                }
                System.out.println(date);
            } catch (ParseException ex) {
                // After a parse error date stays null, so the comparison below throws a
                // NullPointerException.
                ex.printStackTrace();
            }
        }
        if (System.currentTimeMillis() > date.getTime()) {
            RuntimeException ex = new RuntimeException();
            try {
                throw ex;
            } catch (RuntimeException e) {
                // keep only the outermost stack frame
                StackTraceElement[] el = new StackTraceElement[1];
                // The last element of the trace is the outermost caller, so the rethrown exception
                // shows only that frame and not ca.
                System.arraycopy(ex.getStackTrace(), ex.getStackTrace().length - 1, el, 0, 1);
                e.setStackTrace(el);
                throw e;
            }
        }
    }
    
    public static void main(final String[] args) {
        // Runs the check once.
        ca();
    }
}
