select s.is_sms_id, s.name, s.status, s.isstate, s.created, s.s_resource_id
from adempiere.is_sms s join adempiere.s_resource r on r.s_resource_id = s.s_resource_id
where s.updated >= ? and r.isactive = 'Y' and r.isagrofield = 'N' and r.ad_client_id (:AD_CLIENT_ID:) and r.ad_org_id (:AD_ORG_ID:)
order by s.created
