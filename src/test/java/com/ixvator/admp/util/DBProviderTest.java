package com.ixvator.admp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;

import org.compiere.util.DB;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleGroup;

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

	@Test
	public void vehiclesComeInTheGroupOfTheirTypeWithTheirTracker() throws Exception
	{
		DB.executeUpdateEx("insert into s_resourcetype (s_resourcetype_id, ad_client_id, value, name) values (1000901, 1000001, 'ТС', 'Грузовые'), (1000902, 1000001, 'Поле', 'Поле')", null);
		DB.executeUpdateEx("insert into s_resource (s_resource_id, ad_client_id, ad_org_id, value, name, s_resourcetype_id, isagrofield) values"
				+ " (1000901, 1000001, 1000001, 'AA1234', 'DAF', 1000901, 'N'), (1000902, 1000001, 1000001, 'AA5678', 'MAN', 1000901, 'N'), (1000903, 1000001, 1000001, 'F1', 'Поле 1', 1000902, 'Y')", null);
		DB.executeUpdateEx("insert into is_obj (is_obj_id, is_dev_id, s_resource_id) values (900901, 901, 1000901)", null);
		try
		{
			final Set<VehicleGroup> groups = DBProvider.getVehicleGroups(480);
			assertEquals(1, groups.size());
			final VehicleGroup group = groups.iterator().next();
			assertEquals("Грузовые", group.getName());
			assertEquals(2, group.getVehicles().size());
			for (Vehicle vehicle : group.getVehicles())
				if (vehicle.getID() == 1000901)
					assertTrue(vehicle.getObjID() == 900901 && vehicle.getDevID() == 901 && "AA1234".equals(vehicle.getRegNumber()));
				else
					assertTrue(vehicle.getID() == 1000902 && vehicle.getObjID() == 0);
		}
		finally
		{
			DB.executeUpdateEx("delete from is_obj where is_obj_id = 900901", null);
			DB.executeUpdateEx("delete from s_resource where s_resource_id in (1000901, 1000902, 1000903)", null);
			DB.executeUpdateEx("delete from s_resourcetype where s_resourcetype_id in (1000901, 1000902)", null);
		}
	}
}
