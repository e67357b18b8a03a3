package milevik;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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

public class SaveMarkup extends HttpServlet {
	// Set the content type of the responses we send to the client
	private static final String			CONTENT_TYPE				= "application/xml; charset=windows-1252";

	private static final long	serialVersionUID	= 7896647138132372686L;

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

		// Load properties
	URL propertyURL = getServletContext().getResource("/WEB-INF/simplelog.properties");
	SimpleLog log = new SimpleLog(propertyURL);
	SimpleLogger logger = new SimpleLogger(log, Object.class);

	// extract parameters
	String markupsPath = Utils.inlineEnvVariables(getServletContext().getInitParameter("markupsPath"));

	String fileName = "";
	String annotationName = "";
	String annotations = "";

	try
		{
		fileName = request.getParameter("fileName");
		annotationName = request.getParameter("annotationName");
		annotations = request.getParameter("annotations");
		}
	catch (Exception e)
		{
		e.printStackTrace();
		}

	// To write the content to the file
	String path = markupsPath + fileName + "_" + annotationName + ".xml";

	logger.info("savemarkup Writing annotations to " + path);
	File markupFile = new File(path);
	if (!isInMarkupsFolder(markupsPath, markupFile))
		{
		throw new IOException("annotation path is outside the markups folder: " + path);
		}
	BufferedWriter out = new BufferedWriter(new FileWriter(markupFile));

	try
		{
		out.write(annotations);
		}
	finally
		{
		out.close();
		}

	// Set the content type and emit the xml
	response.setContentType(CONTENT_TYPE);
	PrintWriter printOut = response.getWriter();
	printOut.println("<root><saveAnnotationResponse saved='1'/></root>");
	printOut.close();

	}

	// true if the file lies directly in the folder that markupsPath names
	private static boolean isInMarkupsFolder(String markupsPath, File file) throws IOException
		{
		File folder = new File(markupsPath + "x").getCanonicalFile().getParentFile();
		return folder != null && folder.equals(file.getCanonicalFile().getParentFile());
		}
}
