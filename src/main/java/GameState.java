/*
 * The purchase manager. The store screen polls state() and starts a purchase with send (the
 * chosen price row and its currency); the purchase goes out as one SMS through SmsSender, and its
 * outcome comes back as a state: paid (2) only after SmsSender saw the SMS delivered, otherwise not
 * paid (8) or an error (3). Numbers and texts come from the IAP-* application properties of the
 * MIDlet:
 *   IAP-EnableIAP      "1" enables purchases
 *   IAP-PaymentMode    "1": each price point has its own short code, IAP-ShortCode-PP<id>
 *   IAP-ShortCode      the short code used for every price point
 *   IAP-CodeTable      rows split by ';', fields by ','; field 0 is the price point id and
 *                      field 11 the short code, for price points the other two do not cover
 * In payment mode "1" the delivered SMS is the payment. In any other mode the billing service
 * answers separately; nothing on this host receives that answer, so the wait for it ends as not
 * paid.
 */
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.wireless.messaging.MessageConnection;

final class GameState {
	/** Milliseconds the billing answer is waited for after a delivered SMS. */
	private static final long ANSWER_WAIT = 30000L;

	static final String[] statusKeys = {"pending", "units", "count", "language", "error", "answer"};

	static MessageConnection smsConnection;
	static boolean smsSent;
	static boolean timedOut;
	static int paymentId;
	static int sentCount;
	/** Text of the last billing answer; nothing on this host receives one. */
	static String lastResponse = "";

	private static Hashtable status = new Hashtable();
	private static String shortCode = "";
	private static String messageText = "";
	private static String[][] codeTable;
	private static Timer timer;
	private static boolean started;
	private static boolean enabled;
	private static boolean smsBusy;
	private static boolean smsPending;
	private static boolean answered;
	private static boolean paid;
	private static boolean lastPaid;
	private static int errorCode;

	private static String property(String key) {
		String value = GloftPSHF.app.getAppProperty(key);
		return value == null ? "" : value.trim();
	}

	/**
	 * True when purchases are offered at all: IAP-EnableIAP is "1".
	 */
	static boolean isEnabled() {
		return property("IAP-EnableIAP").equals("1");
	}

	/**
	 * Opens the store for the given language: purchases are offered only when isEnabled.
	 */
	static void start(String language) {
		started = true;
		enabled = isEnabled();
		errorCode = 0;
		answered = false;
		setStatus(statusKeys[3], language == null ? "" : language);
	}

	/**
	 * 0 not started, 1 sending or waiting for the answer, 2 paid, 3 error (errorCode), 4 no
	 * purchase possible, 6 waiting for the player's choice, 8 not paid.
	 */
	static int state() {
		if (!started) {
			return 0;
		}
		if (!enabled) {
			return 4;
		}
		if (smsBusy || smsPending) {
			return 1;
		}
		if (errorCode != 0) {
			return 3;
		}
		if (answered) {
			return lastPaid ? 2 : 8;
		}
		return 6;
	}

	static int errorCode() {
		return errorCode;
	}

	/**
	 * True once a purchase was delivered and confirmed in this run.
	 */
	static boolean isConnected() {
		return paid;
	}

	/**
	 * True only when the purchase of price row id was delivered and confirmed as paid, until the
	 * store is closed.
	 */
	static boolean isConfirmed(int id) {
		return answered && lastPaid && id == paymentId;
	}

	/**
	 * Buys price row id (1 to 4) of the currency text ("Cash" or "Coin") with an SMS that carries
	 * text. Ignored while a purchase is on its way.
	 */
	static void send(int id, String text) {
		if (!started || !enabled || smsBusy || smsPending) {
			return;
		}
		paymentId = id;
		// The short code SmsSender stores is that of this price row only.
		shortCode = "";
		messageText = text == null ? "" : text;
		smsSent = false;
		timedOut = false;
		smsConnection = null;
		errorCode = 0;
		answered = false;
		lastPaid = false;
		sentCount++;
		setSmsBusy(true);
		new SmsSender().start();
	}

