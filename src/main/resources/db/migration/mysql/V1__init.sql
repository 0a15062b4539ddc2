-- LorreLin schema version 1 for MySQL and MariaDB
-- Run by MigrationRunner after it has created schema_version
-- DDL commits implicitly here, so each table is created together with its indexes

CREATE TABLE listings (
    id           VARCHAR(36)  NOT NULL,
    seller_uuid  VARCHAR(36)  NOT NULL,
    item_blob    MEDIUMBLOB   NOT NULL,
    material     VARCHAR(64)  NOT NULL,
    display_name TEXT         NOT NULL,
    price        VARCHAR(64)  NOT NULL,
    price_sort   CHAR(26) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    created_at   BIGINT       NOT NULL,
    expires_at   BIGINT       NOT NULL,
    state        VARCHAR(32)  NOT NULL,
    reserved_by  VARCHAR(36)  NULL,
    version      BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_listings_state_expires (state, expires_at),
    KEY idx_listings_seller (seller_uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE market_transactions (
    id           VARCHAR(36) NOT NULL,
    listing_id   VARCHAR(36) NOT NULL,
    buyer_uuid   VARCHAR(36) NOT NULL,
    seller_uuid  VARCHAR(36) NOT NULL,
    amount       VARCHAR(64) NOT NULL,
    state        VARCHAR(32) NOT NULL,
    failure_code TEXT        NULL,
    created_at   BIGINT      NOT NULL,
    updated_at   BIGINT      NOT NULL,
    PRIMARY KEY (id),
    KEY idx_market_transactions_state (state, updated_at),
    KEY idx_market_transactions_listing (listing_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE deliveries (
    id             VARCHAR(36)  NOT NULL,
    transaction_id VARCHAR(36)  NULL,
    listing_id     VARCHAR(36)  NOT NULL,
    source_key     VARCHAR(128) NOT NULL,
    recipient_uuid VARCHAR(36)  NOT NULL,
    item_blob      MEDIUMBLOB   NOT NULL,
    reason         VARCHAR(32)  NOT NULL,
    state          VARCHAR(32)  NOT NULL,
    created_at     BIGINT       NOT NULL,
    updated_at     BIGINT       NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uq_deliveries_source_key (source_key),
    KEY idx_deliveries_recipient_state (recipient_uuid, state),
    KEY idx_deliveries_state (state, created_at),
    KEY idx_deliveries_transaction (transaction_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE payouts (
    id             VARCHAR(36) NOT NULL,
    transaction_id VARCHAR(36) NOT NULL,
    recipient_uuid VARCHAR(36) NOT NULL,
    amount         VARCHAR(64) NOT NULL,
    state          VARCHAR(32) NOT NULL,
    created_at     BIGINT      NOT NULL,
    updated_at     BIGINT      NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uq_payouts_transaction (transaction_id),
    KEY idx_payouts_recipient_state (recipient_uuid, state),
    KEY idx_payouts_state (state, created_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE audit_events (
    id             BIGINT      NOT NULL AUTO_INCREMENT,
    listing_id     VARCHAR(36) NULL,
    transaction_id VARCHAR(36) NULL,
    actor_uuid     VARCHAR(36) NULL,
    event_type     VARCHAR(64) NOT NULL,
    detail         TEXT        NOT NULL,
    occurred_at    BIGINT      NOT NULL,
    PRIMARY KEY (id),
    KEY idx_audit_events_transaction (transaction_id),
    KEY idx_audit_events_listing (listing_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO schema_version (version, description, applied_at)
VALUES (1, 'init', UNIX_TIMESTAMP() * 1000);
