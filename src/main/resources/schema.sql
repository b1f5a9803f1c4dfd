-- Schema of the IVR back end: database backend and the tables that the scripts use.
-- Load with: mariadb -h127.0.0.1 -uroot < src/main/resources/schema.sql
-- Statements end with ';' at the end of a line; no ';' stands inside a statement.

CREATE DATABASE IF NOT EXISTS backend CHARACTER SET utf8mb4;
USE backend;

CREATE TABLE IF NOT EXISTS incoming_calls (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20),
	unique_id VARCHAR(64),
	start_dt DATETIME,
	end_dt DATETIME,
	duration INT
);

CREATE TABLE IF NOT EXISTS subscriber (
	cellno VARCHAR(20) PRIMARY KEY,
	has_consented INT,
	last_call_dt DATETIME
);

CREATE TABLE IF NOT EXISTS sub_help_log (
	id INT AUTO_INCREMENT PRIMARY KEY,
	dt DATETIME,
	cellno VARCHAR(20),
	call_id VARCHAR(32),
	unique_id VARCHAR(64),
	sub_dt VARCHAR(32),
	src VARCHAR(16),
	old_has_consent INT,
	new_has_consent INT,
	old_srvc_id VARCHAR(16),
	new_srvc_id VARCHAR(16),
	old_location VARCHAR(32),
	new_location VARCHAR(32),
	old_lang VARCHAR(16),
	new_lang VARCHAR(16),
	old_bc_mode VARCHAR(16),
	new_bc_mode VARCHAR(16),
	old_alert_type VARCHAR(16),
	new_alert_type VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS agri_help_consent (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20),
	unique_id VARCHAR(64),
	dt DATETIME,
	dtmf VARCHAR(8),
	mode VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS v2_obd_duration (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20),
	job_id INT,
	dt DATETIME,
	duration INT,
	feedBackStatus INT
);

CREATE TABLE IF NOT EXISTS call_info (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20),
	expert VARCHAR(20),
	dt DATETIME,
	start_time DATETIME,
	end_time DATETIME,
	duration INT,
	call_status VARCHAR(32),
	attempts_number INT
);

CREATE TABLE IF NOT EXISTS fm_fb_call_details (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20),
	call_dt DATETIME,
	hangup_dt DATETIME,
	duration INT,
	is_live VARCHAR(3)
);

CREATE TABLE IF NOT EXISTS solar_system_users_details (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20),
	call_dt DATETIME
);

CREATE TABLE IF NOT EXISTS menu_box (
	id INT AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(64),
	menu_type INT,
	max_seg INT,
	box_order INT
);

CREATE TABLE IF NOT EXISTS menu_segment (
	id INT AUTO_INCREMENT PRIMARY KEY,
	menu_id INT,
	title VARCHAR(64),
	seg_type INT,
	seg_sql TEXT,
	seg_file VARCHAR(128),
	seg_file_1 VARCHAR(128),
	seg_file_2 VARCHAR(128),
	seg_file_3 VARCHAR(128),
	seg_file_4 VARCHAR(128),
	seg_file_5 VARCHAR(128),
	seg_file_6 VARCHAR(128),
	seg_file_7 VARCHAR(128),
	seg_file_8 VARCHAR(128),
	seg_file_9 VARCHAR(128),
	seg_data VARCHAR(255),
	status INT,
	seg_order INT
);

CREATE TABLE IF NOT EXISTS menu_segment_validity (
	id INT AUTO_INCREMENT PRIMARY KEY,
	seg_id INT,
	validity_sql TEXT,
	status INT,
	validity_sql_order INT
);

