select 1000001 (:AD_CLIENT_ID:) as client_matches,
       0 (:AD_ORG_ID:) as org_zero_matches,
       1000001 (:AD_ORG_ID:) as org_matches,
       1000000 (:AD_ROLE_ID:) as role_matches,
       (select count(*) from ad_system) as systems
