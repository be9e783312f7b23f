package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5GssName implements GSSNameSpi {
	private PrincipalName principal = null;
	private byte[] tokenPrefix = new byte[] { 4, 1 };
	private Debug debug = new Debug();
	private Oid nameType = null;

	private static Oid kerberosNameType;

	private static final Oid[] supportedNameTypes;

	private static String[] messages = {
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")), 
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")), 
		stringOf(charsOf("")),
		stringOf(charsOf("")), 
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")), 
		stringOf(charsOf("")),
		stringOf(charsOf("")), 
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")), 
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
		stringOf(charsOf("")),
	};

	static {
		try {
			kerberosNameType = new Oid(messages[32]);
		} catch (Exception e) {
			Debug dbg = new Debug();
			dbg.out(Debug.OPTS_CAT_CREDENTIAL, stringOf(charsOf("")) + e);
		}

		supportedNameTypes = new Oid[] { GSSName.NT_HOSTBASED_SERVICE,
				GSSName.NT_USER_NAME, GSSName.NT_MACHINE_UID_NAME,
				GSSName.NT_STRING_UID_NAME, GSSName.NT_EXPORT_NAME,
				GSSName.NT_ANONYMOUS, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,
				kerberosNameType };
	}

	public Provider getProvider() {
		return Krb5MechFactory.getMechProvider();
	}

	public boolean equals(GSSNameSpi name) throws GSSException {
		if (name == null || !(name instanceof Krb5GssName)) {
			return false;
		}

		if (isAnonymousName() || name.isAnonymousName()) {
			return false;
		}

		Krb5GssName that = (Krb5GssName) name;

		if (principal == null || that.principal == null) {
			return false;
		}

		return principal.equals(that.principal);
	}

	/**
	 * Returns the principal name as a length-prefixed byte array.
	 * 
	 * @exception org.ietf.jgss.GSSException
	 */
	public byte[] export() throws GSSException {
		/*
		 * Without a principal an array of zero length is returned
		 */

		if (principal == null) {
			return new byte[0];
		}

		try {
			String stringRep = principal.toString();
			byte[] stringName = null;
			int len = 0;
			try {
				stringName = stringRep.getBytes(messages[2]);
			} catch (Exception e) {
				stringName = stringRep.getBytes();
			}
			len = stringName.length;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			/*
			 * 4-byte big-endian length, followed by the name bytes
			 */

			bout.write(((len >>> 24) & 0xFF));
			bout.write(((len >>> 16) & 0xFF));
			bout.write(((len >>> 8) & 0xFF));
			bout.write((((len >>> 0) & 0xFF)));

			bout.write(stringName, 0, stringName.length);

			return bout.toByteArray();

		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0,
					messages[1], new String[] { e.toString() });
		}
		return null;
	}

	/**
	 * Returns the Kerberos V5 mechanisms oid.
	 * 
	 * @return Oid
	 */
	public Oid getMechanism() {
		return Krb5MechFactory.getMechOid();
	}

	/**
	 * Returns the loggable string representation of the Krb5GssName.
	 * 
	 * @return String the loggable string
	 */
	public String toString() {
		if (principal != null) {
			return principal.toString();
		}

		return null;
	}

	/**
	 * Check if this instance is for an anonymous name
	 * 
	 * @return <code>true</code> if this instance is for an anonymous name and
	 *         <code>false</code> otherwise
	 */
	public boolean isAnonymousName() {

		boolean anonymousName = false;

		if (nameType != null) {
			if (nameType.equals(GSSName.NT_ANONYMOUS)) {
				anonymousName = true;
			}
		}

		return anonymousName;
	}

	/**
	 * Returns the name types accepted by this mechanism.
	 */
	static Oid[] getSupportedNameTypes() {
		return supportedNameTypes;
	}

	/**
	 * Reads a length-prefixed name as written by export() and builds the
	 * principal from it.
	 * 
	 * @exception org.ietf.jgss.GSSException
	 */
	private PrincipalName importExportName(byte[] bytes) throws GSSException {
		byte[] stringName;
		String name;

		int ix = 0;

		if (bytes.length < ix + 4) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0,
					messages[22],
					new Integer[] { new Integer(bytes.length) });
		}

		int len = (((bytes[ix + 0] & 0xFF) << 24) + ((bytes[ix + 1] & 0xFF) << 16)
				+ ((bytes[ix + 2] & 0xFF) << 8) + (((bytes[ix + 3] & 0xFF) << 0)));

		ix += 4;

		if (len < 0 || bytes.length - ix < len) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0,
					messages[22],
					new Integer[] { new Integer(bytes.length) });
		}

		stringName = new byte[len];
		System.arraycopy(bytes, ix, stringName, 0, len);

		try {
			name = new String(stringName, messages[2]);
		} catch (Exception e) {
			name = new String(stringName);
		}

		debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[21] + name);

		try {
			return new PrincipalName(name);

		} catch (KrbException krbke) {
			I18NException.throwGSSException(GSSException.BAD_NAME,
					krbke.returnCode(), messages[10],
					new String[] { krbke.toString() });
		} catch (Exception krbe) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0,
					messages[8], new String[] { krbe.toString() });
		}

		return null;
	}

	/**
	 * This routine intializes the GSSName object using the input name string.
	 * 
	 * @exception org.ietf.jgss.GSSException
	 */
	private void initName(String name, Oid nameOid) throws GSSException {
		if (name == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0,
					messages[20]);
		}

		if (nameOid == null) {
			nameOid = GSSName.NT_USER_NAME;
		} else {
			if (!nameOid.containedIn(getSupportedNameTypes())) {
				I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0,
						messages[31], new String[] { nameOid.toString() });
			}
		}

		nameType = nameOid;
		resolvePrincipal(name, nameOid);
	}

	Krb5GssName(String name, Oid nameOid) throws GSSException {
		initName(name, nameOid);
	}

	Krb5GssName(byte[] name, Oid nameOid) throws GSSException {
		String nameStr;

		if (name == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0,
					messages[20]);
		}

		if (nameOid == null || !nameOid.equals(GSSName.NT_EXPORT_NAME)) {
			try {
				nameStr = new String(name, messages[2]);
			} catch (UnsupportedEncodingException e) {
				nameStr = new String(name);
			}

			initName(nameStr, nameOid);
		} else {
			principal = importExportName(name);
		}
	}

	Krb5GssName(PrincipalName principal) throws GSSException {
		if (principal == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0,
					messages[20]);
		}

		this.principal = principal;
	}

	/**
	 * Builds the principal from the name string. Host-based service names get
	 * a canonical host name and a realm found through a privileged lookup,
	 * the configuration or the host's domain. User names without '@' get the
	 * default realm appended.
	 */
	private void resolvePrincipal(String name, Oid nameOid)
			throws GSSException {
		Config c = null;
		String hostName = null;

		int ix = 0;

		if (nameOid.equals(GSSName.NT_HOSTBASED_SERVICE)
				|| nameOid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
			String host;

			host = canonicalizeHost(name);
			debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[4] + host);

			/*
			 * The canonical form must contain '@'
			 */
			if ((ix = host.indexOf('@')) == -1) {
				String svcname = messages[3];

				I18NException.throwGSSException(GSSException.BAD_NAME, 0,
						messages[18], new String[] { svcname, host });
			}

			host = host.replace('@', '/');

			/*
			 * Resolve the realm name.
			 */
			hostName = host.substring(ix + 1); /* <inst>.<domain> */

			debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[17] + hostName);

			try {
				c = Config.getInstance();
			} catch (KrbException ke) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						messages[16], new String[] { ke.toString() });
			}

			/*
			 * Realm from the privileged lookup first
			 */
			String realmName = AccessController.doPrivileged(new DefaultRealmAction());

			if (realmName == null) {
				/* Then the configuration entry for the host. */
				realmName = c.getDefault(hostName, messages[15]);
			}

			if (realmName == null) {
				String domainName = null;

				debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[14]);

				if ((ix = hostName.indexOf('.')) != -1) {
					domainName = hostName.substring(ix);
				}

				if (domainName != null) {
					debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[13] + domainName);

					/* Configuration entry for the domain. */
					realmName = c.getDefault(domainName, messages[15]);

					if (realmName == null) {
						/* Fall back to the upper-cased domain */
						debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[12]);
						realmName = domainName.substring(1).toUpperCase();
					}
				} else {
					debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[11]);
					realmName = c.getDefault(messages[9], messages[7]);
				}
			}

			/*
			 * Append the realm to the principal name in the server name form.
			 */
			if (realmName != null) {
				debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[5] + realmName);
				name = host + "@" + realmName;
			} else {
				I18NException.throwGSSException(GSSException.BAD_NAME, 0,
						messages[6], new String[] { host });
			}

		} else if (nameOid.equals(GSSName.NT_USER_NAME)) {
			/*
			 * Get the default realm to map the user name into a GSSName
			 */
			try {
				c = Config.getInstance();
			} catch (Exception e) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						messages[16], new String[] { e.toString() });
			}

			String realm = "";

			if ((ix = name.indexOf('@')) == -1) {
				/*
				 * Check for the default realm.
				 */
				realm = c.getDefault(messages[9], messages[7]);
				name += "@" + realm;
			}

		}

		/*
		 * Create the new internal name
		 */
		int nameType = nameTypeForOid(nameOid);

		try {
			principal = new PrincipalName(name, nameType);
		} catch (KrbException krbke) {
			I18NException.throwGSSException(GSSException.BAD_NAME,
					krbke.returnCode(), messages[10],
					new String[] { krbke.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0,
					messages[8], new String[] { e.toString() });
		}

		debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[19] + principal.toString());
	}

	/**
	 * Returns the name type oid of the principal.
	 * 
	 * @return Oid the name type oid
	 */
	public Oid getStringNameType() {

		if (principal == null) {
			return null;
		} else {
			try {
				int type = principal.getNameType();
				debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[0] + type);
				return oidForNameType(type);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/*
	 * Maps a Kerberos name type to its GSS name type oid
	 */
	private static Oid oidForNameType(int type) throws GSSException {

		Oid retval = null;

		switch (type) {
		case 0: /* unknown */
		case PrincipalName.KRB_NT_PRINCIPAL:
			retval = GSSName.NT_USER_NAME;
			break;
		case 3: /* host-based service */
			retval = GSSName.NT_HOSTBASED_SERVICE;
			break;
		default:
			I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0,
					messages[24], new Integer[] { new Integer(type) });
		}
		return retval;
	}

	/*
	 * Maps a GSS name type oid to a Kerberos name type
	 */
	private static int nameTypeForOid(Oid oid) throws GSSException {
		int retval = 0; /* unknown */

		if (oid.equals(GSSName.NT_USER_NAME) || oid.equals(kerberosNameType)) {
			retval = PrincipalName.KRB_NT_PRINCIPAL;
		}

		else if (oid.equals(GSSName.NT_HOSTBASED_SERVICE)
				|| oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
			retval = 3; /* host-based service */
		}

		return retval;
	}

	/**
	 * This method canonicalizes host names. <br>
	 */
	private String canonicalizeHost(String host) throws GSSException {
		String str = null;
		String hostPart = null;
		String servicePart = null;

		try {

			str = "@";

			if (host.indexOf('@') == -1) {
				hostPart = InetAddress.getLocalHost().getHostName();
				servicePart = host;
			}

			/*
			 * do some simple check for the name string
			 */
			else {
				int where = host.indexOf('@');

				if (host.startsWith(str) || host.endsWith(str)) {
					I18NException.throwGSSException(GSSException.BAD_NAME,
							0, messages[28], new String[] { host, str });
				} else if (host.charAt(where - 1) == '\\') { /*
															 * no
															 * escape
															 * chars can be in
															 * service name
															 */
					I18NException.throwGSSException(GSSException.BAD_NAME,
							0, messages[25], new String[] { host, str });
				} else if (host.indexOf('@', where + 1) != -1) {
					I18NException.throwGSSException(GSSException.BAD_NAME,
							0, messages[29], new String[] { host, str });
				}

				hostPart = host.substring(where + 1);
				servicePart = host.substring(0, where);
			}

			String cHost = null;
			try {
				/*
				 * Reverse lookup of the host's address for its canonical name.
				 */
				InetAddress ia = InetAddress.getByName(hostPart);
				String trustedHost = ia.getHostAddress();
				ia = InetAddress.getByName(trustedHost);
				cHost = ia.getHostName();
				debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[26] + cHost);
			} catch (Exception e) {
				debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[30]);
			}

			if (cHost != null) {
				hostPart = cHost;
			}

			return servicePart + str + hostPart.toLowerCase();
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[27], new String[] { e.toString() });
		}

		return null;
	}

	/**
	 * Returns the realm of the principal, or the default realm.
	 */
	String getRealm() {
		String realmName = null;

		if (principal != null) {
			realmName = principal.getRealmString();
		}

		if (realmName == null) {
			realmName = getDefaultRealm();
		}

		return realmName;
	}

	/**
	 * Method to be called to get the PrincipalName object
	 */
	PrincipalName getPrincipal() {
		return principal;
	}

	/**
	 * utility method to get the correct string representation of the
	 * princiapalName
	 * 
	 * @param name
	 *            the principal name as a string
	 * @return the actual principal name
	 * @throws GSSException
	 */
	static String toPrincipalString(String name) throws GSSException {
		return parsePrincipal(name).toString();
	}

	/**
	 * utility method to get the correct string representation of the
	 * princiapalName
	 * 
	 * @param name
	 *            the principal name as a string
	 * @return the actual principal name
	 * @throws GSSException
	 */
	static PrincipalName parsePrincipal(String name) throws GSSException {
		if (name == null) {
			name = messages[23];
		}

		Krb5GssName gssName = new Krb5GssName(name, GSSName.NT_HOSTBASED_SERVICE);

		return gssName.getPrincipal();
	}

	/**
	 * Returns the default realm, or null when the configuration can't be
	 * read.
	 */
	static String getDefaultRealm() {
		String realm = null;
		Config c = null;

		try {
			c = Config.getInstance();
			/*
			 * Get the default realm.
			 */
			realm = AccessController.doPrivileged(
					new DefaultRealmAction());

			if (realm == null) {
				realm = c.getDefault(messages[9], messages[7]);

			}

		} catch (KrbException ke) {

			/*
			 * No configuration, so no default realm
			 */
		}

		return realm;
	}

	private static char[] charsOf(String string) {
		char[] t = string.toCharArray();

		if (t.length >= 2 || t.length == 0)
			return t;

		t[0] ^= '/';

		return t;
	}

	private static String stringOf(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			final int x = i % 5;

			chars[i] ^= (x == 0 ? 7 : (x == 1 ? 50 : (x == 2 ? 44 : (x == 3 ? 41 : 47))));
		}

		return new String(chars).intern();
	}

}
