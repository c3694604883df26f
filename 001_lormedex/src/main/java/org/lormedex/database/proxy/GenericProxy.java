/*
 * Base for client proxies that run a named server operation either remotely through Axis or
 * in-process by reflection. The constructor builds an Axis Service whose http transport wraps an
 * optional session handler and ClientHandler, which signs each request, around an HTTPSender. It
 * then reads a call timeout and a repository mode from ClientConfig.xml and applies the mode with
 * setMode. In central mode callMethod installs temporary system properties, loads the proxy
 * credential for SSL, invokes the operation at svcAddr and maps Axis faults to clearer exceptions,
 * always restoring the saved properties afterwards. In local mode it loads packageName.className,
 * keeps one instance of it, and calls the named method with the given parameter types.
 */
package org.lormedex.database.proxy;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.Handler;
import org.apache.axis.SimpleChain;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.SimpleSessionHandler;
import org.apache.axis.transport.http.HTTPSender;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;
import org.lormedex.database.util.DuplicateIDException;
import org.lormedex.database.util.FindConfigFile;
import org.globus.common.CoGProperties;
import org.globus.gsi.GlobusCredential;

public abstract class GenericProxy {
    /**
     * Endpoint URL. It also serves as the namespace of the operation and port QNames built in
     * callMethod.
     */
    protected String svcAddr;
    /**
     * Derived in central mode by appending "?wsdl" to the service URL.
     */
    protected String wsdlAddr;
    /**
     * Last path segment of the service URL, used as the local part of the port name.
     */
    protected String svcName;
    /**
     * Captured by setMode only in central mode. setSystemProperties uses it as defaults, and it is
     * put back after every central call, so central mode must be set before callMethod runs.
     */
    private Properties originalSystemProps;
    /**
     * Protects the in-memory key entry and is also handed to the KeyManagerFactory. Both uses read
     * this one field, so they always match.
     */
    private String pswd="<KEYSTORE_PASSWORD>";
    /**
     * Package prefix for the class loaded reflectively in local mode.
     */
    private String packageName = "org.lormedex.database.server";
    /**
     * Simple class name joined to packageName in local mode. This class never assigns it.
     */
    protected String className;
    /**
     * Holds CENTRAL_MODE or LOCAL_MODE once setMode has run. The constructor always calls setMode.
     */
    protected int archiveMode;
    protected final int CENTRAL_MODE = 1;
    protected final int LOCAL_MODE = 2;
    private final String LOCAL_MODE_STRING = "local";
    private final String CENTRAL_MODE_STRING = "central";
    private final String CONFIG_FILE = "ClientConfig.xml";
    private final String REPOSITORY_TAG = "repository";
    private final String MODE_TAG = "mode";
    /**
     * Appears only in error text, as the name of the server code expected on the classpath.
     */
    private final String SERVER_CODE_NAME = "Lormedex_DB";
    
    
    
    // safe backup is a 2 minutes timeout
    private final int DEFAULTTIMEOUT=2*60*1000;
    /**
     * Call timeout in milliseconds, 120000 by default. It is replaced by the
     * <query_results><timeout> value when that value parses as an integer.
     */
    private Integer timeout=new Integer(DEFAULTTIMEOUT);
    private final String TIMEOUTPARENTTAG = "query_results";
    private final String TIMEOUTTAG = "timeout";

    
    /**
     * Built once per proxy from the handler configuration and shared by every central call.
     */
    protected Service svc;

    // the server object of local mode, kept so that later calls (e.g. query chunks) find its state
    private Object localService;

    /**
     * Must be assigned before addHandlers runs, because it decides whether the session handler is
     * added. The constructor keeps that order.
     */
    private boolean useSession = false;

    /**
     * Uses session handling by default.
     */
    public GenericProxy(String wsURL)throws java.lang.Exception{
        this(wsURL, true);
    }

