-- Tables that the library reads and writes. Load with: mariadb -h 127.0.0.1 -u root test < src/main/resources/schema.sql
CREATE TABLE IF NOT EXISTS AvkSequenceMaster (
  SeqName   VARCHAR(64) NOT NULL PRIMARY KEY,
  LastValue BIGINT      NOT NULL DEFAULT 0
);
