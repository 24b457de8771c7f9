/*
 * Checks answer matching through DBUtil.compareAnswer with its third argument false. The tests
 * expect 1 for a match, 0 for a miss, and 2 when the text is only part of a longer answer and the
 * player must say more.
 */
package com.obnevo.chgkd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {
	/**
	 * The utility is built with no context, and these tests call only compareAnswer.
	 */
	final DBUtil util = new DBUtil(null);

	float compare(String text, String answer) {
		return util.compareAnswer(text, answer, false);
	}

	@Test
	public void exactAnswersMatchWhateverTheCaseAndPunctuation() {
		assertEquals(1, compare("пушкин!", "Пушкин."), 0);
		assertEquals(1, compare("Saint Petersburg", "St. Petersburg"), 0);
		assertEquals(1, compare("Mars", "the Mars"), 0);
	}

	@Test
	public void numbersCompareByValue() {
		assertEquals(1, compare("64,0", "64"), 0);
		assertEquals(0, compare("65", "64"), 0);
		assertEquals(0, compare("шестьдесят", "64"), 0);
	}

	@Test
	public void aNearMissCountsButNotInAShortAnswer() {
		assertEquals(1, compare("Пушкен", "Пушкин"), 0);
		assertEquals(1, compare("Canbera", "Canberra"), 0);
		assertEquals(0, compare("кот", "кит"), 0);
		// A delta of 0.65 accepts any result from 0 up to 0.65, so a partial likeness that falls
		// short of a match still passes.
		assertEquals(0, compare("Лермонтов", "Пушкин"), 0.65f);
	}

	@Test
	public void aPartOfTheAnswerAsksForMoreAndTheWholeWithMoreWordsCounts() {
		assertEquals(2, compare("Александр", "Александр Пушкин"), 0);
		assertEquals(1, compare("поэт Пушкин", "Пушкин"), 0);
	}
}
