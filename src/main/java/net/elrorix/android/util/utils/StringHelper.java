/*
 * Static string helpers for null checks, bold label-value text, apostrophe and slash unescaping,
 * placeholder substitution, character replacement and version comparison. Only the methods that
 * test for null accept it; replaceNonAlphaNumeric, replaceSpace, removeParentheses and
 * compareVersionStrings call methods on their input directly.
 */
package net.elrorix.android.util.utils;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

public final class StringHelper {

	private StringHelper() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The label in bold, then a space and the value; an empty value gives the bold label alone. A
	 * label holding "%s" has the value in that place.
	 */
	public static SpannableStringBuilder getFormattedContentMetadata(String label, String value) {
		int at = label == null ? -1 : label.indexOf("%s");
		// With "%s", only the text before it goes bold, trimmed. Label "Rated %s stars" with value
		// "4" gives bold "Rated", then " 4", then " stars".
		SpannableStringBuilder ssb = new SpannableStringBuilder(label == null ? "" : at < 0 ? label : label.substring(0, at).trim());
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold from spreading onto text appended after it.
		ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (!isEmpty(value)) {
			ssb.append(' ').append(value);
		}
		// at is -1 for a null label, so the substring here only ever reads a non-null label.
		return at < 0 ? ssb : ssb.append(label.substring(at + 2));
	}

	/**
	 * Turns the HTML apostrophe entities the server sends into plain apostrophes.
	 */
	public static String decodeApostophe(String s) {
		// Covers the decimal entity with and without a leading zero, plus the named entity.
		return s == null ? null : s.replace("&#39;", "'").replace("&#039;", "'").replace("&apos;", "'");
	}

	/**
	 * Replaces each named parameter written as "{name}" with the value at the same index.
	 */
	public static String formatStringWithParameterMappings(String format, String[] names, String[] values) {
		return replaceParameters(format, "{", "}", names, values);
	}

	/**
	 * Same for the iOS-style parameters of the translation tables, written as "%{name}@".
	 */
	public static String formatStringWithParameterMappings_iOSStyle(String format, String[] names, String[] values) {
		return replaceParameters(format, "%{", "}@", names, values);
	}

	private static String replaceParameters(String format, String open, String close, String[] names, String[] values) {
		if (format == null) {
			return null;
		}
		String result = format;
		// Stops at the shorter array, so extra names or values are ignored; a null value erases
		// its placeholder.
		for (int i = 0; i < names.length && i < values.length; i++) {
			// Each replacement runs on the output of the previous ones, so a value that itself
			// holds a later placeholder is replaced again.
			result = result.replace(open + names[i] + close, values[i] == null ? "" : values[i]);
		}
		return result;
	}

	/**
	 * Every character that is not a letter or digit becomes '_'.
	 */
	public static String replaceNonAlphaNumeric(String s) {
		// ASCII only: accented letters such as é also become '_'.
		return s.replaceAll("[^A-Za-z0-9]", "_");
	}

	/**
	 * Undoes JSON's optional escaping of '/' ("\/" becomes "/").
	 */
	public static String unescapeForwardSlash(String s) {
		return s == null ? null : s.replace("\\/", "/");
	}

	public static String replaceSpace(String s, String replacement) {
		return s.replace(" ", replacement);
	}

	/**
	 * Spaces become "%20", for values put into a URL.
	 */
	public static String replaceSpace(String s) {
		return replaceSpace(s, "%20");
	}

	public static String removeParentheses(String s) {
		return s.replace("(", "").replace(")", "");
	}

	/**
	 * Compares dot-separated versions part by part, numerically where both parts are numbers and
	 * as text otherwise; a missing part counts as lower. Returns &lt;0, 0 or &gt;0 as for compareTo.
	 */
	public static int compareVersionStrings(String v1, String v2) {
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			int c;
			try {
				// Long.valueOf throws NumberFormatException unless both parts are numbers. So
				// "1.10" against "1.9" compares 10 with 9 as numbers, while "1.b" against "1.a"
				// compares the text.
				c = Long.valueOf(a[i]).compareTo(Long.valueOf(b[i]));
			} catch (NumberFormatException e) {
				c = a[i].compareTo(b[i]);
			}
			if (c != 0) {
				return c;
			}
		}
		// When all shared parts are equal, the longer version ranks higher, so 1.2.0 ranks above
		// 1.2.
		return a.length - b.length;
	}
}
