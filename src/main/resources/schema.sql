-- Schema of the push service: every table and column that its SQL reads or writes.
CREATE DATABASE IF NOT EXISTS sms_push DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
USE sms_push;

DROP TABLE IF EXISTS sms_sp_info;
CREATE TABLE sms_sp_info (
  id VARCHAR(32) PRIMARY KEY,
  status INT,
  is_lock INT,
  is_open_transfer INT,
  channel_callmdn VARCHAR(32)
);

DROP TABLE IF EXISTS sms_sp_user_info;
CREATE TABLE sms_sp_user_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  SP_ID VARCHAR(32),
  role_id INT,
  username VARCHAR(64),
  pawd VARCHAR(128),
  token VARCHAR(128)
);

DROP TABLE IF EXISTS sms_api_setting;
CREATE TABLE sms_api_setting (
  id INT AUTO_INCREMENT PRIMARY KEY,
  SP_ID VARCHAR(32),
  REPORT_URL VARCHAR(1024),
  REPLY_URL VARCHAR(1024),
  PUSH_FLAG INT,
  PUSH_BUYUN VARCHAR(8),
  PUSH_RECEIVER VARCHAR(64),
  PUSH_PSWD VARCHAR(128),
  batch_api_sms VARCHAR(8),
  fixed_length VARCHAR(8),
  zt_ms VARCHAR(8),
  yuexin_push VARCHAR(1024),
  push_limit VARCHAR(32),
  mms_reply_url VARCHAR(1024),
  mms_sign_report_push VARCHAR(1024)
);

DROP TABLE IF EXISTS sms_reply_record;
CREATE TABLE sms_reply_record (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sp_id VARCHAR(32),
  callmdn VARCHAR(32),
  mobile VARCHAR(32),
  content VARCHAR(1024),
  subport VARCHAR(32),
  sn VARCHAR(255),
  TASK_ID VARCHAR(64),
  CHANNELID VARCHAR(32),
  RES_CONTENT VARCHAR(1024),
  region VARCHAR(64),
  createtime DATETIME DEFAULT CURRENT_TIMESTAMP,
  REPLY_TIME DATETIME DEFAULT CURRENT_TIMESTAMP,
  status INT DEFAULT 0,
  reason VARCHAR(255)
);

DROP TABLE IF EXISTS sms_arrive;
CREATE TABLE sms_arrive (
  id INT AUTO_INCREMENT PRIMARY KEY,
  TASKID VARCHAR(64),
  MDN VARCHAR(32),
  sn VARCHAR(255)
);

DROP TABLE IF EXISTS sms_arrive_api;
CREATE TABLE sms_arrive_api (
  ID INT AUTO_INCREMENT PRIMARY KEY,
  SP_ID INT,
  TASKID VARCHAR(64),
  MDN VARCHAR(32),
  RESULT VARCHAR(8),
  STAT_DESC VARCHAR(64),
  ARRIVE_TIME VARCHAR(32),
  CREATE_TIME DATETIME DEFAULT CURRENT_TIMESTAMP,
  status INT
);

DROP TABLE IF EXISTS sms_submit;
CREATE TABLE sms_submit (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sp_id VARCHAR(32),
  taskid VARCHAR(64),
  mdn VARCHAR(32),
  num INT DEFAULT 0,
  RES_CONTENT VARCHAR(1024),
  SIGN VARCHAR(64),
  CREATE_TIME DATETIME DEFAULT CURRENT_TIMESTAMP,
  SEND_TIME DATETIME DEFAULT CURRENT_TIMESTAMP
);

DROP TABLE IF EXISTS sms_send_task;
CREATE TABLE sms_send_task (
  id VARCHAR(64) PRIMARY KEY,
  task_name VARCHAR(255)
);

DROP TABLE IF EXISTS template_local;
CREATE TABLE template_local (
  id VARCHAR(64) PRIMARY KEY,
  spid VARCHAR(32),
  sign VARCHAR(64),
  status INT,
  reason VARCHAR(255),
  createtime DATETIME DEFAULT CURRENT_TIMESTAMP
);

DROP TABLE IF EXISTS channel_sign_id;
CREATE TABLE channel_sign_id (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid VARCHAR(32),
  sign VARCHAR(64),
  signid VARCHAR(64)
);

DROP TABLE IF EXISTS kp_template_remote;
CREATE TABLE kp_template_remote (
  id INT AUTO_INCREMENT PRIMARY KEY,
  remote_id VARCHAR(64),
  local_id VARCHAR(64)
);

DROP TABLE IF EXISTS yue_xin_report;
CREATE TABLE yue_xin_report (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  task_id VARCHAR(64),
  sp_id VARCHAR(32),
  mdn VARCHAR(32),
  tpl_id VARCHAR(64),
  result VARCHAR(16),
  stat_desc VARCHAR(255),
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
  parse_time DATETIME,
  factory_type VARCHAR(16),
  factory_tpl_id VARCHAR(64),
  aim_url VARCHAR(1024),
  msg_id VARCHAR(64),
  msg_type VARCHAR(16),
  push_state INT DEFAULT 0
);

DROP TABLE IF EXISTS sign_local;
CREATE TABLE sign_local (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  spid VARCHAR(32),
  createtime DATETIME DEFAULT CURRENT_TIMESTAMP,
  is_push INT
);

DROP TABLE IF EXISTS sign_remote;
CREATE TABLE sign_remote (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  local_signid BIGINT,
  remote_signid VARCHAR(64),
  status INT,
  reason VARCHAR(255)
);

DROP TABLE IF EXISTS pingan_channel_pool;
CREATE TABLE pingan_channel_pool (
  id VARCHAR(32) PRIMARY KEY,
  spId VARCHAR(32),
  account VARCHAR(64),
  gateType VARCHAR(16),
  realSPNumber VARCHAR(32),
  signName VARCHAR(64),
  spLoadArea VARCHAR(255),
  modifyDate DATETIME,
  spType VARCHAR(16),
  modifyFlag VARCHAR(16),
  spUsableArea VARCHAR(255)
);

DROP TABLE IF EXISTS channel_errcode;
CREATE TABLE channel_errcode (
  errcode VARCHAR(64) PRIMARY KEY,
  reason VARCHAR(255),
  solution VARCHAR(255)
);

DROP TABLE IF EXISTS mdn_province;
CREATE TABLE mdn_province (
  mdn_prefix VARCHAR(7) PRIMARY KEY,
  province VARCHAR(32),
  city VARCHAR(32)
);
INSERT INTO mdn_province VALUES
  ('1380013', '广东', '广州'),
  ('1390755', '广东', '深圳'),
  ('1301234', '北京', '北京'),
  ('1891234', '上海', '上海');
