/*
 * Does per-channel arithmetic on packed ARGB ints, reads color resources, and formats a resource
 * color as an HTML hex string.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Build;

public class ColorUtilities {
	public static int blend(int c0, int c1, float p) {
		float q; int a, r, g, b;
		// The weight is clamped to 0..1, so p=0 returns c0's channels and p=1 returns c1's; each
		// channel is truncated, so channel values 0 and 255 at p=0.5 give 127.
		p = Math.max(0, Math.min(p, 1));
		q = 1 - p;
		// Masking after the shift drops the sign bits that an arithmetic shift copies in when
		// alpha is 0x80 or above.
		a = (int) ((c0 >> 24 & 0xff) * q + (c1 >> 24 & 0xff) * p) << 24;
		r = (int) (((c0 & 0x00ff0000) >> 16) * q + ((c1 & 0x00ff0000) >> 16) * p) << 16;
		g = (int) (((c0 & 0x0000ff00) >>  8) * q + ((c1 & 0x0000ff00) >>  8) * p) <<  8;
		b = (int) ((c0 & 0x000000ff)       * q + (c1 & 0x000000ff)       * p);
		return a | r | g | b;
	}

	public static int decrease(int color1, int color2) {
		// Alpha comes from color1 unchanged, and each RGB channel subtracts color2's and floors at
		// 0, so red 0x30 minus 0x50 gives 0.
		int a = (color1 >> 24 & 0xff), r = Math.max(0, ((color1 & 0x00ff0000) >> 16) - ((color2 & 0x00ff0000) >> 16)), g = Math.max(0, ((color1 & 0x0000ff00) >>  8) - ((color2 & 0x0000ff00) >>  8)), b = Math.max(0, ((color1 & 0x000000ff)      ) - ((color2 & 0x000000ff)      ));
		return (a << 24) | (r << 16) | (g << 8) | (b);
	}

	public static int increase(int color1, int color2) {
		// This mirrors decrease but caps each channel sum at 255, so 0xC0 plus 0x80 gives 0xFF.
		int a = (color1 >> 24 & 0xff), r = Math.min(255, ((color1 & 0x00ff0000) >> 16) + ((color2 & 0x00ff0000) >> 16)), g = Math.min(255, ((color1 & 0x0000ff00) >>  8) + ((color2 & 0x0000ff00) >>  8)), b = Math.min(255, ((color1 & 0x000000ff)      ) + ((color2 & 0x000000ff)      ));
		return (a << 24) | (r << 16) | (g << 8) | (b);
	}

	@SuppressWarnings("deprecation")
	public static int getColorFromResource(Context context, int resourceId) {
		// The overload that takes a theme exists only from API 23.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return context.getResources().getColor(resourceId);
		else return context.getResources().getColor(resourceId, null);
	}
	
	public static String getHtmlColor(Context context, int resourceId) {
		// Alpha is masked off and six digits are kept, so 0x0000FF gives "#0000FF".
		return String.format("#%06X",  getColorFromResource(context, resourceId) & 0x00FFFFFF);
	}
}
