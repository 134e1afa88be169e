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

-- Resource types (kinds of vehicle, fields) and resources (vehicles, fields) of the host.
CREATE TABLE s_resourcetype (
  s_resourcetype_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL DEFAULT 0,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  value varchar(40) NOT NULL,
  name varchar(60) NOT NULL,
  c_uom_id numeric(10),
  m_product_category_id numeric(10),
  c_taxcategory_id numeric(10)
);

CREATE TABLE s_resource (
  s_resource_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL DEFAULT 0,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  value varchar(40) NOT NULL,
  name varchar(60) NOT NULL,
  s_resourcetype_id numeric(10) NOT NULL REFERENCES s_resourcetype,
  m_warehouse_id numeric(10),
  dailycapacity numeric NOT NULL DEFAULT 0,
  waitingtime numeric NOT NULL DEFAULT 0,
  manufacturingresourcetype char(2),
  queuingtime numeric NOT NULL DEFAULT 0,
  isagrofield char(1) NOT NULL DEFAULT 'N'
);

-- Files attached to a record of a table (AD_Table_ID 480: S_ResourceType, 487: S_Resource); a zip.
CREATE TABLE ad_attachment (
  ad_attachment_id serial PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL DEFAULT 0,
  ad_org_id numeric(10) NOT NULL DEFAULT 0,
  isactive char(1) NOT NULL DEFAULT 'Y',
  ad_table_id numeric(10) NOT NULL,
  record_id numeric(10) NOT NULL,
  title varchar(60),
  binarydata bytea
);

CREATE TABLE c_bpartner (
  c_bpartner_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL DEFAULT 0,
  isactive char(1) NOT NULL DEFAULT 'Y',
  value varchar(40) NOT NULL,
  name varchar(60) NOT NULL,
  iscustomer char(1) NOT NULL DEFAULT 'Y'
);

-- Table and document number sequences the host keeps by name.
CREATE TABLE ad_sequence (
  ad_sequence_id serial PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL DEFAULT 0,
  isactive char(1) NOT NULL DEFAULT 'Y',
  name varchar(60) NOT NULL,
  currentnext numeric(10) NOT NULL
);
INSERT INTO ad_sequence (name, currentnext) VALUES
  ('is_tranportation', 1000000), ('DocumentNo_is_tranportation', 1000000),
  ('S_ResourceType', 1000000), ('S_Resource', 1000000), ('M_Product', 1000000);

-- map data: the host tables a new field is made in (s_resourcetype, s_resource, m_product), the
-- orgs a role reaches and the reports it runs.
CREATE TABLE m_product_category (
  m_product_category_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  name varchar(60) NOT NULL
);

CREATE TABLE c_taxcategory (
  c_taxcategory_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  name varchar(60) NOT NULL
);

CREATE TABLE m_warehouse (
  m_warehouse_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  name varchar(60) NOT NULL
);

CREATE TABLE m_product (
  m_product_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL DEFAULT 0,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  value varchar(40) NOT NULL,
  name varchar(255) NOT NULL,
  c_uom_id numeric(10),
  m_product_category_id numeric(10),
  c_taxcategory_id numeric(10),
  s_resource_id numeric(10),
  isstocked char(1) NOT NULL DEFAULT 'Y',
  processing char(1),
  producttype char(1) NOT NULL DEFAULT 'I'
);

CREATE TABLE m_cost (
  m_product_id numeric(10) NOT NULL
);

CREATE TABLE ad_org (
  ad_org_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  value varchar(40) NOT NULL,
  name varchar(60) NOT NULL
);

CREATE TABLE ad_role_orgaccess (
  ad_role_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  ad_client_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  PRIMARY KEY (ad_role_id, ad_org_id)
);

-- Processes and reports (jasperreport "attachment:<file>"), the roles that may run them, their parameters.
CREATE TABLE ad_process (
  ad_process_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL DEFAULT 0,
  isactive char(1) NOT NULL DEFAULT 'Y',
  value varchar(40) NOT NULL,
  name varchar(60) NOT NULL,
  jasperreport varchar(255)
);

CREATE TABLE ad_process_access (
  ad_process_id numeric(10) NOT NULL,
  ad_role_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  PRIMARY KEY (ad_process_id, ad_role_id)
);

CREATE TABLE ad_process_para (
  ad_process_para_id numeric(10) NOT NULL PRIMARY KEY,
  ad_process_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  seqno numeric(10) NOT NULL DEFAULT 0,
  columnname varchar(30) NOT NULL
);

-- routefinder: the host's list values of the route stop statuses (selectRouteStatusTask.sql, selectRouteStatusTC.sql).
-- List 1000010: status of a request on entering/leaving a stop zone (is_statuslist_tz, is_statuslist1_tz);
-- list 1000011: status of the vehicle there (is_statuslist_tc, is_statuslist1_tc).
CREATE TABLE ad_ref_list (
  ad_ref_list_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL DEFAULT 0,
  ad_org_id numeric(10) NOT NULL DEFAULT 0,
  isactive char(1) NOT NULL DEFAULT 'Y',
  ad_reference_id numeric(10) NOT NULL,
  value varchar(60) NOT NULL,
  name varchar(60) NOT NULL
);
INSERT INTO ad_ref_list (ad_ref_list_id, ad_reference_id, value, name) VALUES
  (1000100, 1000010, '0', 'Без изменения'), (1000101, 1000010, '10', 'Новая заявка'),
  (1000102, 1000010, '1', 'Погрузка'), (1000103, 1000010, '2', 'В пути'),
  (1000104, 1000010, '3', 'Выгрузка'), (1000105, 1000010, '4', 'Выполнена'),
  (1000110, 1000011, '0', 'Свободна'), (1000111, 1000011, '1', 'Погрузка'),
  (1000112, 1000011, '2', 'В пути'), (1000113, 1000011, '3', 'Выгрузка');
