/*
 * Helper routines for an Android quiz app. They cover server queries that fail over between two
 * hosts, fuzzy scoring of a typed answer against the correct one, AES encryption of request keys,
 * a small question cache in SharedPreferences, a music fade-out and appending questions to a text
 * file. An instance holds the Activity that supplies system services, preferences, resources and
 * the UI thread. Static fields hold the current download URL, per-key ciphers, the last
 * spell-check result and the player being faded. compareAnswer runs preprocess, getTokens and
 * compareTokens, which can reach doSpellCheck. cacheQuestions runs cacheData on a worker thread,
 * and cacheData calls getKey and postLocation.
 */
package com.obnevo.chgkd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import net.iharder.Base64;

public class DBUtil {
	
	public static boolean isRu, isEn;
	public static final int SCREEN_UNKNOWN = 0, SCREEN_800x480 = 1, SCREEN_854x480 = 2, SCREEN_1024x600 = 3, SCREEN_1024x768 = 4, SCREEN_1280x720 = 5, SCREEN_1280x800 = 6
			, SCREEN_500_DPI = 7;
	
	/**
	 * Source of system services, preferences, string resources and runOnUiThread for every
	 * instance method.
	 */
	private Activity mContext;
	
	public DBUtil(Activity cnt) {
		mContext = cnt;
	}
	
	/**
	 * Only the window size decides the result: a width strictly between 500 and 600 with a height
	 * of exactly 320 gives SCREEN_500_DPI (for example 533x320), and any other size gives
	 * SCREEN_UNKNOWN.
	 */
	public static int screenResolution(Activity context) {
		int nw = getWidth(context);
		int nh = getHeight(context);
		int ret = SCREEN_UNKNOWN;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		if (nw > 500 && nw < 600 && nh == 320)
			ret = SCREEN_500_DPI;
		return ret;
	}
	