	/**
	 * Closes the store. A wait for the billing answer that is still running ends as not paid.
	 */
	static void close() {
		setTimer(null);
		if (!smsBusy) {
			smsPending = false;
		}
		started = false;
		errorCode = 0;
		answered = false;
	}

	/**
	 * When the canvas is hidden outside a purchase, the store is closed, so it starts afresh on
	 * return. A send in progress (the phone's prompt to allow the SMS hides the canvas) goes on.
	 */
	static void onHide() {
		if (started && !smsBusy && !smsPending) {
			close();
		}
	}

	static String getShortCode() {
		return shortCode;
	}

	static void setShortCode(String code) {
		shortCode = code == null ? "" : code;
	}

	static String getPaymentMode() {
		return property("IAP-PaymentMode");
	}

	static String lookupShortCode(String key) {
		return property(key);
	}

	static String getFallbackCode() {
		return property("IAP-ShortCode");
	}

	static String[][] getCodeTable() {
		if (codeTable == null) {
			String table = property("IAP-CodeTable");
			int rows = 0;
			for (int i = 0; i < table.length(); i++) {
				if (table.charAt(i) == ';') {
					rows++;
				}
			}
			codeTable = new String[table.length() == 0 ? 0 : rows + 1][];
			int start = 0;
			for (int r = 0; r < codeTable.length; r++) {
				int end = table.indexOf(';', start);
				if (end < 0) {
					end = table.length();
				}
				String row = table.substring(start, end);
				codeTable[r] = new String[12];
				int from = 0;
				for (int f = 0; f < 12; f++) {
					codeTable[r][f] = "";
					if (from <= row.length()) {
						int to = row.indexOf(',', from);
						if (to < 0) {
							to = row.length();
						}
						codeTable[r][f] = row.substring(from, to).trim();
						from = to + 1;
					}
				}
				start = end + 1;
			}
		}
		return codeTable;
	}

	/**
	 * The code table row of the current price point, or -1 when it has none.
	 */
	static int getCodeIndex() {
		String[][] table = getCodeTable();
		String id = String.valueOf(paymentId);
		for (int r = 0; r < table.length; r++) {
			if (id.equals(table[r][0]) && table[r][11].length() > 0) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * The price row of the last purchase sent, 1 to 4.
	 */
	static int getSelectedRow() {
		return paymentId;
	}

	/**
	 * The currency of the last purchase sent, "Cash" or "Coin", which is also the text of its SMS;
	 * "" before the first.
	 */
	static String getMessageText() {
		return messageText;
	}

	static String getUnitSummary() {
		return String.valueOf(paymentId);
	}

	static void setStatus(String key, String value) {
		status.put(key, value == null ? "" : value);
	}

	/**
	 * Set true by SmsSender once the SMS was delivered, false when the send failed or the wait for
	 * the answer is over.
	 */
	static void setSmsPending(boolean pending) {
		smsPending = pending;
	}

	/**
	 * Cleared by SmsSender as its last step. A delivered SMS in payment mode "1" is the payment
	 * itself; in other modes the answer timer ends the purchase.
	 */
	static void setSmsBusy(boolean busy) {
		smsBusy = busy;
		if (!busy && smsPending && smsSent && !timedOut && getPaymentMode().equals("1")) {
			setTimer(null);
			smsPending = false;
			answered = true;
			lastPaid = true;
			paid = true;
			setStatus(statusKeys[0], "0");
		}
	}

	static void reportError(int code) {
		errorCode = code;
		setStatus(statusKeys[4], String.valueOf(code));
	}

	static Timer getTimer() {
		return timer;
	}

	/**
	 * Puts t in place of the current timer, which is cancelled.
	 */
	static void setTimer(Timer t) {
		if (timer != null && timer != t) {
			timer.cancel();
		}
		timer = t;
	}

	/**
	 * A timer that ends the wait for the billing answer: with no answer received it reports the
	 * purchase as not paid.
	 */
	static Timer createTimer() {
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			public void run() {
				smsPending = false;
				setStatus(statusKeys[0], "0");
				setStatus(statusKeys[5], lastResponse);
				lastPaid = false;
				answered = true;
			}
		}, ANSWER_WAIT);
		return t;
	}
}
