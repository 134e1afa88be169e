-- Stand-in for the ADempiere host's own tables that the plug-in and ADempiere's DB layer read or
-- write, in their plainest working form. The real host creates these with its application dictionary.
SET search_path = adempiere, public;

-- ADempiere's connection pool starts only when this table holds one row.
CREATE TABLE ad_system (
  ad_system_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL DEFAULT 0,
  ad_org_id numeric(10) NOT NULL DEFAULT 0,
  isactive char(1) NOT NULL DEFAULT 'Y',
  name varchar(60) NOT NULL,
  version varchar(20)
);
INSERT INTO ad_system (ad_system_id, name, version) VALUES (0, 'System', '3.9.4');

-- Trucks of the transport-order extension of the host.
CREATE TABLE aus_truck (
  aus_truck_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL DEFAULT 0,
  isactive char(1) NOT NULL DEFAULT 'Y',
  aus_tr_vendor varchar(60),
  aus_tr_regnumber varchar(20)
);
