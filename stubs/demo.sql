-- The stand-in database of the route "demo" (see DB): run by H2 at each connection, so it is idempotent.
CREATE TABLE IF NOT EXISTS t_demo_sales (id INT PRIMARY KEY, region VARCHAR(20), product VARCHAR(40), amount DECIMAL(12, 2));
MERGE INTO t_demo_sales KEY (id) VALUES
  (1, 'east', 'apple juice', 120.50),
  (2, 'west', 'apple pie', 80.00),
  (3, 'east', 'orange', 42.10),
  (4, 'north', 'pear', 15.75);
