-- The plug-in's own tables, sequences and functions, in their plainest working form.

-- Tracker devices: the truck a device is mounted on and its last position.
CREATE TABLE public.is_dev (
  is_dev_id integer NOT NULL PRIMARY KEY,
  aus_truck_id numeric(10),
  geom geometry(Point, 4326)
);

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

-- map UI: letters to the support service (SupportThread, sent from the map's "Поддержка" menu).
CREATE TABLE adempiere.is_support (
  is_support_id serial PRIMARY KEY,
  ad_client_id numeric(10) NOT NULL,
  ad_org_id numeric(10) NOT NULL,
  created timestamp NOT NULL DEFAULT now(),
  createdby numeric(10),
  updated timestamp NOT NULL DEFAULT now(),
  updatedby numeric(10),
  name varchar(60),
  description text,
  isstate char(1)
);
