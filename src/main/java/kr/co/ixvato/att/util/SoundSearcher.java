package kr.co.ixvato.att.util;

/**
 * Name search that also takes Hangul initial consonants: "ㅎㄱ" and "길" both match 홍길동.
 */
public class SoundSearcher {

	private static final char HANGUL_BEGIN = 0xAC00; // 가
	private static final char HANGUL_END = 0xD7A3; // 힣
	private static final int SYLLABLES_PER_INITIAL = 21 * 28;
	private static final char[] INITIAL_SOUND = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ',
			'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

	private static boolean isInitialSound(char c) {
		for (char initial : INITIAL_SOUND) {
			if (initial == c) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchChar(char textChar, char searchChar) {
		if (isInitialSound(searchChar) && textChar >= HANGUL_BEGIN && textChar <= HANGUL_END) {
			return INITIAL_SOUND[(textChar - HANGUL_BEGIN) / SYLLABLES_PER_INITIAL] == searchChar;
		}
		return textChar == searchChar;
	}

	/**
	 * True when search occurs somewhere in text, each initial consonant of search standing for any
	 * syllable that starts with it.
	 */
	public static boolean matchString(String text, String search) {
		for (int start = 0; start + search.length() <= text.length(); start++) {
			int matched = 0;
			while (matched < search.length() && matchChar(text.charAt(start + matched), search.charAt(matched))) {
				matched++;
			}
			if (matched == search.length()) {
				return true;
			}
		}
		return false;
	}
}
