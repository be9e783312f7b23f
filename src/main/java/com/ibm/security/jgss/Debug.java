package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Categorized debug trace output.  The enabled categories come either from the
 * option list read when the class is loaded or from a bit set handed to the
 * constructor.
 */

public class Debug
{
	/**
    * option for all categories of debug output
    */
    public static final int OPTS_ALL = 1;

    /**
    * option for no categories of debug output
    */
    public static final int OPTS_OFF = 2;

    /**
    * option for application related debug output
    */
    public static final int OPTS_CAT_APPLICATION = 3;

    /**
    * option for context related debug output
    */
    public static final int OPTS_CAT_CONTEXT = 4;

    /**
    * option for credential related debug output
    */
    public static final int OPTS_CAT_CREDENTIAL = 5;

    /**
    * option for marshal related debug output
    */
    public static final int OPTS_CAT_MARSHAL = 6;
    
    /**
    * option for Message Integrity related debug output
    */
    public static final int OPTS_CAT_MIC = 7;

    /**
    * option for JGSS provider related debug output
    */
    public static final int OPTS_CAT_PROVIDER = 8;
    
    /**
    * option for wrap related debug output
    */
    public static final int OPTS_CAT_WRAP = 9;
    
    /**
    * option for unmarshal related debug output
    */
    public static final int OPTS_CAT_UNMARSHAL = 10;
    
    /**
    * option for Quality of Protection related debug output
    */
    public static final int OPTS_CAT_QOP = 11;

    private final int optionCount = 12;
    
    private BitSet enabledOptions = new BitSet(optionCount);
    private PrintStream output = System.out;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private static String optionsProperty;
    private static String usageText;

	private static final String categoryPrefixes[] = {
 		fromChars(toChars("")),
 		fromChars(toChars("")),
 		fromChars(toChars("")),
 		fromChars(toChars("")),
 		fromChars(toChars("")),
 		fromChars(toChars("")),
 		fromChars(toChars("")),
 		fromChars(toChars("")),
 		fromChars(toChars("")),
 		fromChars(toChars("")),
 		fromChars(toChars("")), 
 		fromChars(toChars(""))
 	};
	private static String[] strings = {
		fromChars(toChars("")),/*0*/fromChars(toChars("")),/*1*/
		fromChars(toChars("")),/*2*/fromChars(toChars("")),/*3*/
		fromChars(toChars("")),/*4*/fromChars(toChars("")),/*5*/
		fromChars(toChars("")),/*6*/fromChars(toChars("")),/*7*/
		fromChars(toChars("")),/*8*/fromChars(toChars("")),/*9*/
		fromChars(toChars("")),/*10*/fromChars(toChars("")),/*11*/
		fromChars(toChars("")),/*12*/fromChars(toChars("")),/*13*/
		fromChars(toChars("")),/*14*/fromChars(toChars("")),/*15*/
		fromChars(toChars("")),/*16*/fromChars(toChars("")),/*17*/
		fromChars(toChars("")),/*18*/fromChars(toChars("")),/*19*/
		fromChars(toChars("")),/*20*/fromChars(toChars("")),/*21*/
		fromChars(toChars("")),/*22*/fromChars(toChars("")),/*23*/
		fromChars(toChars("")),/*24*/fromChars(toChars("")),/*25*/
		fromChars(toChars("")),/*26*/fromChars(toChars("")),/*27*/
		fromChars(toChars("")),/*28*/fromChars(toChars("")),/*29*/
		fromChars(toChars("")),/*30*/fromChars(toChars("")),/*31*/
		fromChars(toChars("")),/*32*/fromChars(toChars("")),/*33*/
		fromChars(toChars("")),/*34*/fromChars(toChars("")),/*35*/
	};	
    static
    {
        try
        {
            optionsProperty = AccessController.doPrivileged(new GetDebugOptionsAction());
        }
        catch (Exception e)
        {
            System.err.println(fromChars(toChars(""))+e.toString());
            optionsProperty = null;
        }
        
        usageText = fromChars(toChars(""));
    }

    /**
    * Creates a new debug instance with the categories named in the configured
    * options.
    */
    public Debug()
    {
        try
        {
            loadOptions();
        }
        catch (Exception e)
        {
            System.out.println(strings[23]+e.toString());
            enabledOptions = new BitSet(optionCount);
        }
    }

