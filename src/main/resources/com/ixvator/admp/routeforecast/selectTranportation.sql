select t.is_tranportation_id, t.s_resource_id, t.is_perc_complete, coalesce(r.range_route, 0) as km, t.is_statuslist_tc as s_res_status, t.is_datefree_tc,
 case when t.is_time_unloading > t.is_time_loading then round(r.range_route / (extract(epoch from t.is_time_unloading - t.is_time_loading) / 3600)) end as is_average_speed
from adempiere.is_tranportation t
join adempiere.is_route r on r.is_route_id = t.is_route_id
where t.isactive = 'Y' and t.ad_client_id (:AD_CLIENT_ID:)
order by t.s_resource_id, t.is_time_loading, t.is_tranportation_id
