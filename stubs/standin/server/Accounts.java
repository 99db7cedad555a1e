// Stand-in for the game's server (can't be had here): the players' side. Keeps in memory the users (login,
// account data), friends and bans, invite slots, the daily gift streaks, promo codes and last-seen times, and
// serves the app-information, account, friends, invites, player-info, badge, daily-gift, promo and
// leaderboard routes, and a placeholder page for the community links. It grants special rights (moderator,
// admin, ...) only to the players its setting standin.grants names (a chat moderator bans players from the
// chat), and knows no valid signature hash.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import static standin.server.Codec.*;

/**
 * The users and everything kept per user. Public methods are the store operations behind the routes.
 */
public class Accounts {
	static final long DAY_MS = 24L * 60 * 60 * 1000;
	static final String HASH_REFUSED = "The app's signature check failed.";

	/** One registered player. */
	public static class User {
		public final int gid;
		public final String name;
		final String pwHash;
		final long created = System.currentTimeMillis();
		/** The account data JSON as last saved (AccountDataHandler.AccountData), null before the first save. */
		public String account;
		final Set<Integer> friends = new LinkedHashSet<>(), bans = new LinkedHashSet<>();
		List<Map<String, Object>> invites;
		int streak;
		String lastCollectDay, badTriesDay;
		int badTries;
		final Set<String> usedPromos = new HashSet<>();
		boolean starterUsed;
		/** Banned from the chat by a chat moderator: the server keeps none of the player's messages. */
		public boolean chatBanned;
		/** Multiplayer turns uploaded by this player, those taken within a day, and the time of the last one. */
		int turns, timelyTurns;
		long lastTurnMs;

		User(int gid, String name, String pwHash) {
			this.gid = gid;
			this.name = name;
			this.pwHash = pwHash;
		}
	}

	/** A promo code: the prizes it gives, until when, how many times, and whether it is a starter pack. */
	public static class Promo {
		final List<Map<String, Object>> items = new ArrayList<>();
		long expiresMs;
		int usesLeft;
		boolean starter;
	}

	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<String, Promo> promos = new HashMap<>();
	/** Last time the server heard from a player id (seconds-precise enough for the online marks). */
	final Map<String, Long> seen = new HashMap<>();
	int nextGid = 1001, nextInviteId = 1;
	/**
	 * The rights each player name (lower case) holds, as the server's operator set them in the system
	 * property standin.grants, e.g. "alice=MARKET_MODERATOR,CHAT_MODERATOR;bob=ADMIN". Nobody else holds any.
	 */
	public final Map<String, Set<String>> grants = new HashMap<>();

	Accounts() {
		for (String entry : System.getProperty("standin.grants", "").split(";")) {
			String[] kv = entry.split("=", 2);
			if (kv.length == 2 && given(kv[0].trim()))
				grants.put(kv[0].trim().toLowerCase(), new LinkedHashSet<>(List.of(kv[1].trim().toUpperCase().split("[,\\s]+"))));
		}
	}

	/** The rights of a player, as app_informations answers them in userGrants ("" for none). */
	public String grantsOf(User u) {
		return u == null ? "" : String.join(",", grants.getOrDefault(u.name.toLowerCase(), Set.of()));
	}

	/** Whether the player holds the right; ADMIN holds every right (as the client reads userGrants). */
	public boolean has(User u, String grant) {
		Set<String> g = u == null ? null : grants.get(u.name.toLowerCase());
		return g != null && (g.contains(grant) || g.contains("ADMIN"));
	}

