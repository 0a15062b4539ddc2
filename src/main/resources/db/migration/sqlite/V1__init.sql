-- LorreLin schema version 1 for SQLite
-- Run by MigrationRunner as one transaction after it has created schema_version

CREATE TABLE listings (
    id           VARCHAR(36) NOT NULL PRIMARY KEY,
    seller_uuid  VARCHAR(36) NOT NULL,
    item_blob    BLOB        NOT NULL,
    material     VARCHAR(64) NOT NULL,
    display_name TEXT        NOT NULL,
    price        VARCHAR(64) NOT NULL,
    price_sort   CHAR(26)    NOT NULL,
    created_at   BIGINT      NOT NULL,
    expires_at   BIGINT      NOT NULL,
    state        VARCHAR(32) NOT NULL,
    reserved_by  VARCHAR(36),
    version      BIGINT      NOT NULL DEFAULT 0
);

CREATE INDEX idx_listings_state_expires ON listings (state, expires_at);
CREATE INDEX idx_listings_seller ON listings (seller_uuid);

CREATE TABLE market_transactions (
    id           VARCHAR(36) NOT NULL PRIMARY KEY,
    listing_id   VARCHAR(36) NOT NULL,
    buyer_uuid   VARCHAR(36) NOT NULL,
    seller_uuid  VARCHAR(36) NOT NULL,
    amount       VARCHAR(64) NOT NULL,
    state        VARCHAR(32) NOT NULL,
    failure_code TEXT,
    created_at   BIGINT      NOT NULL,
    updated_at   BIGINT      NOT NULL
);

CREATE INDEX idx_market_transactions_state ON market_transactions (state, updated_at);
CREATE INDEX idx_market_transactions_listing ON market_transactions (listing_id);

CREATE TABLE deliveries (
    id             VARCHAR(36)  NOT NULL PRIMARY KEY,
    transaction_id VARCHAR(36),
    listing_id     VARCHAR(36)  NOT NULL,
    source_key     VARCHAR(128) NOT NULL UNIQUE,
    recipient_uuid VARCHAR(36)  NOT NULL,
    item_blob      BLOB         NOT NULL,
    reason         VARCHAR(32)  NOT NULL,
    state          VARCHAR(32)  NOT NULL,
    created_at     BIGINT       NOT NULL,
    updated_at     BIGINT       NOT NULL
);

CREATE INDEX idx_deliveries_recipient_state ON deliveries (recipient_uuid, state);
CREATE INDEX idx_deliveries_state ON deliveries (state, created_at);
CREATE INDEX idx_deliveries_transaction ON deliveries (transaction_id);

CREATE TABLE payouts (
    id             VARCHAR(36) NOT NULL PRIMARY KEY,
    transaction_id VARCHAR(36) NOT NULL UNIQUE,
    recipient_uuid VARCHAR(36) NOT NULL,
    amount         VARCHAR(64) NOT NULL,
    state          VARCHAR(32) NOT NULL,
    created_at     BIGINT      NOT NULL,
    updated_at     BIGINT      NOT NULL
);

CREATE INDEX idx_payouts_recipient_state ON payouts (recipient_uuid, state);
CREATE INDEX idx_payouts_state ON payouts (state, created_at);

CREATE TABLE audit_events (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    listing_id     VARCHAR(36),
    transaction_id VARCHAR(36),
    actor_uuid     VARCHAR(36),
    event_type     VARCHAR(64) NOT NULL,
    detail         TEXT        NOT NULL,
    occurred_at    BIGINT      NOT NULL
);

CREATE INDEX idx_audit_events_transaction ON audit_events (transaction_id);
CREATE INDEX idx_audit_events_listing ON audit_events (listing_id);

INSERT INTO schema_version (version, description, applied_at)
VALUES (1, 'init', CAST(strftime('%s', 'now') AS INTEGER) * 1000);
