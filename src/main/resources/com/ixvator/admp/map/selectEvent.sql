select e.note, e.evt_format, e.evt_ftime
from public.is_d2event e
where e.is_dev_id = ? and e.evt_ftime between ? and ?
order by e.evt_ftime
