select ST_X(p.geom) as X, ST_Y(p.geom) as Y from adempiere.is_route_points p where p.is_route_id = ? order by p.is_route_points_id
