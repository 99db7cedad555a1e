// Stand-in for the game's server (can't be had here): the multiplayer side. Keeps in memory the network games
// (zipped game, upload version, status, players, whose turn), each game's live action log, the chat rooms,
// the pushed "your turn" messages and the files sent for the developer, and serves their routes. Uploads and
// prechecks carry the signature hash `h`, which this server can not confirm, so it refuses them. Editing a
// message is a chat moderator's right (CHAT_MODERATOR in the setting standin.grants); a banned player's
// messages are not kept.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import static standin.server.Codec.*;

/**
 * Network games, action logs and chat. Public methods are the store operations behind the routes.
 */
public class Games {
	/** One network game as last uploaded. */
	public static class NetGame {
		public final String id;
		public String content, status, currPlayer;
		public final String creator;
		public int version, filter;
		public long lastUploadMs;
		/** The players who uploaded the game or were named as the next player, in order of arrival. */
		public final Set<String> players = new LinkedHashSet<>();

		NetGame(String id, String creator) {
			this.id = id;
			this.creator = creator;
		}
	}

	final Accounts accounts;
	public final Map<String, NetGame> games = new LinkedHashMap<>();
	/** Games whose creator asked (precheck CREATE, friend=Y) that only friends may join. */
	final Set<String> friendOnly = new HashSet<>();
	/** Per game: turn -> seq -> zipped Action JSON. */
	final Map<String, TreeMap<Integer, TreeMap<Integer, String>>> actions = new HashMap<>();
	final Map<String, Set<String>> logWatchers = new HashMap<>();
	/** Per chat room (game id, "" = the global room): the messages, oldest first. */
	final Map<String, List<JsonObject>> chats = new HashMap<>();
	/** Pushed messages (target registration id, message type, game id) and the files sent for the developer. */
	public final List<String[]> pushes = new ArrayList<>();
	public final Map<String, byte[]> files = new LinkedHashMap<>();
	int nextChatId = 1;

	Games(Accounts accounts) {
		this.accounts = accounts;
	}

	void register(Map<String, GameServer.Route> r) {
		r.put("save_game_precheck", q -> rp(GameServer.isHashOK(q.p("h"))
				? precheck(q.p("us"), q.p("op"), num(q.p("ver"), 0), "Y".equals(q.p("friend")), q.p("gameid")) : "HCHECK_ERROR", ""));
		r.put("save_game", q -> GameServer.isHashOK(q.p("h")) ? saveGame(q.p("id"), q.p("user"), q.p("status"), q.p("nextplayer"),
				num(q.p("ver"), 0), num(q.p("filter"), 0), q.fileText()) : "HCHECK_ERROR");
		r.put("get_network_game", q -> getGame(q.p("id"), q.p("user"), "STATUS".equals(q.p("spc"))));
		r.put("get_network_game_list", q -> gameList(q.p("listtype"), q.p("user")));
		r.put("action_log_post", q -> postActions(q.p("gameid"), q.p("us"), q.fileText()));
		r.put("action_log_get", q -> getActions(q.p("gameid"), q.p("us"), num(q.p("turn"), 0), num(q.p("seq"), -1)));
		r.put("chat_read_messages", q -> readChat(q.p("gameid"), num(q.p("maxrows"), Integer.MAX_VALUE)));
		r.put("chat_post_messages", q -> postChat(q.fileText()));
		r.put("chat_post_moderated_messages", q -> editChat(user(q.p("user")), q.fileText()));
		r.put("gcm_send_message", q -> {
			pushes.add(new String[]{q.p("id"), q.p("msg"), q.p("gid")});
			return rp("OK", "");
		});
		r.put("send_for_email_attachment", q -> {
			if (q.file == null) return rp("CONTENT_IS_NULL", "");
			String name = q.p("gameid") + "_" + (files.size() + 1) + ".dat";
			files.put(name, q.file);
			return rp("OK", name);
		});
	}

	Accounts.User user(String gid) {
		return accounts.user(gid);
	}

	/** The checks before a create, join or turn upload (GameUploadManager.EResult names). */
	public String precheck(String us, String op, int ver, boolean friend, String gameId) {
		Accounts.User u = user(us);
		NetGame g = given(gameId) ? games.get(gameId) : null;
		if (u == null) return "INVALID_PARAM";
		accounts.touch(us);
		if ("CREATE".equals(op)) {
			if (friend && u.friends.isEmpty()) return "CREATE_FAIL_YOU_HAVE_NO_FRIENDS";
			if (friend && given(gameId)) friendOnly.add(gameId);
			return "OK";
		}
		if (g == null || !("JOIN".equals(op) || "TAKETURN".equals(op))) return "INVALID_PARAM";
		if ("JOIN".equals(op)) {
			Accounts.User creator = user(g.creator);
			if (accounts.isBanned(creator, u)) return "JOIN_FAIL_CREATOR_BANNED_YOU";
			if (friendOnly.contains(g.id) && !accounts.isFriend(creator, u)) return "JOIN_FAIL_NO_FRIEND";
			if (!"W".equals(g.status)) return "VERSION_DIFF";
		}
		return ver != g.version ? "VERSION_DIFF" : "OK";
	}

