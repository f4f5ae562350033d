package com.zaldalio.gzk.util;

import java.math.BigDecimal;

public class NumberUtil {

	/** At most six decimals, without trailing zeros: 30.5 gives "30.5", 2.0 gives "2". */
	public static String showSixDouble(double d) {
		BigDecimal value = BigDecimal.valueOf(d).setScale(6, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
		return value.signum() == 0 ? "0" : value.toPlainString();
	}
}
