CREATE TABLE IF NOT EXISTS t_haos_staffproject (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fenable VARCHAR(10)
);