	void register(Map<String, GameServer.Route> r) {
		r.put("app_informations", q -> {
			touch(q.p("user"));
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("isHashOK", GameServer.isHashOK(q.p("h")));
			m.put("userStatus", "");
			m.put("preferredAppVersion", "0");
			m.put("userGrants", grantsOf(user(q.p("user"))));
			return ok(m);
		});
		r.put("account_login", q -> login(q.p("name"), q.file == null ? null : new String(q.file, StandardCharsets.UTF_8), "Y".equals(q.p("new"))));
		r.put("account_save", q -> GameServer.isHashOK(q.p("h")) ? saveAccount(user(q.p("user")), q.fileText()) : rp("HCHECK_ERROR", HASH_REFUSED));
		r.put("account_load", q -> GameServer.isHashOK(q.p("h")) ? loadAccount(user(q.p("user"))) : rp("HCHECK_ERROR", HASH_REFUSED));
		r.put("user_ban", q -> ban(user(q.p("us")), user(q.p("target")), !"N".equals(q.p("ban"))));
		r.put("player_badge", q -> {
			User u = user(q.p("user"));
			return u == null ? rp("INVALID_PARAM", "No such player") : ok(Map.of("analyzedValue", String.valueOf(badge(u))));
		});
		r.put("user_friend_idu", q -> relation(user(q.p("us")), q.p("rel_user_name"), "BAN".equals(q.p("ftype")), "I".equals(q.p("op"))));
		r.put("user_friend_get_list", q -> friendList(user(q.p("us")), q.p("ftype")));
		r.put("user_invites_get_list", q -> {
			User u = user(q.p("user"));
			return u == null ? rp("INVALID_PARAM", "No such player") : ok(Map.of("list", invites(u)));
		});
		r.put("user_invites_collect", q -> collectInvite(user(q.p("user")), num(q.p("ui"), -1)));
		r.put("get_player_info_pack", q -> playerInfo(user(q.p("us")), byName(q.p("queryus"))));
		r.put("daily_load_packs", q -> {
			User u = user(q.p("user"));
			if (u == null) return ok(Map.of("isH", false, "isTodayCollectable", false, "packs", List.of()));
			Map<String, Object> m = dailyPacks(u);
			m.put("isH", GameServer.isHashOK(q.p("h")));
			return ok(m);
		});
		r.put("daily_collect", q -> GameServer.isHashOK(q.p("h")) ? rp(collectDaily(user(q.p("user"))), "") : rp("HCHECK_ERROR", HASH_REFUSED));
		r.put("daily_was_not_collect_today", q -> {
			User u = user(q.p("user"));
			if (!GameServer.isHashOK(q.p("h"))) return rp("HCHECK_ERROR", "N");
			return rp("OK", u != null && !day(0).equals(u.lastCollectDay) ? "Y" : "N");
		});
		// no gifts are left for anyone here: the known player's (empty) gifts are cleared
		r.put("account_gift_receive", q -> GSON.toJson(Map.of("success", user(q.p("uid")) == null ? "BAD_USER" : "OK_CLEARED", "gems", "0")));
		r.put("promotion_collect", q -> GameServer.isHashOK(q.p("h")) ? collectPromo(user(q.p("user")), q.p("c")) : rp("HCHECK_ERROR", HASH_REFUSED));
		r.put("leaderboard_stars", q -> board("Most stars", u -> accountInt(u, "stars")));
		r.put("leaderboard_level", q -> board("Highest level", u -> accountInt(u, "level")));
		r.put("leaderboard_mp_wins", q -> board("Most multiplayer wins (this server does not learn who won)", u -> 0));
		// the community links (forum, hall of fame, Discord) lead outside the game; here a page says so
		for (String link : new String[]{"forum", "forum/hall_of_fames", "discord"})
			r.put(link, q -> "<html><body><h3>" + link + "</h3><p>The community pages are not served by this stand-in.</p></body></html>");
	}

	public User user(String gid) {
		return users.get(num(gid, -1));
	}

	public User byName(String name) {
		for (User u : users.values())
			if (u.name.equalsIgnoreCase(name == null ? "" : name.trim())) return u;
		return null;
	}

	public void touch(String gid) {
		if (given(gid)) seen.put(gid, System.currentTimeMillis());
	}

	/** Seconds since the player was last heard from; null if never. */
	public Long lastSeenSecs(String gid) {
		Long t = seen.get(gid);
		return t == null ? null : (System.currentTimeMillis() - t) / 1000;
	}

	static String hash(String pw) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(pw.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(d);
	}

