/*
 * Callback for each batch of changed messages, run on SMSUpdateThread's own thread.
 */
package com.ixvator.admp.map.sms;

import java.util.List;

public interface SMSUpdateListener {

    public void smsListUpdated(List<SMS> updatedSMS);
}
