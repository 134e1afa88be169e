select j.is_jobtype_id as id, j.name, j.speedmin as minSpeed, j.speedmax as maxSpeed
from adempiere.is_jobtype j
where j.isactive = 'Y' and j.ad_client_id (:AD_CLIENT_ID:)
