select t.is_route_id as ID, r.name as name, s.name as sname, t.is_tranportation_id as TID, t.documentno,
 (select max(z.is_d2track_id_first) from adempiere.is_transportation_zone z where z.is_tranportation_id = t.is_tranportation_id and z.start_route = 'Y') as is_d2track_id_first,
 t.is_d2track_id, t.is_time_loading as loading, t.is_time_unloading as unloading, coalesce(o.is_obj_id, 0) as is_obj_id,
 t.is_time_loading, t.is_time_unloading, t.is_date_dost, t.is_factdate_dost, t.is_datefree_tc, t.is_fact_track, t.is_perc_complete,
 t.is_statuslist_tc, t.is_statuslist_tz, t.is_tranportation_id, s.value as svalue,
 (select min(z.is_starttime_zone) from adempiere.is_transportation_zone z where z.is_tranportation_id = t.is_tranportation_id) as is_starttime_zone,
 t.is_d2track_id_time, a.binarydata as data, b.name as pname
from adempiere.is_tranportation t
join adempiere.is_route r on r.is_route_id = t.is_route_id
join adempiere.s_resource s on s.s_resource_id = t.s_resource_id
left join public.is_obj o on o.s_resource_id = t.s_resource_id
left join adempiere.ad_attachment a on a.ad_table_id = 487 and a.record_id = t.s_resource_id and a.isactive = 'Y'
left join adempiere.c_bpartner b on b.c_bpartner_id = t.c_bpartner_id
where t.isactive = 'Y' and t.processed = 'N' and t.ad_org_id in (0, ?)
order by t.documentno
