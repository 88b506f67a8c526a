/*
 * Extracts the first number in a message as a balance, optionally only when the message contains a
 * configured trigger keyword, compared case-insensitively. The matched text goes to
 * normalizeAndParse, which decides whether dot or comma is the decimal separator and strips the
 * other before Double.parseDouble. Null means no keyword, no number or a failed parse.
 */
package com.jalvaro.balanceuploader.util;

import com.jalvaro.balanceuploader.config.ModConfig;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BalanceParser {
	/**
	 * Supports:
	 * - 1234
	 * - 1.234,56
	 * - 1,234.56
	 * - 50,5
	 * - 8,45
	 */
	private static final Pattern NUMBER_PATTERN = Pattern
			.compile("(-?\\d{1,3}\\b(?:[\\.,]\\d{3})*(?:[\\.,]\\d{1,2})?|-?\\d+(?:[\\.,]\\d{1,2})?)");

	private BalanceParser() {
	}

	public static Double tryParseBalance(String message, ModConfig cfg) {
		if (message == null)
			return null;
		// With a null cfg or the flag off, every message is scanned; when it is required, a null
		// keyword list rejects every message.
		if (cfg != null && cfg.requireTriggerKeyword) {
			String lower = message.toLowerCase(Locale.ROOT);
			boolean ok = false;
			if (cfg.triggerKeywords != null) {
				for (String k : cfg.triggerKeywords) {
					if (k == null || k.isBlank())
						continue;
					if (lower.contains(k.toLowerCase(Locale.ROOT))) {
						ok = true;
						break;
					}
				}
			}
			if (!ok)
				return null;
		}

		Matcher m = NUMBER_PATTERN.matcher(message);
		// Only the first match counts, so "Pay 2 of 1.234,56" yields 2.
		if (!m.find())
			return null;

		String raw = m.group(1);
		if (raw == null)
			return null;
		return normalizeAndParse(raw);
	}

	private static Double normalizeAndParse(String raw) {
		int lastDot = raw.lastIndexOf('.');
		int lastComma = raw.lastIndexOf(',');

		char decimalSep = 0;
		if (lastDot >= 0 && lastComma >= 0) {
			// When both separators appear, the rightmost is decimal: "1.234,56" becomes "1234.56".
			decimalSep = (lastDot > lastComma) ? '.' : ',';
		} else if (lastDot >= 0) {
			// If dot appears with 1-2 digits after it, treat as decimal separator.
			int digitsAfter = raw.length() - lastDot - 1;
			// A lone dot followed by three digits is treated as thousands, so "1.234" gives 1234,
			// while "8.45" stays 8.45.
			decimalSep = (digitsAfter >= 1 && digitsAfter <= 2) ? '.' : 0;
		} else if (lastComma >= 0) {
			int digitsAfter = raw.length() - lastComma - 1;
			decimalSep = (digitsAfter >= 1 && digitsAfter <= 2) ? ',' : 0;
		}

		String cleaned;
		if (decimalSep == '.') {
			cleaned = raw.replace(",", "");
		} else if (decimalSep == ',') {
			cleaned = raw.replace(".", "").replace(",", ".");
		} else {
			// No decimals; strip any thousands separators.
			cleaned = raw.replace(",", "").replace(".", "");
		}

		try {
			return Double.parseDouble(cleaned);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
