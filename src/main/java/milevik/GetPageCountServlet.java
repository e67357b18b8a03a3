/*
 * Answers a page-count request for a file in the configured source folder by writing "pages=N" to
 * the response. The count comes from a per-file cache text file in the target folder when caching
 * is on and that file is non-empty. Otherwise it is the first line returned by the proxy's
 * convert2swf endpoint, which is then stored in that cache file if caching is on. Subclasses
 * supply pageCountParam, which names the cache file and is added to the proxy query. A rejected
 * source file or an exception is only logged, so no "pages=" line is sent.
 */
package milevik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.grlea.log.SimpleLog;
import org.grlea.log.SimpleLogger;

public abstract class GetPageCountServlet extends HttpServlet {
	private static final long	serialVersionUID	= -4720409791007953745L;

	@Override
	public void init(ServletConfig config) throws ServletException
		{
		super.init(config);
		}

	/**
	 * Used both as the cache file suffix and, without URL encoding, as a query fragment. If it
	 * returned "pagecount", report.pdf would be cached as report_pdf_pagecount.txt.
	 */
	abstract String pageCountParam();
	
	/**
	 * Process the HTTP Get request.
	 * 
	 * Writes the page count of the requested file back as "pages=N", either from the cache file or from the proxy server.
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

		// conversion/discovery parameters
		String proxyServer = getServletContext().getInitParameter("proxyserver");
		String sourceLocation = Utils.inlineEnvVariables(getServletContext().getInitParameter("sourceLocation"));
		String targetLocation = Utils.inlineEnvVariables(getServletContext().getInitParameter("targetLocation"));
		boolean useCachedResults = "true".equalsIgnoreCase(getServletContext().getInitParameter("useCachedResults"));

		// added parameters
		String addParameters = getServletContext().getInitParameter("addParameters");

		// Spaces become query separators, so "a=1 b=2" adds "a=1&b=2"; a null value leaves the url
		// ending in "&".
		if (addParameters != null)
			addParameters = addParameters.replace(' ', '&');
		else
			addParameters = "";
		
		String urlSource = "";

		logger.entry("getpagecount " + pageCountParam());

		// name of the file (w/o path)
		String requestFileName = request.getParameter("fileName");

		// the path where the file is configured to live on the localhost (ie - web server)
		String source = sourceLocation + requestFileName;
		logger.info("fileName=" + requestFileName + " sourceLocation=" + sourceLocation + " source=" + source);
		// Stays "0" if the proxy sends no lines; the proxy loop also uses "0" to mean no line has
		// been kept yet.
		String pageCount = "0";

		try
			{

			File sourceFile = new File(source);

			// isInFolder compares canonical paths, so a name such as "../x" that leaves the source
			// folder is refused; a null name is refused before the path is built into a File
			// check.
			if ((requestFileName != null) && sourceFile.exists() && sourceFile.isFile() && (sourceFile.length() > 0) && Utils.isInFolder(sourceLocation, sourceFile))
				{
				// Dots become underscores, so "report.pdf" gives the cache name "report_pdf_" plus
				// the parameter plus ".txt".
				requestFileName = requestFileName.replace('.', '_');

				// cache file holding the page count value
				String targetFileName = targetLocation + requestFileName + "_"+pageCountParam()+".txt";

				File targetFile = new File(targetFileName);

				if (useCachedResults && targetFile.exists() && targetFile.isFile() && (targetFile.length() > 0))
					{
					logger.info("reading cached value from the file: " + targetFileName);

					BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(targetFile), "UTF-8"));
					String inputLine = null;

					try
						{
						// Only the first line of the cache file is taken as the count.
						while ((inputLine = in.readLine()) != null)
							{
							pageCount = inputLine;
							break;
							}

						in.close();
						}
					catch (Exception ex)
						{
						logger.errorException(ex);
						}
					}
				else
					{
					// HTTP REQUEST

					source = URLEncoder.encode(source, "UTF-8");

					// The source path is encoded above, but pageCountParam and addParameters go
					// into the query as they are.
					urlSource = proxyServer + "/convert2swf?singlefile=1&source=" + source + "&"+pageCountParam() + "&" + addParameters;
					logger.info("page count urlSource=" + urlSource);

					URL url = new URL(urlSource);
					URLConnection uc = url.openConnection();
					BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
					String inputLine = "";

					try
						{
						while ((inputLine = in.readLine()) != null)
							{
							// Keeps the first line, so "12" then "done" yields "12"; a first line
							// of exactly "0" lets the next line replace it.
							if ("0".equals(pageCount))
								{
								pageCount = inputLine;
								}
							logger.debug(inputLine);
							}
						}
					finally
						{
						in.close();
						}
					
					if (useCachedResults)
					{
						logger.debug("writing the page count value into the cache file: " + targetFile );
						OutputStream 	outStream	= new FileOutputStream(targetFile);
						// The trailing newline lets the cached read path's readLine return the
						// same value.
						outStream.write((pageCount+"\n").getBytes());
						outStream.close();
					}
					}

				logger.info("pageCount: " + pageCount);
				OutputStream out = response.getOutputStream();
				// No newline follows, so the body is exactly "pages=12" for a count of 12.
				out.write(("pages=" + pageCount).getBytes());
				out.close();
				}
			else
				{
				logger.error("source file not found, outside the source folder or it has 0 length: " + source);
				}
			}
		catch (Exception e)
			{
			logger.errorException(e);
			}
		finally
			{
			logger.debug("in finally");
			}

		logger.exit("getpagecount " + pageCountParam());
		}
	}