CREATE TABLE IF NOT EXISTS srvc_def (
	srvc_id VARCHAR(32) PRIMARY KEY,
	srvc_type VARCHAR(32),
	menu_type VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS extended_code_def (
	id INT,
	province VARCHAR(32),
	srvc_id VARCHAR(32),
	PRIMARY KEY (id, province)
);

CREATE TABLE IF NOT EXISTS survey (
	id INT AUTO_INCREMENT PRIMARY KEY,
	parent_id INT,
	dtmf VARCHAR(4),
	menu_file VARCHAR(128),
	`type` VARCHAR(16),
	sub_count INT,
	welcome_file VARCHAR(128),
	ending_file VARCHAR(128),
	correct_option VARCHAR(16),
	incorrect_option VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS srvc_content (
	id INT AUTO_INCREMENT PRIMARY KEY,
	file_name VARCHAR(128),
	srvc_id VARCHAR(32),
	lang VARCHAR(16),
	tag_1 VARCHAR(32),
	tag_2 VARCHAR(32),
	tag_3 VARCHAR(32),
	tag_4 VARCHAR(32),
	tag_5 VARCHAR(32),
	status INT,
	start_dt DATE,
	end_dt DATE,
	dt DATETIME,
	`order` INT
);

CREATE TABLE IF NOT EXISTS sub_bookmarks (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20),
	srvc_id VARCHAR(32),
	content_id INT,
	content_file_name VARCHAR(128),
	duration INT,
	dt DATETIME,
	start_dt DATETIME,
	end_dt DATETIME,
	current_stage VARCHAR(32),
	lang VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS config (
	param VARCHAR(64) PRIMARY KEY,
	`value` VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS mjs (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS mj_guest (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS mj_prog (
	id INT AUTO_INCREMENT PRIMARY KEY,
	mj_id INT,
	start_dt DATETIME,
	end_dt DATETIME,
	is_mj_online INT
);

CREATE TABLE IF NOT EXISTS mj_prog_callers (
	prog_id INT,
	cellno VARCHAR(20),
	first_join_dt DATETIME,
	last_join_dt DATETIME,
	is_mute INT,
	cnt_unmute INT,
	online_status INT,
	caller_type INT,
	total_mins_online INT,
	current_channel_id VARCHAR(64),
	current_unique_id VARCHAR(64),
	is_blocked INT,
	has_question INT,
	dtmf INT,
	machine_id INT,
	location_id VARCHAR(64),
	crop_id VARCHAR(32),
	last_call_duration INT,
	call_count INT,
	province VARCHAR(32),
	sub_name VARCHAR(64),
	tehsil VARCHAR(64),
	UNIQUE KEY prog_caller (prog_id, cellno)
);

CREATE TABLE IF NOT EXISTS mj_show_calls (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20),
	start_dt DATETIME,
	end_dt DATETIME,
	call_origin VARCHAR(32),
	program_id INT,
	province VARCHAR(32),
	has_question INT,
	call_duration INT
);

CREATE TABLE IF NOT EXISTS blacklist_liveshow (
	cellno VARCHAR(20) PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS ad_campaign (
	campaign_id INT AUTO_INCREMENT PRIMARY KEY,
	type VARCHAR(16),
	status INT,
	start_dt DATETIME,
	end_dt DATETIME,
	create_dt DATETIME
);

CREATE TABLE IF NOT EXISTS campaign_details (
	id INT AUTO_INCREMENT PRIMARY KEY,
	campaign_id INT,
	campaign_type VARCHAR(16),
	province VARCHAR(32),
	district VARCHAR(64),
	tehsil VARCHAR(64),
	lang VARCHAR(16),
	slot VARCHAR(16),
	file_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS advsry_campaign (
	advsry_id INT AUTO_INCREMENT PRIMARY KEY,
	type VARCHAR(16),
	status INT,
	start_dt DATETIME,
	end_dt DATETIME,
	create_dt DATETIME
);

CREATE TABLE IF NOT EXISTS advsry_details (
	id INT AUTO_INCREMENT PRIMARY KEY,
	advsry_id INT,
	advsry_type VARCHAR(16),
	province VARCHAR(32),
	district VARCHAR(64),
	tehsil VARCHAR(64),
	lang VARCHAR(16),
	focus_crop VARCHAR(32),
	file_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS activity (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20),
	unique_id VARCHAR(64),
	dt DATETIME,
	activity_type VARCHAR(64),
	duration VARCHAR(16),
	dtmf VARCHAR(16),
	context VARCHAR(64),
	sub_dt DATETIME,
	province VARCHAR(32),
	district VARCHAR(64),
	tehsil VARCHAR(64),
	lat VARCHAR(32),
	lng VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS quiz_questions (
	id INT AUTO_INCREMENT PRIMARY KEY,
	question_file VARCHAR(128),
	question_order INT,
	total_options INT,
	correct_answer VARCHAR(4),
	lang VARCHAR(16),
	srvc_id VARCHAR(32),
	status INT
);

CREATE TABLE IF NOT EXISTS quiz_options (
	id INT AUTO_INCREMENT PRIMARY KEY,
	question_id INT,
	option_file VARCHAR(128),
	option_order INT,
	status INT
);

CREATE TABLE IF NOT EXISTS quiz_responses (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20),
	lang VARCHAR(16),
	srvc_id VARCHAR(32),
	question_id INT,
	question_file VARCHAR(128),
	question_order INT,
	correct_answer VARCHAR(4),
	user_answer VARCHAR(4),
	is_correct INT,
	dt DATETIME
);

CREATE TABLE IF NOT EXISTS question_bookmarks (
	cellno VARCHAR(20) PRIMARY KEY,
	lang VARCHAR(16),
	srvc_id VARCHAR(32),
	question_id INT,
	question_file VARCHAR(128),
	question_order INT,
	counter INT,
	dt DATETIME
);

CREATE TABLE IF NOT EXISTS solar_systems_users_responses (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cellno VARCHAR(20),
	first_response VARCHAR(8),
	first_response_dt DATETIME,
	second_response VARCHAR(8),
	second_response_dt DATETIME
);

CREATE TABLE IF NOT EXISTS service_sms (
	key_word VARCHAR(64) PRIMARY KEY,
	sms_text VARCHAR(640)
);

CREATE TABLE IF NOT EXISTS province (
	id VARCHAR(32) PRIMARY KEY,
	status INT,
	has_menu INT,
	menu_type VARCHAR(16),
	advisory_type INT,
	aw_type INT,
	eve_start_time TIME,
	eve_end_time TIME
);

CREATE TABLE IF NOT EXISTS sub_stats (
	cellno VARCHAR(20) PRIMARY KEY,
	mo_call INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sub_daily_usage_stats (
	cellno VARCHAR(20),
	dt DATE,
	sub_dt DATETIME,
	mo_calls INT,
	province VARCHAR(32),
	PRIMARY KEY (cellno, dt)
);

CREATE TABLE IF NOT EXISTS subscriber_unsub (
	cellno VARCHAR(20) PRIMARY KEY,
	next_charge_dt DATETIME
);

CREATE TABLE IF NOT EXISTS sms_content (
	sms_id VARCHAR(64),
	lang VARCHAR(16),
	sms_txt VARCHAR(640),
	PRIMARY KEY (sms_id, lang)
);

CREATE TABLE IF NOT EXISTS province_lang_def (
	id INT AUTO_INCREMENT PRIMARY KEY,
	province VARCHAR(32),
	lang VARCHAR(16),
	is_returning INT,
	has_location INT,
	sms_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS district_lang_def (
	district VARCHAR(64),
	lang VARCHAR(16),
	sms_name VARCHAR(128),
	PRIMARY KEY (district, lang)
);

CREATE TABLE IF NOT EXISTS srvc_lang_def (
	srvc_id VARCHAR(32),
	lang VARCHAR(16),
	sms_name VARCHAR(128),
	PRIMARY KEY (srvc_id, lang)
);

CREATE TABLE IF NOT EXISTS aw_daily_weather (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`date` DATE,
	hrs INT,
	province VARCHAR(32),
	district VARCHAR(64),
	tehsil VARCHAR(64),
	lat DECIMAL(9,6),
	lng DECIMAL(9,6),
	min_temp INT,
	max_temp INT,
	now_file_id INT,
	now_file_name VARCHAR(128),
	future_file_id INT,
	future_file_name VARCHAR(128),
	future_file_id_2 INT,
	future_file_name_2 VARCHAR(128),
	future_file_id_3 INT,
	future_file_name_3 VARCHAR(128),
	future_file_id_4 INT,
	future_file_name_4 VARCHAR(128),
	future_file_id_5 INT,
	future_file_name_5 VARCHAR(128),
	future_file_id_6 INT,
	future_file_name_6 VARCHAR(128),
	day1_file_id INT DEFAULT 1,
	day2_file_id INT DEFAULT 1,
	day3_file_id INT DEFAULT 1,
	sms_text TEXT,
	hex_sms_text TEXT,
	aw_type INT,
	upload_dt DATETIME,
	status INT
);

CREATE TABLE IF NOT EXISTS site (
	id INT AUTO_INCREMENT PRIMARY KEY,
	tehsil VARCHAR(64),
	lat DECIMAL(9,6),
	lng DECIMAL(9,6),
	status INT,
	lock_dt DATETIME,
	last_update_dt DATETIME
);

CREATE TABLE IF NOT EXISTS site_update_log (
	id INT AUTO_INCREMENT PRIMARY KEY,
	site_id INT,
	lat DECIMAL(9,6),
	lng DECIMAL(9,6),
	request_url VARCHAR(255),
	request_dt DATETIME,
	src VARCHAR(16),
	response_dt DATETIME,
	response_txt TEXT,
	min_temp INT,
	max_temp INT,
	icon_code_d1 INT,
	icon_code_d3 INT,
	comment TEXT
);

CREATE TABLE IF NOT EXISTS aw_conditions (
	id INT PRIMARY KEY,
	sms_txt VARCHAR(255),
	file_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS aw_parts (
	id INT AUTO_INCREMENT PRIMARY KEY,
	province VARCHAR(32),
	part_type INT,
	aw_type INT,
	part_sql TEXT,
	part_txt VARCHAR(255),
	part_order INT,
	status INT
);

-- ChargingThread.getToken reads the token of a second database.
CREATE DATABASE IF NOT EXISTS web_doc CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS web_doc.web_doc_access_token (
	id INT AUTO_INCREMENT PRIMARY KEY,
	access_token VARCHAR(255),
	last_updated DATETIME
);
