CREATE TABLE IF NOT EXISTS t_haos_staffproject_l (
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
