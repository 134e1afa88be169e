/*
 * Manual launcher that opens an IncomingSMSDialog with no module and exits the JVM when the window
 * closes.
 */
package com.ixvator.admp.map.sms;

import com.ixvator.admp.map.data.Vehicle;

import javax.swing.JFrame;

public class SMSTest {

    public static void main(String[] args) {
        new Vehicle(1000028L, 12L, 12L, "VEH", "", 0.0, null, 0L, null, null);
        IncomingSMSDialog smshistory = new IncomingSMSDialog(null);
        smshistory.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        smshistory.setVisible(true);

    }

}
