select 'channel: ' || channel || ';state: ' || state || ';percent: ' || percent, evt_ftime from public.is_door_event where is_dev_id = ? and evt_ftime between ? and ? order by evt_ftime
