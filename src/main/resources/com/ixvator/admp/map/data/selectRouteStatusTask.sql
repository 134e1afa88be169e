select l.ad_ref_list_id as ID, l.name as name, l.value as value from adempiere.ad_ref_list l where l.ad_reference_id = 1000010 and l.isactive = 'Y' order by l.ad_ref_list_id
