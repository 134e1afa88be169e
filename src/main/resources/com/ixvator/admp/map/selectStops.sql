select s.is_obj_id, st_x(s.geom) as x, st_y(s.geom) as y, s.distance, s.max_speed as maxSpeed, s.updated,
 s.is_stop_id as id, s.address as url, s.start_time as startTime, s.end_time as endTime
from public.is_stop_fuel_report s
where s.is_obj_id in (:objects:)
 and (s.start_time between ? and ? or s.end_time between ? and ? or ? between s.start_time and s.end_time)
order by s.is_obj_id, s.start_time
