/*
 * The guild data that GStore reads and writes, and the rules a member's role gives: rank and
 * permissions. Nested types only; the private constructor blocks instantiation.
 */
package com.galrano;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class Model {
    private Model() {}

    /** Unchecked, so every command can throw it; its message is what the player reads. */
    public static final class GuildException extends RuntimeException {
        public GuildException(String message) {
            super(message);
        }
    }

    /** The ordinal is the bit in the screen's permission mask, so the order is fixed. */
    public enum Perm { INVITE, KICK, EDIT_INFO, ASSIGN_ROLES, MANAGE_ROLES }

    public record Role(String id, String name, int priority, Set<Perm> perms) {
        /** Every guild starts with it, and members whose role is gone fall back to it. */
        public static Role defaultRole() {
            return new Role("member", "Membro", 1, EnumSet.noneOf(Perm.class));
        }
    }

    public static final class Guild {
        public UUID id;
        public String name;
        public String tag;
        public UUID leader;
        public long createdAt;
        public int memberCount;
        public String motd = "";
        public String description = "";
        public List<Role> roles = new ArrayList<>();

        public Role defaultRole() {
            for (Role r : roles) if (r.id().equals("member")) return r;
            return Role.defaultRole();
        }
    }

    /** The leader's row holds the role id "leader", which is none of the guild's roles. */
    public record Member(UUID player, UUID guildId, String roleId, long joinedAt, String name) {}

    public record Invite(UUID guildId, String guildName, String guildTag, UUID player, UUID invitedBy,
                         String invitedByName, long expiresAt) {}

    public record Membership(Member member, Guild guild) {
        public boolean leader() {
            return member.roleId().equals("leader");
        }

        /** A role id no longer in the guild counts as the default role. */
        private Role role() {
            for (Role r : guild.roles) if (r.id().equals(member.roleId())) return r;
            return guild.defaultRole();
        }

        /** The leader outranks every role, whose priorities stop at 999. */
        public int rank() {
            return leader() ? Integer.MAX_VALUE : role().priority();
        }

        public String roleName() {
            return leader() ? "Líder" : role().name();
        }

        public boolean can(Perm p) {
            return leader() || role().perms().contains(p);
        }
    }
}