    /**
    * Creates a new debug instance and turns on debug output according to the bitset
    * object passed in.
    * @param options a bit set of debug categories
    */
    public Debug(BitSet options)
    {
        try
        {
            if (options != null)
                enabledOptions = options;
            else
                loadOptions();
        }
        catch (Exception e)
        {
            System.out.println(strings[23]+e.toString());
            new BitSet(optionCount);
        }
    }

    /**
    * Displays a string according to debug properties settings.
    * @param category debug category to associate with this component
    * @param message the string to display
    */
    public void out(int category, String message)
    {
        if (category == Debug.OPTS_ALL || category == Debug.OPTS_OFF)
            return;

        try
        {
            if (on(category))
            {
                System.out.println(categoryPrefixes[category]+message);
                System.out.flush();
            }
        }
        catch (Exception e)
        {
            System.out.println(strings[35]+e.toString());
            enabledOptions = new BitSet(optionCount);
        }
    }

    /**
    * Displays a byte array according to debug properties settings in hex format.
    * @param category debug category to associate with this component
    * @param buffer the byte array to display
    */
    public void out(int category, byte[] buffer)
    {
        if (category == Debug.OPTS_ALL || category == Debug.OPTS_OFF)
            return;

        try
        {
            if (!on(category)) return;

            if (buffer != null)
            {
                String message = hexEncoder.encodeBuffer(buffer);
                System.out.println(categoryPrefixes[category] + message);
                System.out.flush();
            }
            else
            {
                System.out.println(categoryPrefixes[category] + strings[34]);
                System.out.flush();
            }
        }
        catch (Throwable e)
        {
        	enabledOptions = new BitSet(optionCount);
        }
    }

    void outBytes(int category, byte[] buffer, String message)
    {
        out(category, message);
        out(category, buffer);
    }

    /**
     * Returns true if one or more debug categories are enabled, false if all
     * debug categories are disabled.
     *
     * @return whether or not any debug categories are enabled.
     */
    public boolean on()
    {
        return (enabledOptions.get(Debug.OPTS_ALL) ||
                enabledOptions.get(Debug.OPTS_CAT_APPLICATION) ||
                enabledOptions.get(Debug.OPTS_CAT_CONTEXT) ||
                enabledOptions.get(Debug.OPTS_CAT_CREDENTIAL) ||
                enabledOptions.get(Debug.OPTS_CAT_MARSHAL) ||
                enabledOptions.get(Debug.OPTS_CAT_MIC) ||
                enabledOptions.get(Debug.OPTS_CAT_PROVIDER) ||
                enabledOptions.get(Debug.OPTS_CAT_WRAP) ||
                enabledOptions.get(Debug.OPTS_CAT_UNMARSHAL) ||
                enabledOptions.get(Debug.OPTS_CAT_QOP));
    }
    
    /**
     * Tells whether or not a particular debug category is enabled.
     * @param category the debug category to check whether or not it's 
     *                 enabled.
     * @return true if the debug category is enabled, false if it's
     *         disabled.
     */
    public boolean on(int category)
    {
        return (enabledOptions.get(category) ||
                enabledOptions.get(Debug.OPTS_ALL));
    }
    
    /**
     * Enables a debug category; OPTS_OFF disables all categories.
     * @param category the debug category to enable or disable.
     */
    public void set(int category)
    {
        if (category == Debug.OPTS_OFF)
            enabledOptions = new BitSet(optionCount);
        else
            enabledOptions.set(category);
    }
    
    /**
     * Disables a debug category.
     * @param category the debug category to disable.
     */
    public void unset(int category)
    {
        if (category == Debug.OPTS_OFF)
            return;

        if (category == Debug.OPTS_ALL)
            enabledOptions = new BitSet(optionCount);
        else
            enabledOptions.clear(category);
    }
    
