select r.s_resource_id as ID, r.name, st_astext(f.geom) as polygon, coalesce(f.area, 0) as area,
 coalesce(f.perimeter, 0) as perimeter, r.isactive as active
from adempiere.s_resource r join public.is_field f on f.s_resource_id = r.s_resource_id
where r.isagrofield = 'Y' and r.ad_client_id (:AD_CLIENT_ID:) and r.ad_org_id (:AD_ORG_ID:)
order by r.name
