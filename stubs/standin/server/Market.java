// Stand-in for the game's server (can't be had here): the marketplace of player-made maps. Keeps in memory each
// map (owner, downloads, one comment and rating per player) and its posted versions ("mups": the zipped map,
// gem price, campaign, status NEW / FIXABLE / PUBLISHED), and serves the market routes. The list of versions to
// revise and setting a status are a market moderator's right (MARKET_MODERATOR in its setting standin.grants).
package standin.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.server.Codec.*;

/**
 * Market maps, their posted versions and comments. Public methods are the store operations behind the routes.
 */
public class Market {
	/** One posted version of a map. */
	public static class Mup {
		public final int id;
		public final String content;
		public String status = "NEW";
		final int version, gems, campNr;
		final String camp;

		Mup(int id, String content, int version, int gems, String camp, int campNr) {
			this.id = id;
			this.content = content;
			this.version = version;
			this.gems = gems;
			this.camp = camp;
			this.campNr = campNr;
		}
	}

	/** A map of the market under its map key. */
	public static class MarketMap {
		final int globalId, owner;
		final String mapKey;
		public final List<Mup> mups = new ArrayList<>();
		final Set<Integer> downloaders = new HashSet<>();
		/** sender id -> comment, the latest last. */
		final LinkedHashMap<Integer, Map<String, Object>> comments = new LinkedHashMap<>();

		MarketMap(int globalId, int owner, String mapKey) {
			this.globalId = globalId;
			this.owner = owner;
			this.mapKey = mapKey;
		}

		Mup latest(boolean published) {
			for (int i = mups.size() - 1; i >= 0; i--)
				if (!published || "PUBLISHED".equals(mups.get(i).status)) return mups.get(i);
			return null;
		}

		Float stars() {
			int n = 0, sum = 0;
			for (Map<String, Object> c : comments.values())
				if (c.get("rating") != null && (Integer) c.get("rating") > 0) {
					n++;
					sum += (Integer) c.get("rating");
				}
			return n == 0 ? null : (float) sum / n;
		}
	}

	final Accounts accounts;
	public final Map<String, MarketMap> maps = new LinkedHashMap<>();
	final Map<Integer, MarketMap> byMup = new LinkedHashMap<>();
	int nextMapId = 1, nextMupId = 1;

	Market(Accounts accounts) {
		this.accounts = accounts;
	}

	void register(Map<String, GameServer.Route> r) {
		r.put("market_get_map_list", q -> mapList(accounts.user(q.p("user")), q.p("pub")));
		r.put("market_get_map", q -> {
			MarketMap m = byMup.get(num(q.p("mup"), -1));
			for (Mup u : m == null ? List.<Mup>of() : m.mups)
				if (u.id == num(q.p("mup"), -1)) return rp("OK", u.content);
			return rp("INVALID_PARAM", "No such map");
		});
		r.put("market_get_comments", q -> comments(q.p("mapkey"), accounts.user(q.p("user")), num(q.p("maxrows"), Integer.MAX_VALUE)));
		r.put("market_revise_or_comment", q -> q.file == null ? rp("INVALID_PARAM", "") : change(unzipJson(q.fileText())));
		r.put("market_post_map", q -> postMap(accounts.user(q.p("user")), q.fileText(), num(q.p("gems"), 0), q.p("camp"), num(q.p("campnr"), 0)));
		r.put("market_map_download", q -> {
			MarketMap m = byMup.get(num(q.p("mupid"), -1));
			Accounts.User u = accounts.user(q.p("user"));
			if (m == null || u == null) return rp("INVALID_PARAM", "No such map or player");
			m.downloaders.add(u.gid);
			return rp("OK", "");
		});
	}

	/**
	 * P: the published maps; O: the player's own maps with their latest version; R (anything else): the maps whose
	 * latest version waits for revision (NEW or FIXABLE), for market moderators only.
	 */
	public String mapList(Accounts.User u, String pub) {
		boolean revise = !"P".equals(pub) && !"O".equals(pub);
		if (revise && !accounts.has(u, "MARKET_MODERATOR")) return rp("NO_GRANT", "Only market moderators revise maps.");
		List<Map<String, Object>> l = new ArrayList<>();
		for (MarketMap m : maps.values()) {
			Mup pubMup = m.latest(true), last = m.latest(false);
			boolean own = u != null && m.owner == u.gid;
			if (revise ? last == pubMup : "P".equals(pub) ? pubMup == null : !own) continue;
			Mup shown = "P".equals(pub) ? pubMup : last;
			Accounts.User owner = accounts.users.get(m.owner);
			Map<String, Object> i = new LinkedHashMap<>();
			i.put("mapGlobalID", m.globalId);
			i.put("ownerUsID", m.owner);
			i.put("reviseMupId", !"P".equals(pub) && last != pubMup ? last.id : 0);
			i.put("publicMupId", pubMup == null ? 0 : pubMup.id);
			i.put("mapKey", m.mapKey);
			i.put("gemPrice", shown.gems);
			i.put("stars", m.stars());
			i.put("downloads", m.downloaders.size());
			i.put("versionNr", shown.version);
			i.put("mupStatus", shown.status);
			i.put("ownerUserName", owner == null ? "" : owner.name);
			i.put("campName", shown.camp);
			i.put("campOrder", shown.campNr);
			l.add(i);
		}
		return ok(Map.of("marketMapListItem", l));
	}

