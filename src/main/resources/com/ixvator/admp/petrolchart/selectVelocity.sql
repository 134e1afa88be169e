select rmc_vel, rmc_ftime from public.is_d2track where is_obj_id = ? and rmc_ftime between ? and ? order by rmc_ftime
