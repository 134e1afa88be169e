select o.ad_org_id, o.name as orgname
from adempiere.ad_role_orgaccess ra join adempiere.ad_org o on o.ad_org_id = ra.ad_org_id
where ra.ad_role_id = ? and ra.isactive = 'Y' and o.isactive = 'Y'
order by o.name
