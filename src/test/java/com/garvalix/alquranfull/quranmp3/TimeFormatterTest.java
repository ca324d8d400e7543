/*
 * Tests TimeFormatter's duration formats and its byte-size and progress formatting.
 */
package com.garvalix.alquranfull.quranmp3;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
    @Test
    public void timesShowMinutesThenHoursAndNeverGoNegative() {
        assertEquals("5:00", TimeFormatter.formatMillis(300000));
        assertEquals("5:00", TimeFormatter.formatSeconds(300));
        // 9999 ms is cut down to 9 whole seconds, not rounded up to 10.
        assertEquals("0:09", TimeFormatter.formatMillis(9999));
        // Hours appear once the value reaches an hour, so 3605 s shows as 1:00:05.
        assertEquals("1:00:05", TimeFormatter.formatSeconds(3605));
        assertEquals("0:00", TimeFormatter.formatMillis(-1));
    }

    @Test
    public void byteProgressKeepsItsRatioAndFillsTheFormat() {
        Context context = RuntimeEnvironment.getApplication();
        // The value is floored: 4095 bytes give 3 kB.
        assertEquals(3, TimeFormatter.toKilobytes(3 * 1024 + 1023));
        // 2048 × 1024 × 1024 exceeds the int range, so the input is a long, and the result,
        // 2097152, fits in an int.
        assertEquals(2048 * 1024, TimeFormatter.toKilobytes(2048L * 1024 * 1024));
        String total = context.getString(R.string.downloading_x_of_y_bytesize);
        assertEquals("Downloading 512 B", TimeFormatter.formatByteProgress(context, 512,
                context.getString(R.string.downloading_x_bytesize)));
        // Sizes use powers of 1000: 1000 bytes show as "1.00 kB" and 2000000 bytes as "2.00 MB".
        assertEquals("Downloading 1.00 kB of 2.00 MB", TimeFormatter.formatByteProgress(context, 1000, 2000000, total));
    }
}