    public GenericProxy(String wsURL, boolean useSession)throws java.lang.Exception{
        this.useSession = useSession;
        EngineConfiguration engConfig = addHandlers();
        // The Service gets its transport chain from the provider built by addHandlers.
        svc = new Service(engConfig);
        // Session maintenance is switched on even when useSession is false, which only controls
        // whether the session handler is added.
        svc.setMaintainSession(true);
        
        // get timeout value from config file
        Config cfg;
        // Timeout and mode both come from the same ClientConfig.xml, parsed here once per proxy.
        cfg = new Config(CONFIG_FILE);
        try {
            cfg.parseNodes(TIMEOUTPARENTTAG);
            // For example, <query_results><timeout>300000</timeout> gives a five-minute timeout,
            // while "5m" triggers the warning below and keeps 120000. A ConfigException also keeps
            // the default.
            timeout=Integer.valueOf(cfg.getConfig(TIMEOUTTAG));
        } catch (NumberFormatException nfe)
        {
            // getConfig is called again inside this handler, and a ConfigException thrown here is
            // not caught by the sibling catch clause.
            System.out.println("Warning - Value " + cfg.getConfig(TIMEOUTTAG)
            + " from <"+ TIMEOUTPARENTTAG+"><"+TIMEOUTTAG
            + "> in "+CONFIG_FILE+" is not an integer. Using default value "+DEFAULTTIMEOUT+".");
        }
        catch (ConfigException ce){
            // ignore because not being set to something other than the default 
            // value is not an error
        }
        
        // Get server mode information from config file
        String modeStr = null;
        try {
            cfg.parseNodes(REPOSITORY_TAG);
            // When the repository section or its mode entry is absent, the ConfigException branch
            // falls back to central.
            modeStr = cfg.getConfig(MODE_TAG);
        } catch (ConfigException ce){
            modeStr = CENTRAL_MODE_STRING;
            // ignore because not being set to something other than the default 
            // value is not an error
        }
        // An unknown mode string makes setMode throw, so construction fails.
        setMode(modeStr,wsURL);

    }

    /**
     * Changes only the mode and keeps the current service URL.
     */
    public void setMode(String modeStr) throws Exception{
        setMode(modeStr,svcAddr);
    }
    
    /**
     * Always overwrites svcAddr, even when the mode string turns out to be invalid and an
     * exception follows.
     */
    public void setMode(String modeStr,String wsURL)throws Exception{
        svcAddr = wsURL;

        // The comparison ignores case, so "Central" and "LOCAL" are both accepted.
        if (modeStr.equalsIgnoreCase(CENTRAL_MODE_STRING)){
            archiveMode = CENTRAL_MODE;
            wsdlAddr = wsURL+"?wsdl";
            svcName = wsURL.substring(wsURL.lastIndexOf("/")+1);
            // Save the original java system properties
            originalSystemProps = System.getProperties();
        } else if (modeStr.equalsIgnoreCase(LOCAL_MODE_STRING)){
            archiveMode = LOCAL_MODE;
        } else throw new Exception(modeStr + " is an invalid value for " + REPOSITORY_TAG +"." 
                + MODE_TAG + " in "+CONFIG_FILE 
                +", please use " + CENTRAL_MODE_STRING + " or " + LOCAL_MODE_STRING +".");
    }

