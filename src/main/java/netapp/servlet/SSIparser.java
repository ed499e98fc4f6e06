/*
 * Expands server-side include directives while copying a file line by line to the servlet
 * response. parse sets the current directory and output stream, then splits each line at every
 * "<!--#" and "-->" pair, writing plain text as is and handing the text between them to parse_cmd,
 * which dispatches on the leading command word. The echo, include, size and modification-time
 * handlers write into the same stream, while exec hands the shared request and response to a
 * servlet obtained through the runner context. File arguments are resolved either against the
 * current document's directory or through the request's real path mapping.
 */
package netapp.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSIparser
{
	ServletOutputStream out;
	HttpServletRequest req;
	HttpServletResponse res;
	/**
	 * Directory of the document being parsed, without a trailing slash; it stays "/" when parse
	 * gets a path with no slash, and getFile prefixes it to relative file names.
	 */
	String cur_dir="/";
	String path;
	NetappRunner context;
	/**
	 * Per-instance format shared by the DATE_LOCAL and DATE_GMT output.
	 */
	SimpleDateFormat Format= new SimpleDateFormat("EEE MMM d H:m:s z yyyy");
	public SSIparser(NetappRunner context, HttpServletRequest req, HttpServletResponse res)
	{
		this.context=context;
		this.req=req;
		this.res=res;

	}
	public void parse(String path) throws IOException, ServletException
	{
		BufferedReader in=null;
		try
		{
			// Example: "/web/docs/a.shtml" gives cur_dir "/web/docs".
			int index=path.lastIndexOf('/');
			if(index!=-1) 
			cur_dir=path.substring(0,index);
			in=new BufferedReader(new FileReader(path));
			this.path=path;
			// Every handler writes through out, so it must be set here before any directive is
			// processed.
			out=res.getOutputStream();
                	String line;
			while ((line = in.readLine()) != null) 
                        {
				int last1 = 0;
                                int index1 = line.indexOf("<!--#");
                                if (index1 == -1) 
                                {
                                        // No SSI
					out.println(line);
                                        continue;
                                }
		
				// Example: for a<!--#echo var="REMOTE_ADDR" -->b, "a" is printed, the piece
				// between "<!--#" and "-->" is parsed, and the loop ends with last1 just past
				// "-->", so "b" is printed below.
				while (index1 != -1) 
				{
                                	if (index1 != last1) 
                                        {
                                                // Write raw before SSI
                                                out.print(line.substring(last1, index1));
                                        }
                                	
                                	last1 = line.indexOf("-->", index1);
                                	// Skips the five characters of "<!--#"; with no closing "-->"
                                	// the rest of the line becomes the command and the loop stops
                                	// after it, so nothing else on that line is written.
                                	parse_cmd(line.substring(index1 + 5, last1 == -1 ? line.length() : last1)); // strip <!--# and parse
                                	if (last1 == -1)
						break;
					// Moves past the three characters of "-->" so the next search and any trailing
					// text start after the directive.
					last1 = last1 + 3;
					index1 = line.indexOf("<!--#", last1);
				}
				// Trailing text is printed with a line break; when a directive ends the line
				// exactly, no line break is written for that line.
				if (last1!=-1 && last1<line.length())
				{
					out.println(line.substring(last1));
				}
			}
		}
		finally
		{
			if(in!=null) in.close();
		}
	}
	private void parse_cmd(String piece)throws IOException, ServletException
	{
		// Commands are matched by prefix at the very start of the piece, so a space right after
		// "<!--#" makes it unknown and raises Bad SSI.
		if (piece.startsWith("echo")) 
		{
                	// index + 5 skips "var=" and its opening quote; do_echo then cuts at the
                	// closing quote.
                	int index = piece.indexOf("var=");
                	if (index != -1)
                        do_echo(piece.substring(index + 5));
		} 
		else if (piece.startsWith("include")) 
		{
                	// index+6 skips "file=" and its opening quote; if both file= and virtual=
                	// appear, both are processed in that order.
                	int index = piece.indexOf("file=");
                	if (index != -1)
                                do_include(getFile(piece.substring(index+6)));
                	index = piece.indexOf("virtual=");
                	if (index != -1)
                                do_include(getVfile(piece.substring(index+9)));
        
		}
		else if (piece.startsWith("fsize")) 
		{
                	int index = piece.indexOf("file=");
                	if (index != -1)
                                do_size(getFile(piece.substring(index+6)));
                	index = piece.indexOf("virtual=");
                	if (index != -1)
                                do_size(getVfile(piece.substring(index+9)));
        	} 
		else if (piece.startsWith("flastmod")) 
		{
                	int index = piece.indexOf("file=");
                	if (index != -1)
                        do_mod(getFile(piece.substring(index+6)));
                	index = piece.indexOf("virtual=");
                	if (index != -1)
                        do_mod(getVfile(piece.substring(index+9)));
        	} 
		else if (piece.startsWith("exec")) 
		{
                	do_servlet(piece);
		} 
		else if (piece.startsWith("config")) 
		{
                	do_config(piece);
        	} 
		else 
		{
                	throw new ServletException("Bad SSI");
        	}
	}
	private void do_echo(String varl) throws IOException
	{
		// varl starts after the opening quote; without a closing quote nothing is written, and
		// unknown names also write nothing.
		int mark=varl.indexOf("\"");
		if(mark==-1)
			return;
		String var=varl.substring(0,mark);
		if(var.equals("AUTH_TYPE"))
		{
			String ans;
			ans=req.getAuthType();
			if(ans!=null)out.print(ans);
		}
		else if(var.equals("CONTENT_LENGTH"))
		{
			out.print(req.getContentLength());
		}
		else if(var.equals("CONTENT_TYPE"))
		{
			String ans;
			ans=req.getContentType();
			if(ans!=null) out.print(NetappResponse.escapeHtml(ans));
		}
		else if(var.equals("DOCUMENT_ROOT"))
		{
			out.print(req.getRealPath("/"));
		}
		else if(var.equals("HTTP_ACCEPT"))
		{
			String ans;
			ans=req.getHeader("Accept");
			if(ans!=null)out.print(NetappResponse.escapeHtml(ans));
		}
		else if(var.equals("HTTP_COOKIE"))
		{
			String ans;
			ans=req.getHeader("Cookie");
			if(ans!=null)out.print(NetappResponse.escapeHtml(ans));
		}
		else if(var.equals("HTTP_FROM"))
		{
			String ans;
			ans=req.getHeader("From");
			if(ans!=null)out.print(NetappResponse.escapeHtml(ans));
		}
		else if(var.equals("HTTP_REFERER"))
		{
			String ans;
			ans=req.getHeader("Referer");
			if(ans!=null)out.print(NetappResponse.escapeHtml(ans));
		}
		else if(var.equals("HTTP_USER_AGENT"))
		{
			String ans;
			ans=req.getHeader("User-Agent");
			if(ans!=null)out.print(NetappResponse.escapeHtml(ans));
		}
		else if(var.equals("PATH_INFO"))
		{
			String ans=req.getPathInfo();
			if(ans!=null)out.print(NetappResponse.escapeHtml(ans));
		}
		else if(var.equals("PATH_TRANSLATED"))
		{
			String ans=req.getPathTranslated();
			if(ans!=null)out.print(NetappResponse.escapeHtml(ans));
		}
		else if(var.equals("QUERY_STRING"))
		{
			String ans=req.getQueryString();
			if(ans!=null)out.print(NetappResponse.escapeHtml(ans));
		}
		else if(var.equals("REMOTE_ADDR"))
		{
			String ans=req.getRemoteAddr();
			if(ans!=null)out.print(ans);
		}
		else if(var.equals("REMOTE_HOST"))
		{
			String ans=req.getRemoteHost();
			if(ans!=null)out.print(ans);
		}
		else if(var.equals("REMOTE_USER"))
		{
			String ans=req.getRemoteUser();
			if(ans!=null)out.print(ans);
		}
		else if(var.equals("REQUEST_METHOD"))
		{
			out.print(req.getMethod());
		}
		else if(var.equals("SCRIPT_NAME"))
		{
			out.print(req.getServletPath());
		}
		else if(var.equals("SERVER_NAME"))
		{
			out.print(NetappResponse.escapeHtml(req.getServerName()));
		}
		else if(var.equals("SERVER_PORT"))
		{
			out.print(req.getServerPort());
		}
		else if(var.equals("SERVER_PROTOCOL"))
		{
			out.print(req.getProtocol());
		}
		else if(var.equals("SERVER_SOFTWARE"))
		{
			out.print(context.getServerInfo());
		}
		else if (var.equals("DOCUMENT_NAME"))
		{
			out.print(NetappResponse.escapeHtml(path));
		}
		else if (var.equals("DOCUMENT_URL"))
		{
			// Built from scheme, server name and path info only; port and servlet path are not
			// part of it.
			out.print(NetappResponse.escapeHtml(req.getScheme()+"://"+req.getServerName()+"/"+req.getPathInfo()));
		}
		else if (var.equals("QUERY_STRING_UNESCAPED"))
		{
			String ans=req.getRequestURI();
			int index1;
                	// Takes everything after the first '?' of the request URI and prints nothing
                	// when there is none.
                	index1 = ans.indexOf("?");
                	if(index1!=-1)
			out.print(NetappResponse.escapeHtml(ans.substring(index1+1)));
		}
		else if(var.equals("DATE_LOCAL"))
		{			
			Date date = new Date();
			out.print(Format.format(date));
		}
		else if(var.equals("DATE_GMT"))
		{
			Date date = new Date();
			// The shared format's zone is saved, set to GMT for this one call and restored, so
			// later DATE_LOCAL output keeps the original zone.
			TimeZone zone = Format.getTimeZone();
			Format.setTimeZone(TimeZone.getTimeZone("GMT"));
			out.print(Format.format(date));
			Format.setTimeZone(zone);
		}
		else if(var.equals("LAST_MODIFIED"))
		{
			// Reports the modification time of the document being parsed, the same way flastmod
			// does for other files.
			do_mod(path);
		}
	}
	private void do_include(String file) throws IOException
	{
                // Copies the file verbatim, line by line, without expanding directives inside it.
                BufferedReader in=new BufferedReader(new FileReader(file));
		String line;
		try
		{
			while((line= in.readLine())!=null)
				out.println(line);
		}
		finally
		{
			in.close();
		}
	}
	private void do_size(String file) throws IOException
	{
		File f=new File(file);
		// File.length gives 0 for a missing file, so such a size prints as 0.
		out.print(f.length());
	}
	private void do_mod(String file) throws IOException
	{
		File f=new File(file);
		// lastModified is 0 for a missing file, which Date.toString prints as the epoch in the
		// default time zone.
		long time=f.lastModified();	
		Date date=new Date(time);
		out.print(date.toString());
	}
	private void do_config(String conf)throws IOException
	{
	}
	private void do_servlet(String exec)throws IOException
	{
		// Reads the name between servlet=" and the next quote, trimmed; without both quotes
		// nothing happens.
		int mark=exec.indexOf("servlet=\"");
		if(mark==-1) return;
		int mark2=exec.indexOf('\"',mark+9);
		if(mark2==-1) return;
		String servlet=exec.substring(mark+9,mark2).trim();
		try
		{
			// The servlet writes to the same response; any exception from the lookup or from
			// service is discarded and parsing continues with the next directive.
			context.SSIservlet(servlet,null).service(req,res);
		}
		catch(Exception e)
		{
		}
	}
	private String getFile(String var)
	{
		// The name runs up to the closing quote, and null is returned without one. Example:
		// cur_dir "/web" and inc.html" give "/web/inc.html".
		int index1=var.indexOf('\"');
		if(index1==-1) return null;
		return cur_dir+"/"+var.substring(0,index1);
	}
	private String getVfile(String var)
	{
                int index1=var.indexOf('\"');
                if(index1==-1) return null;
                // Maps the path through the request's real path mapping rather than the document
                // directory.
                return req.getRealPath(var.substring(0,index1));
	}	
}
