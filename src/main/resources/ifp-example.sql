-- Example database of the web app (HSQLDB in memory). Statements end with "/;".
CREATE TABLE ifp_user (
	logon_id VARCHAR(32) PRIMARY KEY,
	logon_pwd VARCHAR(64) NOT NULL,
	user_name VARCHAR(64) NOT NULL,
	city VARCHAR(32) NOT NULL,
	balance INTEGER NOT NULL
)
/;
CREATE TABLE ifp_order (
	order_id INTEGER PRIMARY KEY,
	logon_id VARCHAR(32) NOT NULL,
	item VARCHAR(64) NOT NULL
)
/;
INSERT INTO ifp_user VALUES ('demo_user', 'demo_pass', 'Demo User', 'Shanghai', 100)
/;
INSERT INTO ifp_user VALUES ('alice', 'alice_pass', 'Alice', 'Beijing', 200)
/;
INSERT INTO ifp_user VALUES ('bob', 'bob_pass', 'Bob', 'Beijing', 300)
/;
INSERT INTO ifp_order VALUES (1, 'alice', 'book')
/;
INSERT INTO ifp_order VALUES (2, 'alice', 'pen')
/;
INSERT INTO ifp_order VALUES (3, 'bob', 'lamp')
/;
-- outType 1: OUT parameters
CREATE PROCEDURE p_user_info(IN p_logon_id VARCHAR(32), OUT p_user_name VARCHAR(64),
		OUT p_order_count VARCHAR(16))
	READS SQL DATA
	BEGIN ATOMIC
		SET p_user_name = (SELECT user_name FROM ifp_user WHERE logon_id = p_logon_id);
		SET p_order_count = (SELECT CAST(COUNT(*) AS VARCHAR(16)) FROM ifp_order
			WHERE logon_id = p_logon_id);
	END
/;
-- outType 2: a result set
CREATE PROCEDURE p_user_orders(IN p_logon_id VARCHAR(32))
	READS SQL DATA DYNAMIC RESULT SETS 1
	BEGIN ATOMIC
		DECLARE result CURSOR WITH RETURN FOR SELECT order_id, item FROM ifp_order
			WHERE logon_id = p_logon_id ORDER BY order_id FOR READ ONLY;
		OPEN result;
	END
/;
