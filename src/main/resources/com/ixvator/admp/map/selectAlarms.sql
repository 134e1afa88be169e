select a.name || ':' || a.evt_format || ' - ' || to_char(a.evt_ftime, 'YYYY-MM-DD HH24:MI:SS') as str
from adempiere.is_alarm a
where a.s_resource_id = ? and a.isactive = 'Y'
order by a.evt_ftime desc
