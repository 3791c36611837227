package com.bravirel.jbuddy;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

public class BuddyUtilsTest
{
	@Test(timeout = 20000)
	public void classesLoadWithoutHanging() throws Exception
	{
		// a fresh loader, so that every static initializer runs here even if other tests ran first
		URL[] urls = { BuddyUtils.class.getProtectionDomain().getCodeSource().getLocation(),
			XMPPConnection.class.getProtectionDomain().getCodeSource().getLocation() };
		try (URLClassLoader fresh = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()))
		{
			for (String n : new String[] { "com.bravirel.logging.Logger", "com.bravirel.jbuddy.BuddyUtils",
				"com.bravirel.jbuddy.xmpp.XmppBuddyClient", "com.bravirel.jbuddy.AbstractConnection",
				"com.bravirel.config.LicenseManager" })
				assertSame(fresh, Class.forName(n, true, fresh).getClassLoader());
		}
	}

	@Test
	public void normalizeKeepsCaseAndSpacesOnlyForProtocols50And60()
	{
		assertEquals("Ann Lee", BuddyUtils.normalize(50, "Ann\t Lee\n"));
		assertEquals("Ann Lee", BuddyUtils.normalize(60, "Ann Lee\u0001"));
		assertEquals("annlee", BuddyUtils.normalize(30, " Ann\tLee "));
	}

	@Test
	public void hasNoWhitespace()
	{
		assertTrue(BuddyUtils.hasNoWhitespace("ann@host"));
		assertFalse(BuddyUtils.hasNoWhitespace("ann lee"));
		assertFalse(BuddyUtils.hasNoWhitespace(""));
	}

	@Test
	public void getBuddyNamesAreSortedAndDistinct()
	{
		BuddyList list = new BuddyList(1);
		list.addToGroup("Work", new Buddy("zed", "Work"));
		list.addToGroup("Work", new Buddy("amy", "Work"));
		list.addToGroup("Home", new Buddy("amy", "Home"));
		assertEquals(Arrays.asList("amy", "zed"), List.copyOf(BuddyUtils.getBuddyNames(list)));
	}

	@Test
	public void resolveNickNameLooksInTheBuddyListThenThePermitList()
	{
		final BuddyList buddies = new BuddyList(1), permits = new BuddyList(2);
		Buddy bob = new Buddy("bob", "Friends"), pat = new Buddy("pat", "Allowed");
		bob.setNickName("Bob");
		pat.setNickName("Pat");
		buddies.addToGroup("Friends", bob);
		permits.addToGroup("Allowed", pat);
		IClient client = new IClient()
		{
			public IBuddyList getBuddyList() { return buddies; }
			public IBuddyList getPermitList() { return permits; }
			public int getProtocol() { return 50; }
		};
		assertEquals("Bob", BuddyUtils.resolveNickName(client, "bob"));
		assertEquals("Pat", BuddyUtils.resolveNickName(client, "pat"));
		assertNull(BuddyUtils.resolveNickName(client, "nobody"));
	}

	@Test
	public void isProtocolSupported()
	{
		for (int p : new int[] { 30, 40, 50, 60 })
			assertTrue(BuddyUtils.isProtocolSupported(p));
		for (int p : new int[] { 10, 20, 99 })
			assertFalse(BuddyUtils.isProtocolSupported(p));
	}

	@Test
	public void openResourceStreamOpensAFileInTheWorkingDirectory() throws Exception
	{
		File f = new File(new File("").getAbsoluteFile(), "BuddyUtilsTest.tmp");
		Files.writeString(f.toPath(), "hello");
		try (InputStream in = BuddyUtils.openResourceStream(f.getName()))
		{
			assertEquals("hello", new String(in.readAllBytes()));
		}
		finally
		{
			f.delete();
		}
		assertNull(BuddyUtils.openResourceStream(" "));
	}

	@Test
	public void loadPropertiesSetsSystemProperties()
	{
		try
		{
			assertTrue(BuddyUtils.loadProperties(new ByteArrayInputStream("bravirel.test.key=42".getBytes())));
			assertEquals("42", System.getProperty("bravirel.test.key"));
		}
		finally
		{
			System.clearProperty("bravirel.test.key");
		}
		assertFalse(BuddyUtils.loadProperties(null));
	}
}