	/** Registers a name (isNew) or checks name and password; the reply's resultData is the player's global id. */
	public String login(String name, String pw, boolean isNew) throws Exception {
		if (!given(name) || !given(pw)) return rp("INVALID_PARAM", "Name and password are needed.");
		User u = byName(name);
		if (isNew) {
			if (u != null) return rp("NAME_TAKEN", "This name is already taken.");
			u = new User(nextGid++, name.trim(), hash(pw));
			users.put(u.gid, u);
		} else if (u == null || !u.pwHash.equals(hash(pw))) return rp("WRONG_LOGIN", "Wrong name or password.");
		touch(String.valueOf(u.gid));
		return rp("OK", String.valueOf(u.gid));
	}

	public String saveAccount(User u, String zipped) throws Exception {
		if (u == null) return rp("INVALID_PARAM", "No such player");
		if (!given(zipped)) return rp("CONTENT_IS_NULL", "");
		u.account = unzipJson(zipped).toString();
		touch(String.valueOf(u.gid));
		return rp("OK", "");
	}

	public String loadAccount(User u) {
		if (u == null) return rp("INVALID_PARAM", "No such player");
		return u.account == null ? rp("NO_DATA", "No account data saved yet.") : rp("OK", zip(u.account));
	}

	public boolean isFriend(User of, User u) {
		return of != null && u != null && of.friends.contains(u.gid);
	}

	public boolean isBanned(User by, User u) {
		return by != null && u != null && by.bans.contains(u.gid);
	}

	/** Adds or removes a friend or ban; a player is never both friend and banned. */
	public String relation(User u, String relName, boolean ban, boolean add) {
		User rel = byName(relName);
		if (u == null) return rp("INVALID_PARAM", "You are not logged in.");
		if (rel == null) return rp("INVALID_PARAM", "No such player: " + relName);
		if (rel == u) return rp("INVALID_PARAM", "You can not add yourself.");
		(ban ? u.bans : u.friends).remove(rel.gid);
		if (add) {
			(ban ? u.friends : u.bans).remove(rel.gid);
			(ban ? u.bans : u.friends).add(rel.gid);
		}
		return rp("OK", "");
	}

	/** A chat moderator bans a player from the chat or lifts the ban. */
	public String ban(User moderator, User target, boolean ban) {
		if (!has(moderator, "CHAT_MODERATOR")) return rp("NO_GRANT", "Only chat moderators may ban players.");
		if (target == null) return rp("INVALID_PARAM", "No such player");
		target.chatBanned = ban;
		return rp("OK", "");
	}

	/** FRIEND and BAN: the player's own lists; TOBEFRIEND: players who made the player a friend, not yet answered. */
	public String friendList(User u, String type) {
		if (u == null) return rp("INVALID_PARAM", "You are not logged in.");
		List<Map<String, Object>> l = new ArrayList<>();
		for (User o : users.values()) {
			boolean in = "BAN".equals(type) ? u.bans.contains(o.gid) : "TOBEFRIEND".equals(type)
					? o.friends.contains(u.gid) && !u.friends.contains(o.gid) && !u.bans.contains(o.gid) : u.friends.contains(o.gid);
			if (in) l.add(Map.of("playerGlobalID", o.gid, "playerName", o.name));
		}
		return ok(Map.of("friends", l));
	}

	/** The player's invite slots, made on first use; a slot turns TO_COLLECT when an invited player joins. */
	List<Map<String, Object>> invites(User u) {
		if (u.invites == null) {
			u.invites = new ArrayList<>();
			Object[][] prizes = {{"GEM", 10}, {"RND_SHOP_UNLOCK", 1}, {"GEM", 20}, {"RND_CONSUMABLE", 1}, {"COSM_SKIN_RARE", 1}};
			for (Object[] p : prizes) {
				Map<String, Object> i = new LinkedHashMap<>();
				i.put("inviteID", nextInviteId++);
				i.put("prizeType", p[0]);
				i.put("prizeCount", p[1]);
				i.put("status", "EMPTY");
				i.put("orderSeq", u.invites.size() + 1);
				u.invites.add(i);
			}
		}
		return u.invites;
	}

