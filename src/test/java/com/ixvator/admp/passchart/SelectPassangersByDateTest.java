package com.ixvator.admp.passchart;

import static org.junit.Assert.assertEquals;

import com.ixvator.admp.ChartsData;
import com.ixvator.admp.util.DBProvider;

import java.sql.Timestamp;

import org.junit.Test;

/** The passenger chart's load as its ApplyTask binds it: object, GMT start and finish. */
public class SelectPassangersByDateTest extends ChartsData
{
	@Test
	public void sumsThePassengersOfEachLocalDay() throws Exception
	{
		// three hours east of GMT the count of 23:30 GMT belongs to the next day
		assertEquals("[12 2024-05-10 00:00:00, 4 2024-05-11 00:00:00]",
				rows(DBProvider.getSQLQuery("/com/ixvator/admp/passchart/selectPassangersByDate.sql").replaceAll("\\(:GMT_LOCAL_TIMEDIFF:\\)", "3"),
						9101L, Timestamp.valueOf("2024-05-10 00:00:00"), Timestamp.valueOf("2024-05-11 00:00:00")).toString());
	}
}