	/** Stores an upload; the reply "OK-<new version>", or why not (raw text, LocalSaveManager's forms). */
	public String saveGame(String id, String user, String status, String nextPlayer, int ver, int filter, String content) {
		if (!given(content)) return "CONTENT_IS_NULL";
		if (!given(id) || !given(user)) return "INVALID_PARAM";
		NetGame g = games.get(id);
		if (g != null && !g.players.contains(user) && accounts.isBanned(user(g.creator), user(user))) return "BANNED";
		if (g == null) {
			g = new NetGame(id, user);
			g.filter = filter;
			games.put(id, g);
		} else if (ver != g.version) return "VERSION_DIFF_DO_REFRESH";
		long now = System.currentTimeMillis();
		Accounts.User u = user(user);
		if (u != null && user.equals(g.currPlayer)) accounts.turnTaken(u, now - g.lastUploadMs < Accounts.DAY_MS);
		g.version++;
		g.content = content;
		g.status = status;
		g.currPlayer = nextPlayer;
		g.lastUploadMs = now;
		g.players.add(user);
		if (given(nextPlayer)) g.players.add(nextPlayer);
		accounts.touch(user);
		return "OK-" + g.version;
	}

	/** LocalSaveManager's ResultingGame; the STATUS form leaves the game content out. */
	public String getGame(String id, String user, boolean statusOnly) {
		NetGame g = games.get(id);
		Map<String, String> m = new LinkedHashMap<>();
		m.put("id", id);
		if (g == null) {
			m.put("gamuploadversion", "0");
			return GSON.toJson(m);
		}
		accounts.touch(user);
		Accounts.User creator = user(g.creator), u = user(user);
		m.put("currplayer", g.currPlayer);
		m.put("netstatus", g.status);
		m.put("gamuploadversion", String.valueOf(g.version));
		m.put("gamwaitminutes", String.valueOf((System.currentTimeMillis() - g.lastUploadMs) / 60000));
		m.put("friendliness", accounts.isBanned(creator, u) ? "BAN" : accounts.isFriend(creator, u) ? "FRIEND" : "");
		if (!statusOnly) m.put("content", g.content);
		return GSON.toJson(m);
	}

	/**
	 * NETWORK_JOIN: games waiting for a joiner that the player is not in, may join (not banned, friend where
	 * asked) and whose reliability filter the player's badge meets; NETWORK_OWN: the player's games;
	 * NETWORK_OWN_ACTIVE: those not over. The admin lists, for an ADMIN only (empty for others):
	 * ADMIN_NETWORK_RUNNING every game not over, ADMIN_NETWORK_LONG_WAITING those waiting for a turn for longer
	 * than the default time to take one (Defines.DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_TO_TAKE_TURN, 3 days).
	 * Newest upload first.
	 */
	public String gameList(String listType, String user) {
		Accounts.User u = user(user);
		boolean admin = accounts.has(u, "ADMIN");
		accounts.touch(user);
		List<NetGame> l = new ArrayList<>(games.values());
		l.sort((a, b) -> Long.compare(b.lastUploadMs, a.lastUploadMs));
		Map<String, String> m = new LinkedHashMap<>();
		int n = 0;
		for (NetGame g : l) {
			boolean mine = g.players.contains(user), in;
			if ("NETWORK_OWN".equals(listType)) in = mine;
			else if ("NETWORK_OWN_ACTIVE".equals(listType)) in = mine && !"O".equals(g.status);
			else if ("NETWORK_JOIN".equals(listType) || !given(listType)) {
				Accounts.User creator = user(g.creator);
				in = u != null && !mine && "W".equals(g.status) && !accounts.isBanned(creator, u)
						&& (!friendOnly.contains(g.id) || accounts.isFriend(creator, u)) && accounts.badge(u) >= g.filter;
			} else if ("ADMIN_NETWORK_RUNNING".equals(listType)) in = admin && !"O".equals(g.status);
			else if ("ADMIN_NETWORK_LONG_WAITING".equals(listType)) in = admin && "P".equals(g.status) && System.currentTimeMillis() - g.lastUploadMs > 3 * Accounts.DAY_MS;
			else in = false;
			if (in) m.put(String.valueOf(n++), g.id);
		}
		Map<String, String> out = new LinkedHashMap<>();
		out.put("size", String.valueOf(n));
		out.putAll(m);
		return GSON.toJson(out);
	}

