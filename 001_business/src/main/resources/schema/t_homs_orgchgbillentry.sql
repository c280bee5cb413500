-- Rows of an org change bill: the org number each row adds or changes and its change scene (rows of scenes 1010 and 1030 bring an org number in use).
CREATE TABLE IF NOT EXISTS t_homs_orgchgbillentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fnumber VARCHAR(100),
    fchangesceneid BIGINT
);
