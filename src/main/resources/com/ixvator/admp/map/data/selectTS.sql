select r.s_resource_id as ID, r.name as name from adempiere.s_resource r
join adempiere.s_resourcetype t on t.s_resourcetype_id = r.s_resourcetype_id
where t.value = 'ТС' and r.isactive = 'Y' and r.ad_client_id (:AD_CLIENT_ID:) and r.ad_org_id in (0, ?)
order by r.name
