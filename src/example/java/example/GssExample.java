/*
 * Runs a full Kerberos round trip inside one process. It starts a TCP-only KDC in a temporary
 * directory and exports keys for both principals into one keytab. It then logs each principal in
 * through JAAS into its own Subject and acquires GSS credentials while that Subject is current.
 * Next it passes tokens between an initiator and an acceptor context until both are established.
 * Last it wraps and MICs a message and stops the KDC; the wrap and MIC steps must follow
 * establishment because the krb5 context refuses them earlier with NO_CONTEXT.
 */
package example;

import com.ibm.security.jgss.GSSManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Starts Apache Kerby's SimpleKdcServer in-process on a loopback port, logs
 * alice and host/server.example.com in through JAAS, and through
 * GSSManagerImpl establishes a context between them and tries wrap and
 * getMIC, printing what each step returns.
 */
public class GssExample
{
	public static void main(String[] args) throws Exception
	{
		File dir = Files.createTempDirectory("kdc").toFile();
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		// Without UDP the KDC is reached only over TCP, which is why the TCP port is the one
		// printed.
		kdc.setAllowUdp(false);
		kdc.init();
		kdc.start();
		File keytab = new File(dir, "example.keytab");
		// Both logins below read this one keytab, so it must be written before either login runs.
		kdc.createAndExportPrincipals(keytab, "alice", "host/server.example.com");
		System.out.println("KDC on localhost:" + kdc.getKdcSetting().getKdcTcpPort()
			+ ", krb5.conf " + System.getProperty("java.security.krb5.conf"));

		GSSManager manager = new GSSManagerImpl();
		GSSName alice = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
		GSSName service = manager.createName("host@server.example.com", GSSName.NT_HOSTBASED_SERVICE);
		// A null mechanism means the default one, so canonicalize returns a mechanism name built
		// from the default mechanism's element, printed through that element's own string form.
		System.out.println("names: " + alice + ", " + service + " -> " + service.canonicalize(null));

		// isInitiator true makes the login module fetch a TGT; the credential is created inside
		// Subject.doAs so the logged-in Subject is current while the mechanism acquires it.
		GSSCredential aliceCred = as(login(keytab, "alice@EXAMPLE.COM", true),
			() -> manager.createCredential(alice, GSSCredential.DEFAULT_LIFETIME, (Oid) null,
				GSSCredential.INITIATE_ONLY));
		// isInitiator false with storeKey true keeps the service's keys in the Subject; the
		// credential is accept-only and asks for an indefinite lifetime.
		GSSCredential serviceCred = as(login(keytab, "host/server.example.com@EXAMPLE.COM", false),
			() -> manager.createCredential(service, GSSCredential.INDEFINITE_LIFETIME, (Oid) null,
				GSSCredential.ACCEPT_ONLY));
		System.out.println("credentials: " + aliceCred.getName() + " for " + aliceCred.getRemainingLifetime()
			+ " s, " + serviceCred.getName());

		// The krb5 context accepts these requests only before its first token, so they must come
		// before initSecContext.
		GSSContext initiator = manager.createContext(service, null, aliceCred, GSSContext.DEFAULT_LIFETIME);
		initiator.requestMutualAuth(true);
		initiator.requestReplayDet(true);
		initiator.requestSequenceDet(true);
		GSSContext acceptor = manager.createContext(serviceCred);
		// The first call needs no input; an empty range becomes an empty stream, and the result is
		// the framed AP-REQ.
		byte[] token = initiator.initSecContext(new byte[0], 0, 0);
		// With mutual authentication the acceptor answers with an AP-REP, the initiator consumes
		// it and returns null, and both are then established, so the loop runs once; without
		// mutual authentication the acceptor returns null and the break ends it.
		while (!initiator.isEstablished() || !acceptor.isEstablished())
		{
			System.out.println("token to the acceptor: " + token.length + " bytes");
			token = acceptor.acceptSecContext(token, 0, token.length);
			if (token == null)
				break;
			System.out.println("token to the initiator: " + token.length + " bytes");
			token = initiator.initSecContext(token, 0, token.length);
		}
		for (GSSContext context : new GSSContext[] { initiator, acceptor })
			System.out.println((context.isInitiator() ? "initiator: " : "acceptor: ") + context.getSrcName()
				+ " -> " + context.getTargName() + ", mech " + context.getMech() + ", mutual "
				+ context.getMutualAuthState() + ", replay " + context.getReplayDetState() + ", sequence "
				+ context.getSequenceDetState() + ", conf " + context.getConfState() + ", integ "
				+ context.getIntegState() + ", lifetime " + context.getLifetime() + " s");

		byte[] message = "hello, server".getBytes();
		// Each protection call has its own try so a failure in wrap still lets getMIC run, and the
		// cause shows the underlying error.
		try
		{
			// MessageProp(true) asks for privacy; the krb5 context turns privacy off when
			// confidentiality was not negotiated.
			byte[] wrapped = initiator.wrap(message, 0, message.length, new MessageProp(true));
			System.out.println("wrap: " + wrapped.length + " bytes");
		}
		catch (GSSException e)
		{
			System.out.println("wrap: " + e + ", cause " + e.getCause());
		}
		try
		{
			byte[] mic = initiator.getMIC(message, 0, message.length, new MessageProp(false));
			System.out.println("getMIC: " + mic.length + " bytes");
		}
		catch (GSSException e)
		{
			System.out.println("getMIC: " + e + ", cause " + e.getCause());
		}
		kdc.stop();
	}

	/**
	 * Builds an in-memory JAAS configuration that returns one required Krb5LoginModule entry for
	 * any application name. It logs in non-interactively from the keytab and returns the Subject
	 * the login filled.
	 */
	private static Subject login(File keytab, String principal, boolean initiator) throws Exception
	{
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
		new LoginContext("example", subject, null, conf).login();
		return subject;
	}

	/**
	 * Generic wrapper so the lambda's result type flows back; a checked exception from the action
	 * surfaces wrapped in PrivilegedActionException.
	 */
	private static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception
	{
		return Subject.doAs(subject, action);
	}
}
