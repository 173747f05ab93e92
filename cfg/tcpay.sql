-- The switch's database and login; Hibernate (hbm2ddl=update) creates the entity tables.
CREATE DATABASE IF NOT EXISTS tcpay;
CREATE USER IF NOT EXISTS 'test'@'localhost' IDENTIFIED BY 'test';
CREATE USER IF NOT EXISTS 'test'@'127.0.0.1' IDENTIFIED BY 'test';
GRANT ALL PRIVILEGES ON tcpay.* TO 'test'@'localhost';
GRANT ALL PRIVILEGES ON tcpay.* TO 'test'@'127.0.0.1';

-- Written by MySqlManager.insertTransaction (not an entity).
CREATE TABLE IF NOT EXISTS tcpay.transaction (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    pan VARCHAR(19),
    proc_code VARCHAR(6),
    amount VARCHAR(12),
    stan VARCHAR(6),
    date_time VARCHAR(20),
    settlement_date VARCHAR(4),
    mcc VARCHAR(4),
    terminal_id VARCHAR(8),
    merchant_id VARCHAR(15),
    reference_id VARCHAR(12),
    auth_code VARCHAR(6),
    response_code VARCHAR(2),
    upi_url TEXT,
    upi_info TEXT,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
