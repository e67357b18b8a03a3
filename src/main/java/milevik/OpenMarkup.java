package milevik;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.grlea.log.SimpleLog;
import org.grlea.log.SimpleLogger;

public class OpenMarkup extends HttpServlet {
	// Set the content type of the responses we send to the client
	private static final String			CONTENT_TYPE				= "application/xml; charset=windows-1252";

	private static final long	serialVersionUID	= 4991865100180051073L;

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
	String annotationName = "";
	String annotationId = "";
	String annotationLabel = "";

	try
		{
		fileName = request.getParameter("fileName");
		annotationName = request.getParameter("annotationName");

		// read but not used
		annotationId = request.getParameter("annotationId");
		annotationLabel = request.getParameter("annotationLabel");

		}
	catch (Exception e)
		{
		e.printStackTrace();
		}

	// Set the content type and other response header fields first
		response.setContentType(CONTENT_TYPE);
		response.addHeader("Content-Disposition", "inline; filename=" + annotationName);

		// Get an output stream from the response
		OutputStream out = response.getOutputStream();

		String annotationPath = markupsPath + annotationName;

		logger.info("openmarkup Sending annotation file: " + annotationPath);
		File annotationFile = new File(annotationPath);
		if (!isInMarkupsFolder(markupsPath, annotationFile))
			{
			throw new FileNotFoundException("annotation path is outside the markups folder: " + annotationPath);
			}
		RandomAccessFile raf = new RandomAccessFile(annotationFile, "r");

		byte[] sendBuffer = new byte[1024];
		int nread = 0;

		try
			{
			while ((nread = raf.read(sendBuffer)) >= 0)
				{
				out.write(sendBuffer, 0, nread);
				}
			}
		finally
			{
			raf.close();
			}
		out.close();
		}

	// true if the file lies directly in the folder that markupsPath names
	private static boolean isInMarkupsFolder(String markupsPath, File file) throws IOException
		{
		File folder = new File(markupsPath + "x").getCanonicalFile().getParentFile();
		return folder != null && folder.equals(file.getCanonicalFile().getParentFile());
		}
	}
