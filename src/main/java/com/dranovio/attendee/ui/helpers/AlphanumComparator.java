package com.dranovio.attendee.ui.helpers;

import java.util.Comparator;

/**
 * Orders strings the way people read them: runs of digits compare by their number, the rest
 * character by character. So "Room 2" comes before "Room 10".
 */
public class AlphanumComparator implements Comparator<String> {

	@Override
	public int compare(String s1, String s2) {
		int i = 0, j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int end1 = digitRunEnd(s1, i);
				int end2 = digitRunEnd(s2, j);
				// Without leading zeros, the longer run is the larger number; equal lengths
				// compare digit by digit.
				String n1 = stripZeros(s1.substring(i, end1));
				String n2 = stripZeros(s2.substring(j, end2));
				int result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
				if (result != 0) {
					return result;
				}
				i = end1;
				j = end2;
			} else {
				if (c1 != c2) {
					return c1 - c2;
				}
				i++;
				j++;
			}
		}
		return (s1.length() - i) - (s2.length() - j);
	}

	private static int digitRunEnd(String s, int start) {
		int end = start;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end;
	}

	private static String stripZeros(String digits) {
		int k = 0;
		while (k < digits.length() - 1 && digits.charAt(k) == '0') {
			k++;
		}
		return digits.substring(k);
	}
}
