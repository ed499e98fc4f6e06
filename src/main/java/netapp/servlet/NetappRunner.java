/*
 * Serves one HTTP request per thread. invoke builds a runner from the socket and a parameter
 * array, then starts it in a fresh ServletGroup. run either hands the file to the SSI parser or
 * loads a servlet through a per-path ServletLoader cache, and drives it with pooled request and
 * response objects. Failures become 404 or 500 HTML pages. Finished groups are queued on a shared
 * static list and destroyed by later invoke calls. Class initialization installs FilerSecurity and
 * reads the servlet properties file once.
 */
package netapp.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import netapp.security.FilerSecurity;

import sun.servlet.util.Pool;

public class NetappRunner implements ServletContext, Runnable
{
  /**
   * These codes go only to the native accessLog; they are not what the servlet itself sets on its
   * response.
   */
  private static final int	HTTP_OK				= 200; 
  private static final int	HTTP_NOT_FOUND			= 404;
  private static final int	HTTP_SERVER_ERROR		= 500; 
  /**
   * Keyed by vroot + "/" + servletName, shared by all request threads; getLoader and unloadServlet
   * change it under the class lock.
   */
  private static Hashtable	loaders = new Hashtable();
  /**
   * Request and response objects are reused across requests, so each is reset before it is freed
   * back to its pool.
   */
  private static Pool		reqPool = new Pool("netapp.servlet.NetappRequest"); 
  private static Pool		resPool = new Pool("netapp.servlet.NetappResponse");
  private ServletLoader		loader;
  private static Properties	servletProps = new Properties();
  /**
   * Read once at class initialization; getServlet looks up the "servlet.<name>.code" and
   * "servlet.<name>.initArgs" keys in it.
   */
  private static String		servletPropFile = "/etc/http/servlet.props";
  private Socket		socket;
  private int			client;
  private String		uri;
  private String		translated_path;
  private String		method;
  private String		protocol;
  private Vector		header_names = new Vector();
  private Vector		header_values = new Vector();
  private boolean		is_ssi = false;
  private ServletGroup		group;
  /**
   * Head of a singly linked list of groups whose request thread has finished; addGroup pushes onto
   * it and cleanGroups drains it.
   */
  private static GroupList	deadGroups;
  private String		scheme = "http";
  private String		port = "80"; 
  private String		servlet_path;       // /servlets
  private String		servlet_name;       // servlet class name
  private String		path_info;          // path after the servlet name
  private String		query_string;       // text after '?'
  private String		root_dir = "/";     // root dir for this vserver
  /**
   * Numbers the thread groups, so they are named "Servlet0", "Servlet1" and so on.
   */
  private static int		count = 0;

//
// static initializer.
//

  static {
    // setSecurityManager throws if a manager is already installed; that case is ignored.
    try { 
      System.setSecurityManager(new FilerSecurity());
    } catch (Exception e) { 
      // dont do anything.  it doesn't matter if we are already
      // set once, and an exception will be thrown.
    }   

    loadServletProps(); 
  }


//
// static method to spawn a new servlet
//

  public static final void invoke(Socket s, int addr, String[] parms) {
    NetappRunner runner = new NetappRunner(s, addr, parms);

    try {
      // spawn and load servlet info.
      runner.group = new ServletGroup ("Servlet" + count++);
      // The thread is named after the servlet, and its group is queued for destruction in run's
      // finally block.
      Thread t = new Thread (runner.group, runner, runner.servlet_name);
      t.start();
      // Each new request also retries destroying the groups of earlier requests that have
      // finished.
      cleanGroups();

    } catch (Throwable t) {
      // If the thread could not be started, a 500 page carrying the message is written straight to
      // the socket, and the socket is closed. A null message becomes " ".
      if (runner != null) {
        String msg = t.getMessage();
        if (msg == null) msg = " ";
        runner.log("Can't start Servlet: "+msg);
        try {
          NetappResponse resp = new NetappResponse();
          resp.init(runner);
          resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
        } catch (Exception e) {
        }   
      }
      try { s.close(); } catch (Exception e) { }
    }
  }

//
// constructor.
//

  public NetappRunner(Socket s, int addr, String[] parms) {
    int i;

    client = addr;
    socket = s;
    // parms holds the translated path, root dir, method, URI and protocol at indexes 0-4. Header
    // name/value pairs follow from index 5; a length of 9 gives two headers, at 5/6 and 7/8.
    translated_path = parms[0];
    root_dir = parms[1];
    method = parms[2];
    uri = parms[3];
    protocol = parms[4];

    // requests outside '/servlets' go to the SSI parser.

    if (uri.startsWith("/servlets")) {
      parse_uri (uri);
      is_ssi = false;
    } else {
      // For example, uri "/docs/a.html?x=1" gives query_string "x=1" and the SSIparser servlet,
      // with the file path as path_info.
      path_info = translated_path;
      if (uri.indexOf("?") != -1)
        query_string = uri.substring(uri.indexOf("?")+1);
      servlet_path = "/etc/java";
      servlet_name = "netapp.servlet.SSIparser";
      is_ssi = true;
    }

    for (i=5; i < parms.length; i+=2) {
      header_names.addElement(parms[i]);
      header_values.addElement(parms[i+1]);
    }
  }
     
//
// run this guy
//

