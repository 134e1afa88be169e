select a.binarydata as data from adempiere.ad_attachment a where a.ad_attachment_id = ?
