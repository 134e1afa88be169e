select o.s_resource_id as is_obj_id, st.updated as lastUpdateTime,
 t.rmc_ftime as time, st_y(t.geom) as Y, st_x(t.geom) as X,
 (select max(m.rmc_ftime) from public.is_d2track m where m.is_obj_id = o.is_obj_id and m.rmc_vel > 0) as stopBeginTime,
 coalesce(t.rmc_vel, 0) as velocity, coalesce(t.rmc_course, 0) as vec,
 coalesce(st.state_power, 0) as state_power, coalesce(st.fuel_liters, -2) as get_fuel_liters, coalesce(st.battery, 0) as battery,
 a.evt_ftime, a.evt_format
from public.is_obj o
left join public.is_dev d on d.is_dev_id = o.is_dev_id
left join public.is_d2state st on st.is_obj_id = o.is_obj_id
left join lateral (select p.rmc_ftime, p.rmc_vel, p.rmc_course, p.geom from public.is_d2track p
 where p.is_obj_id = o.is_obj_id order by p.rmc_ftime desc fetch first 1 rows only) t on true
left join lateral (select al.evt_ftime, al.evt_format from adempiere.is_alarm al
 where al.s_resource_id = o.s_resource_id and al.isactive = 'Y' and d.show_alarm = 'Y' order by al.evt_ftime desc fetch first 1 rows only) a on true
where o.s_resource_id in (:devices:)
