/*
 * Scans the text one code point at a time. Each run that starts with an emoji and goes on through
 * variation selectors, skin-tone modifiers and zero width joiner sequences gets one span drawing
 * it 1.3 times the surrounding size. The characters themselves are left unchanged.
 */
package com.zaldalio.gzk.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

/**
 * 表情解析：表情是Unicode emoji，每个表情(含变体选择符和零宽连接的组合)加一个放大的span，在输入框和聊天内容中按图标大小显示
 */
public class SmileyParser {
	private static final float SMILEY_SCALE = 1.3f;
	private static SmileyParser mInstance = null;

	public static synchronized SmileyParser getInstance() {
		if (mInstance == null) {
			mInstance = new SmileyParser();
		}
		return mInstance;
	}

	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int i = 0;
		while (i < text.length()) {
			int cp = Character.codePointAt(text, i);
			if (!isEmoji(cp)) {
				i += Character.charCount(cp);
				continue;
			}
			int end = i + Character.charCount(cp);
			while (end < text.length()) {
				int next = Character.codePointAt(text, end);
				// A joiner at the very end has no code point after it, so it is left out of the
				// run.
				if (next == 0x200D && end + 1 < text.length()) {
					// Zero width joiner: the following emoji belongs to the same smiley.
					end += 1 + Character.charCount(Character.codePointAt(text, end + 1));
				} else if (next == 0xFE0F || (next >= 0x1F3FB && next <= 0x1F3FF)) {
					// U+FE0F and the skin tones U+1F3FB..U+1F3FF extend the run; e.g. thumbs up
					// plus a skin tone is four chars under one span.
					end += Character.charCount(next);
				} else {
					break;
				}
			}
			builder.setSpan(new RelativeSizeSpan(SMILEY_SCALE), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			i = end;
		}
		return builder;
	}

	private static boolean isEmoji(int cp) {
		return (cp >= 0x1F300 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF) || (cp >= 0x1F000 && cp <= 0x1F2FF);
	}
}
