-- The plug-in's own tables, sequences and functions, in their plainest working form.

-- Tracker devices: the truck a device is mounted on and its last position.
CREATE TABLE public.is_dev (
  is_dev_id integer NOT NULL PRIMARY KEY,
  serialnumber varchar(40),
  show_alarm char(1) NOT NULL DEFAULT 'Y',
  aus_truck_id numeric(10),
  geom geometry(Point, 4326)
);

-- Tracked objects: the device (0: none) that tracks a resource (vehicle).
CREATE SEQUENCE public.is_obj_seq START 1000;
CREATE TABLE public.is_obj (
  is_obj_id integer NOT NULL DEFAULT nextval('public.is_obj_seq') PRIMARY KEY,
  is_dev_id integer NOT NULL DEFAULT 0,
  is_state_id integer NOT NULL DEFAULT 0,
  s_resource_id numeric(10)
);

-- Track points of an object, times in UTC.
CREATE TABLE public.is_d2track (
  is_d2track_id bigserial PRIMARY KEY,
  is_obj_id integer NOT NULL,
  rmc_ftime timestamp NOT NULL,
  rmc_vel integer NOT NULL DEFAULT 0,
  rmc_course integer NOT NULL DEFAULT 0,
  gps_level integer NOT NULL DEFAULT 0,
  gsm_level integer NOT NULL DEFAULT 0,
  preview boolean NOT NULL DEFAULT false,
  geom geometry(Point, 4326) NOT NULL
);
CREATE INDEX is_d2track_obj_time ON public.is_d2track (is_obj_id, rmc_ftime);

-- Flowmeter readings of a device (com.Flow): a counter that may drop back to zero.
CREATE TABLE public.is_flowmeter (
  is_dev_id integer NOT NULL,
  reading_time timestamp NOT NULL,
  reading numeric NOT NULL,
  PRIMARY KEY (is_dev_id, reading_time)
);

-- The readings of a device over a period, oldest first, each as "reading#time".
CREATE FUNCTION public.flowmeter(p_is_dev_id integer, p_start timestamp, p_end timestamp) RETURNS SETOF text AS $$
  SELECT reading || '#' || to_char(reading_time, 'YYYY-MM-DD HH24:MI:SS')
  FROM public.is_flowmeter
  WHERE is_dev_id = p_is_dev_id AND reading_time BETWEEN p_start AND p_end
  ORDER BY reading_time
$$ LANGUAGE sql STABLE;


-- Routes: a line, its stops (geo zones, is_poi_pol) in order, and the points it passes.
CREATE SEQUENCE adempiere.is_route_seq START 1000000;
CREATE TABLE adempiere.is_route (
  is_route_id numeric(10) NOT NULL DEFAULT nextval('adempiere.is_route_seq') PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  name varchar(120) NOT NULL,
  description varchar(255),
  range_route integer,
  is_route_to varchar(255),
  is_route_from varchar(255),
  line geometry(LineString, 4326)
);

CREATE TABLE adempiere.is_route_points (
  is_route_points_id serial PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  is_route_id numeric(10) NOT NULL,
  geom geometry(Point, 4326) NOT NULL
);

-- Geo zones of routes and requests. Written positionally: keep the column order.
CREATE SEQUENCE adempiere.is_poi_pol_seq START 1000000;
CREATE TABLE adempiere.is_poi_pol (
  is_poi_pol_id numeric(10) NOT NULL DEFAULT nextval('adempiere.is_poi_pol_seq') PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  geom geometry(Polygon, 4326) NOT NULL,
  name varchar(255),
  description varchar(255),
  reserved numeric(10) NOT NULL DEFAULT 0
);

-- Speed-control zones of a route. Written positionally: keep the column order.
CREATE SEQUENCE adempiere.is_poi_pol_speed_seq START 1000000;
CREATE TABLE adempiere.is_poi_pol_speed (
  is_poi_pol_speed_id numeric(10) NOT NULL DEFAULT nextval('adempiere.is_poi_pol_speed_seq') PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  geom geometry(Polygon, 4326) NOT NULL,
  name varchar(255),
  description varchar(255),
  speed numeric(10) NOT NULL,
  is_route_id numeric(10) NOT NULL
);

