package com.ixvator.admp;

import com.ixvator.admp.util.DBProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import host.Launcher;

/**
 * Base of the charts' and Drozd links' tests: their rows (ids 9100-9199, May 2024) are put in place
 * anew before and removed after each test class; and a reader of query rows.
 */
public class ChartsData
{
	/** Logs in and puts the test rows in place anew. */
	@BeforeClass
	public static void load() throws Exception
	{
		Launcher.connect();
		run("");
	}

	/** Removes the test rows, which other tests would count. */
	@AfterClass
	public static void clear() throws Exception
	{
		run("delete");
	}

	private static void run(String statements) throws Exception
	{
		try (InputStream in = ChartsData.class.getResourceAsStream("charts-data.sql"))
		{
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\n"))
				if (sql.startsWith(statements))
				{
					final PreparedStatement stmt = DBProvider.prepareStatement(sql, null);
					stmt.executeUpdate();
					DBProvider.close(null, stmt);
				}
		}
	}

	/** The rows of a query with the values bound in order, each row its columns joined by spaces. */
	public static List<String> rows(String sql, Object... values) throws Exception
	{
		final PreparedStatement stmt = DBProvider.prepareStatement(sql, null);
		for (int i = 0; i < values.length; i++)
			stmt.setObject(i + 1, values[i]);
		final ResultSet res = stmt.executeQuery();
		final List<String> rows = new ArrayList<String>();
		try
		{
			while (res.next())
			{
				final StringBuilder row = new StringBuilder(res.getString(1));
				for (int column = 2; column <= res.getMetaData().getColumnCount(); column++)
					row.append(' ').append(res.getString(column));
				rows.add(row.toString());
			}
		}
		finally
		{
			DBProvider.close(res, stmt);
		}
		return rows;
	}
}
