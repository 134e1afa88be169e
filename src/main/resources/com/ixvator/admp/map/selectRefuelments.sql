select f.is_obj_id, f.is_fuel_id as id, st_x(s.geom) as x, st_y(s.geom) as y, f.fuel_change as fuelChange,
 f.fuel_start_time as fuelStart, f.fuel_end_time as fuelEnd
from public.is_fuel_report f join public.is_stop_fuel_report s on s.is_stop_id = f.is_stop_id
where f.is_obj_id in (:objects:)
 and (f.fuel_start_time between ? and ? or f.fuel_end_time between ? and ? or ? between f.fuel_start_time and f.fuel_end_time)
order by f.is_obj_id, f.fuel_start_time