    /**
     * Returns a human-readable representation of this debug object.
     * @return the a human-readable representation of this debug object.
     */
    @Override
    public String toString()
    {
        String returnString = this.getClass().getName() + "";

        if (enabledOptions.get(Debug.OPTS_ALL))
        {
            PropertyResource props = PropertyResource.getGeneralInstance();
            return returnString + props.getString(strings[27])+"";
        }

        if (!on())
        {
            PropertyResource props = PropertyResource.getGeneralInstance();
            return returnString + props.getString(strings[33]) + "";
        }
            
        if (enabledOptions.get(Debug.OPTS_CAT_APPLICATION))
            returnString = returnString + strings[12];

        if (enabledOptions.get(Debug.OPTS_CAT_CONTEXT))
            returnString = returnString + strings[32];

        if (enabledOptions.get(Debug.OPTS_CAT_CREDENTIAL))
            returnString = returnString + strings[31];

        if (enabledOptions.get(Debug.OPTS_CAT_MARSHAL))
            returnString = returnString + strings[30];
        
        if (enabledOptions.get(Debug.OPTS_CAT_MIC))
            returnString = returnString + strings[29];

        if (enabledOptions.get(Debug.OPTS_CAT_PROVIDER))
            returnString = returnString + strings[28];

        if (enabledOptions.get(Debug.OPTS_CAT_WRAP))
            returnString = returnString + strings[26];

        if (enabledOptions.get(Debug.OPTS_CAT_UNMARSHAL))
            returnString = returnString + strings[25];

        if (enabledOptions.get(Debug.OPTS_CAT_QOP))
            returnString = returnString + strings[24];
            
        return returnString + "";
    }
    
    private void loadOptions()
    {
        String token = null;
        StringTokenizer tokens;

        if (Debug.optionsProperty == null) 
        {
			enabledOptions.set(Debug.OPTS_CAT_APPLICATION);
			// no options configured: application output only
            return;
        }

        tokens = new StringTokenizer(Debug.optionsProperty, strings[11]);

        while (tokens.hasMoreTokens())
        {
            token = tokens.nextToken();

            if (token.equalsIgnoreCase(strings[17]))
            {
                enabledOptions = new BitSet(optionCount);
                return;
            }

            if (token.equalsIgnoreCase(strings[8]))
            {
                enabledOptions.set(Debug.OPTS_ALL);
                return;
            }

            if (token.equalsIgnoreCase(strings[14]) || 
            		token.equalsIgnoreCase(strings[12]))
                enabledOptions.set(Debug.OPTS_CAT_APPLICATION);
            else if (token.equalsIgnoreCase(strings[19]) ||
            		token.equalsIgnoreCase(strings[0]))
                enabledOptions.set(Debug.OPTS_CAT_CONTEXT);
            else if (token.equalsIgnoreCase(strings[5]))
                enabledOptions.set(Debug.OPTS_CAT_WRAP);
            else if (token.equalsIgnoreCase(strings[10]))
                enabledOptions.set(Debug.OPTS_CAT_MIC);
            else if (token.equalsIgnoreCase(strings[16]) ||
            		token.equalsIgnoreCase(strings[21]))
                enabledOptions.set(Debug.OPTS_CAT_MARSHAL);
            else if (token.equalsIgnoreCase(strings[3]) ||
            		token.equalsIgnoreCase(strings[7]))
                enabledOptions.set(Debug.OPTS_CAT_UNMARSHAL);
            else if (token.equalsIgnoreCase(strings[13]) ||
            		token.equalsIgnoreCase(strings[18]) ||
            		token.equalsIgnoreCase(strings[22]) ||
            		token.equalsIgnoreCase(strings[4]))
                enabledOptions.set(Debug.OPTS_CAT_PROVIDER);
            else if (token.equalsIgnoreCase(strings[9]) ||
            		token.equalsIgnoreCase(strings[15]) ||
            		token.equalsIgnoreCase(strings[20]) ||
           			token.equalsIgnoreCase(strings[1]))
                enabledOptions.set(Debug.OPTS_CAT_CREDENTIAL);
            else if (token.equalsIgnoreCase(strings[2]))
        		enabledOptions.set(Debug.OPTS_CAT_QOP);
        	else if (token.equalsIgnoreCase(strings[6]))
            {
                System.out.println(usageText);
                System.out.flush();
                System.exit(1);
            }
        }
    
        if (enabledOptions.isEmpty())
            enabledOptions.set(Debug.OPTS_CAT_APPLICATION);
    }
    
    private static char[] toChars( String s )
    {
		char[] x = s.toCharArray();
		if ( x.length >= 2 )
			return x;

		if ( x.length == 0 )
			return x;
		x[ 0 ] ^= 0x60;
		return  x;
	}
    
    private static String fromChars( char[] x )
    {
    	for ( int c = 0, n = x.length; c < n; ++c )
    	{
			int i;
    		switch ( c % 5 )
    		{
    			case 3: i = 41; break;
				case 1: i = 27; break;
				case 2: i = 51; break;
				case 0: i = 50; break;
				default: i = 96; break;
			}
			x[ c ] ^= i;
		}
		return new String( x ).intern();
    }
}
