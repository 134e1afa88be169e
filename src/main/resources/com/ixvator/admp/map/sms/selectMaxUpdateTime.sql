select max(s.updated)
from adempiere.is_sms s join adempiere.s_resource r on r.s_resource_id = s.s_resource_id
where r.isactive = 'Y' and r.isagrofield = 'N' and r.ad_client_id (:AD_CLIENT_ID:) and r.ad_org_id (:AD_ORG_ID:)
