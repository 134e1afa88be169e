select p.is_poi_pol_id as id, p.name, p.description, z.is_stopsrouteline as numberdoc, z.is_timeofzone as timeofbin,
 z.is_statuslist_tz as statuszid, z.is_statuslist1_tz as statusexitzid, z.is_statuslist_tc as statustcid, z.is_statuslist1_tc as statusexittcid,
 z.start_route as start, z.end_route as "end", z.is_route_id as routeID, z.is_tranportation_id as tranportationID, ST_AsText(p.geom) as polygon
from adempiere.is_transportation_zone z
join adempiere.is_poi_pol p on p.is_poi_pol_id = z.is_poi_pol_id
where z.isactive = 'Y' and z.is_tranportation_id = ?
order by z.is_stopsrouteline
