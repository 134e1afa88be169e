DELETE FROM adempiere.is_transportation_zone WHERE is_route_id = 7700000;
DELETE FROM adempiere.is_tranportation WHERE is_route_id = 7700000;
DELETE FROM adempiere.is_stops_route WHERE is_route_id = 7700000;
DELETE FROM adempiere.is_route WHERE is_route_id = 7700000;
DELETE FROM adempiere.is_poi_pol WHERE is_poi_pol_id IN (7700000, 7700001);
DELETE FROM public.is_d2track WHERE is_obj_id IN (7701, 7702, 7703);
DELETE FROM public.is_obj WHERE is_obj_id IN (7701, 7702, 7703);
DELETE FROM adempiere.is_bag_ts WHERE is_trailer_id = 7700201;
DELETE FROM adempiere.s_resource WHERE s_resource_id IN (7700101, 7700102, 7700103, 7700201);
DELETE FROM adempiere.s_resourcetype WHERE s_resourcetype_id IN (7700001, 7700002);
DELETE FROM adempiere.c_bpartner WHERE c_bpartner_id = 7700301;
INSERT INTO adempiere.s_resourcetype (s_resourcetype_id, ad_client_id, ad_org_id, value, name) VALUES
 (7700001, 1000001, 0, 'ТС', 'Тягачи'), (7700002, 1000001, 0, 'Прицеп', 'Прицепы');
INSERT INTO adempiere.s_resource (s_resource_id, ad_client_id, ad_org_id, value, name, s_resourcetype_id) VALUES
 (7700101, 1000001, 1000001, 'AA1234BB', 'MAN TGX', 7700001),
 (7700102, 1000001, 1000001, 'AA5678CC', 'Volvo FH', 7700001),
 (7700103, 1000001, 1000001, 'AI0001KA', 'DAF XF', 7700001),
 (7700201, 1000001, 1000001, 'П-01', 'Рефрижератор', 7700002);
INSERT INTO public.is_obj (is_obj_id, is_dev_id, s_resource_id) VALUES (7701, 0, 7700101), (7702, 0, 7700102), (7703, 0, 7700103);
INSERT INTO adempiere.c_bpartner (c_bpartner_id, ad_client_id, ad_org_id, value, name) VALUES (7700301, 1000001, 0, 'AGRO', 'ООО Агро');
INSERT INTO adempiere.is_bag_ts VALUES (7700201, 7700101), (7700201, 7700103);
INSERT INTO adempiere.is_route (is_route_id, ad_client_id, ad_org_id, name, range_route) VALUES (7700000, 1000001, 1000001, 'Киев - Житомир', 140);
INSERT INTO adempiere.is_poi_pol (is_poi_pol_id, ad_client_id, ad_org_id, geom, name, description) VALUES
 (7700000, 1000001, 1000001, ST_Buffer(ST_GeomFromText('POINT(30.5234 50.4501)', 4326), 0.03), 'Склад Киев', 'загрузка'),
 (7700001, 1000001, 1000001, ST_Buffer(ST_GeomFromText('POINT(28.6587 50.2547)', 4326), 0.03), 'Элеватор Житомир', 'выгрузка');
INSERT INTO adempiere.is_stops_route (ad_client_id, ad_org_id, is_route_id, is_poi_pol_id, start_route, end_route, is_statuslist_tz, is_statuslist_tc, is_statuslist1_tz, is_statuslist1_tc, is_timeofzone, is_stopsrouteline) VALUES
 (1000001, 1000001, 7700000, 7700000, 'Y', 'N', '1', '1', '2', '2', 12, 1),
 (1000001, 1000001, 7700000, 7700001, 'N', 'Y', '3', '3', '4', '0', 12, 2);
INSERT INTO adempiere.is_tranportation (is_tranportation_id, ad_client_id, ad_org_id, is_route_id, s_resource_id, c_bpartner_id, documentno, datedoc,
  is_time_loading, is_time_unloading, is_plane_loading, is_datefree_tc, is_date_dost, is_d2track_id_time, processed, is_statuslist_tc, is_statuslist_tz, is_perc_complete, is_fact_track, is_d2track_id)
 VALUES (7709001, 1000001, 1000001, 7700000, 7700101, 7700301, '7709001', now(), '2026-12-17 06:00:00', '2026-12-17 14:00:00', '2026-12-17 06:00:00', '2026-12-17 14:00:00', '2026-12-17 13:00:00', '2026-12-17 09:00:00', 'N', '2', '20', 50, 70, 5);
INSERT INTO adempiere.is_transportation_zone (ad_client_id, ad_org_id, is_tranportation_id, is_route_id, is_poi_pol_id, start_route, end_route, is_statusactive, is_statuslist_tz, is_statuslist_tc, is_timeofzone, is_stopsrouteline, is_starttime_zone, is_d2track_id_first) VALUES
 (1000001, 1000001, 7709001, 7700000, 7700000, 'Y', 'N', 'Y', '1', '1', 12, 1, '2026-12-17 06:00:00', 1),
 (1000001, 1000001, 7709001, 7700000, 7700001, 'N', 'Y', 'N', '3', '3', 12, 2, NULL, 0);
INSERT INTO public.is_d2track (is_obj_id, rmc_ftime, rmc_vel, rmc_course, gps_level, gsm_level, geom)
 SELECT 7701, timestamp '2026-12-17 06:00:00' + (i * interval '10 minutes'), 60, 270, 9, 4,
        ST_SetSRID(ST_MakePoint(30.5234 - i * 0.05, 50.4501 - i * 0.003), 4326) FROM generate_series(0, 18) i;
INSERT INTO public.is_d2track (is_obj_id, rmc_ftime, rmc_vel, rmc_course, gps_level, gsm_level, geom) VALUES
 (7702, '2026-12-17 11:00:00', 0, 90, 9, 4, ST_GeomFromText('POINT(26.2516 50.6199)', 4326)),
 (7703, '2026-12-17 11:30:00', 80, 45, 9, 4, ST_GeomFromText('POINT(30.9 50.3)', 4326));
