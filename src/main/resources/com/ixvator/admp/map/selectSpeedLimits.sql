select c.is_speedcontrol_id as id, c.s_resource_id as resourceID, c.speedmin as speedMin, c.speedmax as speedMax,
 c.validfrom as fromDate, c.validto as toDate, coalesce(c.is_jobtype_id, 0) as jobID, c.isactive as active
from adempiere.is_speedcontrol c
where c.s_resource_id in (:objects:) and c.validfrom <= ? and c.validto >= ?
order by c.s_resource_id, c.validfrom
