-- The tables that the upgrade jobs read and write, in their plainest form.
CREATE TABLE IF NOT EXISTS k_system (
  `version` varchar(20)
);
INSERT INTO k_system (`version`) SELECT '2.0' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM k_system);

CREATE TABLE IF NOT EXISTS k_white (
  `id` varchar(50),
  `system` varchar(20),
  `version` varchar(20),
  `createdate` date
);

CREATE TABLE IF NOT EXISTS k_customer (
  `id` int NOT NULL PRIMARY KEY,
  `customername` varchar(100),
  `linkman` varchar(50),
  `phone` varchar(50),
  `departid` varchar(20)
);

CREATE TABLE IF NOT EXISTS test (
  `id` int NOT NULL PRIMARY KEY,
  `char1` varchar(20),
  `f1` float,
  `d1` double,
  `date1` date
);
