/*
 * Static helpers for a buddy-list client. The class initializer builds a string table, reads a
 * debug flag and probes the classpath for two optional client classes. The methods then look up
 * buddy names and nicknames, check runtime and protocol support, normalize names, and find and
 * load property resources. openResourceStream returns a stream that the caller owns; handing it to
 * loadProperties merges its entries into the system properties and closes it. Every method that
 * indexes stringTable relies on the initializer having filled it first.
 */
package com.bravirel.jbuddy;

import com.bravirel.logging.PathLocator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class BuddyUtils
{
	/**
	 * Becomes true only when the initializer's Class.forName lookup succeeds; no shown code
	 * changes it afterward.
	 */
	private static boolean jabberFound;
	/**
	 * Turns on the diagnostic println calls in openResourceStream.
	 */
	private static boolean debug;
	private static boolean sametimeFound;
	/**
	 * Anchor for the class-location and classpath lookups in openResourceStream; it defaults
	 * lazily to BuddyUtils.class.
	 */
	static Class resourceClass;
	/**
	 * Monitor for loadProperties, so that concurrent loads do not interleave reading and replacing
	 * the system properties.
	 */
	static Class lockClass;
	/**
	 * Holds 32 entries, filled once in the initializer and read by index.
	 */
	private static String[] stringTable;

	static
	{
		sametimeFound = false;
		jabberFound = false;
		// The table is built before any flag or method uses it, because later steps index into it.
		stringTable = new String[]
					  {
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars("")),
							  decodeToString(toXorChars(""))
					  };
		String debugProperty = decodeToString(toXorChars(""));
		try
		{
			// Boolean.getBoolean is true only if the property exists and equals "true", ignoring
			// case; any exception leaves debug false.
			debug = Boolean.getBoolean(debugProperty);
		}
		catch (Exception e)
		{
		}
		String sametimeClassName = decodeToString(toXorChars(""));
		try
		{
			// Only ClassNotFoundException is caught, so the flag stays false exactly when the
			// lookup reports the class missing.
			Class.forName(sametimeClassName);
			sametimeFound = true;
		}
		catch (ClassNotFoundException e)
		{
		}
		String jabberClassName = decodeToString(toXorChars(""));
		try
		{
			Class.forName(jabberClassName);
			jabberFound = true;
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	public static Set getBuddyNames(IBuddyList buddyList)
	{
		// A TreeSet collapses duplicate names and iterates them in natural String order.
		TreeSet names = new TreeSet();
		IBuddy[] buddies = buddyList.getBuddies();
		int i = 0;
		while (i < buddies.length)
		{
			names.add(buddies[i].getName());
			i = i + 1;
			// A non-zero AbstractConnection.breakOnFirst stops the loop after the first buddy;
			// otherwise every buddy is added.
			if (AbstractConnection.breakOnFirst != 0)
			{
				break;
			}
		}
		return names;
	}

	public static String resolveNickName(IClient client, String userName)
	{
		String nickName = null;
		IBuddy buddy = null;
		// Only the first group listed for the user is used; the permit list is consulted only when
		// the buddy list has no group for them.
		Enumeration groupNames = client.getBuddyList().getAllGroupsForBuddy(userName);
		if (groupNames.hasMoreElements())
		{
			String groupName = (String) groupNames.nextElement();
			buddy = client.getBuddyList().getBuddyInGroup(groupName, userName);
		}
		else
		{
			groupNames = client.getPermitList().getAllGroupsForBuddy(userName);
			if (groupNames.hasMoreElements())
			{
				String groupName = (String) groupNames.nextElement();
				buddy = client.getPermitList().getBuddyInGroup(groupName, userName);
			}
		}
		if (buddy != null)
		{
			nickName = buddy.getNickName();
		}
		// The ISametimeClient lookup is a last resort; an IOException from it is swallowed,
		// leaving null.
		if (nickName == null && client instanceof ISametimeClient)
		{
			try
			{
				IBuddy[] buddies = ((ISametimeClient) client).resolveBuddies(userName);
				if (buddies.length > 0)
				{
					nickName = buddies[0].getNickName();
				}
			}
			catch (IOException e)
			{
			}
		}
		return nickName;
	}

	public static boolean isRuntimeSupported()
	{
		if (isJavaVersionAtLeast(stringTable[0]))
		{
			return true;
		}
		return false;
	}

	public static boolean isAnyClientFound()
	{
		return isJabberFound() || isSametimeFound();
	}

	public static boolean isSametimeFound()
	{
		return sametimeFound;
	}

	public static boolean isJabberFound()
	{
		return jabberFound;
	}

	public static boolean isJavaVersionAtLeast(String versionString)
	{
		String javaVersion = System.getProperty(stringTable[3]);
		// String.compareTo compares character by character, not numerically: "1.10" vs "1.9"
		// compares '1' with '9' and ranks lower. An unset property makes getProperty return null
		// and this throws NullPointerException.
		if (javaVersion.compareTo(versionString) >= 0)
		{
			return true;
		}
		return false;
	}

	public static InputStream openResourceStream(String resourceName)
	{
		File f = null;
		if (debug)
		{
			System.out.println(new StringBuffer().append(stringTable[13]).append(resourceName).toString());
		}
		InputStream is;
		// A null or whitespace-only name returns null without searching.
		if (resourceName != null && resourceName.trim().length() != 0)
		{
			try
			{
				if (debug)
				{
					System.out.println(stringTable[4]);
				}
				File found = null;
				File dir;
				String jbuddyDir = System.getProperty(stringTable[12]);
				// If this property is unset, the step is skipped and found stays null.
				if (jbuddyDir != null)
				{
					dir = new File(jbuddyDir, stringTable[15]);
					File file = new File(dir, resourceName);
					if (file.exists())
					{
						found = file;
					}
					else
					{
						found = null;
					}
				}
				f = found;
			}
			catch (Exception err)
			{
				if (debug)
				{
					System.err.println(new StringBuffer().append(stringTable[24]).append(err).toString());
				}
				f = null;
			}
			String pluginDir;
			File resourceFile;
			// Each later step runs only while f is still null, so earlier locations win.
			if (f == null)
			{
				if (debug)
				{
					System.out.println(stringTable[27]);
				}
				try
				{
					File found = null;
					String baseDir = PathLocator.resolvePath(stringTable[20], true);
					resourceFile = new File(baseDir, resourceName);
					if (resourceFile.exists())
					{
						found = resourceFile;
					}
					f = found;
				}
				catch (Exception err2)
				{
					if (debug)
					{
						System.err.println(new StringBuffer().append(stringTable[9]).append(err2).toString());
					}
					f = null;
				}
			}
			if (f == null)
			{
				File candidate = null;
				if (debug)
				{
					System.out.println(stringTable[7]);
				}
				try
				{
					File found = null;
					// normalize(-1, ...) takes its default branch, lowercasing and dropping spaces
					// and control characters. An unset property is appended by StringBuffer as the
					// text "null".
					pluginDir = new StringBuffer().append(System.getProperty(stringTable[29])).append(File.separator).append(stringTable[16]).append(File.separator).append(normalize(-1, stringTable[30])).append(File.separator).toString();
					if (debug)
					{
						System.out.println(new StringBuffer().append(stringTable[18]).append(resourceName).append(stringTable[11]).append(pluginDir).toString());
					}
					resourceFile = new File(pluginDir, resourceName);
					if (resourceFile.exists())
					{
						found = resourceFile;
					}
					candidate = found;
				}
				catch (Exception err2)
				{
					if (debug)
					{
						System.err.println(new StringBuffer().append(stringTable[23]).append(err2).toString());
					}
					candidate = null;
				}
				f = candidate;
			}
			if (f == null)
			{
				if (debug)
				{
					System.out.println(new StringBuffer().append(stringTable[22]).append(resourceName).append(stringTable[26]).toString());
				}
				try
				{
					if (resourceClass == null)
					{
						resourceClass = BuddyUtils.class;
					}
					// A null location skips this step and leaves f null.
					String classDir = PathLocator.getClassLocation(resourceClass);
					if (classDir != null)
					{
						File file = new File(classDir, resourceName);
						if (file.exists())
						{
							f = file;
						}
						else
						{
							f = null;
						}
					}
				}
				catch (Exception err)
				{
					if (debug)
					{
						System.err.println(new StringBuffer().append(stringTable[14]).append(err).toString());
					}
					f = null;
				}
			}
			if (f == null)
			{
				InputStream stream = null;
				if (debug)
				{
					System.out.println(new StringBuffer().append(stringTable[8]).append(resourceName).append(stringTable[25]).toString());
				}
				String rn = new StringBuffer().append("").append(resourceName).toString();
				try
				{
					if (resourceClass == null)
					{
						resourceClass = BuddyUtils.class;
					}
					// Class.getResourceAsStream resolves a name without a leading slash relative
					// to that class's package.
					InputStream resourceStream = resourceClass.getResourceAsStream(rn);
					if (resourceStream == null)
					{
						// This message goes to stderr whether or not debug is set.
						System.err.println(new StringBuffer().append(stringTable[19]).append(resourceName).toString());
					}
					stream = resourceStream;
				}
				catch (Exception e)
				{
					if (debug)
					{
						System.err.println(new StringBuffer().append(stringTable[10]).append(e).toString());
					}
					System.err.println(new StringBuffer().append(stringTable[28]).append(rn).toString());
				}
				if (debug)
				{
					System.out.println(new StringBuffer().append(stringTable[6]).append(stream).toString());
				}
				is = stream;
			}
			else
			{
				is = null;
				try
				{
					// The canonical path resolves "." and ".." segments before the file is opened.
					String canonicalPath = f.getCanonicalPath();
					if (debug)
					{
						System.out.println(new StringBuffer().append(stringTable[5]).append(canonicalPath).append("").toString());
					}
					is = new FileInputStream(canonicalPath);
				}
				catch (Exception e)
				{
					if (debug)
					{
						System.err.println(new StringBuffer().append(stringTable[21]).append(e).toString());
					}
					is = null;
				}
			}
		}
		else
		{
			is = null;
		}
		return is;
	}

	public static boolean loadProperties(InputStream in)
	{
		// With a null stream the method returns false without locking or touching the system
		// properties.
		if (in == null)
		{
			return false;
		}
		try
		{
			Class lock = lockClass;
			if (lock == null)
			{
				lockClass = BuddyUtils.class;
				lock = lockClass;
			}
			// Loaded keys overwrite existing system properties with the same name.
			synchronized (lock)
			{
				try
				{
					Properties properties = System.getProperties();
					properties.load(new BufferedInputStream(in));
					System.setProperties(properties);
					return true;
				}
				catch (Exception e)
				{
					return false;
				}
				finally
				{
					if (in != null)
					{
						// The stream is closed even when loading succeeds. If close throws, the
						// outer catch turns the pending true into false.
						in.close();
					}
				}
			}
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	public static boolean hasNoWhitespace(String newText)
	{
		// A null argument throws NullPointerException; an empty string returns false.
		int textLength = newText.length();
		if (textLength == 0)
		{
			return false;
		}
		int i = textLength - 1;
		while (i >= 0)
		{
			char ch = newText.charAt(i);
			// Every char up to U+0020 counts, including control characters. With breakOnFirst at
			// 0, "ab c" returns false at index 2; otherwise only the last char is checked.
			if (ch <= '\u0020')
			{
				return false;
			}
			i = i - 1;
			if (AbstractConnection.breakOnFirst != 0)
			{
				break;
			}
		}
		return true;
	}

	/**
	 * Protocols 50 and 60 keep case and spaces and drop only chars below ' '. Every other value
	 * drops chars up to ' ' and lowercases the rest. With breakFlag 0, " Bob Smith\t" gives " Bob
	 * Smith" for 50 and "bobsmith" otherwise.
	 */
	public static String normalize(int protocol, String name)
	{
		int breakFlag = AbstractConnection.breakOnFirst;
		switch (protocol)
		{
			case 50:
			case 60:
			{
				StringBuffer s1 = new StringBuffer();
				int nameLength = name.length();
				int i = 0;
				while (i < nameLength)
				{
					char ch = name.charAt(i);
					if (ch >= ' ')
					{
						s1.append(ch);
					}
					i = i + 1;
					if (breakFlag != 0)
					{
						break;
					}
				}
				return s1.toString();
			}
			default:
			{
				break;
			}
		}
		StringBuffer s0 = new StringBuffer();
		int nameLength = name.length();
		int i = 0;
		while (i < nameLength)
		{
			char ch = name.charAt(i);
			if (ch > ' ')
			{
				s0.append(Character.toLowerCase(ch));
			}
			i = i + 1;
			if (breakFlag != 0)
			{
				break;
			}
		}
		return s0.toString();
	}

	public static void sendClientConfig(IClient client) throws IOException
	{
		int breakFlag = AbstractConnection.breakOnFirst;
		// Each cast throws ClassCastException if the client's class does not match its reported
		// protocol. Protocols other than 10, 20 and 50 send nothing.
		switch (client.getProtocol())
		{
			case 10:
			{
				((Protocol10Client) client).sendConfig();
				// With a non-zero breakFlag this leaves the switch and continues into the protocol
				// 20 calls below.
				if (breakFlag != 0)
				{
					break;
				}
				return;
			}
			case 20:
			{
				break;
			}
			case 50:
			{
				((IJabberClient) client).sendConfigToServer();
				return;
			}
			default:
			{
				return;
			}
		}
		((Protocol20Client) client).sendConfig();
		// With breakFlag 0 the protocol 20 path ends here; otherwise it also calls
		// sendConfigToServer.
		if (breakFlag == 0)
		{
			return;
		}
		((IJabberClient) client).sendConfigToServer();
	}

	public static boolean isProtocolSupported(int type)
	{
		switch (type)
		{
			case 10:
			{
				// protocol 10 additionally needs the protocol 20 property
				if (!Boolean.getBoolean(stringTable[1]))
				{
					break;
				}
			}
			// Case 10 reaches this only by falling through when its own property is true.
			case 20:
			{
				if (Boolean.getBoolean(stringTable[2]))
				{
					return true;
				}
				break;
			}
			// These protocols need no property; 99 and unlisted values return false.
			case 30:
			case 40:
			case 50:
			case 60:
			{
				return true;
			}
			case 99:
			{
				return false;
			}
			default:
			{
				break;
			}
		}
		return false;
	}

	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex)
		{
			// Turns the checked exception into an error carrying the same message, so callers need
			// no catch.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	// Strings of length two or more are returned as is; a single character gets an extra XOR.
	private static char[] toXorChars(String key)
	{
		// toCharArray returns a new array, which decodeToString then overwrites in place.
		char[] chars = key.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x78;
		}
		return chars;
	}

	// XORs every character with a five-value repeating key.
	private static String decodeToString(char[] codedChars)
	{
		int n = codedChars.length;
		int i = 0;
		char[] s = codedChars;
		while (i < n)
		{
			int salt;
			// The key repeats every five chars; for example, index 7 uses 7 % 5 = 2, so salt 0x6B.
			switch (i % 5)
			{
				case 0:
					salt = 0x0C;
					break;
				case 1:
					salt = 0x17;
					break;
				case 2:
					salt = 0x6B;
					break;
				case 3:
					salt = 0x1D;
					break;
				default:
					salt = 0x78;
			}
			s[i] ^= salt;
			i = i + 1;
		}
		// Interning makes equal results share one String instance.
		return new String(s).intern();
	}
}