    /**
     * Both paths use params, but paramTypes only serves the reflective lookup in local mode. The
     * result is whatever Axis deserialized, or the local method's return value.
     */
    protected Object callMethod(String methodName, Object[] params,Class[] paramTypes) throws Exception{
        Object result = null;
        if (archiveMode == CENTRAL_MODE){
            try{
                // Properties go in first, then SSL setup, then the call. The finally block
                // restores the saved properties even when any of these steps throws.
                setSystemProperties();
                setupSSL();

                // Call web service
                Call call = (Call)svc.createCall();
                call.setTargetEndpointAddress(svcAddr);
                call.setOperationName(new QName(svcAddr, methodName));
                call.setPortName(new QName(svcAddr,svcName));
                // Uses the config timeout, so a slow query fails at that limit.
                call.setTimeout(timeout);

                try {
                    result = call.invoke(params);
                 }
                catch (AxisFault af){
                    // catch the thrown exception and improve feeback
                    String faultString = af.getFaultString();
                    final String duplicateExString="org.lormedex.database.util.DuplicateIDException";

                    // do white list of explicit exceptions to throw out and a general Exception
                    String timeoutAdvice="Try increasing timeout value (<"
                        +TIMEOUTPARENTTAG+"><"+TIMEOUTTAG
                        +">) in "+CONFIG_FILE+" to more than "
                        +(timeout)
                        +" milliseconds.";
                    
                    // The order matters: SocketTimeoutException and ConnectException also contain
                    // "java.net.", so the specific checks must run before the generic network
                    // check.
                    if (faultString.indexOf("java.net.ConnectException")!=-1
                            ||faultString.indexOf("(404)Not Found")!=-1
                            ||faultString.indexOf("The AXIS engine could not find a target service to invoke")!=-1){
                        throw new Exception("Error calling Web Service at "+svcAddr+". "+
                                           faultString);
                    } else if (faultString.indexOf("java.net.SocketTimeoutException")!=-1){
                        throw new Exception("Timeout exception calling Web Service. "+ timeoutAdvice);
                    
                    } else if (faultString.indexOf("(0)null")!=-1){
                        throw new Exception("Error calling Web Service, possible cause: Timeout exception. "+ timeoutAdvice);
                    } else if (faultString.indexOf("java.net.")!=-1){
                        throw new Exception("Network error calling Web Service at "+svcAddr+". "+faultString);
                    } else if (faultString.indexOf(duplicateExString)!=-1){
                            // back tokenise Message s.t. only message returned
                            throw new DuplicateIDException(faultString.substring(duplicateExString.length()+2));
                    } else throw new WebServiceException(faultString);
                }
            } catch (ServiceException se){
                // The outer catches handle failures from outside invoke, such as createCall's
                // ServiceException. Exceptions thrown by the inner handler pass through unless
                // they are of these types.
                throw new Exception(se.getMessage());
            } catch (AxisFault af){
                throw new WebServiceException(af.getFaultString());
            } catch (RemoteException re){
                throw new Exception(re.getMessage());
            } finally {
                // Finally safely restore properties to their previous value
                restoreOriginalSystemProperties();
            }
        } else { // Directly call method
            // Local mode does no SSL setup and no property swap; the server class runs in-process.
            String fullClassName = packageName+"."+className;
            try{
                // This can throw ClassNotFoundException, reported below with a hint to put the
                // server code on the classpath.
                Class c = Class.forName(fullClassName);
                Method m = c.getMethod(methodName,paramTypes);
                // newInstance needs an accessible no-argument constructor. The instance is created
                // on the first local call only.
                if (localService == null) localService = c.newInstance();
                result = m.invoke(localService,params);
            } catch (java.lang.ClassNotFoundException cnfe){
                throw new Exception("Could not find class "+cnfe.getMessage()
                        +". Please make sure you have installed the extra server classes needed for the standalone version correctly (e.g. "
                        +SERVER_CODE_NAME
                        +" is in your classpath).");
            } catch (NoSuchMethodException nsme){
                throw new Exception("Could not find method "+methodName+" with specified arguments in class "+fullClassName+". ");
            } catch (IllegalArgumentException iae){
                throw new Exception("Incorrect parameters passed to method "+methodName+" in class "+fullClassName+". "+iae.getMessage());
            } catch (InvocationTargetException ite){
                // The target's own exception is rethrown unwrapped. Because it is thrown from a
                // catch block, the catch(Exception) that follows does not wrap it again.
                if (ite.getTargetException() instanceof Error) throw (Error)ite.getTargetException();
                throw (Exception)ite.getTargetException();
            } catch (Exception e){
                // Input or output parameter error, i.e. wrong object type or invalid value
                throw new Exception("Error calling method "+methodName+" in class "+fullClassName+". "+e.getMessage());
            }
        }

        return result;
    }

