select s_resource_id from adempiere.is_bag_ts where is_trailer_id = ?
