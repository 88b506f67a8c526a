/*
 * Checks that tryParseBalance, with a default ModConfig, reads dot or comma thousands grouping and
 * dot or comma decimals, but only on a line with a keyword.
 */
package com.jalvaro.balanceuploader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalvaro.balanceuploader.config.ModConfig;

import org.junit.jupiter.api.Test;

class BalanceParserTest {
	@Test
	void readsEachNumberFormAndNeedsAKeyword() {
		ModConfig cfg = new ModConfig();
		assertEquals(1234.0, BalanceParser.tryParseBalance("Saldo: 1234", cfg));
		assertEquals(12345.67, BalanceParser.tryParseBalance("Saldo: 12345.67", cfg));
		assertEquals(1234.56, BalanceParser.tryParseBalance("Saldo: 1.234,56", cfg));
		assertEquals(1234.56, BalanceParser.tryParseBalance("Balance: 1,234.56", cfg));
		// A comma followed by one or two digits is taken as a decimal separator, so 50,5 gives
		// 50.5.
		assertEquals(50.5, BalanceParser.tryParseBalance("Saldo: 50,5", cfg));
		assertEquals(8.45, BalanceParser.tryParseBalance("Saldo: 8,45", cfg));
		// A single dot followed by three digits is taken as grouping, so 1.234 gives 1234, not
		// 1.234.
		assertEquals(1234.0, BalanceParser.tryParseBalance("Saldo: 1.234", cfg));
		// Two dot groups ending in two digits match no form, so the result is null.
		assertNull(BalanceParser.tryParseBalance("Saldo: 1.234.56", cfg));
		// There is no keyword, so a plain number gives null.
		assertNull(BalanceParser.tryParseBalance("Tienes 1234", cfg));
	}
}
