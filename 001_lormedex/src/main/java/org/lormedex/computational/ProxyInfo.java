package org.lormedex.computational;

import java.io.File;

import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.GlobusCredentialException;
import org.globus.util.Util;

/** Bit of a hack to check the existence and validity of the Globus proxy.
 *  Calls to this class do not raise our own exceptions, so any calling
 *  JAVA method has to deal with the globus security exceptions.
 */
public class ProxyInfo {

  private static final int SUBJECT = 1 << 1;
  private static final int ISSUER = 1 << 2;
  private static final int TYPE = 1 << 3;
  private static final int TIME = 1 << 4;
  private static final int STRENGTH = 1 << 5;

  /** Destroys the current grid proxy certificate.
   */
  public static void destroyProxy() throws GlobusCredentialException {
    String file = null;
    GlobusCredential proxy = null;
    File ProxyFile;
	
    // Every method here reads the same proxy file named by the default CoG properties.
    file = CoGProperties.getDefault().getProxyFile();

    // Loading first makes destroy throw GlobusCredentialException when the file is not a readable
    // credential, and the file is then left in place.
    proxy = new GlobusCredential(file);
    ProxyFile = new File(file);
   	Util.destroy(ProxyFile);
	
  }


  /** Verifies the current grid proxy certificate.
   *  Returns false if the grid proxy has less than minNumHours left.
   *  Set minNumHours=0 to prevent this check.
   */
  public static boolean isValidMinHours(int minNumHours) throws GlobusCredentialException {
    String file = null;
    GlobusCredential proxy = null;

    file = CoGProperties.getDefault().getProxyFile();

    proxy = new GlobusCredential(file);
    // verify throws for an invalid proxy, so false is returned only for too little time left.
    proxy.verify();

    // Integer division truncates. For example, 5399 seconds left counts as 1 hour, so
    // minNumHours=2 fails with nearly 90 minutes remaining.
    if (minNumHours > 0 && (proxy.getTimeLeft() / 3600) < minNumHours)
      return false;

    return true;
  }


  /** Returns the grid proxy certificate SubjectDN.
   */
  public static String returnSubject() throws GlobusCredentialException {
    String file = null;
    GlobusCredential proxy = null;

    file = CoGProperties.getDefault().getProxyFile();

    proxy = new GlobusCredential(file);
    proxy.verify();

	// Returns the subject converted to Globus ID form.
	return CertUtil.toGlobusID(proxy.getSubject());
  }


  /** Verifies the current grid proxy certificate.
   *  Returns false if the proxy has less than minStrengthBits. Set
   *  minStrengthBits=0 to prevent this check.
   */
  public static boolean isValidMinStrength(int minStrengthBits) throws GlobusCredentialException {
    String file = null;
    GlobusCredential proxy = null;

    file = CoGProperties.getDefault().getProxyFile();

    proxy = new GlobusCredential(file);
    proxy.verify();

    // verify has already thrown for an invalid proxy, so false means only that the key is too
    // weak.
    if (minStrengthBits > 0 && proxy.getStrength() < minStrengthBits)
      return false;

    return true;
  }
	
	
  public static String returnAll() throws GlobusCredentialException {
    String file = null;
    int options = 0;
    int bits = 0;
    int hours = 0;
    boolean globusStyle = false;;
    boolean exists = false;
    boolean error = false;
    boolean debug = false;
	
	  options |= 0x7fffffff;
	
    GlobusCredential proxy = null;

    file = CoGProperties.getDefault().getProxyFile();

    proxy = new GlobusCredential(file);
    proxy.verify();

    // globusStyle is fixed to false, so the raw subject and issuer are used and times go through
    // Util.formatTimeSec.
    String usrdn =
    globusStyle ?
    CertUtil.toGlobusID(proxy.getSubject()) : proxy.getSubject();
    StringBuffer allBuffer = new StringBuffer(
    "subject  : " + usrdn +"\n" );
    
    String isrdn = 
    	globusStyle ?
    	CertUtil.toGlobusID(proxy.getIssuer()) : proxy.getIssuer();
    allBuffer.append("issuer   : " + isrdn +"\n" );

    
    String proxyType 
      = CertUtil.getProxyTypeAsString(proxy.getProxyType());
      
    allBuffer.append("type     : " + proxyType +"\n" );
	allBuffer.append("strength : " + proxy.getStrength()+" bits"+"\n" );
		
	String timeLeft  =
       globusStyle ?
       formatTimeSecGlobus(proxy.getTimeLeft()) : 
       Util.formatTimeSec(proxy.getTimeLeft());
    // The last field has no trailing newline.
    allBuffer.append("timeleft : " + timeLeft );

    return allBuffer.toString();
	
  }
	
	/**
	 * Formats seconds as HH:MM:SS, with each field padded to two digits. For example, 3725 gives
	 * "01:02:05" and 0 gives "00:00:00". Hours of 100 or more print with more digits.
	 */
	private static String formatTimeSecGlobus(long time) {

        StringBuffer str = new StringBuffer();

        long tt = time / 3600;

        if (tt == 0) {
            str.append("00");
        } else {
            if (tt < 10) {
                str.append("0");
            }
            str.append(tt);
            time -= tt * 3600;
        }
        
        str.append(":");

        tt = time / 60;

        if (tt == 0) {
            str.append("00");
        } else {
            if (tt < 10) {
                str.append("0");
            }
            str.append(tt);
            time -= tt * 60;
        }
        
        str.append(":");

        if (time == 0) {
            str.append("00");
        } else {
            if (time < 10) {
                str.append("0");
            }
            
            str.append(time);
        }
        
        return str.toString();
    }
}
