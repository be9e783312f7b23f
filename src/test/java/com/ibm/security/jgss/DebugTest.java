/*
 * Tests Debug's output and its category switches by redirecting System.out into a buffer before
 * each test and restoring it afterwards, so the printed text can be searched. Categories come from
 * a BitSet given to the constructor, or, with no argument, from the com.ibm.security.jgss.debug
 * property read when Debug loaded.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DebugTest
{
	private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
	private PrintStream saved;

	@Before
	public void capture()
	{
		saved = System.out;
		System.setOut(new PrintStream(captured, true));
	}

	@After
	public void restore()
	{
		System.setOut(saved);
	}

	@Test
	public void printsTextAndHexDumpForItsCategoriesOnly()
	{
		BitSet options = new BitSet();
		options.set(Debug.OPTS_CAT_CONTEXT);
		Debug debug = new Debug(options);

		debug.out(Debug.OPTS_CAT_CONTEXT, "context message");
		// The 18 bytes dump as one full row of 16 with their ASCII, then a row at offset 0010
		// holding the last two.
		debug.out(Debug.OPTS_CAT_CONTEXT, "ABCDEFGHIJKLMNOPQR".getBytes());
		debug.out(Debug.OPTS_CAT_WRAP, "wrap message");
		debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 1, 2 });

		String out = captured.toString();
		assertTrue(out, out.contains("context message"));
		assertTrue(out, out.contains("41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 50  ABCDEFGHIJKLMNOP"));
		assertTrue(out, out.contains("0010: 51 52"));
		// Neither the wrap text nor its hex bytes appear, since only the context category was set.
		assertFalse(out, out.contains("wrap message"));
		assertFalse(out, out.contains("01 02"));
	}

	@Test
	public void setUnsetAndOnFollowTheCategories()
	{
		Debug debug = new Debug(new BitSet());
		assertFalse(debug.on());
		assertEquals(Debug.class.getName(), debug.toString());

		debug.set(Debug.OPTS_CAT_MIC);
		assertTrue(debug.on());
		assertTrue(debug.on(Debug.OPTS_CAT_MIC));
		assertFalse(debug.on(Debug.OPTS_CAT_QOP));

		// OPTS_ALL turns every category on and unsetting it turns them all off; OPTS_OFF after
		// WRAP leaves none on.
		debug.set(Debug.OPTS_ALL);
		assertTrue(debug.on(Debug.OPTS_CAT_QOP));
		debug.unset(Debug.OPTS_ALL);
		assertFalse(debug.on(Debug.OPTS_CAT_MIC));

		debug.set(Debug.OPTS_CAT_WRAP);
		debug.set(Debug.OPTS_OFF);
		assertFalse(debug.on());
	}

	@Test
	public void defaultConstructorLeavesApplicationOnForUnknownOptions()
	{
		// the options property was read when Debug loaded; set in the surefire configuration
		Debug debug = new Debug();
		// An unknown option value still leaves the application category on and the context
		// category off.
		assertEquals("unknown", System.getProperty("com.ibm.security.jgss.debug"));
		assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
		assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
		debug.out(Debug.OPTS_CAT_APPLICATION, "application message");
		assertTrue(captured.toString().contains("application message"));
	}
}
