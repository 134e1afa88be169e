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

-- map data: stops, refuelments, GSM cells, device events and state, alarms, speed limits, POIs, fields, SMS, support letters.
-- Stops of an object (times UTC): where, the distance (km) and top speed since the stop before, when last written.
CREATE TABLE public.is_stop_fuel_report (
  is_stop_id serial PRIMARY KEY,
  is_obj_id integer NOT NULL,
  start_time timestamp NOT NULL,
  end_time timestamp NOT NULL,
  updated timestamp NOT NULL DEFAULT now(),
  geom geometry(Point, 4326) NOT NULL,
  distance double precision NOT NULL DEFAULT 0,
  max_speed integer NOT NULL DEFAULT 0,
  address varchar(255)
);

-- Refuelments (litres, times UTC) made during a stop.
CREATE TABLE public.is_fuel_report (
  is_fuel_id serial PRIMARY KEY,
  is_obj_id integer NOT NULL,
  is_dev_id integer NOT NULL DEFAULT 0,
  is_stop_id integer NOT NULL DEFAULT 0,
  fuel_start_time timestamp NOT NULL,
  fuel_end_time timestamp NOT NULL,
  fuel_change integer NOT NULL
);

-- Positions of an object by its GSM cell (time UTC, precision in metres).
CREATE TABLE public.is_d2gsm (
  is_d2gsm_id bigserial PRIMARY KEY,
  is_obj_id integer NOT NULL,
  evt_ftime timestamp NOT NULL,
  lac integer NOT NULL,
  mccmnc integer NOT NULL,
  cellid integer NOT NULL,
  csq smallint NOT NULL DEFAULT 99,
  precision_range double precision NOT NULL DEFAULT 0,
  geom geometry(Point, 4326) NOT NULL
);

-- Events a device reports (time UTC).
CREATE TABLE public.is_d2event (
  is_d2event_id bigserial PRIMARY KEY,
  is_dev_id integer NOT NULL,
  evt_ftime timestamp NOT NULL,
  evt_format varchar(60) NOT NULL,
  note varchar(255)
);

-- The last state an object's device reported: power, battery (0..3), fuel in the tank.
CREATE TABLE public.is_d2state (
  is_obj_id integer NOT NULL PRIMARY KEY,
  updated timestamp NOT NULL,
  state_power integer NOT NULL DEFAULT 0,
  battery integer NOT NULL DEFAULT 0,
  fuel_liters integer NOT NULL DEFAULT -2
);

-- Alarms raised for a resource (time UTC); shown while active.
CREATE TABLE adempiere.is_alarm (
  is_alarm_id serial PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL DEFAULT 0,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  s_resource_id numeric(10) NOT NULL,
  name varchar(60) NOT NULL,
  evt_format varchar(60) NOT NULL,
  evt_ftime timestamp NOT NULL
);

-- Kinds of work a vehicle does, with the speeds they allow.
CREATE TABLE adempiere.is_jobtype (
  is_jobtype_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL DEFAULT 0,
  isactive char(1) NOT NULL DEFAULT 'Y',
  name varchar(60) NOT NULL,
  speedmin integer NOT NULL DEFAULT 0,
  speedmax integer NOT NULL DEFAULT 0
);

-- Speed limits of a vehicle over a period (local time).
CREATE SEQUENCE adempiere.is_speedcontrol_seq START 1000000;
CREATE TABLE adempiere.is_speedcontrol (
  is_speedcontrol_id numeric(10) NOT NULL PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  s_resource_id numeric(10) NOT NULL,
  speedmin integer NOT NULL,
  speedmax integer NOT NULL,
  validfrom timestamp NOT NULL,
  validto timestamp NOT NULL,
  is_jobtype_id numeric(10)
);

-- Points of interest of the map. Written positionally: keep the column order.
CREATE TABLE public.is_poi_point (
  is_poi_id serial PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  geom geometry(Point, 4326) NOT NULL,
  name varchar(255),
  description varchar(255),
  red integer,
  green integer,
  blue integer
);

-- Polygon geo zones of the map. Written positionally: keep the column order.
CREATE TABLE public.is_poi_polygon (
  is_poi_id serial PRIMARY KEY,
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
  visible boolean NOT NULL DEFAULT true,
  red integer NOT NULL,
  green integer NOT NULL,
  blue integer NOT NULL
);

-- The outline of a field (a resource with isagrofield 'Y'), its area (ha) and perimeter (km).
CREATE TABLE public.is_field (
  s_resource_id numeric(10) NOT NULL PRIMARY KEY,
  geom geometry(Polygon, 4326) NOT NULL,
  area double precision,
  perimeter double precision
);

-- SMS to (isstate Y, A, I) and from (N, R) the device of a resource; status: delivered.
CREATE TABLE adempiere.is_sms (
  is_sms_id serial PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  is_dev_id integer,
  s_resource_id numeric(10) NOT NULL,
  name varchar(255) NOT NULL,
  status boolean NOT NULL DEFAULT false,
  isstate char(1) NOT NULL
);

-- Letters to the support service.
CREATE TABLE adempiere.is_support (
  is_support_id serial PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  isactive char(1) NOT NULL DEFAULT 'Y',
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10) NOT NULL DEFAULT 100,
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10) NOT NULL DEFAULT 100,
  name varchar(60) NOT NULL,
  description text,
  isstate char(1) NOT NULL DEFAULT 'Y'
);

-- Route forecast: the vehicles (s_resource_id) that can carry the cargo of a trailer (is_trailer_id: a resource of type 'Прицеп').
CREATE TABLE adempiere.is_bag_ts (
  is_trailer_id numeric(10) NOT NULL,
  s_resource_id numeric(10) NOT NULL,
  PRIMARY KEY (is_trailer_id, s_resource_id)
);

-- charts: fuel levels, door/valve events and passenger counts of the tracked objects (times UTC); refuellings are public.is_fuel_report above.
CREATE TABLE public.is_d2fuel (
  is_obj_id integer NOT NULL,
  fuel_ftime timestamp NOT NULL,
  fuel_level integer NOT NULL
);
CREATE TABLE public.is_door_event (
  is_dev_id integer NOT NULL,
  evt_ftime timestamp NOT NULL,
  channel integer NOT NULL,
  state integer NOT NULL,
  percent integer NOT NULL
);
CREATE TABLE public.is_passenger_count (
  is_obj_id integer NOT NULL,
  count_ftime timestamp NOT NULL,
  passengers integer NOT NULL
);
