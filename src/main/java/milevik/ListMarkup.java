package milevik;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.grlea.log.SimpleLog;
import org.grlea.log.SimpleLogger;

public class ListMarkup extends HttpServlet {
	// Set the content type of the responses we send to the client
	private static final String			CONTENT_TYPE				= "application/xml; charset=windows-1252";

	private static final long	serialVersionUID	= -3207217695784664661L;

	@Override
	public void init(ServletConfig config) throws ServletException
		{
		super.init(config);
		}

	/**
	 * Process the HTTP POST request
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
		{

		this.doGet(request, response);

		}

	// sanitizes the file name for xml usage
	public static String sanitizeFileName(String fileName)
		{	
		if(fileName == null || fileName.length()==0)
			return fileName;
		
		return fileName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
		}

	/**
	 * Process the HTTP Get request
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
		{

		URL propertyURL = getServletContext().getResource("/WEB-INF/simplelog.properties");
		SimpleLog log = new SimpleLog(propertyURL);
		SimpleLogger logger = new SimpleLogger(log, Object.class);

		// extract parameters
		String markupsPath = Utils.inlineEnvVariables(getServletContext().getInitParameter("markupsPath"));

		String fileName = "";

		try
			{
			fileName = request.getParameter("fileName");
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}

		logger.info("listmarkup Listing annotations for " + fileName + " as found in " + markupsPath);

		// Set the content type and emit the xml
		response.setContentType(CONTENT_TYPE);
		PrintWriter out = response.getWriter();
		out.print("<annotationFiles>");
		// dir listing
		File dir = new File(markupsPath);

		FilenameFilter filter = new FilenameFilter()
			{
			@Override
			public boolean accept(File dir, String name)
				{
				return name.toLowerCase().endsWith(".xml");
				}
			};

		// list and append file info
		for (File file : dir.listFiles(filter))
			{

			if (file.getName().startsWith(fileName + "_"))
				{
				// <annotation label="label" name="fileName_label.xml" />
				String label = file.getName().replace(fileName + "_", "").replace(".xml", "");
				out.print("<annotation label='" + sanitizeFileName(label) + "' " + "name='" + sanitizeFileName(file.getName()) + "' " + "/>");
				}

			}

		out.print("</annotationFiles>");

		out.close();
		}
	}
