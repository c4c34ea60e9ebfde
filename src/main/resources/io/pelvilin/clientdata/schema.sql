CREATE TABLE IF NOT EXISTS group_record (recipient_key TEXT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS group_member (group_key TEXT NOT NULL, member_key TEXT NOT NULL, PRIMARY KEY (group_key, member_key));
CREATE TABLE IF NOT EXISTS channel (key TEXT PRIMARY KEY, recipient_key TEXT NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS user (key TEXT PRIMARY KEY, recipient_key TEXT NOT NULL UNIQUE, aci TEXT UNIQUE, is_self INTEGER NOT NULL DEFAULT 0,
    profile_key BLOB, profile_name TEXT, profile_avatar_url TEXT, avatar BLOB);
CREATE TABLE IF NOT EXISTS badge (user_key TEXT NOT NULL, id TEXT NOT NULL, name TEXT, description TEXT);
CREATE TABLE IF NOT EXISTS message (key TEXT PRIMARY KEY, sender_key TEXT NOT NULL, receiver_key TEXT NOT NULL, date_sent INTEGER NOT NULL,
    receipt_type INTEGER, receipt_time INTEGER);
CREATE TABLE IF NOT EXISTS receipt (key TEXT PRIMARY KEY, user_key TEXT NOT NULL, message_key TEXT NOT NULL, type INTEGER NOT NULL,
    timestamp INTEGER NOT NULL, protocol TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS identity (name TEXT NOT NULL, device_id INTEGER NOT NULL, identity_key BLOB NOT NULL, PRIMARY KEY (name, device_id));
CREATE TABLE IF NOT EXISTS session (name TEXT NOT NULL, device_id INTEGER NOT NULL, record BLOB NOT NULL, PRIMARY KEY (name, device_id));