	/** Credits the referral ID (Base64 of the inviter's global id) that a new player gave: the first empty slot. */
	public boolean creditReferral(String referralId, User invited) {
		User by = user(new String(Base64.getMimeDecoder().decode(referralId.trim()), StandardCharsets.UTF_8));
		if (by == null || by == invited) return false;
		for (Map<String, Object> i : invites(by))
			if ("EMPTY".equals(i.get("status"))) {
				i.put("status", "TO_COLLECT");
				i.put("invitedPlayerName", invited.name);
				return true;
			}
		return false;
	}

	public String collectInvite(User u, int inviteId) {
		if (u == null) return rp("INVALID_PARAM", "You are not logged in.");
		for (Map<String, Object> i : invites(u))
			if (i.get("inviteID").equals(inviteId)) {
				if (!"TO_COLLECT".equals(i.get("status"))) return rp("INVALID_PARAM", "This invite has nothing to collect.");
				i.put("status", "COLLECTED");
				return rp("OK", "");
			}
		return rp("INVALID_PARAM", "No such invite.");
	}

	/** 0: no badge, 1: reliable (10 turns taken within a day), 2: very reliable (50). */
	public int badge(User u) {
		return u.timelyTurns >= 50 ? 2 : u.timelyTurns >= 10 ? 1 : 0;
	}

	/** A multiplayer turn uploaded by the player; timely when taken within a day of the game's previous upload. */
	void turnTaken(User u, boolean timely) {
		u.turns++;
		if (timely) u.timelyTurns++;
		u.lastTurnMs = System.currentTimeMillis();
	}

	/** A number from the saved account data: "level" (xp.level) or "stars" (sum over the played maps). */
	static int accountInt(User u, String what) {
		JsonObject a = u.account == null ? null : GSON.fromJson(u.account, JsonObject.class);
		if (a == null) return 0;
		if (what.equals("level")) return a.has("xp") ? a.getAsJsonObject("xp").get("level").getAsInt() : 0;
		int sum = 0;
		if (a.has("accountMapData"))
			for (Map.Entry<String, JsonElement> e : a.getAsJsonObject("accountMapData").entrySet())
				sum += e.getValue().getAsJsonObject().get("stars").getAsInt();
		return sum;
	}

	public String playerInfo(User asker, User u) {
		if (u == null) return rp("NOT_FOUND", "");
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("playerGlobalID", u.gid);
		m.put("playerName", u.name);
		m.put("playerNamesEarlier", "");
		m.put("playerStatus", "");
		m.put("nrOfFriends", u.friends.size());
		JsonObject a = u.account == null ? null : GSON.fromJson(u.account, JsonObject.class);
		JsonObject xp = a != null && a.has("xp") ? a.getAsJsonObject("xp") : null;
		m.put("xpLevel", xp == null ? 1 : xp.get("level").getAsInt());
		m.put("xpLevelXp", xp == null ? 0 : xp.get("levelXp").getAsInt());
		m.put("xpTotalXp", xp == null ? 0 : xp.get("total").getAsInt());
		m.put("tsAccountCreated", time(u.created, false));
		Long last = seen.get(String.valueOf(u.gid));
		m.put("tsLastOnline", time(last == null ? u.created : last, false));
		m.put("playerSelfNote", "");
		m.put("activityBadge", String.valueOf(badge(u)));
		String rel = isFriend(asker, u) ? "FRIEND" : isBanned(asker, u) ? "BAN" : isFriend(u, asker) ? "TOBEFRIEND" : null;
		if (rel != null) m.put("friendlyToAsker", rel);
		return ok(m);
	}

	static String day(long offsetMs) {
		return time(System.currentTimeMillis() + offsetMs, true);
	}

	/** The streak day that today's box is (1..50; a missed day starts again at 1). */
	int todayDay(User u) {
		if (day(0).equals(u.lastCollectDay)) return u.streak;
		return day(-DAY_MS).equals(u.lastCollectDay) ? u.streak % 50 + 1 : 1;
	}

