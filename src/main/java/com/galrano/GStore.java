/*
 * The guilds' tables in the MariaDB database that the network's servers share. The server thread,
 * the I/O pool and the event poller call it at once, so each call borrows its own connection from
 * the driver's pool, which also replaces connections that dropped.
 */
package com.galrano;

import org.mariadb.jdbc.MariaDbPoolDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class GStore {
    /** What one server did, for the others to apply: see GService.apply. id is the row's, 0 before it is stored. */
    record Event(UUID guildId, String type, UUID player, String text, long ts, String server, long id) {}

    /**
     * Names and tags are unique as MariaDB's default collation compares them, which ignores case. A
     * role's permissions are stored as the screen's bit mask.
     */
    private static final String SCHEMA = """
            CREATE TABLE IF NOT EXISTS guilds (id CHAR(36) PRIMARY KEY, name VARCHAR(32) NOT NULL UNIQUE,
              tag VARCHAR(8) NOT NULL UNIQUE, leader CHAR(36) NOT NULL, created_at BIGINT NOT NULL,
              member_count INT NOT NULL, motd TEXT NOT NULL, description TEXT NOT NULL);
            CREATE TABLE IF NOT EXISTS roles (guild_id CHAR(36) NOT NULL, id VARCHAR(16) NOT NULL,
              name VARCHAR(32) NOT NULL, priority INT NOT NULL, perms INT NOT NULL,
              PRIMARY KEY (guild_id, id), UNIQUE (guild_id, name));
            CREATE TABLE IF NOT EXISTS members (player CHAR(36) PRIMARY KEY, guild_id CHAR(36) NOT NULL,
              role_id VARCHAR(16) NOT NULL, joined_at BIGINT NOT NULL, name VARCHAR(16) NOT NULL,
              INDEX (guild_id), INDEX (name));
            CREATE TABLE IF NOT EXISTS invites (guild_id CHAR(36) NOT NULL, player CHAR(36) NOT NULL,
              guild_name VARCHAR(32) NOT NULL, guild_tag VARCHAR(8) NOT NULL, invited_by CHAR(36) NOT NULL,
              invited_by_name VARCHAR(16) NOT NULL, expires_at BIGINT NOT NULL, PRIMARY KEY (guild_id, player));
            CREATE TABLE IF NOT EXISTS events (id BIGINT AUTO_INCREMENT PRIMARY KEY, guild_id CHAR(36) NOT NULL,
              type VARCHAR(16) NOT NULL, player CHAR(36), text TEXT NOT NULL, ts BIGINT NOT NULL,
              server VARCHAR(64) NOT NULL, INDEX (ts));
            CREATE TABLE IF NOT EXISTS server_keys (hash CHAR(64) NOT NULL, product VARCHAR(32) NOT NULL,
              PRIMARY KEY (hash, product))
            """;
    private static final String MEMBER = "SELECT player, guild_id, role_id, joined_at, name FROM members ";
    private static final String INVITE = "SELECT guild_id, guild_name, guild_tag, player, invited_by, invited_by_name, expires_at FROM invites ";

    private final MariaDbPoolDataSource pool;

    private GStore(MariaDbPoolDataSource pool) {
        this.pool = pool;
    }

    /** null when no database is configured; otherwise connects and creates the missing tables. */
    static GStore tryCreate() throws SQLException {
        if (GConfig.dbUrl().isEmpty()) return null;
        // The pool opens once the URL is set, so the credentials come first.
        MariaDbPoolDataSource pool = new MariaDbPoolDataSource();
        pool.setUser(GConfig.dbUser());
        pool.setPassword(GConfig.dbPassword());
        pool.setUrl(GConfig.dbUrl());
        try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
            for (String table : SCHEMA.split(";")) st.execute(table);
        } catch (SQLException e) {
            pool.close();
            throw e;
        }
        return new GStore(pool);
    }

    String describe() {
        return "MariaDB " + GConfig.dbUrl() + " as " + GConfig.dbUser();
    }

    void close() {
        pool.close();
    }

    // ---------------- plumbing ----------------

    private interface Row<T> {
        T read(ResultSet r) throws SQLException;
    }

    private PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            ps.setObject(i + 1, args[i] instanceof UUID u ? u.toString() : args[i]);
        return ps;
    }

    private <T> List<T> query(String sql, Row<T> row, Object... args) {
        try (Connection c = pool.getConnection(); PreparedStatement ps = prepare(c, sql, args);
             ResultSet r = ps.executeQuery()) {
            List<T> out = new ArrayList<>();
            while (r.next()) out.add(row.read(r));
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException("guild store: " + e.getMessage(), e);
        }
    }

    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /** Rows changed, or -1 when a unique key refused the row. */
    private int update(String sql, Object... args) {
        try (Connection c = pool.getConnection(); PreparedStatement ps = prepare(c, sql, args)) {
            return ps.executeUpdate();
        } catch (SQLIntegrityConstraintViolationException e) {
            return -1;
        } catch (SQLException e) {
            throw new IllegalStateException("guild store: " + e.getMessage(), e);
        }
    }

    private static UUID uuid(String s) {
        return s == null ? null : UUID.fromString(s);
    }

    private static Model.Member member(ResultSet r) throws SQLException {
        return new Model.Member(uuid(r.getString(1)), uuid(r.getString(2)), r.getString(3), r.getLong(4), r.getString(5));
    }

    private static int mask(Set<Model.Perm> perms) {
        int mask = 0;
        for (Model.Perm p : perms) mask |= 1 << p.ordinal();
        return mask;
    }

    /** Guilds matching the clause, each with its roles. */
    private List<Model.Guild> guilds(String clause, Object... args) {
        List<Model.Guild> list = query("SELECT id, name, tag, leader, created_at, member_count, motd, description FROM guilds " + clause, r -> {
            Model.Guild g = new Model.Guild();
            g.id = uuid(r.getString(1));
            g.name = r.getString(2);
            g.tag = r.getString(3);
            g.leader = uuid(r.getString(4));
            g.createdAt = r.getLong(5);
            g.memberCount = r.getInt(6);
            g.motd = r.getString(7);
            g.description = r.getString(8);
            return g;
        }, args);
        for (Model.Guild g : list)
            g.roles.addAll(query("SELECT id, name, priority, perms FROM roles WHERE guild_id = ?", r ->
                    new Model.Role(r.getString(1), r.getString(2), r.getInt(3), GService.maskToPerms(r.getInt(4))), g.id));
        return list;
    }

    // ---------------- reads ----------------

    boolean keyValid(String hash, String product) {
        return !query("SELECT 1 FROM server_keys WHERE hash = ? AND product = ?", r -> 1, hash, product).isEmpty();
    }

    Model.Member member(UUID player) {
        return first(query(MEMBER + "WHERE player = ?", GStore::member, player));
    }

    List<Model.Member> members(UUID guildId) {
        return query(MEMBER + "WHERE guild_id = ?", GStore::member, guildId);
    }

    Model.Guild guildById(UUID id) {
        return first(guilds("WHERE id = ?", id));
    }

    Model.Guild guildByName(String name) {
        return first(guilds("WHERE name = ?", name));
    }

    List<Model.Guild> topGuilds(int n) {
        return guilds("ORDER BY member_count DESC, name LIMIT ?", n);
    }

    UUID uuidByName(String name) {
        return first(query("SELECT player FROM members WHERE name = ? LIMIT 1", r -> uuid(r.getString(1)), name));
    }

    /** Unexpired only, soonest to expire first. */
    List<Model.Invite> invitesFor(UUID player) {
        return query(INVITE + "WHERE player = ? AND expires_at > ? ORDER BY expires_at", r -> new Model.Invite(
                uuid(r.getString(1)), r.getString(2), r.getString(3), uuid(r.getString(4)), uuid(r.getString(5)),
                r.getString(6), r.getLong(7)), player, System.currentTimeMillis());
    }

    /** Stored after row id and stamped after ts, in the order they were stored. */
    List<Event> eventsAfter(long id, long ts) {
        return query("SELECT guild_id, type, player, text, ts, server, id FROM events WHERE id > ? AND ts > ? ORDER BY id", r -> new Event(
                uuid(r.getString(1)), r.getString(2), uuid(r.getString(3)), r.getString(4), r.getLong(5), r.getString(6),
                r.getLong(7)), id, ts);
    }

    // ---------------- writes ----------------

    /** Stores the guild with a member count of 0 and its roles; "tag" or "name" when that one is taken. */
    String insertGuild(Model.Guild g) {
        if (update("INSERT INTO guilds (id, name, tag, leader, created_at, member_count, motd, description) VALUES (?, ?, ?, ?, ?, 0, ?, ?)",
                g.id, g.name, g.tag, g.leader, g.createdAt, g.motd, g.description) < 0)
            return guilds("WHERE tag = ?", g.tag).isEmpty() ? "name" : "tag";
        for (Model.Role r : g.roles) addRole(g.id, r);
        return null;
    }

    /** One atomic update: false when a positive delta would take the count past max. */
    boolean addMemberCount(UUID guildId, int delta, int max) {
        return update("UPDATE guilds SET member_count = member_count + ? WHERE id = ? AND (? <= 0 OR member_count + ? <= ?)",
                delta, guildId, delta, delta, max) == 1;
    }

    /** false when the player already has a guild. */
    boolean insertMember(Model.Member m) {
        return update("INSERT INTO members (player, guild_id, role_id, joined_at, name) VALUES (?, ?, ?, ?, ?)",
                m.player(), m.guildId(), m.roleId(), m.joinedAt(), m.name()) == 1;
    }

    void deleteMember(UUID player) {
        update("DELETE FROM members WHERE player = ?", player);
    }

    void setMemberRole(UUID player, String roleId) {
        update("UPDATE members SET role_id = ? WHERE player = ?", roleId, player);
    }

    void renameMember(UUID player, String name) {
        update("UPDATE members SET name = ? WHERE player = ?", name, player);
    }

    void setLeader(UUID guildId, UUID player) {
        update("UPDATE guilds SET leader = ? WHERE id = ?", player, guildId);
    }

    /** The column comes from a fixed pair, never from the caller's text. */
    void setInfo(UUID guildId, String field, String value) {
        String column = switch (field) {
            case "motd" -> "motd";
            case "description" -> "description";
            default -> throw new IllegalArgumentException("guild field " + field);
        };
        update("UPDATE guilds SET " + column + " = ? WHERE id = ?", value, guildId);
    }

    /** false when the guild already has a role of that name. */
    boolean addRole(UUID guildId, Model.Role r) {
        return update("INSERT INTO roles (guild_id, id, name, priority, perms) VALUES (?, ?, ?, ?, ?)",
                guildId, r.id(), r.name(), r.priority(), mask(r.perms())) == 1;
    }

    void updateRole(UUID guildId, Model.Role r) {
        update("UPDATE roles SET name = ?, priority = ?, perms = ? WHERE guild_id = ? AND id = ?",
                r.name(), r.priority(), mask(r.perms()), guildId, r.id());
    }

    /** Its members move to fallback first, so none is left with a missing role. */
    void deleteRole(UUID guildId, String roleId, String fallback) {
        update("UPDATE members SET role_id = ? WHERE guild_id = ? AND role_id = ?", fallback, guildId, roleId);
        update("DELETE FROM roles WHERE guild_id = ? AND id = ?", guildId, roleId);
    }

    /** One per guild and player: a newer invite replaces the older. */
    void putInvite(Model.Invite i) {
        update("REPLACE INTO invites (guild_id, guild_name, guild_tag, player, invited_by, invited_by_name, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                i.guildId(), i.guildName(), i.guildTag(), i.player(), i.invitedBy(), i.invitedByName(), i.expiresAt());
    }

    void deleteInvite(UUID guildId, UUID player) {
        update("DELETE FROM invites WHERE guild_id = ? AND player = ?", guildId, player);
    }

    void deleteInvitesFor(UUID player) {
        update("DELETE FROM invites WHERE player = ?", player);
    }

    void deleteGuild(UUID guildId) {
        for (String table : List.of("roles", "members", "invites"))
            update("DELETE FROM " + table + " WHERE guild_id = ?", guildId);
        update("DELETE FROM guilds WHERE id = ?", guildId);
    }

    void insertEvent(Event e) {
        update("INSERT INTO events (guild_id, type, player, text, ts, server) VALUES (?, ?, ?, ?, ?, ?)",
                e.guildId(), e.type(), e.player(), e.text(), e.ts(), e.server());
    }
}
