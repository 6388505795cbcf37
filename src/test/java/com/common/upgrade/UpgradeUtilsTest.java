/*
 * Tests two upgrade helpers. ReaderInputStream turns the characters of a Reader into encoded
 * bytes, and it is checked against String.getBytes with both single-byte reads and 4096-byte
 * reads. NamedThreadFactory names the threads it makes, and it is checked by running two threads
 * one after the other and recording their names.
 */
package com.common.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.common.upgrade.jwt.stream.ReaderInputStream;
import com.common.upgrade.threadpool.NamedThreadFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeUtilsTest {

    @Test
    public void readerInputStreamEncodesTextInSmallAndLargeReads() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            // The accented letters take two bytes each in UTF-8, so a single-byte read must hand
            // out one character over two calls. The 500 lines run to several thousand bytes, more
            // than one 4096-byte read holds.
            text.append("héllo wörld ").append(i).append('\n');
        }
        byte[] expected = text.toString().getBytes(StandardCharsets.UTF_8);

        ReaderInputStream bytewise = new ReaderInputStream(new StringReader(text.toString()),
                StandardCharsets.UTF_8, 16);
        ByteArrayOutputStream small = new ByteArrayOutputStream();
        for (int b; (b = bytewise.read()) != -1; ) {
            small.write(b);
        }
        assertArrayEquals(expected, small.toByteArray());

        ReaderInputStream blockwise = new ReaderInputStream(new StringReader(text.toString()),
                StandardCharsets.UTF_8);
        ByteArrayOutputStream large = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = blockwise.read(buffer)) != -1; ) {
            large.write(buffer, 0, n);
        }
        assertArrayEquals(expected, large.toByteArray());
        // Once the stream is drained, it must keep returning -1.
        assertEquals(-1, blockwise.read(buffer, 0, buffer.length));
    }

    @Test
    public void namedThreadFactoryNamesThreadsInTurnAndRunsThem() throws Exception {
        // With a start of 0, each name is expected to be the prefix, a dash and a counter that
        // begins at 0 and rises by one per thread.
        NamedThreadFactory factory = new NamedThreadFactory("worker", 0);
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        for (int i = 0; i < 2; i++) {
            Thread thread = factory.newThread(new Runnable() {
                @Override
                public void run() {
                    ran.add(Thread.currentThread().getName());
                }
            });
            thread.start();
            // Joining each thread before the next one starts fixes the order in which the names
            // reach the list, so the equality check below always gets the same order.
            thread.join();
        }
        assertEquals(java.util.Arrays.asList("worker-0", "worker-1"), ran);
    }
}