	static Map<String, Object> prize(int day) {
		String t = day == 50 ? "COSM_SKIN_EPIC" : day == 30 ? "COSM_SKIN_RARE" : day % 10 == 0 ? "RND_SHOP_UNLOCK" : day % 5 == 0 ? "RND_CONSUMABLE" : "GEM";
		return Map.of("giftType", t, "amount", t.equals("GEM") ? 1 + day / 10 : 1);
	}

	/** Boxes 1-10: the ten streak days around today; boxes 11 and 12: the special days 30 and 50. */
	public Map<String, Object> dailyPacks(User u) {
		int today = todayDay(u), base = (today - 1) / 10 * 10 + 1;
		boolean got = day(0).equals(u.lastCollectDay);
		List<Map<String, Object>> packs = new ArrayList<>();
		for (int pos = 1; pos <= 12; pos++) {
			int d = pos <= 10 ? base + pos - 1 : pos == 11 ? 30 : 50;
			Map<String, Object> p = new LinkedHashMap<>();
			p.put("day", d);
			p.put("dayPosition", pos);
			p.put("state", d < today ? "RECEIVED" : d > today ? "FUTURE" : got ? "TODAY_RECEIVED" : "TODAY");
			p.put("items", List.of(prize(d)));
			packs.add(p);
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("isTodayCollectable", System.currentTimeMillis() - u.lastTurnMs < DAY_MS);
		m.put("packs", packs);
		return m;
	}

	/** Marks today's box collected ("OK"; the client grants its prize) or "ALREADY". */
	public String collectDaily(User u) {
		if (u == null) return "INVALID_PARAM";
		if (day(0).equals(u.lastCollectDay)) return "ALREADY";
		u.streak = todayDay(u);
		u.lastCollectDay = day(0);
		return "OK";
	}

	/** Adds a promo code giving the prizes (pairs of EPrizeType name and amount). */
	public void addPromo(String code, boolean starter, long expiresMs, int uses, Object... prizes) {
		Promo p = new Promo();
		p.starter = starter;
		p.expiresMs = expiresMs;
		p.usesLeft = uses;
		for (int i = 0; i + 1 < prizes.length; i += 2)
			p.items.add(Map.of("giftType", prizes[i], "amount", prizes[i + 1]));
		promos.put(code, p);
	}

	public String collectPromo(User u, String code) {
		if (u == null) return rp("USER_NOT_ACTIVE", "");
		if (!day(0).equals(u.badTriesDay)) {
			u.badTriesDay = day(0);
			u.badTries = 0;
		}
		if (u.badTries >= 10) return rp("TOO_MANY_TRIES", "");
		Promo p = promos.get(code == null ? "" : code.trim());
		if (p == null) {
			u.badTries++;
			return rp("NOT_EXISTING_CODE", "");
		}
		if (u.usedPromos.contains(code.trim())) return rp("CODE_ALREADY_USED", "");
		if (p.usesLeft <= 0 || System.currentTimeMillis() > p.expiresMs) return rp("CODE_EXPIRED", "");
		if (p.starter && u.starterUsed) return rp("STARTER_PACK_ALREADY_USED", "");
		p.usesLeft--;
		u.usedPromos.add(code.trim());
		u.starterUsed |= p.starter;
		return ok(Map.of("items", p.items));
	}

	/** A leaderboard page (shown in a WebView): the players who have some of the value, highest first. */
	String board(String title, ToIntFunction<User> value) {
		List<User> l = new ArrayList<>(users.values());
		l.sort((a, b) -> value.applyAsInt(b) - value.applyAsInt(a));
		StringBuilder s = new StringBuilder("<html><body><h3>" + title + "</h3><table>");
		for (User u : l)
			if (value.applyAsInt(u) > 0) s.append("<tr><td>").append(u.name.replace("<", "&lt;")).append("</td><td>").append(value.applyAsInt(u)).append("</td></tr>");
		return s.append("</table></body></html>").toString();
	}
}