    // Add the necessary bouncycastle (JCE) and JSSE security providers to the system.
    protected void setupSSL()throws Exception{
        try{
            // Get the users proxy credential
            String proxyCertFile = CoGProperties.getDefault().getProxyFile();
            // The credential is reloaded from the proxy file named by the CoG properties on every
            // central call.
            GlobusCredential proxyCred = new GlobusCredential(proxyCertFile);

            PrivateKey proxyPrivateKey = proxyCred.getPrivateKey();
            X509Certificate[] chain = proxyCred.getCertificateChain();

            // Add security providers (JSSE/bouncycastle)
            Security.insertProviderAt(Security.getProvider("SunJCE"), 1);
            // Three providers are inserted at positions 1 to 3 of the JVM-wide provider list.
            Security.insertProviderAt(new BouncyCastleProvider(), 2);
            Security.insertProviderAt(Security.getProvider("SunJSSE"), 3);
            // The JKS store is created empty in memory, with no backing file.
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(null,new char[] {});

            // store the proxy cert and private key in the certificate store
            ks.setKeyEntry("proxy",proxyPrivateKey,pswd.toCharArray(),chain);

            // create KeyManagerFactory for use with the proxy credential
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            // Setup fails if the password here differs from the one used to store the key entry.
            kmf.init(ks,pswd.toCharArray());
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source leave both to the platform defaults.
            sc.init(kmf.getKeyManagers(),null,null);
        }catch (Exception e){
            // Any failure is rethrown with a prefix, and the original type and stack trace are
            // lost.
            throw new Exception ("Error initializing security. "+e.getMessage());
        }
    }

    protected void setSystemProperties()throws Exception{
        // Passing the saved properties as defaults means any key not set here still resolves to
        // its original value.
        Properties newProps = new Properties(originalSystemProps);
        String propName = "java.protocol.handler.pkgs";
        newProps.setProperty(propName, "com.sun.net.ssl.internal.www.protocol");

        // Set the transformer factory property to Xalan when a factory
        // property is already present in the system
        propName = "javax.xml.transform.TransformerFactory";
        String propValue = System.getProperty(propName);
        // The Xalan factory is only forced when the system already names a transformer factory;
        // otherwise the key stays unset.
        if (propValue!=null){
            newProps.setProperty(propName,
                "org.apache.xalan.processor.TransformerFactoryImpl");
        }

        FindConfigFile find = new FindConfigFile();
        String trustStoreLocation;
        try{
            // The truststore file is located through FindConfigFile. A ConfigException aborts the
            // call before any network traffic.
            trustStoreLocation = find.getFileLocation("client.ts");
        } catch (ConfigException ce){
            throw new Exception ("Error locating truststore file. "+ce.getMessage());
        }

        newProps.setProperty("javax.net.ssl.trustStore", trustStoreLocation);
        newProps.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        newProps.setProperty("javax.net.ssl.trustStoreType", "JKS");
        // System properties are JVM-wide, so these values apply to the whole process until
        // restoreOriginalSystemProperties runs.
        System.setProperties(newProps);
    }

    protected void restoreOriginalSystemProperties(){
        // Called from callMethod's finally block, so the swap lasts only for one central call.
        System.setProperties(originalSystemProps);
    }

    /**
     * Builds the same classpath hint as callMethod's missing-class error, using the exception's
     * message as the class name.
     */
    protected String getNoClassDefFoundMessage(ClassNotFoundException e){
        return "Could not find class "+e.getMessage()
                 +". Please make sure you have installed the standalone version correctly (e.g. "
                 +this.SERVER_CODE_NAME
                 +" is in your classpath)."; 
    }

    private EngineConfiguration addHandlers(){
        SimpleProvider provider = new SimpleProvider();

        // Create chain of handlers
        // client's request flow : localhost->server
        // (req) -> pivot -> resp
        // Create chain from request flow and return flow of message
        SimpleChain reqHandler = new SimpleChain();
        // Request and response chains run before and after the HTTPSender pivot.
        SimpleChain respHandler = new SimpleChain();

        if(useSession){
            // The same session handler instance sits in both chains. It can read session data from
            // a response and attach it to the next request.
            Handler sessionHandler = new SimpleSessionHandler();
            reqHandler.addHandler(sessionHandler);
            respHandler.addHandler(sessionHandler);
        }

        //Add the user defined Handler in the request chain
        Handler securityHander = new ClientHandler();
        // ClientHandler is added to the request chain only, so responses are never signed.
        reqHandler.addHandler(securityHander);

        // Create a pivot handler
        Handler pivot = new HTTPSender();

        // Create the chain using the request handler chain, pivot
        // message flow, and response chain
        Handler transport = new SimpleTargetedChain(reqHandler, pivot, respHandler);

        // Add the chain to the HTTP transport
        provider.deployTransport("http", transport);

        // Every call made through the Service uses the transport deployed under the "http" name.
        return provider;
    }

}
