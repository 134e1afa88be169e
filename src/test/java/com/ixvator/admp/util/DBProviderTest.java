package com.ixvator.admp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import host.Launcher;

public class DBProviderTest
{
	@BeforeClass
	public static void login() throws Exception
	{
		Launcher.connect();
	}

	@Test
	public void sqlResourceIsFilledFromTheLoginContextAndRuns() throws Exception
	{
		final String sql = DBProvider.getSQLQuery("/com/ixvator/admp/util/loginContext.sql");
		assertTrue(sql, sql.contains("1000001 =1000001 ") && sql.contains(" in (0, 1000001) ") && sql.contains("1000000 =1000000 "));

		final PreparedStatement stmt = DBProvider.prepareStatement(sql, null);
		final ResultSet res = stmt.executeQuery();
		try
		{
			assertTrue(res.next());
			assertTrue(res.getBoolean("client_matches"));
			assertTrue(res.getBoolean("org_zero_matches"));
			assertTrue(res.getBoolean("org_matches"));
			assertTrue(res.getBoolean("role_matches"));
			assertEquals(1, res.getInt("systems"));
		}
		finally
		{
			DBProvider.close(res, stmt);
		}
	}
}