  public void run() {
    try {
      if (is_ssi == true) {
        SSIparse();
      } else {
        execute();
      }   
      // HTTP_OK is logged whenever no exception escapes, whatever status the servlet set.
      accessLog(HTTP_OK);
    } catch (NotFoundException nfe) {
      // These error pages use fresh, unpooled responses and are written after whatever output the
      // servlet already produced.
      try {
        NetappResponse resp = new NetappResponse();
        resp.init(this);
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, nfe.getMessage());
      } catch (Exception e) {
      } 
      accessLog(HTTP_NOT_FOUND);
    } catch (Throwable ex) {
      try {
        NetappResponse resp = new NetappResponse();
        resp.init(this);
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      } catch (Exception e) {
      } 
      accessLog(HTTP_SERVER_ERROR);
    } finally {
      // cleanup.
      try { socket.close(); } catch (Exception ex) {} 

      // The group cannot be destroyed here, because this thread is still alive inside it;
      // cleanGroups retries later.
      addGroup (group);
    }
  }

//
// these deal with closing down old groups.
//

  private static synchronized void addGroup (ServletGroup group) {
    GroupList entry = new GroupList();
    entry.group = group;
    entry.next = deadGroups;
    deadGroups = entry;
  }

//
// try to clean the groups.
//

  private static synchronized void cleanGroups() {
    // The whole list is detached first. Any group whose destroy throws IllegalThreadStateException
    // (it still has live threads) is pushed back onto the now-empty deadGroups, so only the busy
    // groups remain for the next pass.
    GroupList next;
    GroupList list = deadGroups;
    deadGroups = null;

    while (list != null) {
      ThreadGroup g = list.group;
      try {
        g.destroy();
        list = list.next;
      } catch (IllegalThreadStateException e) {
        // group still busy; keep it for a later pass.
        next = list.next;
        list.next = deadGroups;
        deadGroups = list;
        list = next;
      }
    }
  }

  private native String getRealPath0(String vroot, String path);

  public static void loadServletProps () 
  {    
    // A missing or unreadable file leaves servletProps empty, so servlets are then loaded under
    // their requested names.
    File p = new File(servletPropFile);
    try {
      FileInputStream in = new FileInputStream(p);
      try {
        servletProps.load(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
    } 
  }

// SSIparse. 

  private void SSIparse() throws Exception {
    NetappRequest request = (NetappRequest) reqPool.alloc();
    request.init(this);

    NetappResponse response = (NetappResponse) resPool.alloc();
    response.init(this);

    response.setStatus(HttpServletResponse.SC_OK);
    response.setDateHeader("Date", System.currentTimeMillis());

    try {
      SSIparser s = new SSIparser(this, request, response);
      s.parse(translated_path);
      response.finish();
    } finally { 
      request.reset();
      reqPool.free(request);
      response.reset();
      resPool.free(response);
    }   
  }

//
// find or create the loader for a servlet, replacing it when a newer
// version is available.
//
        
  private static synchronized ServletLoader getLoader (String vroot, String servletName) {
    // For example, vroot "/vol/www/servlets" and name "Hello" give the key
    // "/vol/www/servlets/Hello". When the loader reports a newer version, the servlet is unloaded
    // and a fresh loader replaces the old one, so the new class is loaded.
    String path = vroot + "/" + servletName;
    ServletLoader l = (ServletLoader) loaders.get (path);
    if (l == null) {
      l = new ServletLoader (path);
      loaders.put (path, l);
    } else if (l.newVersionAvailable (servletName)) {
      l.unloadServlet (servletName);
      loaders.remove (path);
      l = new ServletLoader (path);
      loaders.put (path, l);
    } 
    return l;
  }

//
// execute a servlet.
//

  private void execute() throws Exception, NotFoundException {
    Servlet servlet;
    String servletName = getServletName();
    // loader is per-runner state, and getServlet relies on it being set here first.
    loader = getLoader(getRealPath("/servlets"), servletName);

    NetappRequest request = null;
    NetappResponse response = null;

    try {
      servlet = getServlet (servletName);
      // A null from the loader becomes a 404 through run's NotFoundException handler.
      if (servlet == null)  {
        throw new NotFoundException("servlet "+servletName+" not found");
      }

      request = (NetappRequest) reqPool.alloc();
      request.init(this);

      response = (NetappResponse) resPool.alloc();
      response.init(this);

      response.setStatus(HttpServletResponse.SC_OK);
      response.setDateHeader("Date", System.currentTimeMillis());
      servlet.service(request, response);
      response.finish();

    } finally {
      // Only objects that were actually allocated are reset and freed, since getServlet may fail
      // before either exists.
      if (response != null) {
        response.reset();
        resPool.free(response);
      }
      if (request != null) {
        request.reset();
        reqPool.free(request);
      }
    }
  }

  public synchronized Servlet getServlet(String servletName) 
    throws ServletException 
  {
    String realName, initArgs;

    // An entry servlet.<name>.code maps the requested name to another class. Without one, the
    // requested name is loaded directly, but initArgs is still taken from that name's entry.
    realName = servletProps.getProperty("servlet." + servletName + ".code");
    initArgs = servletProps.getProperty("servlet." + servletName 
      + ".initArgs");

    if (realName == null) {
      return loader.loadServlet (servletName, 
	new NetappServletConfig(this, servletName, initArgs));
    }
    return loader.loadServlet (realName, 
      new NetappServletConfig(this, realName, initArgs));
  }

  /**
   * Always reports success; an absent loader counts as already unloaded.
   */
  public static synchronized boolean unloadServlet(String vroot, String servlet)
  {
    ServletLoader l;
    String path = vroot + "/" + servlet;

    // find the servlet loader of this servlet.
    l = (ServletLoader) loaders.get (path);
    if (l == null) {
      // if the servlet hasn't been loaded, it's considered unloaded
      // so we return TRUE for success.
      return true;
    }    

    // unload the servlet.
    l.unloadServlet (servlet);      

    // delete the servlet loader from the hash.
    loaders.remove (path);
    return true;      
  }

  /**
   * Unlike getServlet, this does no alias lookup in servletProps; the caller supplies the init
   * arguments.
   */
  Servlet SSIservlet(String servletName, String initArgs) 
    throws ServletException 
  {
    loader = getLoader(getRealPath("/servlets"), servletName);
    return loader.loadServlet (servletName, 
      new NetappServletConfig(this, servletName, initArgs));
  }

  public String getHeader(String name) {
    int i;

    // The match ignores case and returns the first header of that name.
    for (i=0; i < header_names.size(); i++) {
      if (((String)header_names.elementAt(i)).equalsIgnoreCase(name))
        return (String) header_values.elementAt(i);
    }
    return null;
  }

  public InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  public String getMethod() {
    return (method);
  }

  /**
   * The Hashtable is keyed by the servlet itself, so a servlet reachable through several loaders
   * is listed once.
   */
  public Enumeration getServlets() {
    Hashtable h = new Hashtable();
    Enumeration enum2, enum1 = loaders.elements();

    while (enum1.hasMoreElements()) {
      enum2 = ((ServletLoader) enum1.nextElement()).getServlets();
      while (enum2.hasMoreElements()) {
        Servlet s = (Servlet) enum2.nextElement();
        h.put(s, s);
      }
    }
    return h.elements();
  }

  public String getRealPath(String path) {
    return getRealPath0(root_dir, path);
  }

  public String getMimeType(String filename) {
    String type;

    // Falls back to "text/plain" when the file name gives no known type.
    type = MY_URLConnection.get_type(filename);
    if (type != null) return type;
    return "text/plain";
  }

  public String getServerInfo() {
    return "Network Appliance ONTAP/4.x";
  }

  public void log(String msg) {
    System.err.println("[Servlet Log] "+msg);
  }

  // context attributes are not supported.
  public Object getAttribute(String att) {
    return null;
  }

//
// accessors
//

  String getScheme() {
    return scheme;
  }

  String getPort() {
    return port;
  }
  String getPathInfo() {
    return path_info;
  }
  String getTranslatedPath() {
    return translated_path; 
  }
  String getQueryString() {
    return query_string;
  }
  String getRequestURI() {
    return uri;
  }
  /**
   * For example, "/servlets" and "Hello" give "/servlets/Hello".
   */
  String getServletPath() {
    return servlet_path + "/" + servlet_name;
  }
  String getServletName() {
    return servlet_name;
  }
  String getProtocol() {
    return protocol;
  }
  int getRemoteAddr() {
    return client;
  }

  private native void accessLog(int code);
   
//
// parse_uri
//
// uri is in the form /<directory>/<classname>/<pathinfo>?<query_string>
//
// fixme: the URI might be encoded, in which case this might not work at all.
//

  private void parse_uri (String name) {
    // Traced for "/servlets/Hello/a/b?x=1": query "x=1", servlet_path "/servlets", servlet_name
    // "Hello", path_info "a/b" without a leading slash. "/servlets/Hello" leaves path_info null,
    // and "/servlets" alone yields NoServletNameProvided.
    int s1, s2;
    int offset = 0;

    s1 = name.indexOf("?");
    if (s1 != -1) {
      query_string = name.substring (s1+1);
      name = name.substring (offset, s1);
    }  

    s2 = name.indexOf("/", offset + 1);
    if (s2 < 0)
    {
      servlet_name = "NoServletNameProvided";
      return;
    }
    servlet_path = name.substring (offset, s2);
    offset += servlet_path.length() + 1;

    s1 = name.indexOf ("/", offset);
    if (s1 != -1) {  
      servlet_name = name.substring (offset, s1);
      offset += servlet_name.length() + 1;
      path_info = name.substring (offset);
    } else {
      servlet_name = name.substring (offset);
    }
  }
}
