package com.ixvator.admp.doorchart;

import static org.junit.Assert.assertEquals;

import com.ixvator.admp.ChartsData;
import com.ixvator.admp.util.DBProvider;

import java.sql.Timestamp;

import org.junit.Test;

/** The door chart's load as its ApplyTask binds it: device, GMT start and finish. */
public class SelectDoorByDateTest extends ChartsData
{
	@Test
	public void givesTheDeviceEventsOfThePeriodInTheTextTheChartParses() throws Exception
	{
		assertEquals("[channel: 1;state: 1;percent: 0 2024-05-10 08:00:00, channel: 2;state: 0;percent: 40 2024-05-10 08:05:00]",
				rows(DBProvider.getSQLQuery("/com/ixvator/admp/doorchart/selectDoorByDate.sql"),
						9101L, Timestamp.valueOf("2024-05-10 00:00:00"), Timestamp.valueOf("2024-05-11 00:00:00")).toString());
	}
}
