select l.is_obj_id, sum(l.track_length) as track_length from (
 select t.is_obj_id, coalesce(st_length(st_makeline(t.geom order by t.rmc_ftime)::geography) / 1000, 0) as track_length
 from public.is_d2track t where t.is_obj_id in (:objects:) and t.rmc_ftime between ? and ? group by t.is_obj_id
 union all
 select g.is_obj_id, 0 from public.is_d2gsm g where g.is_obj_id in (:objects:) and g.evt_ftime between ? and ? group by g.is_obj_id
) l group by l.is_obj_id order by l.is_obj_id
