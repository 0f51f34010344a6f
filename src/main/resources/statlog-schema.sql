-- The five default tables of DbDataPersistent, with exactly its default columns. Plain SQL for
-- MySQL/MariaDB and H2; H2 2.x wants NON_KEYWORDS=USER,VALUE,SESSION_USER in its URL for the
-- columns of those names, and a query there names them with their table (c.user), as bare names
-- are the functions.

CREATE TABLE IF NOT EXISTS access_log (
	id CHAR(32) NOT NULL PRIMARY KEY,
	type SMALLINT NOT NULL,
	log_time DATETIME(3),
	seqid CHAR(32),
	session_id VARCHAR(128),
	session_user VARCHAR(255),
	scheme VARCHAR(16),
	server_name VARCHAR(255),
	server_port INT,
	uri VARCHAR(2000),
	query_string VARCHAR(4000),
	context_path VARCHAR(255),
	method VARCHAR(16),
	sip VARCHAR(64),
	shost VARCHAR(255),
	sport INT,
	cip VARCHAR(64),
	chost VARCHAR(255),
	cport INT,
	protocol VARCHAR(32),
	auth_type VARCHAR(32),
	remote_user VARCHAR(255),
	principal VARCHAR(255),
	req_encoding VARCHAR(64),
	req_content_type VARCHAR(255),
	req_content_length BIGINT,
	req_locales VARCHAR(1000),
	resp_encoding VARCHAR(64),
	resp_content_type VARCHAR(255),
	resp_status INT,
	resp_locale VARCHAR(64),
	start_time DATETIME(3),
	end_time DATETIME(3),
	pro_long BIGINT
);

-- A child id is the log id (lid) plus a hex suffix of four or more digits.
CREATE TABLE IF NOT EXISTS access_header (
	id VARCHAR(40) NOT NULL PRIMARY KEY,
	lid CHAR(32) NOT NULL,
	type SMALLINT NOT NULL,
	name VARCHAR(255),
	value VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS access_param (
	id VARCHAR(40) NOT NULL PRIMARY KEY,
	lid CHAR(32) NOT NULL,
	name VARCHAR(255),
	value VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS access_cookie (
	id VARCHAR(40) NOT NULL PRIMARY KEY,
	lid CHAR(32) NOT NULL,
	domain VARCHAR(255),
	path VARCHAR(255),
	name VARCHAR(255),
	value VARCHAR(4000),
	max_age INT,
	secure BOOLEAN,
	comment VARCHAR(4000),
	version INT
);

CREATE TABLE IF NOT EXISTS client_log (
	id CHAR(32) NOT NULL PRIMARY KEY,
	type SMALLINT NOT NULL,
	log_time DATETIME(3),
	seqid VARCHAR(32),
	session_id VARCHAR(128),
	user VARCHAR(255),
	longitude DOUBLE,
	latitude DOUBLE,
	cip VARCHAR(64),
	cmac VARCHAR(64),
	imsi VARCHAR(64),
	phone VARCHAR(64),
	screen_width INT,
	screen_height INT,
	cur_page VARCHAR(4000),
	ref_page VARCHAR(4000),
	local VARCHAR(64),
	os VARCHAR(255),
	start_time DATETIME(3),
	end_time DATETIME(3),
	stay_time BIGINT
);
