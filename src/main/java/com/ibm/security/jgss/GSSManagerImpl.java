package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Implements a new GSS Manager.
 */

public class GSSManagerImpl
extends org.ietf.jgss.GSSManager
{
    public static org.ietf.jgss.Oid MECH_TYPE_KRB5;
    public static org.ietf.jgss.Oid MECH_TYPE_KRB5_RFC1510;
    public static org.ietf.jgss.Oid MECH_TYPE_SPKM1;
    public static org.ietf.jgss.Oid MECH_TYPE_SPKM2;
    public static org.ietf.jgss.Oid MECH_TYPE_SPNEGO;
	public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";
	public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN =
		GSS_PROVIDER_PROPERTY_PREFIX.length();

	private static String[] strings = {
		fromChars(toChars("")),/*0*/
		fromChars(toChars("")),/*1*/
		fromChars(toChars("")),/*2*/
		fromChars(toChars("")),/*3*/
		fromChars(toChars("")),/*4*/
		fromChars(toChars("")),/*5*/
		fromChars(toChars("")),/*6*/		
		fromChars(toChars(""))/*7*/
	};

	static {
        try {
            MECH_TYPE_KRB5 = new org.ietf.jgss.Oid(strings[3]);
            MECH_TYPE_KRB5_RFC1510 = new org.ietf.jgss.Oid(strings[6]); 
            MECH_TYPE_SPKM1 = new org.ietf.jgss.Oid(strings[4]); 
            MECH_TYPE_SPKM2 = new org.ietf.jgss.Oid(strings[7]);
            MECH_TYPE_SPNEGO = new org.ietf.jgss.Oid(strings[5]);
        } catch(Exception e) {
			new Debug().out(Debug.OPTS_CAT_CREDENTIAL,
				fromChars(toChars(""))+e);
        }
    }
    
	//INSTANCE VARIABLES
	private ProviderList delegate = null;
	
	///////////////////////////////////////////////////////////////////////////
	//CONSTRUCTOR
	
	/**
	* Creates an instance of the GSSManager Impl class.
	*/
	public GSSManagerImpl() throws GSSException
	{
		delegate = new ProviderList();
	}
	
	///////////////////////////////////////////////////////////////////////////
	//GSS-API METHODS
	
	/**
	* Returns a list of the mechanism oids available for use by this GSSManager.
	* @return an array of mech oids available for use during context establishment.
	*/
	@Override
	public org.ietf.jgss.Oid[] getMechs()
	{
		return delegate.getMechs();
	}

	/**
	* Returns a list of the mechanisms in which the specified name type may be used.
	* @param nameType the name type for which a list of eligible using mech oids is requested.
	* @return an array of mech oids in which the specified name type may be used.
	*/
	@Override
	public org.ietf.jgss.Oid[] getMechsForName(org.ietf.jgss.Oid nameType)
	{
		return delegate.getMechsForName(nameType);
	}

	/**
	* Returns a list of name oids that may be associate with the specified mechanism.
	* @param mech the oid specifying the mechanism.
	* @return an array of name oids supported by the specified mechanism.
	*/
	@Override
	public org.ietf.jgss.Oid[] getNamesForMech(org.ietf.jgss.Oid mech)
	throws GSSException
	{
		return delegate.getNamesForMech(mech);
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//GSSNAME METHODS BELOW
	
	/**
	* Creates a GSSName by interpreting a string representing an entity. 
	* @param nameStr string representing the readable name to be imported.
	* @param nameType an Oid specifying the type of the name being provided.
	* @return GSSName created from the contents of the string and nametype.
	*/
	@Override
	public org.ietf.jgss.GSSName createName(String nameStr, org.ietf.jgss.Oid nameType) 
	throws GSSException
	{
		return new GSSNameImpl(this, nameStr, nameType);
	}
		
	@Override
	public org.ietf.jgss.GSSName createName(byte[] name, org.ietf.jgss.Oid nameType) 
		throws GSSException
	{
		return new GSSNameImpl(this, name, nameType);
	}

	/**                                                                   
	* Creates a GSSName from a String object. This method takes a String name 
	* and its name type and a mechanism and forms a name.
	* @param nameStr string representing the name to be imported
	* @param nameType the Oid identifying the format of the name contained
	*                 in nameStr.
	* @param mech the Oid identifying the mechanism we should use to form
	*             the name.
	*/
	@Override
	public org.ietf.jgss.GSSName createName(
						String nameStr, org.ietf.jgss.Oid nameType,
						Oid mech)
	throws GSSException
	{
		return new GSSNameImpl(this, nameStr, nameType, mech);
	}
	
	/**
	* Creates a GSSName from a byte array.  Format of the byte array must identify the
	* format of the name.
	* @param name byte array to create the name from.
	* @return GSSName created from the byte array.
	*/
	@Override
	public org.ietf.jgss.GSSName createName(byte[] name, org.ietf.jgss.Oid nameType,
							Oid mech)
	throws GSSException
	{
		return new GSSNameImpl(this, name, nameType, mech);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	//GSSCREDENTIAL METHODS
	
	/**
	* Creates a credential that assumes the default principal name and asks for a default 
	* credential life span.
	* 
	* @param usage the intended usage for this credential objectInitiate, Accept, or Both.
	* @return GSSCredentialImpl
	*/
	
	@Override
	public org.ietf.jgss.GSSCredential createCredential(int usage)
	throws GSSException
	{
		return new GSSCredentialImpl(this, usage);
	}
	
	/**
	* Creates a credential by acquiring credentials for the specified set 
	* of mechanisms.
	* @param desiredName name to create the credential for.
	* @param lifetime requested lifetime of the credential.
	* @param mech mech type of the credential to be created.
	* @param usage intended usage of the credential.
	* @return a GSSCredential for the desired mechanism.
	*/
	@Override
	public org.ietf.jgss.GSSCredential createCredential(
								org.ietf.jgss.GSSName desiredName, int lifetime,
								org.ietf.jgss.Oid mech, int usage) 
	throws GSSException
	{
		return new GSSCredentialImpl(this, desiredName, lifetime, mech, usage);
	}
	
	/**
	* Creates a credential by acquiring credentials for the specified set 
	* of mechanisms.
	* @param desiredName name to create the credential for.
	* @param lifetime requested lifetime of the credential.
	* @param mech mech type of the credential to be created.
	* @param usage intended usage of the credential.
	* @return GSSCredential for the desired mechanism.
	*/
	@Override
	public org.ietf.jgss.GSSCredential createCredential(
								org.ietf.jgss.GSSName desiredName, int lifetime,
								org.ietf.jgss.Oid[] mech, int usage)
	throws GSSException
	{
		return new GSSCredentialImpl(this, desiredName, lifetime, mech, usage);
	}	

	//////////////////////////////////////////////////////////////////////////////////
	//CONTEXT CREATION METHODS
	
	/**
	* Creates a GSSContext to be used for establishing a security context
	* with the target peer.
	* @param target the GSSName of the target peer.
	* @param mech the Oid for the mechanism with which to create the context.
	* @param cred the GSSCredential for the caller, or null to assume the
	* default credential for the given mechanism.
	* @param lifetime the life of the context.
	* @return GSSContext to be used for establishing a context with the peer.
	*/
	@Override
	public org.ietf.jgss.GSSContext createContext(org.ietf.jgss.GSSName target, org.ietf.jgss.Oid mech,
								 org.ietf.jgss.GSSCredential cred, int lifetime)
	throws GSSException
	{
		return new GSSContextImpl(this, target, mech, cred, lifetime);
	}

	/**
	* Creates a GSSContext to receive a token from a peer, in order to accept
	* a security context.
	* @param cred the GSSCredential for the caller or null for caller's default credential
	* to be used for context establishment.
	* @return GSSContext to receive a token.
	*/
	@Override
	public org.ietf.jgss.GSSContext createContext(org.ietf.jgss.GSSCredential cred)
	throws GSSException
	{
		return new GSSContextImpl(this, cred);
	}
	
	/**
	* Creates a GSSContext from the previously exported context
	* @param interProcessToken the token of previously exported
	*        context.
	* @return GSSContext
	*/
	@Override
	public org.ietf.jgss.GSSContext createContext(byte[] interProcessToken)
	throws GSSException
	{
		return new GSSContextImpl(this, interProcessToken);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	//ADD PROVIDER METHODS BELOW
	
	/**
	* Adds a new provider to this GSS manager.  Constraining to particular
	* mechs and/or nametypes is supported.
	* @param provider the provider to add.
	* @param mech the mech and/or name to interpret the provider in.
	* @throws GSSException
	*/
	@Override
	public void addProviderAtFront(Provider provider, org.ietf.jgss.Oid mech) throws GSSException
	{
		delegate.addProviderAtFront(provider, mech);
    }

	/**
	* Adds a new provider to this GSS manager.  Constraining to particular
	* mechs and/or nametypes is supported.
	* @param provider the provider to add.
	* @param mech the mech and/or name to interpret the provider in.
	* @throws GSSException
	*/
	@Override
	public void addProviderAtEnd(Provider provider, org.ietf.jgss.Oid mech) throws GSSException
	{
        delegate.addProviderAtEnd(provider,mech);
    }		
    
	public static boolean useSubjectCredsOnly() 
	{
			
		String propValue = AccessController.doPrivileged(
						 new GetSubjectCredsOnlyAction());
			
		if (propValue == null) {
			return true;
		} else {
			return Boolean.parseBoolean(propValue);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//INTERNAL METHODS
	
	static final org.ietf.jgss.Oid getDefaultMech()
	{
		return GSSManagerImpl.MECH_TYPE_KRB5;
	}
	
	/**
	 * Obtains the MechanismFactory for the given mechanism.
	 */
	MechanismFactory getMechFactory(org.ietf.jgss.Oid mech)
	{
		return delegate.getMechFactory(mech);
	}
	
	/**
	 * Creates a new GSSNameSpi from the specified string using the 
	 * nameType specified and for the specified mechanism.
	 */
	GSSNameSpi createNameSpi(String name, org.ietf.jgss.Oid nameType, org.ietf.jgss.Oid mech)
	throws GSSException
	{	
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(
				org.ietf.jgss.GSSException.BAD_MECH,0,strings[0],
					new String[] {mech.toString()});		
		
		return factory.getNameElement(name, nameType);
	}

	/**
	 * Creates a new GSSNameSpi from the specified byte array using the 
	 * nameType specified and for the specified mechanism.
	 */
	GSSNameSpi createNameSpiFromBytes(byte[] name, 
									  org.ietf.jgss.Oid nameType,
									  org.ietf.jgss.Oid mech)
	throws GSSException
	{
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(
				org.ietf.jgss.GSSException.BAD_MECH,0,strings[0],
					new String[] {mech.toString()});		
		
		return factory.getNameElement(name, nameType);
	}	
	/**
	 * Creates a new mechanism credential element.
	 */
	public GSSCredentialSpi createMechCredential(
									GSSNameSpi aName, int initLifetime, int acceptLifetime,
									int usage, org.ietf.jgss.Oid mech) throws GSSException {
			
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
		
			I18NException.throwGSSException(
				org.ietf.jgss.GSSException.BAD_MECH,0,strings[2],
					new String[] {mech.toString()});		
		
		return factory.getCredentialElement(aName, initLifetime,
											acceptLifetime, usage);	
	}

	/**
	 * Creates a new MechContext
	 */
	public GSSContextSpi createMechContext(
				GSSNameSpi target,
				GSSCredentialSpi cred,
				int lifetime,
				org.ietf.jgss.Oid mech) throws GSSException {
			
				
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(
				GSSException.BAD_MECH,0,strings[1],
					new String[] { mech.toString() });
					
		return factory.getMechanismContext(target, cred, lifetime);		
	}
	
	public GSSContextSpi createMechContext(GSSCredentialSpi cred, org.ietf.jgss.Oid mech)
		throws GSSException {

		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(
				GSSException.BAD_MECH,0,strings[1],
					new String[] { mech.toString() });
		
		return factory.getMechanismContext(cred);
	}
		
	public GSSContextSpi createMechContext(GSSCredentialSpi cred, org.ietf.jgss.Oid mech,
			GSSContext ctx)
		throws GSSException {

		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(
				GSSException.BAD_MECH,0,strings[1],
					new String[] { mech.toString() });
		
		return factory.getMechanismContext(cred, ctx);
	}


	public GSSContextSpi createMechContext(byte inbuff[], org.ietf.jgss.Oid mech)
									throws GSSException {
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(
				GSSException.BAD_MECH,0,strings[1],
					new String[] { mech.toString() });
		
		return factory.getMechanismContext(inbuff);
	}

	public GSSNameImpl createName(GSSNameSpi nameElement) throws GSSException
	{
		return new GSSNameImpl(this, nameElement);
	}

	GSSCredentialImpl createCredentialImpl(GSSCredentialSpi p)
		throws GSSException
	{
		return new GSSCredentialImpl(this, p);
	} 
	
	private static char[] toChars( String s )
    {
		char[] x = s.toCharArray();
		if ( x.length >= 2 )
			return x;

		if ( x.length == 0 )
			return x;
		x[ 0 ] ^= 0x19;
		return  x;
	}
    
    private static String fromChars( char[] x )
    {
    	for ( int c = 0, n = x.length; c < n; ++c )
    	{
			int i;
    		switch ( c % 5 )
    		{
    			case 3: i = 89; break;
				case 1: i = 118; break;
				case 2: i = 92; break;
				case 0: i = 58; break;
				default: i = 25; break;
			}
			x[ c ] ^= i;
		}
		return new String( x ).intern();
    }	
}
