select p.is_poi_id as id, coalesce(p.name, '') as name, coalesce(p.description, '') as description,
 st_astext(p.geom) as polygon, p.red, p.green, p.blue
from public.is_poi_polygon p
where p.visible and p.ad_client_id (:AD_CLIENT_ID:) and p.ad_org_id (:AD_ORG_ID:)
