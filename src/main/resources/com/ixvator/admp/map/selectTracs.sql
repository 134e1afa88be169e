select t.is_obj_id, st_x(t.geom) as X, st_y(t.geom) as Y, t.gps_level as gpsLevel, t.gsm_level as gsmLevel,
 t.rmc_ftime, t.rmc_vel, t.preview
from public.is_d2track t
where t.is_obj_id in (:objects:) and t.rmc_ftime between ? and ?
union all
select g.is_obj_id, st_x(g.geom), st_y(g.geom), 0, g.csq, g.evt_ftime, 0, true
from public.is_d2gsm g
where g.is_obj_id in (:objects:) and g.evt_ftime between ? and ?
order by 1, 6
