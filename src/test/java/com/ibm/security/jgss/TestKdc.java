/*
 * Starts an in-process Kerby KDC that uses TCP only, creates two principals and exports their keys
 * to a keytab in a temporary work directory. It also holds the krb5.conf named by the system
 * property, which configureKeytab edits in place. Tests log in from the keytab through JAAS with
 * login, then run GSS calls as that subject through as.
 */
package com.ibm.security.jgss;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * Kerby's SimpleKdcServer in-process on a loopback port, with alice and
 * host/server.example.com in a keytab and the krb5.conf that it writes.
 */
public class TestKdc
{
	public static final String ALICE = "alice@EXAMPLE.COM";
	public static final String SERVICE = "host/server.example.com@EXAMPLE.COM";

	public final File keytab;
	public final File krb5Conf;

	public TestKdc() throws Exception
	{
		File dir = Files.createTempDirectory("kdc").toFile();
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		// The work directory and UDP setting are applied before init, and init runs before start.
		kdc.setAllowUdp(false);
		kdc.init();
		kdc.start();
		keytab = new File(dir, "test.keytab");
		kdc.createAndExportPrincipals(keytab, "alice", "host/server.example.com");
		// The property is read at construction, so it must already be set; if it is unset, new
		// File(null) throws NullPointerException.
		krb5Conf = new File(System.getProperty("java.security.krb5.conf"));
	}

	/** Names the keytab as the configuration's default keytab. */
	public void configureKeytab() throws Exception
	{
		// Inserts the entry after each [libdefaults] header. Calling this twice adds the line
		// twice, and a file without the header is rewritten unchanged.
		Files.writeString(krb5Conf.toPath(), Files.readString(krb5Conf.toPath())
			.replace("[libdefaults]", "[libdefaults]\n    default_keytab_name = FILE:" + keytab.getPath()));
	}

	/** A JAAS login of the principal from the keytab, with Krb5LoginModule. */
	public Subject login(String principal, boolean initiator) throws Exception
	{
		// Ignores the application name and returns one REQUIRED Krb5LoginModule entry that reads
		// keys from the keytab without prompting; passing initiator as false gives an
		// acceptor-only login.
		Configuration conf = new Configuration()
		{
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name)
			{
				return new AppConfigurationEntry[] { new AppConfigurationEntry(
					"com.sun.security.auth.module.Krb5LoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
					Map.of("useKeyTab", "true", "keyTab", keytab.getPath(), "principal", principal,
						"storeKey", "true", "doNotPrompt", "true", "isInitiator", String.valueOf(initiator))) };
			}
		};
		Subject subject = new Subject();
		new LoginContext("test", subject, null, conf).login();
		return subject;
	}

	public static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception
	{
		try
		{
			// Unwraps PrivilegedActionException so callers see the action's own exception rather
			// than the wrapper.
			return Subject.doAs(subject, action);
		}
		catch (java.security.PrivilegedActionException e)
		{
			throw e.getException();
		}
	}
}
