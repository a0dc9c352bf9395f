CREATE TABLE IF NOT EXISTS msg_send_time (
    msg_send_time_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    sys_brand_id BIGINT NOT NULL,
    valid BOOLEAN NOT NULL DEFAULT TRUE,
    send_time_start TIME NOT NULL,
    send_time_end TIME NOT NULL
);

CREATE TABLE IF NOT EXISTS msg_sms_record (
    msg_sms_record_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    sys_brand_id BIGINT,
    sys_company_id BIGINT,
    member_phone VARCHAR(20),
    member_name VARCHAR(64),
    member_online_service_store_code VARCHAR(64),
    content VARCHAR(1000),
    create_date DATETIME,
    scene_code VARCHAR(64),
    scene VARCHAR(64),
    send_state INT,
    mkt_activity_id BIGINT,
    mkt_create_user_id BIGINT,
    trace VARCHAR(64),
    send_result VARCHAR(16),
    send_result_count INT,
    fail_detail VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS sys_sms_config (
    sys_sms_config_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    sys_brand_id BIGINT NOT NULL,
    sign VARCHAR(64) NOT NULL,
    url VARCHAR(255) NOT NULL,
    valid BOOLEAN NOT NULL DEFAULT TRUE
);
