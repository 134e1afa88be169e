select r.s_resource_id as ID, r.value as value, r.name as name from adempiere.s_resource r
join adempiere.s_resourcetype t on t.s_resourcetype_id = r.s_resourcetype_id
where t.value = 'Прицеп' and r.isactive = 'Y' and r.ad_client_id (:AD_CLIENT_ID:) and r.ad_org_id (:AD_ORG_ID:)
order by r.value
