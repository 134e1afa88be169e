package com.ixvator.admp.routetask;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.compiere.util.DB;

/** The rows of requests.sql (vehicles, a trailer, a route with two zones, a request in progress, tracks), put in anew. */
public class RequestRows
{
	public static void insert() throws Exception
	{
		run(new String(RequestRows.class.getResourceAsStream("requests.sql").readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Takes them out again: the file's leading deletes. */
	public static void remove() throws Exception
	{
		run(new String(RequestRows.class.getResourceAsStream("requests.sql").readAllBytes(), StandardCharsets.UTF_8).split("INSERT")[0]);
	}

	private static void run(String sql) throws Exception
	{
		try (Connection c = DB.getConnectionRW(); Statement s = c.createStatement())
		{
			c.setAutoCommit(true);
			s.execute(sql);
		}
	}

	/** Waits up to 10 s for what a started thread does. */
	public static void waitFor(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 100 && !done.call(); i++)
			Thread.sleep(100);
		assertTrue(done.call());
	}
}
