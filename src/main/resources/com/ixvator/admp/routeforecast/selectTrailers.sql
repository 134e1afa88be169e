select r.s_resource_id as is_obj_id, d.rmc_ftime as lastUpdateTime, d.rmc_ftime as time, st_y(d.geom) as Y, st_x(d.geom) as X,
 d.rmc_vel as velocity, d.rmc_course as vec, 0 as state_power,
 coalesce((select max(t.is_statuslist_tc) from adempiere.is_tranportation t where t.s_resource_id = r.s_resource_id and t.isactive = 'Y' and t.processed = 'N'), '0') as status_tc
from adempiere.s_resource r
join public.is_obj o on o.s_resource_id = r.s_resource_id
join lateral (select rmc_ftime, rmc_vel, rmc_course, geom from public.is_d2track where is_obj_id = o.is_obj_id order by rmc_ftime desc fetch first 1 rows only) d on true
where r.isactive = 'Y' and r.isagrofield = 'N' and r.s_resource_id::text <> ':devices:' and r.ad_client_id (:AD_CLIENT_ID:) and r.ad_org_id (:AD_ORG_ID:)
order by r.s_resource_id