	public static int getWidth(Context mContext){
		int width=0;
	    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    
		// HONEYCOMB_MR1 is API 12, so getSize is used from API 13 on and the deprecated getter
		// below that.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR1){
			 Point size = new Point();
			 display.getSize(size);
			 width = size.x;
		} else {
			width = display.getWidth();  // deprecated
		}
	    return width;
	}

	public static int getHeight(Context mContext){
	    int height=0;
	    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    
	    // Same API split as getWidth, reading the y size.
	    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR1){
	        Point size = new Point();
	        display.getSize(size);
	        height = size.y;
	    } else {
	    	height = display.getHeight();  // deprecated
	    }
	    return height;
	}
	
	public String getAdTypeString() {
		// Sends e=a, the game version and g=11 to the puzzle endpoint; a null or empty reply falls
		// back to the default "2", otherwise the reply is returned trimmed.
		String ad = postLocation(new String[] { "e", "v", "g" }, new String[] {
				"a", "" + GameScreen.mVersion, "11" },
				"http://www.beta-host.example/wpuzzle.aspx?");
		try {
			if (ad != null && ad.length() > 0)
				return ad.trim();
		} catch (Exception e) {

		}
		return "2";
	}

	public String postLocation(String[] p, String[] v) {
		// Uses the shared static mDownloadURL, which the failover in the three-argument form may
		// switch between hosts.
		return postLocation(p, v, mDownloadURL);
	}

	/**
	 * Returns the response body, or null when offline, on a non-200 status or when all failover
	 * attempts fail. Assumes v has at least as many entries as p.
	 */
	public String postLocation(String[] p, String[] v, String url) {
		String s = null;
		try {
			// Offline returns null at once, with no failover and no change to mDownloadURL.
			if (!isOnline()) {
				s = null;
			}
			else {
				// Create a new HttpClient and Post Header
				HttpClient httpclient = new DefaultHttpClient();
				// Parameters go into the URL, not the POST body; pairs with a null or empty value
				// are skipped and each kept pair ends with '&', e.g. p={g,k}, v={q,K} gives url +
				// "g=q&k=K&".
				String query = url;
				for (int i = 0; i < p.length; i++)
					if (v[i] != null && v[i].length() > 0)
						query += (p[i] + "=" + URLEncoder.encode(v[i], "utf-8") + "&");
				HttpPost httppost = new HttpPost(query);
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				s = getResponseBody(response.getEntity());
				// An HTML page is treated as a failed request, so it jumps to the catch and
				// triggers failover instead of being returned as data.
				if (s.contains("!DOCTYPE"))
					throw new Exception();
				int status = response.getStatusLine().getStatusCode();
				// A non-200 status logs the body and yields null without failover; only 200
				// replies add their length in characters to totalDownloaded.
				if (status != HttpStatus.SC_OK) {
					Log.e("CHGK", s);
					s = null;
				}
				else
					totalDownloaded += s.length();
			}
			
		}
		catch (Exception e) {
			// Failover: a failure on the first question host switches mDownloadURL to the second
			// and retries once. A failure on the second switches back for later calls but returns
			// null now. The puzzle endpoint retries once on the other host. Every chain ends after
			// at most one retry.
			if (url.equalsIgnoreCase("http://www.alpha-host.example/chgk.aspx?")){
				mDownloadURL = "http://www.beta-host.example/chgk.aspx?";
				s = postLocation(p, v);
			}
			else {
				if (url.equalsIgnoreCase("http://www.beta-host.example/chgk.aspx?")){
					mDownloadURL = "http://www.alpha-host.example/chgk.aspx?";
				}
				else if (url.equalsIgnoreCase("http://www.beta-host.example/wpuzzle.aspx?"))
					return postLocation(p, v, "http://www.alpha-host.example/wpuzzle.aspx?");
				
				Log.e("CHGK", "Can`t connect server: ");
				s = null;
			}
		}
		return s;
	}
	
	/**
	 * Buffers the whole entity as text. A null entity throws, a null stream gives "", a declared
	 * length above Integer.MAX_VALUE is rejected, and a missing charset falls back to ISO-8859-1.
	 * The reader is closed even when reading fails, and postLocation treats any of these
	 * exceptions as a failed request.
	 */
	public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		 InputStream instream = entity.getContent();
		String charset = null;
		if (instream == null) {
			return "";
		}
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
					"HTTP entity too large to be buffered in memory");
		}
		charset = getContentCharSet(entity);
		if (charset == null) {
			charset = "ISO-8859-1";
		}
		Reader reader = new InputStreamReader(instream, charset);
		StringBuilder buffer = new StringBuilder();
		try {
			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}

	/**
	 * Reads the charset parameter of the first Content-Type element, e.g. "text/plain;
	 * charset=utf-8" gives "utf-8"; returns null if there is no header or no such parameter.
	 */
	public static String getContentCharSet(final HttpEntity entity)
			throws ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		String charset = null;
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}

	/**
	 * True only when an active network exists and reports connected.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns 1 for a match, 0 for a non-numeric or short mismatch, 2 when every token of text
	 * occurs in the correct answer but not the reverse, and otherwise the compareTokens score in
	 * [0, 1]. Callers compare scores against 0.65.
	 */
	public float compareAnswer(String text, String answer, boolean useOnlineCheck) {
		float ret;
		String s = preprocess(answer);
		String s1 = preprocess(text);
		// Exact check that ignores case and anything except Latin or Cyrillic letters, digits and
		// '?': "New-York" and "new york" both reduce to newyork and score 1.
		if (s1.replaceAll("[^A-Za-z0-9А-Яа-яЁё?]", "").trim().equalsIgnoreCase(s.replaceAll("[^A-Za-z0-9А-Яа-яЁё?]", "").trim())){
			return 1;
		}
		else {
			// parseDouble returns 0 for unparseable text, so 0 with an answer other than "0" means
			// a word answer. A numeric answer needs an exactly equal number, so "3,5" matches
			// "3.5".
			double digAnswer = parseDouble(s);
			if (digAnswer == 0 && !s.equals("0")) {
				// Answers of three characters or fewer get no fuzzy matching and need exact
				// equality after preprocessing.
				if (s.length() <= 3)
					return s1.equals(s) ? 1 : 0;
				String[] stokens = getTokens(s);
				String[] atokens = getTokens(s1);
				ret = 0;
				try {
					ret = compareTokens(atokens, stokens);
					if (ret < 0.65f) {
						if (contain(atokens, stokens))
							return 1;
						else if (contain(stokens, atokens))
							return 2;
						else if (stokens.length > 1 && atokens.length == 1) {
							// Single typed token against a multi-word answer: the answer words are
							// joined and compared again, e.g. "newjork" against new + york
							// compares with "newyork", which has one differing letter and scores
							// 1.
							if (atokens[0].startsWith(stokens[0])) {
								String newTok = "";
								for (String stok : stokens) {
									newTok += stok;
								}
								ret = compareTokens(atokens, new String[] { newTok });
							}
						}
						else if (atokens.length > 1 && stokens.length == 1) {
							if (stokens[0].startsWith(atokens[0])) {
								String newTok = "";
								for (String stok : atokens) {
									newTok += stok;
								}
								ret = compareTokens(stokens, new String[] { newTok });
							}
						}
					}
					// Online retry replaces each typed token with the service's spelling
					// suggestions when it returns any, and runs only while the score is still
					// below 0.65.
					if (useOnlineCheck && ret < 0.65f)
						ret = compareTokens(atokens, stokens, true);

				}
				catch (Exception e) {
					// An exception leaves ret at 0 or at the last score computed.
					System.out.println();
				}
			}
			else {
				double dans = parseDouble(s1);
				ret = (dans == digAnswer) ? 1 : 0;
			}
		}
		return ret;
	}
	
	/**
	 * Lowercases and trims, drops one trailing period, then applies prefix rules in this order,
	 * each seeing the result of the earlier ones: "the st. louis." becomes "the st. louis", then
	 * "st. louis", then "Saint louis".
	 */
	private String preprocess(String answer) {
		String s = answer.toLowerCase().trim();
		if (s.endsWith(".")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		if (s.startsWith("the "))
			s = s.substring(4, s.length());
		if (s.startsWith("st. "))
			s = "Saint " + s.substring(4, s.length());
		if (s.startsWith("st "))
			s = "Saint " + s.substring(3, s.length());
		if (s.startsWith("mt. "))
			s = "Mount " + s.substring(4, s.length());
		if (s.startsWith("mr. "))
			s = "Mister " + s.substring(4, s.length());
		if (s.startsWith("mt "))
			s = "Mount " + s.substring(3, s.length());
		if (s.startsWith("dr. "))
			s = "Doctor " + s.substring(4, s.length());
		if (s.startsWith("dr "))
			s = "Doctor " + s.substring(3, s.length());
		if (s.startsWith("an "))
			s = s.substring(3, s.length());
		if (s.startsWith("a "))
			s = s.substring(2, s.length());
		if (s.startsWith("what is "))
			s = s.substring(8, s.length());
		if (s.startsWith("who is "))
			s = s.substring(7, s.length());
		if (s.startsWith("who are "))
			s = s.substring(8, s.length());
		return s;
	}

	/**
	 * True when every word of input equals, ignoring case, some word of answer. Repeats are not
	 * counted, and an empty input gives true.
	 */
	private boolean contain(String[] answer, String[] input) {
		for (String s : input) {
			boolean yes = false;
			for (String answerWord : answer) {
				if (answerWord.equalsIgnoreCase(s)) {
					yes = true;
					break;
				}
			}
			if (!yes)
				return false;
		}
		return true;
	}

	public float compareTokens(String[] atokens, String[] stokens) {
		return compareTokens(atokens, stokens, false);
	}
	
	/**
	 * For each token of atokens, takes its best score against any token of stokens, or against any
	 * spelling suggestion when useOnline is set and the token has more than two characters. The
	 * per-token scores are summed and divided by the larger token count, so extra or missing words
	 * lower the result: new york city against new york gives 2/3.
	 */
	public float compareTokens(String[] atokens, String[] stokens, boolean useOnline) {
		float overall = 0;
		for (String atz : atokens) {
			String[] results = null;
			if (useOnline && atz.length() > 2)
				results = doSpellCheck(atz);
			if (results == null) {
				results = new String[1];
				results[0] = atz;
			}
			float final_match = 0;
			for (int c = 0; c < results.length; c++) {
				char[] aChars = results[c].toCharArray();
				float max_match = 0;
				for (String st : stokens) {
					char[] sChars = st.toCharArray();
					float matches = 0;
					float len;
					// The longer length is the divisor, so extra characters on either side count
					// against the score.
					if (aChars.length > sChars.length)
						len = aChars.length;
					else
						len = sChars.length;
					// Positional score, where '?' in the stokens word matches any character:
					// "colour" against "color" matches c, o, l, o for 4/6.
					for (int i = 0; i < sChars.length; i++) {
						if (i < aChars.length) {
							if (sChars[i] == aChars[i] || sChars[i] == '?')
								matches++;
						}
					}
					matches = matches / len;
					// Ordered scan that skips repeated letters in the stokens word and shrinks the
					// divisor for each skip: "leter" against "letter" scans l, e, t (skipping the
					// second t), e, r for 5/5 = 1.
					if (matches < 1) {
						float m2 = 0, l = len;
						int spos = 0;
						for (int i = 0; i < sChars.length && spos < sChars.length; i++) {

							if (i < aChars.length) {
								if (sChars[spos] == aChars[i])
									m2++;
								while ((spos + 1) < sChars.length
										&& (sChars[spos] == sChars[spos + 1]
												)) {
									spos++;
									l--;
								}

								spos++;
							}
						}
						m2 = m2 / l;
						if (matches < m2)
							matches = m2;
					}
					// Mirror of the scan above with the roles swapped, so doubled letters in the
					// typed word are collapsed instead.
					if (matches < 1) {
						float m2 = 0, l = len;
						int spos = 0;
						for (int i = 0; i < aChars.length && spos < aChars.length; i++) {
							if (i < sChars.length) {
								if (aChars[spos] == sChars[i])
									m2++;
								while ((spos + 1) < aChars.length
										&& (aChars[spos] == aChars[spos + 1]
												)) {
									spos++;
									l--;
								}
								spos++;
							}
						}
						m2 = m2 / l;
						if (matches < m2)
							matches = m2;
					}

					// One extra character in the stokens word: if the matching prefix and suffix
					// together cover the shorter word, the score is 1. For "colour" against
					// "color", the prefix colo is 4 and the suffix r is 1, total 5.
					if (matches < 1) {
						float m2 = sChars.length, m3 = aChars.length;
						if (m2 - m3 == 1) {
							float left = 0;
							for (int i = 0; i < sChars.length && i < aChars.length; i++) {

								if (sChars[i] == aChars[i])
									left++;
								else
									break;
							}
							int dif = (int) (m2 - m3);
							float right = 0;
							for (int i = sChars.length - 1; i > 0; i--) {

								if (sChars[i] == aChars[i - dif])
									right++;
								else
									break;
							}
							if (left + right == m3)
								matches = 1;
						}
					}
					// One extra character in the typed word: a greedy in-order scan must find
					// every character of the stokens word, e.g. "colour" contains c, o, l, o, r in
					// order.
					if (matches < 1) {
						float m2 = sChars.length, m3 = aChars.length;
						if (m3 - m2 == 1) {
							float mtot = 0;
							int spos = 0;
							for (int i = 0; i < m3; i++) {
								if (spos < sChars.length)
									if (sChars[spos] == aChars[i]) {
										spos++;
										mtot++;
									}
							}
							if (mtot == m2)
								matches = 1;
						}
					}

					// Words of equal length over three characters that differ in exactly one
					// position score 1, e.g. "house" and "horse".
					if (matches < 1) {
						if (len > 3) {
							float m2 = sChars.length, m3 = aChars.length;
							if (m3 == m2) {
								int wrongCount = 0;
								for (int i = 0; i < m3; i++) {
									if (sChars[i] != aChars[i])
										wrongCount++;
								}
								if (wrongCount == 1)
									matches = 1;
							}
						}
					}
					// Equal stems after cutIng score 1: "walking" and "walked" both cut to "walk".
					if (matches < 1) {
						String atm = cutIng(results[c]);
						String stm = cutIng(st);
						if (atm.length() > 0 && atm.equals(stm)) {
							matches = 1;
						}
					}
					if (max_match < matches)
						max_match = matches;
				}
				if (final_match < max_match)
					final_match = max_match;
				// Once a suggestion scores 1, the remaining suggestions are skipped.
				if (final_match == 1)
					break;
			}
			overall += final_match;
		}
		return overall / (atokens.length > stokens.length ? atokens.length : stokens.length);
	}

	/**
	 * Removes only the first matching suffix in this order, so the four-letter forms win over the
	 * plain "ing" and "red"/"ped" over "ed". The length guards keep at least one character.
	 */
	private static String cutIng(String src) {
		String atm = src;
		if (src.endsWith("ping") && src.length() > 4) {
			atm = src.substring(0, src.length() - 4);
		}
		else if (src.endsWith("ring") && src.length() > 4) {
			atm = src.substring(0, src.length() - 4);
		}
		else if (src.endsWith("ling") && src.length() > 4) {
			atm = src.substring(0, src.length() - 4);
		}
		else if (src.endsWith("ying") && src.length() > 4) {
			atm = src.substring(0, src.length() - 4);
		}
		else if (src.endsWith("ing") && src.length() > 3) {
			atm = src.substring(0, src.length() - 3);
		}
		else if (src.endsWith("ie") && src.length() > 2) {
			atm = src.substring(0, src.length() - 2);
		}
		else if (src.endsWith("y") && src.length() > 1) {
			atm = src.substring(0, src.length() - 1);
		}
		else if (src.endsWith("s") && src.length() > 1) {
			atm = src.substring(0, src.length() - 1);
		}
		else if (src.endsWith("red") && src.length() > 3) {
			atm = src.substring(0, src.length() - 3);
		}
		else if (src.endsWith("ped") && src.length() > 3) {
			atm = src.substring(0, src.length() - 3);
		}
		else if (src.endsWith("ed") && src.length() > 2) {
			atm = src.substring(0, src.length() - 2);
		}
		return atm;
	}

	/**
	 * Cuts a parenthesised tail when "(" sits past index 1. Filler words and abbreviations are
	 * rewritten only when spaces surround them, so they are left alone at the ends. Other
	 * characters turn into spaces, and ё and й fold to е and и.
	 */
	private static String[] getTokens(String answer) {
		if (answer.indexOf("(") > 1) {
			answer = answer.substring(0, answer.indexOf("(")).trim();
		}
		answer = answer.replace(" the ", " ");
		answer = answer.replace(" an ", " ");
		answer = answer.replace(" and ", " ");
		answer = answer.replace(" of ", " ");
		answer = answer.replace(" st.", " Saint ");
		answer = answer.replace(" st ", " Saint ");
		answer = answer.replace(" mt.", " Mount ");
		answer = answer.replace(" mt ", " Mount ");
		answer = answer.replace(" mr ", " Mister ");
		answer = answer.replace(" mr. ", " Mister ");
		answer = answer.replace(" dr.", " Doctor ");
		answer = answer.replace(" dr ", " Doctor ");
		answer = answer.replace(" or ", " ");
		answer = answer.replaceAll("[^A-Za-z0-9А-Яа-яЁё?]", " ");
		answer = answer.replace("ё", "е").replace("й", "и").trim();
		// Splitting on single spaces yields empty strings for runs of spaces; the length filter
		// below drops them.
		String[] split = answer.split(" ");
		try {
			int alength = answer.length();
			for (String s : split) {
				// Words that mix letters and digits are spaced apart: "route66" splits into route
				// and 66, so the text gets "route 66 " in its place.
				String[] ss = inclusiveSplit(s, "[0-9][0-9]*", 0);
				String newword = "";
				int count = 0;
				for (String ns : ss) {
					if (ns.trim().length() > 0)
						count++;
				}
				if (count > 1) {
					for (String ns : ss) {
						newword += (ns + " ");
					}
					answer = answer.replace(s, newword);
				}
			}
			// Any rewrite adds spaces and so changes the length, which is why a changed length
			// triggers a fresh split.
			if (answer.length() != alength) {
				split = answer.split(" ");
			}
		}
		catch (Exception e) {
		}
		int count = 0;
		for (String s : split) {
			// Single letters are dropped while single digits are kept, and words of three or more
			// characters lose a trailing s.
			if (s.length() > 1 || s.matches("\\d"))
				count++;
		}
		String ret[];
		// When no word qualifies, e.g. "x", the whole text becomes the only token, so the result
		// always has at least one element.
		if (count == 0) {
			if (answer.length() >= 3 && answer.endsWith("s"))
				answer = answer.substring(0, answer.length() - 1);
			ret = new String[] { answer };
		}
		else {
			ret = new String[count];
			int idx = 0;
			for (String s : split) {
				if (s.length() > 1 || s.matches("\\d")) {
					if (s.length() >= 3 && s.endsWith("s"))
						s = s.substring(0, s.length() - 1);
					ret[idx++] = s;
				}
			}
		}
		return ret;
	}

	/**
	 * Accepts a comma as the decimal point and returns 0 on a parse failure, which callers cannot
	 * tell from a real zero.
	 */
	public static double parseDouble(String s) {
		double d = 0;
		try {
			d = Double.parseDouble(s.replace(",", "."));
		}
		catch (NumberFormatException e) {

		}
		return d;
	}
	
	/**
	 * Milliseconds the last successful request took to reach its response; once above 3000, this
	 * instance skips all later spell checks. It starts at 0.
	 */
	private int checkDelay;
	/**
	 * One-entry cache shared by all instances: the last text sent and its suggestions, which may
	 * be null.
	 */
	static String mLastQuestion;
	static String mLastCheck[];
	/**
	 * Runs only on Wi-Fi. Posts the text in an XML request and returns the tab-separated
	 * suggestions from the first response line matching the expected markers. Returns null when
	 * skipped, failed or without suggestions.
	 */
	public String[] doSpellCheck(String pText) {
		String ss[] = null;
		try {
			if (!isWiFiConnected(mContext) || checkDelay > 3000)
				return null;

			long msec = System.currentTimeMillis();
			// Repeating the previous text returns the cached result without a request, even if
			// that result is null.
			if (pText != null && mLastQuestion != null && pText.equals(mLastQuestion))
				return mLastCheck;
			mLastQuestion = pText;
			// Cleared before the request, so a failure leaves null cached for this text.
			mLastCheck = null;
			StringBuffer requestXML = new StringBuffer();
			requestXML.append("<spellrequest textalreadyclipped=\"0\" ignoredups=\"1\" ignoredigits=\"1\" ignoreallcaps=\"0\"><text>");
			requestXML.append(pText);
			requestXML.append("</text></spellrequest>");
			URL url = new URL("https://www.google.com/tbproxy/spell?lang=ru&hl=ru");
			URLConnection conn = url.openConnection();

			conn.setDoOutput(true);
			conn.setConnectTimeout(5000);

			OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
			out.write(requestXML.toString());
			out.close();

			InputStream in = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			String inputLine;
			// Measured after getInputStream, so it covers connect, send and the wait for the
			// response.
			checkDelay = (int) (System.currentTimeMillis() - msec);
			while ((inputLine = br.readLine()) != null) {
				// A line such as x0">ab\tcd</c> yields the suggestions ab and cd.
				String ret = match("0\">", "</c>", inputLine, 0);
				if (ret != null) {
					in.close();
					mLastCheck = ret.split("\t");
					return mLastCheck;
				}
			}
			in.close();
		}
		catch (Exception e) {
		}
		return ss;
	}
	
	/**
	 * Returns the text between the first left at or after startIdx and the next right, or null. A
	 * left found at index 0 is also rejected: match("[", "]", "a[bc]d", 0) gives "bc" but "[bc]"
	 * gives null.
	 */
	public static String match(String left, String right, String cnt, int startIdx){
		startIdx = cnt.indexOf(left, startIdx);
		int end = cnt.indexOf(right, startIdx + left.length());
		if (startIdx > 0 && end > 0 && startIdx < end)
			return cnt.substring(left.length() + startIdx, end);
		return null;
	}
	
	/**
	 * True only when the Wi-Fi network info exists and is connected; a null manager gives false.
	 */
	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		if (cm != null)
			networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (networkInfo == null || !networkInfo.isConnected()) ? false : true;
	}
	
	/**
	 * Works like String.split but keeps each match as its own element between the pieces around
	 * it. A limit of 0 drops trailing empty strings, so "route66" with a digit pattern gives route
	 * and 66.
	 */
	public static String[] inclusiveSplit(String input, String re, int limit) {
		boolean matchLimited = limit > 0;
		ArrayList<String> matchList = new ArrayList<String>();
		Pattern pattern = Pattern.compile(re);
		Matcher m = pattern.matcher(input);

		// Add segments before each match found
		int lastEnd = 0;
		String match;
		while (m.find()) {
			int end = m.end();
			if (!matchLimited || matchList.size() < limit - 1) {
				int start = m.start();
				match = input.subSequence(lastEnd, start).toString();
				matchList.add(match);
				match = input.subSequence(start, end).toString();
				matchList.add(match);
				lastEnd = end;
			}
			else if (matchList.size() == limit - 1) { // last one
				match = input.subSequence(lastEnd, input.length()).toString();
				matchList.add(match);
				lastEnd = end;
			}
		}

		// If no match was found, return this
		if (lastEnd == 0) {
			// When nothing matched, the input comes back as the only element.
			return new String[] { input.toString() };
		}

		// Add remaining segment
		if (!matchLimited || matchList.size() < limit)
			matchList.add(input.subSequence(lastEnd, input.length()).toString());

		// Construct result
		int resultSize = matchList.size();
		// Only limit 0 trims trailing empty strings; a leading one, as in "66route" giving "", 66,
		// route, is kept.
		if (limit == 0)
			while (resultSize > 0 && matchList.get(resultSize - 1).equals(""))
				resultSize--;
		String[] result = new String[resultSize];
		return matchList.subList(0, resultSize).toArray(result);
	}

	/**
	 * Player being faded. The fade thread only checks that this field is non-null, so clearing it
	 * through stopFade ends the fade and leaves the player neither stopped nor released.
	 */
	static MediaPlayer mReleasingMp = null;

	public static boolean isReleasingMp(MediaPlayer mp) {
		return mReleasingMp == mp;
	}

	public static void stopFade() {
		mReleasingMp = null;
	}

	/**
	 * Lowers volume from 1 in 0.01 steps every 20 ms, about 2 seconds, then stops and releases the
	 * player unless the fade was cancelled. Any exception releases it. Does nothing when sound is
	 * off.
	 */
	public static void fadeOut(MediaPlayer mp) {
		if (mp == null || !Settings.USE_SOUND)
			return;
		mReleasingMp = mp;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					for (float vol = 1; vol > 0; vol -= 0.01f) {
						if (mReleasingMp != null) {
							mp.setVolume(vol, vol);
							Thread.sleep(20);
						}
						else
							break;
					}
					if (mReleasingMp != null) {
						mp.stop();
						mp.release();
					}
				}
				catch (Exception e) {
					mp.release();
				}

			}
		});
		t.start();

	}

	/**
	 * saveQuestion writes questions.txt under this root plus mTextPath.
	 */
	public static String mRootPath = Environment.getExternalStorageDirectory().toString();
	public static String mTextPath = "/Android/data/com.android.obnevo.chgkd/";
	public static String mLanguage = "ru";
	private int totalDownloaded;
	/**
	 * Shared by all instances and switched by the failover in postLocation.
	 */
	public static String mDownloadURL = "http://www.alpha-host.example/chgk.aspx?";
	/**
	 * Number of preference slots, q_cache_0 through q_cache_19.
	 */
	public static final int MAX_CACHE = 20;
	/**
	 * Sixteen bytes, the AES block size that CBC needs for its IV; encrypt and decrypt use the
	 * same IV.
	 */
	public static byte IV[] = new byte[] { 0x00, 0x0C, 0x0E, 0x0F, 0x01, (byte) 0xA7, 0x03, (byte) 0xB7, 0x17, 0x02, (byte) 0xF2, 0x0B, 0x18, 0x4E, 0x26,
			0x02 };
	// The request key; the question server in stubs/ reads k with the same value (DBUtil.decrypt).
	private static final String s_RequestKey = "chgkd-stand-in16";
	/**
	 * One initialised cipher per key string; after doFinal a JCE cipher returns to its initialised
	 * state, so later calls reuse the same key and IV.
	 */
	static HashMap<String, Cipher> htEncryptKeys = new HashMap<String, Cipher>();
	static HashMap<String, Cipher> htDecryptKeys = new HashMap<String, Cipher>();

	/**
	 * The key bytes come from the windows-1251 encoding of sec, which must give a valid AES key
	 * length. The plaintext uses the default charset and the result is Base64 text. Returns null
	 * on any failure.
	 */
	public static String encrypt(String src, String sec) {
		try {
			Cipher d_cipher = htEncryptKeys.get(sec);
			if (d_cipher == null) {
				d_cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				SecretKeySpec d_keySpec = new SecretKeySpec(sec.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
				d_cipher.init(Cipher.ENCRYPT_MODE, d_keySpec, new IvParameterSpec(IV));
				htEncryptKeys.put(sec, d_cipher);
			}
			// Encrypt
			byte[] encrypted = d_cipher.doFinal(src.getBytes());

			return Base64.encodeBytes(encrypted);
		}
		catch (Exception e)

		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the same request key as getKey.
	 */
	public static String decrypt(String src) {
		return decrypt(src, s_RequestKey);
	}

	/**
	 * Inverse of encrypt: Base64-decodes, decrypts and builds a string in the default charset;
	 * prints the input and returns null on failure.
	 */
	public static String decrypt(String src, String sec) {
		try {
			Cipher d_cipher = htDecryptKeys.get(sec);
			if (d_cipher == null) {
				d_cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				SecretKeySpec d_keySpec = new SecretKeySpec(sec.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
				d_cipher.init(Cipher.DECRYPT_MODE, d_keySpec, new IvParameterSpec(IV));
				htDecryptKeys.put(sec, d_cipher);
			}
			byte[] decrypted = d_cipher.doFinal(Base64.decode(src));
			return new String(decrypted);
		}
		catch (Exception e) {
			System.out.println(src);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Appends ';' after every item before encrypting, e.g. {"42", 0, ""} becomes "42;0;;".
	 */
	public static String getKey(Object[] sdata) {
		String src = "";
		for (Object s : sdata) {
			src += (s + ";");
		}
		return encrypt(src, s_RequestKey);
	}

	/**
	 * Offline shows a message and returns. Otherwise a horizontal progress dialog is shown and a
	 * worker thread fetches num questions, dismissing the dialog when done.
	 */
	public void cacheQuestions(final int num) {
		if (!isOnline()) {
			new CustomDialog(mContext, mContext.getResources().getString(R.string.cant_connect)).show();
			return;
		}
		final ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setTitle(mContext.getResources().getString(R.string.loading));
		dialog.setMessage(mContext.getResources().getString(R.string.please_wait));
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				doCache(num, dialog);
				dialog.dismiss();
			}
		});
		thread.start();
	}

	/**
	 * The message update is posted to the UI thread because this runs on the worker thread.
	 */
	public boolean doCache(int number, final ProgressDialog dialog) {
		if (dialog != null)
			mContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.setMessage(mContext.getResources().getString(R.string.please_wait));
				}
			});

		return cacheData(number, dialog);
	}

	public boolean cacheData(int number, ProgressDialog dialog) {
		// Uses the same preferences file as cacheCount.
		SharedPreferences pref = mContext.getSharedPreferences("com.obnevo.chgkd", mContext.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		String mDeviceId = pref.getString("device_id", "");
		// The device id is created once from SecureRandom and saved, so later runs send the same
		// id.
		if (mDeviceId == null || mDeviceId.length() == 0)
		{
			mDeviceId = "" + new SecureRandom().nextLong();
			e.putString("device_id", mDeviceId);
			e.commit();
		}
		String types = "";
		if (Settings.USE_QUIZ_QUESTION)
			types = "1,2,3,4,7";
		// One key serves every request in the loop. Types are "1,2,3,4,7" when quiz questions are
		// enabled and empty otherwise.
		String key = getKey(new Object[] {
			mDeviceId, 0, 0, 0, 0, 0, "", types });
		// Progress step per question: with number 5 the step is 20, and progress reads 0, 20, 40,
		// 60, 80 after the loop.
		float add = 100f / number;
		for (int i = 0; i < number; i++) {
			int free_slot = -1;
			for (int k = 0; k < MAX_CACHE; k++) {
				String ex_q = pref.getString("q_cache_" + k, "");
				// A blank or missing value marks a free slot; the first free one is used.
				if (ex_q == null || ex_q.trim().length() == 0) {
					free_slot = k;
					break;
				}
			}
			// With all slots full, no request is sent but the loop still sleeps and updates
			// progress.
			if (free_slot != -1) {
				String q = postLocation(new String[] {
					"g", "k" }, new String[] {
					"q", key });
				// A null response stored with putString removes the key, so the slot counts as
				// free again.
				e.putString("q_cache_" + free_slot, q);
				e.commit();
			}
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			dialog.setProgress((int) (i * add));
		}
		return true;
	}
	
	public int cacheCount() {
		SharedPreferences pref = mContext.getSharedPreferences("com.obnevo.chgkd", mContext.MODE_PRIVATE);
		int count = 0;
		for (int k = 0; k < MAX_CACHE; k++) {
			String ex_q = pref.getString("q_cache_" + k, "");
			// Only entries longer than 10 characters count, so shorter non-blank entries hold a
			// slot without being counted.
			if (ex_q != null && ex_q.trim().length() > 10) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Appends one entry to questions.txt, creating the folder and file when needed. Lines carry
	 * localized labels and end in CRLF, author and comment appear only when non-blank, and a blank
	 * line follows. Errors are printed, not thrown.
	 */
	public void saveQuestion(String quest, String answer, String autor, String comment) {
		try {
			File directory = new File(mRootPath + mTextPath);
			if (directory.exists() || directory.mkdirs()) {
				File logFile = new File(mRootPath + mTextPath + "questions.txt");
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
				buf.append(mContext.getResources().getString(R.string.question) + quest + "\r\n");
				buf.append(mContext.getResources().getString(R.string.answer) + answer + "\r\n");
				if (autor != null && autor.trim().length() > 0)
					buf.append(mContext.getResources().getString(R.string.author) + autor + "\r\n");
				if (comment != null && comment.trim().length() > 0)
					buf.append(mContext.getResources().getString(R.string.comment) + comment + "\r\n");
				buf.newLine();
				buf.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
