select p.ad_process_id, p.name as reportname, p.jasperreport, pp.columnname as reportparam
from adempiere.ad_process p
join adempiere.ad_process_access pa on pa.ad_process_id = p.ad_process_id and pa.isactive = 'Y'
left join adempiere.ad_process_para pp on pp.ad_process_id = p.ad_process_id and pp.isactive = 'Y'
where pa.ad_role_id = ? and p.isactive = 'Y' and p.jasperreport is not null
order by p.ad_process_id, pp.seqno
