-- Org change bill (homs_orgchgbill): bill number and status (B and D are the statuses of a bill still in process).
CREATE TABLE IF NOT EXISTS t_homs_orgchgbill (
    fid BIGINT PRIMARY KEY,
    fbillno VARCHAR(100),
    fbillstatus VARCHAR(10)
);
