select p.is_poi_id as id, coalesce(p.name, '') as name, coalesce(p.description, '') as description,
 st_x(p.geom) as x, st_y(p.geom) as y, coalesce(p.red, 0) as red, coalesce(p.green, 0) as green, coalesce(p.blue, 0) as blue
from public.is_poi_point p
where p.ad_client_id (:AD_CLIENT_ID:) and p.ad_org_id (:AD_ORG_ID:)
