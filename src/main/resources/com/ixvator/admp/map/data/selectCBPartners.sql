select c_bpartner_id as ID, name as name from adempiere.c_bpartner
where isactive = 'Y' and iscustomer = 'Y' and ad_client_id (:AD_CLIENT_ID:) and ad_org_id in (0, ?)
order by name
