select r.is_route_id as ID, r.name as name, null as url from adempiere.is_route r where r.isactive = 'Y' and r.ad_org_id = ? order by r.is_route_id
