select fuel_level, fuel_ftime from public.is_d2fuel where is_obj_id = ? and fuel_ftime between ? and ? order by fuel_ftime
