select is_fuel_id, fuel_start_time, fuel_end_time, fuel_change from public.is_fuel_report where is_obj_id = ? and fuel_end_time >= ? and fuel_start_time <= ? order by fuel_end_time