	/** Adds the posted turn's actions (Z(ActionListTransfer)) to the game's log, keyed by their seq. */
	public String postActions(String gameId, String us, String zipped) throws Exception {
		if (!given(gameId) || !given(zipped)) return rp("INVALID_PARAM", "");
		watch(gameId, us);
		JsonObject alt = unzipJson(zipped);
		TreeMap<Integer, String> turn = actions.computeIfAbsent(gameId, k -> new TreeMap<>()).computeIfAbsent(alt.get("turnNr").getAsInt(), k -> new TreeMap<>());
		for (JsonElement e : alt.getAsJsonArray("actionsZipped")) {
			JsonObject a = unzipJson(e.getAsString());
			turn.put(a.has("seq") ? a.get("seq").getAsInt() : turn.size(), e.getAsString());
		}
		return rp("OK", String.valueOf(turn.size()));
	}

	/**
	 * The actions after (turn, seq): those of that turn with a higher seq or, when there are none, the next
	 * turn that has actions, in seq order; plus how long ago the game's players were last heard from.
	 */
	public String getActions(String gameId, String us, int turnNr, int seq) {
		watch(gameId, us);
		TreeMap<Integer, TreeMap<Integer, String>> log = actions.getOrDefault(gameId, new TreeMap<>());
		Map<String, Object> m = new LinkedHashMap<>();
		List<String> out = new ArrayList<>();
		TreeMap<Integer, String> t = log.get(turnNr);
		if (t != null) out.addAll(t.tailMap(seq, false).values());
		Map.Entry<Integer, TreeMap<Integer, String>> next = log.higherEntry(turnNr);
		if (out.isEmpty() && next != null) {
			turnNr = next.getKey();
			out.addAll(next.getValue().values());
		}
		m.put("turnNr", turnNr);
		m.put("actionsZipped", out);
		List<Map<String, Object>> st = new ArrayList<>();
		Set<String> who = new LinkedHashSet<>(games.containsKey(gameId) ? games.get(gameId).players : Set.of());
		who.addAll(logWatchers.get(gameId));
		for (String p : who)
			if (accounts.lastSeenSecs(p) != null) st.add(Map.of("globalID", p, "lastSeenSecs", accounts.lastSeenSecs(p)));
		m.put("playerStatuses", st);
		return ok(m);
	}

	void watch(String gameId, String us) {
		accounts.touch(us);
		Set<String> w = logWatchers.computeIfAbsent(gameId, k -> new LinkedHashSet<>());
		if (given(us)) w.add(us);
	}

	static String room(String gameId) {
		return given(gameId) ? gameId : "";
	}

	/** The room's messages, newest first, at most maxRows. */
	public String readChat(String gameId, int maxRows) {
		List<JsonObject> l = chats.getOrDefault(room(gameId), List.of()), out = new ArrayList<>();
		for (int i = l.size() - 1; i >= 0 && out.size() < maxRows; i--) out.add(l.get(i));
		return ok(Map.of("chatListItems", out));
	}

	/** A chat moderator's edit (Z(ChatList)): each item's text replaces that of the kept message with its dbID. */
	public String editChat(Accounts.User moderator, String zipped) throws Exception {
		if (!accounts.has(moderator, "CHAT_MODERATOR")) return rp("NO_GRANT", "Only chat moderators may edit messages.");
		if (!given(zipped)) return rp("INVALID_PARAM", "");
		JsonObject list = unzipJson(zipped);
		if (list.has("chatListItems") && list.get("chatListItems").isJsonArray())
			for (JsonElement e : list.getAsJsonArray("chatListItems"))
				for (List<JsonObject> roomList : chats.values())
					for (JsonObject o : roomList)
						if (o.get("dbID").equals(e.getAsJsonObject().get("dbID"))) o.addProperty("msg", str(e.getAsJsonObject(), "msg"));
		return rp("OK", "");
	}

	/**
	 * Stores the posted messages (Z(ChatList)), stamping server id and time; a re-sent message keeps its id. A
	 * player banned from the chat gets no id: the message is not kept.
	 */
	public String postChat(String zipped) throws Exception {
		if (!given(zipped)) return rp("INVALID_PARAM", "");
		List<Map<String, Object>> rels = new ArrayList<>();
		JsonObject list = unzipJson(zipped);
		if (list.has("chatListItems") && list.get("chatListItems").isJsonArray())
			for (JsonElement e : list.getAsJsonArray("chatListItems")) {
				JsonObject it = e.getAsJsonObject();
				List<JsonObject> roomList = chats.computeIfAbsent(room(str(it, "globalGameID")), k -> new ArrayList<>());
				Accounts.User sender = user(str(it, "senderID"));
				if (sender != null && sender.chatBanned) continue;
				JsonObject same = null;
				for (JsonObject o : roomList)
					if (Objects.equals(o.get("hashKey"), it.get("hashKey")) && Objects.equals(o.get("senderID"), it.get("senderID"))) same = o;
				if (same == null) {
					it.addProperty("dbID", nextChatId++);
					it.addProperty("serverUnixTs", System.currentTimeMillis() / 1000);
					roomList.add(same = it);
					accounts.touch(str(it, "senderID"));
				}
				rels.add(Map.of("hashKey", same.get("hashKey").getAsInt(), "dbID", same.get("dbID").getAsInt()));
			}
		return ok(Map.of("chatHashIDRelItems", rels));
	}
}
