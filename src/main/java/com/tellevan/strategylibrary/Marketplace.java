/*
 * Talks to the market server for shared maps, building GET URLs from Defines constants and the
 * logged-in player ID, or zipping Gson JSON and posting it as a file attachment. Map lists, single
 * maps and comment lists arrive as zipped JSON that is unzipped and parsed with Gson only when the
 * server result is "OK", and results reach callers through listeners fired from ZTSHttp callbacks.
 * Comments flow from loadCommentsToTextView into loadCommentsToTextViewFromList, which renders
 * HTML into a TextView and stores the user's own comment as the view's tag. marketChatClick later
 * reads that tag to prefill its dialog, sends a MarketMapChange through marketMapReviseOrComment,
 * and reloads the comments when that call reports back.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSMultiToggleButton;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Marketplace {

	/**
	 * Matches only the status prefix that MarketMapChange writes, e.g. "[&#8658;fixable]". The
	 * letters must be lowercase, which is why setTo is lowercased there.
	 */
	private static final Pattern STATUS_MARKER = Pattern.compile("^\\[&#8658;[a-z]+\\]");

	/**
	 * Keeps a leading status marker as raw HTML so Html.fromHtml renders the entity as an arrow,
	 * and escapes everything after it. For example "[&#8658;fixable]a<b" becomes
	 * "[&#8658;fixable]a&lt;b". Null in gives null out.
	 */
	private static String commentTextToHtml(String text) {
		if (text == null)
			return null;
		Matcher m = STATUS_MARKER.matcher(text);
		if (m.find()) {
			return m.group() + TextUtils.htmlEncode(text.substring(m.end()));
		}
		return TextUtils.htmlEncode(text);
	}

	/**
	 * Encodes a query value as UTF-8 form data, so a space becomes "+" and "&" becomes "%26"; null
	 * passes through as null. UTF-8 is a charset every Java platform must support, so the checked
	 * exception is only rethrown unchecked.
	 */
	private static String urlEncode(String value) {
		if (value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gson target for the map list response; Gson fills fields by name, so the field names must
	 * match the keys in the unzipped JSON.
	 */
	public class MarketMapList {
		MarketMapListItem[] marketMapListItem;
	}

	/**
	 * One row of the market list as sent by the server, filled by Gson like its container.
	 */
	public class MarketMapListItem {
		int mapGlobalID;
		int ownerUsID;
		int reviseMupId;
		int publicMupId;

		/**
		 * Prefers the revision upload when there is one: reviseMupId 12 with publicMupId 7 gives
		 * 12, while reviseMupId 0 with publicMupId 7 gives 7.
		 */
		public int getMupID() {
			return reviseMupId > 0 ? reviseMupId : publicMupId;
		}

		String mapKey;
		int gemPrice;
		Float stars;
		int downloads;
		int versionNr;
		String mupStatus;
		String ownerUserName;
		String campName;
		int campOrder;
	}

	/**
	 * Selects the list that queryMarketMapList asks for: PUBLIC sends pub=P, OWN sends pub=O and
	 * TO_REVISE sends pub=R.
	 */
	public enum EMarketListMode {
		PUBLIC, TO_REVISE, OWN
	}

	/**
	 * Request body for marketMapReviseOrComment; Gson serializes every field, including the userID
	 * resolved when the object is built.
	 */
	public static class MarketMapChange {
		public MarketMapChange(Integer mupID, String mapKey, String setTo, Integer rating, String msg) {
			// An empty player ID sends userID 0; any other ID must be numeric, or Integer.valueOf
			// throws NumberFormatException.
			String uid = AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext());
			if (ZTSPacket.isStrEmpty(uid)) {
				this.userID = 0;
			} else {
				this.userID = Integer.valueOf(uid);
			}
			this.mupID = mupID;
			this.mapKey = mapKey;
			this.setTo = setTo;
			this.msg = msg;
			this.rating = rating;
			// Null or "NOCHG" leaves msg as typed. Any other status is prefixed, e.g. "FIXABLE"
			// with "typo" gives "[&#8658;fixable]typo".
			if (setTo != null && !ZTSPacket.cmpString(setTo, "NOCHG")) {
				this.msg = "[&#8658;" + setTo.toLowerCase() + "]" + this.msg;
			}
		}

		int userID;
		Integer mupID;
		String mapKey;
		String setTo;
		String msg;
		Integer rating;
	}

	public interface OnLoadFromServerFinishedListener {
		void OnLoadFromServerFinished(MarketMapList p); // p is MarketMapList/JSON
	}
	
	public interface OnMapLoadFromServerFinishedListener {
		/**
		 * loaded Draft from server will be here
		 */
		void OnMapLoadFromServerFinished(MapIdent loadOfficialMap, ZTSHttp.ResponsePack responsePack);
	}

	/**
	 * Jsonified & zipped map content
	 */
	public static void getMarketMap(int mupID, final Activity activity, final  OnMapLoadFromServerFinishedListener finishedListener) {
		// Asks for one uploaded map by its mup ID; the response body is zipped JSON of a MapIdent.
		String get = Defines.URL_MARKET_GET_MAP + "?project=" + Defines.APP_PREFIX + "&mup=" + mupID;
		ZTSHttp.OnHttpFinishedListener a = new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(final ZTSHttp.ResponsePack result) {
				Log.e("MARKET", "Loading map from net - on finished");
				// map stays null after a technical error, a non-OK result or a parse failure. The
				// listener is still called with the raw response, so it can tell these cases
				// apart.
				MapIdent map = null;
				if (!result.hasTechnicalError()) {
					if (ZTSPacket.cmpString(result.result, "OK")) {
						// ok - i have data to parse
						try {
							map = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(result.resultData),
									MapIdent.class);
							Log.e("MARKET", "Loading from net - totally finished");
						} catch (Exception e) {
							Log.e("MARKET", "Error loading message:" + Log.getStackTraceString(e));
						}
					}
				}
				if (finishedListener != null) {
					finishedListener.OnMapLoadFromServerFinished(map, result);
				}
			}
		};

		// The request runs asynchronously, so this method returns before the callback fires.
		ZTSHttp.httpGet getter = new ZTSHttp.httpGet(get, a);
		getter.execute("");

	}
	
	public interface OnLoadMarketMapCommentsFromServerFinishedListener {
		void onLoadMarketMapCommentsFromServerFinished(MarketMapComments list);
	}

	/**
	 * Gson target for the comment response: the comments to show, the requesting user's own
	 * comment if any, and the average rating.
	 */
	public class MarketMapComments {
		MarketMapComment currentUserComment;
		MarketMapComment[] marketMapComments;
		Float ratingAverage;


		/**
		 * A null array and an empty array both count as having no comments.
		 */
		public boolean hasComments() {
			return marketMapComments != null && marketMapComments.length > 0;
		}
	}
	
	public class MarketMapComment {
		String senderName;
		int senderID;
		String comment; 
		/**
		 * 1-5
		 */
		Integer rating;
		/**
		 * server timestamp in seconds
		 */
		long serverUnixTs;

		public String getCommentText() {
			return comment;
		}
		
		/**
		 * to properly parse existing comment into its original form
		 * @return comment text without the leading status marker
		 */
		public String getCommentTextForModifying() {
			// Callers reach this only through a tag set in loadCommentsToTextViewFromList, which
			// requires a non-empty comment, so text is not null there.
			String text = getCommentText();
			// Cuts only a leading status marker. For example "[&#8658;fixable]a]b" becomes "a]b",
			// and "a]b" stays "a]b".
			Matcher m = STATUS_MARKER.matcher(text);
			return m.find() ? text.substring(m.end()) : text;
		}

	}

	/**
	 * Requests at most 50 comments for the map key on behalf of the logged-in user, then renders
	 * them into the given TextView.
	 */
	public static void loadCommentsToTextView(final Activity activity, String mapKey, final TextView textViewComments,
                                              final OnLoadMarketMapCommentsFromServerFinishedListener finishedListener) {
		String user = AccountFragment.getLoggedPlayerGlobalID(activity);
		String url = "";
		try {
			url = Defines.URL_MARKET_GET_COMMENTS
					+ "?project=" + Defines.APP_PREFIX + "&" + "mapkey=" + mapKey
					+ "&user=" + user + "&" + "maxrows=50";
		} catch (Exception e) {
			throw new RuntimeException("Market: read chat messages url assemble: innye...:" + Log.getStackTraceString(e));
		}

		// A technical error only shows a toast. A non-OK result or a parse failure leaves the view
		// as it was and does not call the listener.
		ZTSHttp.OnHttpFinishedListener a = new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(final ZTSHttp.ResponsePack result) {
				Log.e("MARKET", "Loading from net - on finished");
				if (result.hasTechnicalError()) {
					if (activity != null) {
						Toast.makeText(activity,
								Lang.getString(R.string.warning_no_internet_to_load_comments) + "- err:" + result.resultInternal,
								Toast.LENGTH_LONG).show();
					}
				} else {
					if (ZTSPacket.cmpString( result.result, "OK")) {
						// ok - i have data to parse
						try {
							MarketMapComments comments = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(result.resultData),
									MarketMapComments.class);
							// The listener runs before the view is filled, so if it throws, the
							// catch below logs the exception and rendering is skipped.
							if (finishedListener != null) {
								finishedListener.onLoadMarketMapCommentsFromServerFinished(comments);
							}

							loadCommentsToTextViewFromList(textViewComments, comments);

							Log.e("MARKET", "Loading from net - totally finished");
						} catch (Exception e) {
							Log.e("MARKET", "Error loading message:" + Log.getStackTraceString(e));
						}
					}
				}
			}
		};
		ZTSHttp.httpGet getter = new ZTSHttp.httpGet(url, a);
		getter.execute("");
	}

	/**
	 * Builds a single HTML string for all comments and sets it in one call. With nothing to show
	 * it returns at once, so the view keeps its old text and tag.
	 */
	public static void loadCommentsToTextViewFromList(final TextView textViewComments,
                                               MarketMapComments marketMapComments) {
		if (marketMapComments == null || !marketMapComments.hasComments())
			return;
		StringBuilder sb = new StringBuilder();
		// Current time in seconds, the same unit as serverUnixTs, which Defines.getTimeString
		// compares it with.
		long current_timestamp = System.currentTimeMillis() / 1000;
		for (MarketMapComment comment : marketMapComments.marketMapComments) {
			if (comment == null)
				continue;
			// Sender ID 0 gets only a bold name. Other senders get a bold time when one is known,
			// then a black "#" and the bold name. Names are HTML-escaped.
			if (comment.senderID == 0) {
				sb.append("<strong>" + (comment.senderName == null ? null : TextUtils.htmlEncode(comment.senderName)) + "</strong>");
			} else {
				String timeSt = "";
				// A timestamp of zero or less leaves out the time.
				if (comment.serverUnixTs > 0) {
					timeSt = "<strong>" + Defines.getTimeString(comment.serverUnixTs, current_timestamp)
							+ " </strong>";
				}
				String color1 = "black";
				String c = "<font color='" + color1 + "'>";

				sb.append(timeSt + c + "# " + "</font>" + "<strong>"
						+ (comment.senderName == null ? null : TextUtils.htmlEncode(comment.senderName)) + "</strong>");
			}

			// Prints five stars filled up to the rating: rating 3 gives three full and two empty
			// stars, and a rating above 5 shows five full stars. A null or zero rating prints no
			// brackets at all.
			if (comment.rating != null && comment.rating.intValue() > 0) {
				sb.append("(");
				for (int i=1; i<6; i++) {
					if (comment.rating.intValue() >= i) {
						sb.append("&#9733;"); // FULL STAR
					} else {
						sb.append("&#9734;"); // EMPTY STAR
					}
					
				}
				sb.append(")");
			}
			sb.append(":");
			sb.append("<br>");
			// The body goes through commentTextToHtml, so only a leading status marker stays as
			// markup and the rest is escaped.
			sb.append(commentTextToHtml(comment.getCommentText()));
			sb.append("<br>");
		}

		// The tag is set only for a non-empty own comment, and marketChatClick casts it back to
		// MarketMapComment to prefill its dialog.
		if (marketMapComments.currentUserComment != null
				&& !ZTSPacket.isStrEmpty(marketMapComments.currentUserComment.comment)) {
			textViewComments.setTag(marketMapComments.currentUserComment);
		}
		textViewComments.setText(Html.fromHtml(sb.toString()), TextView.BufferType.SPANNABLE);
	}

	/**
	 * method open dialog will create own callbacks
	 */
	public static void marketChatClick(final Activity activity, final Integer mupId, final String mapKey, final TextView txtToRefresh) {
		// Inflates the rate-and-comment layout into an ArtDialog; the edit field and rating bar
		// are read when OK is pressed.
		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity, R.layout.dialog_market_rate_comment);
		final EditText edComment 	= (EditText) 				dialog.visibleLayout.findViewById(R.id.edComment);
		final RatingBar ratingBar  = (RatingBar) 				dialog.visibleLayout.findViewById(R.id.ratingBar);
		
		// A tag left by an earlier comment load prefills the dialog with the user's own text, with
		// the status marker removed, and with the user's rating.
		if (txtToRefresh != null && txtToRefresh.getTag() != null) {
			MarketMapComment existingUserComment = (MarketMapComment) txtToRefresh.getTag();
			edComment.setText(existingUserComment.getCommentTextForModifying());
			if (existingUserComment.rating != null) {
				ratingBar.setRating(existingUserComment.rating.intValue());
			}
		}
		
		final ZTSMultiToggleButton btStatus        = (ZTSMultiToggleButton) dialog.visibleLayout.findViewById(R.id.btStatus);
		// Only moderators see the status toggle. Its keys NOCHG, FIXABLE and PUBLISHED become
		// MarketMapChange.setTo, and it starts at NoChange, index 0.
		if (AccountFragment.isUserTesterMarketModerator()) {
			btStatus.setVisibility(View.VISIBLE);
			btStatus.initButton(new ZTSMultiToggleButton.StateItem[]{
					new ZTSMultiToggleButton.StateItem("NoChange", null, "NOCHG"),
					new ZTSMultiToggleButton.StateItem("Needs fixes", null, "FIXABLE"),
					new ZTSMultiToggleButton.StateItem( "Publishing", null, "PUBLISHED")
					}, 0);
		} else {
			btStatus.setVisibility(View.GONE);
		}

		dialog.txtTitle.setText(R.string.dialog_market_comment_title);
		dialog.txtMsg.setVisibility(View.GONE);

		dialog.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String comment = edComment.getText().toString();
				// When the text is judged profane, the click returns without sending and the
				// dialog stays open.
				if (Defines.isProfaneTextAndWarn(activity, comment)) {
					return;
				} else {
					// Moderator rights are checked again at click time; everyone else sends NOCHG,
					// which leaves the message without a status prefix.
					final String status = AccountFragment.isUserTesterMarketModerator() ? btStatus.getCurrentStateKey() : "NOCHG"; 
					// The rating bar's float is rounded: 3.5 becomes 4, and an untouched bar sends
					// 0.
					marketMapReviseOrComment(activity, new MarketMapChange(mupId, mapKey, status, Math.round(ratingBar.getRating()), comment),
							new OnMarketMapReviseOrCommentFinishedListener() {
						
						@Override
						public void onMarketMapReviseOrCommentFinished() {
							// this callback is for reloading comments
							if (txtToRefresh != null) {
								loadCommentsToTextView(activity, mapKey, txtToRefresh, null);
							}
						}
					});
					// The dialog closes right away, before the post finishes; the comments are
					// refreshed later from the callback.
					dialog.cancel();
				}
			}
		});
		dialog.btNeutral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	public interface OnMarketMapDownloadFinishedListener {
		void onMarketMapDownloadFinished();
	}
	
	/**
	 * Downloading
	 */
	public static void marketMapDownload(final Activity activity, String mapKey, final int mupID,
                                  final String userGlobalID, final int gemsPrice,
                                  final OnMarketMapDownloadFinishedListener downloadListener) {
		// Reports the download of this upload, with its gem price, to the server. The response
		// body is never read.
		String url = Defines.URL_MARKET_MAP_DOWNLOAD + "?project=" + Defines.APP_PREFIX + "&mapidstr=" + mapKey
				+ "&mupid=" + mupID
				+ "&user=" + userGlobalID
				+ "&gem=" + gemsPrice;

		ZTSHttp.OnHttpFinishedListener a = new ZTSHttp.OnHttpFinishedListener() {

			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack result) {
				// When Tools.handleNetTechnicalError returns true, the listener is skipped. Any
				// other response, OK or not, counts as finished.
				if (Tools.handleNetTechnicalError(activity, result)) return;
				
				if (downloadListener != null) {
					downloadListener.onMarketMapDownloadFinished();
				}
			}
		};
		ZTSHttp.httpGet getter = new ZTSHttp.httpGet(url, a);
		getter.execute("");
	}

	public interface OnMarketMapReviseOrCommentFinishedListener {
		void onMarketMapReviseOrCommentFinished();
	}
	
	public static void marketMapReviseOrComment(final Activity activity,
                                                MarketMapChange mapchange,
                                                final OnMarketMapReviseOrCommentFinishedListener reviseListener) {

		// The whole change, including userID and the status-prefixed msg, is sent as Gson JSON
		// zipped into a string. A null zip result ends the call without a request or a callback.
		String content = new Gson().toJson(mapchange);
		String zippedMsg = ZTSPacket.Serializing.getStringZipped(content);
		if (zippedMsg == null)
			return;
		ZTSHttp.OnHttpFinishedListener a = new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(final ZTSHttp.ResponsePack result) {
				if (Tools.handleNetTechnicalError(activity, result)) return;
				// A non-OK result text is shown to the user as it is. The listener still runs
				// afterwards, so comments are reloaded in either case.
				if (!ZTSPacket.cmpString( result.result, "OK")) {
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(result.result);
					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
				}
				if (reviseListener != null) {
					reviseListener.onMarketMapReviseOrCommentFinished();
				}
			}
		};

		// String.getBytes with no argument uses the platform default charset.
		byte[] zippedMsgBytes = zippedMsg.getBytes();
		ZTSHttp.httpPostFileAttachment getter = new ZTSHttp.httpPostFileAttachment(zippedMsgBytes,
				Defines.URL_MARKET_REVISE_OR_COMMENT
						+ "?project=" + Defines.APP_PREFIX, a );
		getter.execute("");
	}

	/**
	 * Loads market maps of the given list mode from server
	 *
	 * @param activity
	 *            context of the caller
	 * @param onLoadFromServerFinishedListener
	 *            listener for finish callback
     * @param mode
     *            which list to load
     */
	public static void queryMarketMapList(final Activity activity,
			final OnLoadFromServerFinishedListener onLoadFromServerFinishedListener, final EMarketListMode mode) {

		// The user ID goes into the URL even for the public list. The mode sets only the pub
		// parameter.
		String userID = AccountDataHandler.getLoggedPlayerGlobalID(activity);
		String url = Defines.URL_MARKET_GET_MAP_LIST + "?project=" + Defines.APP_PREFIX + "&user=" + userID;
		if (mode == EMarketListMode.PUBLIC) {
			url += "&pub=P";
		} else if (mode == EMarketListMode.OWN) {
			url += "&pub=O";
		} else {
			url += "&pub=R";
		}

		ZTSHttp.OnHttpFinishedListener a = new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(final ZTSHttp.ResponsePack result) {
				// Technical errors, non-OK results and parse failures all end without calling the
				// listener, so a caller gets no callback when loading fails.
				if (result.hasTechnicalError()) {
					return;
				} else {
					if (ZTSPacket.cmpString( result.result, "OK")) {
						// ok - i have data to parse
						try {
							MarketMapList marketMapList = new Gson().fromJson(
									ZTSPacket.Serializing.getStringUnzipped(result.resultData), MarketMapList.class);
							if (onLoadFromServerFinishedListener != null) {
								onLoadFromServerFinishedListener.OnLoadFromServerFinished(marketMapList);
							}
						} catch (Exception e) {
							Log.e("MARKET", "Error loading message:" + Log.getStackTraceString(e));
						}
					}
				}
			}
		};

		ZTSHttp.httpGet getter = new ZTSHttp.httpGet(url, a);
		getter.execute("");

	}

	/**
	 * Posts the map of the game to the market
	 * @param mapip game holding the map to post
	 */
	public static void sendMap(final Game mapip, final Activity activity, final int gems,
                        String campaign, int campaignNr) {
		// FIX maps are posted as type RANDOM and all other map types as SKIRMISH.
		String gameType = (mapip.modifiedMapIdent.mapType == Maps.EMapTypes.FIX) ? "RANDOM" : "SKIRMISH";

		// Builds the draft JSON from the game, then zips it; a null zip result ends the call with
		// no request and no dialog.
		String converted = GameUtils.sendEditDraftGenerateJson(mapip);
		
		String userID = AccountFragment.getLoggedPlayerGlobalID(activity);


		String zippedMsg = ZTSPacket.Serializing.getStringZipped(converted);
		if (zippedMsg == null)
			return;

		ZTSHttp.OnHttpFinishedListener a = new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(final ZTSHttp.ResponsePack result) {
				// Failure covers both a technical error and any non-OK result. The message adds
				// the internal error only for a technical error, followed by the raw result and
				// data.
				if (result.hasTechnicalError() || !ZTSPacket.cmpString(result.result, "OK")) {
					String err = result.hasTechnicalError() ? "\n\n" + result.resultInternal : "";
					String msg = Lang.getString(R.string.market_send_draft_tech_error) + err
							+ "\n\n" + result.result + "\n\n" + result.resultData;
					// WAIT_FOR_REVISION replaces the whole detailed message with one dedicated
					// string.
					if (ZTSPacket.cmpString(result.result, "WAIT_FOR_REVISION")) {
						msg = Lang.getString(R.string.market_send_draft_error_no_more_map_post);
					}
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(msg);
					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
				} else {
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(R.string.ZTS_Finished);
					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
				}
			}
		};
		byte[] zippedMsgBytes = zippedMsg.getBytes();
		// Of the query values only campaign goes through urlEncode; user, gems, type and campaign
		// number are appended as they are.
		ZTSHttp.httpPostFileAttachment getter = new ZTSHttp.httpPostFileAttachment(zippedMsgBytes,
				Defines.URL_MARKET_POST_MAP
				+ "?project=" + Defines.APP_PREFIX
				+ "&user=" + userID
				+ "&gems=" + gems
				+ "&ty=" + gameType
				+ "&camp=" + urlEncode(campaign)
				+ "&campnr=" + campaignNr, a );
		getter.execute("");
	}

	/**
	 * Run this before actual sending map to market
	 * @param mapip
	 * @return message to show if you want to stop, null if postable
	 */
	public static Integer checkMapMarketPostable(Game mapip) {
		// The checks run in order and the first failure decides the returned string resource ID.
		// Both star turn limits must be non-zero, an intro text must exist and a starter player
		// must be set. Last, the user must be allowed to modify maps, or the map key must have a
		// global ID in local saves.
		if (mapip.modifiedMapIdent.maxTurnsFor2Star != 0
				&& mapip.modifiedMapIdent.maxTurnsFor3Star != 0) {
			;
		} else
			return R.string.market_map_post_check_stars;

		if (!mapip.modifiedMapIdent.hasIntroText())
			return R.string.market_map_post_check_intro;

		if (mapip.modifiedMapIdent.starterPlayer == null)
			return R.string.market_map_post_check_starterplayer;

		// A non-null global ID from local saves means the map is known there. Users who may modify
		// maps pass without that lookup result.
		if (AccountFragment.isUserAbleToModifMaps() || (LocalSaveManager.getLs(ZTSApplication.getContext())
				.getGlobalIDForMapName(mapip.modifiedMapIdent.mapKey, false) != null))  {
			;
		} else
			return R.string.market_map_post_check_is_played_map;

		return null;
	}
}
