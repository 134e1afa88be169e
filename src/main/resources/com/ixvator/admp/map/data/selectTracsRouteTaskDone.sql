select st_x(d.geom) as X, st_y(d.geom) as Y, d.gps_level as gpsLevel, d.gsm_level as gsmLevel, d.rmc_ftime, d.rmc_vel, d.preview
from public.is_d2track d
where d.rmc_ftime >= ?::timestamp and d.is_obj_id = ? and d.rmc_ftime <= ?::timestamp
order by d.rmc_ftime
