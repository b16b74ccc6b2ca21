-- The FAT database table that DOMNames reads through BasicDB
-- (select mbid,thedomid,thename,location,explanation from domtune).
CREATE DATABASE IF NOT EXISTS fat;
USE fat;
CREATE TABLE IF NOT EXISTS domtune (
  mbid        VARCHAR(12) NOT NULL PRIMARY KEY,
  thedomid    VARCHAR(16),
  thename     VARCHAR(64),
  location    VARCHAR(32),
  explanation VARCHAR(255)
);
