CREATE TABLE IF NOT EXISTS audit_log (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id VARCHAR(64),
    user_name VARCHAR(255),
    user_email VARCHAR(255),
    user_action VARCHAR(64) NOT NULL,
    info_text TEXT,
    txn_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    txn_status BOOLEAN NOT NULL
);
