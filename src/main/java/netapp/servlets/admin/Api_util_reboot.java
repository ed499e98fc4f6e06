/*
 * Starts a RebootThread, optionally with a delay, after loading its class by name in the
 * constructor.
 */
package netapp.servlets.admin;

import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

//---
//---
//---			class Api_util_reboot
//---
//---

class Api_util_reboot implements ApiCall {

	//	Inputs:  delay=n (optional)
	//	Outputs: none

	public Api_util_reboot() {
		// The constructor resolves the class each time it runs and clears the shared static
		// rebootClass when loading or instantiating fails.
		String className = Api.apiClassPrefix + ".RebootThread";
		try {
			rebootClass = Class.forName(className);
			RebootThread rr = (RebootThread) rebootClass.newInstance();
		} catch (Exception e) {
			rebootClass = null;
			System.out.println("Api_util_reboot() unable to create instance: " 
				+ className + " msg=" + e.getMessage());
		}
	}

	/**
	 * Static, so the value left by the most recent construction is what invoke sees.
	 */
	static Class rebootClass = null;

	public String invoke(HttpServletRequest request, Pairs outpairs) {

		//	If the class hasn't been loaded properly,  then fail.

		if (rebootClass==null) return "rebootClass is null?  No RebootThread class.";

		//	Create a RebootThread instance.

		RebootThread thread;
		try {
			thread = (RebootThread) rebootClass.newInstance();
		} catch (InstantiationException e1) {
			return "Unable to instantiate RebootThread,  msg=" + e1.getMessage();
		} catch (IllegalAccessException e2) {
			return "Unable to access RebootThread,  msg=" + e2.getMessage();
		}
		//	Patch in the current delay parameter.

		String delayParam = Api.parameterPairs(request).get("delay");
		int delay = 0;
		// A missing delay leaves delay at 0; a non-numeric one such as "5s" aborts before any
		// thread starts.
		if (delayParam!=null)
			try {
				delay = Integer.parseInt(delayParam);
			} catch (NumberFormatException ee) {
				return "Unable to parse delay parameter: " + ee.getMessage();
			}

		// Zero or negative delays skip setDelay, keeping whatever default RebootThread carries.
		if (delay>0) thread.setDelay(delay);

		thread.start();
		return null;
	}
}
