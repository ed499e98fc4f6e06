package netapp.servlets.admin;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.util.Pairs;

//	The Api servlet calls the appropriate Api_* class when a named api (command)
//	is called from a CGI-like call to the Api servlet.  An API call looks like:
//
//	http://filer.example/servlets/netapp.servlets.admin.Api.wml?api=cmdname&parameter=value....
//
//	The parameters are passed to the called Api_* class, hopefully including
//	any necessary information to complete the operation.  The called Api class
//	is passed a Pairs object, which is initially empty.  It sets name=value
//	pairs in any appropriate format it desires, for successful completion.
//	Otherwise, it passes back a String which shall describe any error that the
//	class has deemed to be fatal.
//
//	Api classes listed in apis are loaded here, from the package named by
//	apiClassPrefix.  Classes all start with Api, then a mapping of the command
//	path name.  For example, netapp.servlets.admin.Api_cfg_base handles "/cfg/base"
//	as a command.

public class Api extends NetAppServlet {

	
	//	The following variable is the package prefix for the dispatch.
	//	ApiEntry appends ".Api" and the command path, with '/' mapped
	//	to '_', to get the class name.

	public static String apiClassPrefix = "netapp.servlets.admin";

	/**
	 * Entries appear in util/help in this order. An entry whose class fails to load or instantiate
	 * keeps a null class and is answered as "No such command".
	 */
	public static ApiEntry []apis = {
		new ApiEntry("/util/help"),
		new ApiEntry("/util/unpack"),
		new ApiEntry("/util/upgrade"),
		new ApiEntry("/util/debug"),
		new ApiEntry("/util/download"),
		new ApiEntry("/util/listuploaded"),
		new ApiEntry("/util/reboot"),
		new ApiEntry("/util/gc"),
		new ApiEntry("/util/ONTAP"),
		new ApiEntry("/config/backup/list"),
		new ApiEntry("/config/backup/save"),
		new ApiEntry("/config/backup/restore"),
		new ApiEntry("/config/backup/delete"),
		new ApiEntry("/monitor/getvar"),
		new ApiEntry("/monitor/memorystats") };

	/**
	 * Shared by every request and every Api_* class; util/debug changes it at run time.
	 */
	public static boolean debug = false;

	static {
		// Runs once when the class is initialised. Static initialisers run in textual order, so
		// apis is already filled in here.
		loadAll();
	}

    public String getServletInfo() {
   	 return "Api Servlet";
    }
    
    /**
     * Every reply carries status=ack or status=nak. With nak, error holds the message.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
		if (debug) System.err.println("Api.service begins,  thread=" + Thread.currentThread().toString());
	
		Pairs outpairs = new Pairs();
		String cmd = request.getParameter("api");
		if (cmd==null) {
			outpairs.set("error", "No api parameter");
			outpairs.set("status", "nak");
			print_api_output(response, outpairs);
			return;
		}

		String error = null;
		// Any exception a command throws, runtime ones included, becomes a nak reply and does not
		// leave the servlet.
		try {
			error = doCommand(cmd, outpairs, request);
		} catch (Exception e) {
			System.err.println("Error in API - " + e.getMessage());
			if (debug)
				e.printStackTrace();
			error = "Exception thrown, message=" + e.getMessage();
		}
		if (error!=null) {
			outpairs.set("error",error);
			outpairs.set("status","nak");
		} else
			outpairs.set("status","ack");

		print_api_output(response, outpairs);

		if (debug) System.err.println("Api.service ends,  thread=" + Thread.currentThread().toString());

    }

	/**
	 * Resolves each entry's class once. The trial instance checks for a usable no-argument
	 * constructor and that the class implements ApiCall. A failure only logs and leaves that
	 * entry's class null.
	 */
	private static void loadAll() {

		for(int ii=0; ii<apis.length; ii++) {
			String cmdName = apis[ii].getClassName();
			Class cmdClass;
			try {
				cmdClass = Class.forName(cmdName);
			} catch (Exception e) {
				System.out.println("Api.loadAll() unable to load class: " 
					+ cmdName + " msg=" + e.getMessage());
				continue;
			}
			ApiCall ob;
			try {
				ob = (ApiCall) cmdClass.newInstance();
			} catch (Exception e) {
				System.out.println("Api.loadAll() unable to create instance: " 
					+ cmdName + " msg=" + e.getMessage());
                continue;
			}
			apis[ii].setClass(cmdClass);

		}
	}

	private String  doCommand(String cmdName, Pairs outpairs, HttpServletRequest request)
	{
		if (debug) System.err.println("Api Servlet, cmd=" + cmdName + " inpairs=" + parameterPairs(request));

		Class cmdClass = null;
		int ii = 0;
		// Linear search; the first entry whose name equals cmd exactly wins.
		for(ii=0; ii<apis.length; ii++) {
			if (cmdName.equals(apis[ii].getName())) {
				cmdClass = apis[ii].getClassValue();
				break;
			}
		}

		//	Is this a valid class?

		if (cmdClass==null) return "No such command or class: " + cmdName;

		ApiCall ob;
		try {
			// A new instance per request, so Api_* classes share no instance state between calls.
			ob = (ApiCall) cmdClass.newInstance();
		} catch (Exception e) {
			return "Unable to create instance: " + apis[ii].getClassName() + " msg=" + e.getMessage();
		}

		//	Invoke this class

		return ob.invoke(request, outpairs);
	}

	/**
	 * Only the first value of a repeated parameter is kept.
	 */
	public static Pairs parameterPairs(HttpServletRequest request) {
		Pairs inpairs = new Pairs();
		Enumeration names = request.getParameterNames();
		while(names.hasMoreElements()) {
			String thisname = (String) names.nextElement();
			String thisval = request.getParameter(thisname);
			if (thisval!=null) inpairs.set(thisname, thisval);
		}
		return inpairs;
	}
}
