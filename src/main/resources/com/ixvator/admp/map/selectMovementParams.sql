select coalesce(st_length(st_makeline(t.geom order by t.rmc_ftime)::geography) / 1000, 0) as track_length,
 coalesce(max(t.rmc_vel), 0) as maxVelocity
from public.is_d2track t
where t.rmc_ftime between ? and ? and t.is_obj_id = ?