-- The stops of a route: its geo zones in order, with the statuses set on entry and exit.
CREATE TABLE adempiere.is_stops_route (
  is_stops_route_id serial PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  is_route_id numeric(10) NOT NULL,
  is_poi_pol_id numeric(10) NOT NULL,
  start_route char(1) NOT NULL DEFAULT 'N',
  end_route char(1) NOT NULL DEFAULT 'N',
  route_on_ask char(1) NOT NULL DEFAULT 'N',
  is_statuslist_tz varchar(10),
  is_statuslist_tc varchar(10),
  is_statuslist1_tz varchar(10),
  is_statuslist1_tc varchar(10),
  is_timeofzone numeric,
  is_stopsrouteline numeric
);

-- Transport requests: a route driven by a vehicle for a business partner.
CREATE SEQUENCE adempiere.is_tranportation_seq START 1000000;
CREATE TABLE adempiere.is_tranportation (
  is_tranportation_id numeric(10) NOT NULL DEFAULT nextval('adempiere.is_tranportation_seq') PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  is_route_id numeric(10) NOT NULL,
  s_resource_id numeric(10),
  c_bpartner_id numeric(10),
  documentno varchar(30),
  datedoc timestamp,
  is_time_loading timestamp,
  is_time_unloading timestamp,
  is_plane_loading timestamp,
  is_datefree_tc timestamp,
  is_date_dost timestamp,
  is_factdate_dost timestamp,
  is_d2track_id_time timestamp,
  rezerved_time timestamp,
  processed char(1) NOT NULL DEFAULT 'N',
  qtyentered numeric NOT NULL DEFAULT 0,
  is_statuslist_tc varchar(10),
  is_statuslist_tz varchar(10),
  is_perc_complete numeric NOT NULL DEFAULT 0,
  is_peregon numeric NOT NULL DEFAULT 0,
  is_fact_track numeric NOT NULL DEFAULT 0,
  is_d2track_id numeric NOT NULL DEFAULT 0,
  is_wash_place_unloader char(1) NOT NULL DEFAULT 'N',
  is_wash_place_loader char(1) NOT NULL DEFAULT 'N',
  is_wash_after_unloader char(1) NOT NULL DEFAULT 'N',
  is_tzview char(1) NOT NULL DEFAULT 'N',
  _is_firsttz_clear char(1) NOT NULL DEFAULT 'N'
);

-- The zones of a transport request, copied from its route's stops, with the times they were reached.
CREATE TABLE adempiere.is_transportation_zone (
  is_transportation_zone_id serial PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  is_tranportation_id numeric(10) NOT NULL,
  is_route_id numeric(10) NOT NULL,
  is_poi_pol_id numeric(10) NOT NULL,
  is_poi_pol_nextzone numeric(10),
  start_route char(1) NOT NULL DEFAULT 'N',
  end_route char(1) NOT NULL DEFAULT 'N',
  route_on_ask char(1) NOT NULL DEFAULT 'N',
  is_statusactive char(1) NOT NULL DEFAULT 'N',
  is_statuslist_tz varchar(10),
  is_statuslist_tc varchar(10),
  is_statuslist1_tz varchar(10),
  is_statuslist1_tc varchar(10),
  is_timeofzone numeric,
  is_stopsrouteline numeric,
  is_distance_from_begin numeric NOT NULL DEFAULT 0,
  is_distance_to_next_zone numeric NOT NULL DEFAULT 0,
  is_starttime_zone timestamp,
  is_finishtime_zone timestamp,
  is_facttimeinzone timestamp,
  is_finishtime_zone_rezerved timestamp,
  is_d2track_id_first numeric NOT NULL DEFAULT 0,
  is_d2track_id_first_time timestamp
);
