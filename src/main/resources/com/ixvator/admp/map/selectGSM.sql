select g.is_obj_id, st_x(g.geom) as y, st_y(g.geom) as x, g.lac, g.mccmnc, g.cellid, g.csq, g.evt_ftime, g.precision_range
from public.is_d2gsm g
where g.is_obj_id in (:objects:) and g.evt_ftime between ? and ?
order by g.is_obj_id, g.evt_ftime