	/** A new version (status NEW) of the player's map; one version at a time waits for revision. */
	public String postMap(Accounts.User u, String zipped, int gems, String camp, int campNr) throws Exception {
		if (u == null) return rp("INVALID_PARAM", "You are not logged in.");
		if (!given(zipped)) return rp("CONTENT_IS_NULL", "");
		String key = str(unzipJson(zipped), "mapKey");
		if (!given(key)) return rp("INVALID_PARAM", "The map has no key.");
		MarketMap m = maps.get(key);
		if (m != null && m.owner != u.gid) return rp("NOT_OWNER", "This map belongs to another player.");
		if (m != null && "NEW".equals(m.latest(false).status)) return rp("WAIT_FOR_REVISION", "");
		if (m == null) maps.put(key, m = new MarketMap(nextMapId++, u.gid, key));
		Mup mup = new Mup(nextMupId++, zipped, m.mups.size() + 1, gems, given(camp) ? camp : null, campNr);
		m.mups.add(mup);
		byMup.put(mup.id, m);
		return rp("OK", String.valueOf(mup.id));
	}

	/**
	 * A moderator's decision on a posted version (FIXABLE or PUBLISHED), noted as a system line in the comments
	 * (sender id 0): "Version <nr> (<moderator>)" and the moderator's message, which the client prefixes with the
	 * status marker "[&#8658;<status>]". False when there is no such version.
	 */
	public boolean setStatus(int mupId, String status, String moderator, String msg) {
		MarketMap m = byMup.get(mupId);
		Mup mup = null;
		for (Mup u : m == null ? List.<Mup>of() : m.mups)
			if (u.id == mupId) mup = u;
		if (mup == null) return false;
		mup.status = status;
		m.comments.remove(-mupId);
		m.comments.put(-mupId, comment("Version " + mup.version + " (" + moderator + ")", 0, msg, null));
		return true;
	}

	static Map<String, Object> comment(String sender, int senderId, String text, Integer rating) {
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("senderName", sender);
		c.put("senderID", senderId);
		c.put("comment", text);
		c.put("rating", rating);
		c.put("serverUnixTs", System.currentTimeMillis() / 1000);
		return c;
	}

	/**
	 * A comment and rating (MarketMapChange); each player has one, replaced by the next. A status change (setTo
	 * FIXABLE or PUBLISHED) of the version mupID is a market moderator's, and its message the system line.
	 */
	public String change(JsonObject c) {
		Accounts.User u = accounts.users.get(c.has("userID") ? c.get("userID").getAsInt() : -1);
		String setTo = str(c, "setTo");
		if (given(setTo) && !"NOCHG".equals(setTo)) {
			if (!accounts.has(u, "MARKET_MODERATOR")) return rp("NO_GRANT", "");
			boolean done = c.has("mupID") && !c.get("mupID").isJsonNull() && setStatus(c.get("mupID").getAsInt(), setTo, u.name, str(c, "msg"));
			return done ? rp("OK", "") : rp("INVALID_PARAM", "No such map version");
		}
		MarketMap m = maps.get(str(c, "mapKey"));
		if (m == null && c.has("mupID") && !c.get("mupID").isJsonNull()) m = byMup.get(c.get("mupID").getAsInt());
		if (u == null || m == null) return rp("INVALID_PARAM", "");
		m.comments.remove(u.gid);
		m.comments.put(u.gid, comment(u.name, u.gid, str(c, "msg"), c.has("rating") && !c.get("rating").isJsonNull() ? c.get("rating").getAsInt() : null));
		return rp("OK", "");
	}

	/** The map's comments, newest first, the asking player's own and the average rating. */
	public String comments(String mapKey, Accounts.User u, int maxRows) {
		MarketMap m = maps.get(mapKey);
		Map<String, Object> out = new LinkedHashMap<>();
		List<Map<String, Object>> l = new ArrayList<>();
		if (m != null) {
			List<Map<String, Object>> all = new ArrayList<>(m.comments.values());
			for (int i = all.size() - 1; i >= 0 && l.size() < maxRows; i--) l.add(all.get(i));
			if (u != null) out.put("currentUserComment", m.comments.get(u.gid));
			out.put("ratingAverage", m.stars());
		}
		out.put("marketMapComments", l);
		return ok(out);
	}
}
