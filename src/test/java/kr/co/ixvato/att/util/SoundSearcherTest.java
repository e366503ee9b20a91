/*
 * Checks SoundSearcher.matchString on one name. Initial consonants in order, a whole syllable, or
 * a mix of both match; an absent consonant, reversed order, or a query longer than the name do
 * not.
 */
package kr.co.ixvato.att.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundSearcherTest {

	@Test
	public void initialConsonantsSyllablesAndMisses() {
		assertTrue(SoundSearcher.matchString("홍길동", "ㅎㄱ"));
		assertTrue(SoundSearcher.matchString("홍길동", "ㄱㄷ"));
		assertTrue(SoundSearcher.matchString("홍길동", "길"));
		assertTrue(SoundSearcher.matchString("홍길동", "ㅎ길"));
		assertFalse(SoundSearcher.matchString("홍길동", "ㄴ"));
		assertFalse(SoundSearcher.matchString("홍길동", "ㄱㅎ"));
		assertFalse(SoundSearcher.matchString("홍길", "ㅎㄱㄷ"));
	}
}
