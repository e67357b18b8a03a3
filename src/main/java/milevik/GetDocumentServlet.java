package milevik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class GetDocumentServlet extends HttpServlet {
	// Set the content type of the responses we send to the client
	private static final String			CONTENT_TYPE				= "text/html; charset=windows-1252";

	private static final long	serialVersionUID	= 3822630716065547513L;

	@Override
	public void init(ServletConfig config) throws ServletException
		{
		super.init(config);
		}

	/**
	 * Process the HTTP Get request
	 * 
	 * Converts the requested file through the proxy server (or uses a cached copy) and sends the resulting swf back.
	 * 
	 * Spaces in the "addParameters" init parameter are turned into "&" separators of the conversion url.
	 * 
	 * enterprise=1|2|3 - conversion type <br>
	 * pageNumber=x - used ONLY with single page conversion type (enterprise not set) <br>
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
		boolean enterpriseMode = "true".equalsIgnoreCase(getServletContext().getInitParameter("enterpriseMode"));

		// added parameters
		String addParameters = getServletContext().getInitParameter("addParameters");

		if (addParameters != null)
			addParameters = addParameters.replace(' ', '&');
		else
			addParameters = "";

		String urlSource = "";
		String requestFileName = "";
		boolean enterpriseFlag = false;

		logger.entry("getdocument");

		// returned page
		String pageNumber = "1";

		// name of the file (w/o path)
		requestFileName = request.getParameter("fileName");

		// the path where the file is configured to live on the localhost (ie - web server)
		String source = sourceLocation + requestFileName;
		logger.info("fileName=" + requestFileName + " sourceLocation=" + sourceLocation + " source=" + source);

		// are we enterprise
		String enterprise = request.getParameter("enterprise");
		if ("1".equals(enterprise) || "2".equals(enterprise) || "3".equals(enterprise))
			{
			enterpriseFlag = true;
			}

		try
			{
			File f = new File(source);

			if ((requestFileName != null) && f.exists() && f.isFile() && (f.length() > 0) && Utils.isInFolder(sourceLocation, f))
				{
				String targetFileName = "";
				String suffix = requestFileName.replace('.', '_');

				String parameterForPrizm = "";
				if (enterpriseFlag)
					{
					targetFileName = suffix + ".swf";

					// name of the target file
					suffix = suffix + "_1.swf";
					parameterForPrizm += "enterprise=" + enterprise;
					}
				else
					{
					// this is what we serve back to the viewer/browser
					pageNumber = request.getParameter("pageNumber");
					if (pageNumber != null && pageNumber.length() > 0)
						{
						// nothing needs to change
						}
					else
						{
						pageNumber = "1";
						}

					String forceModifier = "";

					// for pages/forcing a conversion
					if (enterpriseMode)
						{
						forceModifier = "force_";
						}

					// used for forcing the individual page to be generated
					targetFileName = suffix + "_" + forceModifier + pageNumber + ".swf";

					// used for checking to see if the page already exists - remove force so we have a good version to work with
					suffix = suffix + "_" + pageNumber + ".swf";

					parameterForPrizm += "pages=" + URLEncoder.encode(pageNumber, "UTF-8");

					}

				logger.info("conversion type: " + parameterForPrizm);

				// this is the ultimate target file that is served back to the caller
				String target = targetLocation + targetFileName;
				File targetFile = new File(target);

				// pdf_1.swf, pdf_2.swf etc. - cached per page results (use useCachedResults = [false] to force re-conversion)
				String targetSuffix = targetLocation + suffix;
				File targetSuffixFile = new File(targetSuffix);
				if ( !Utils.isInFolder(targetLocation, targetFile) || !Utils.isInFolder(targetLocation, targetSuffixFile))
					{
					throw new IOException("target path is outside the target folder: " + target);
					}

				if (useCachedResults && targetSuffixFile.exists() && targetSuffixFile.isFile() && (targetSuffixFile.length() > 0))
					{
					logger.info("cached target file exists: " + targetSuffix + ", cached copy will be used, file size: " + targetSuffixFile.length());
					targetFile = targetSuffixFile;
					targetFileName = suffix;
					}
				else if (useCachedResults && targetFile.exists() && targetFile.isFile() && (targetFile.length() > 0))
					{
					logger.info("target file exists: " + target + ", cached copy will be used, file size: " + targetFile.length());
					}
				else
					{
					// perform conversion and test for the target file existence
					// CONVERSION:
					logger.info("converting source: " + source + " to target: " + target);

					// HTTP REQUEST
					String encodedSource = URLEncoder.encode(source, "UTF-8");
					String encodedTarget = URLEncoder.encode(target, "UTF-8");
					urlSource = proxyServer + "/convert2swf?" + parameterForPrizm + "&source=" + encodedSource + "&target=" + encodedTarget + "&" + addParameters;
					logger.info("conversion url: " + urlSource);

					URL url = new URL(urlSource);
					URLConnection uc = url.openConnection();
					BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));

					String inputLine = "";

					try
						{
						while ((inputLine = in.readLine()) != null)
							{
							logger.debug(inputLine);
							}
						}
					finally
						{
						in.close();
						}

					targetFile = new File(target);
					}

				if ( !enterpriseFlag && targetFile.exists() && targetFile.isFile() && (targetFile.length() > 0))
					{
					//
					// page number is added to the target file name so that way scaling/printing is easier
					int bufferSize = response.getBufferSize();
					logger.debug("response buffer size: " + bufferSize);
					if (bufferSize < 8192)
						{
						bufferSize = 8192;
						response.setBufferSize(bufferSize);
						}

					logger.info("conversion finished, sending target binary data back to viewer, swfFileName=" + targetFileName);
					// send the contents to the client
					response.setContentType("application/swf");

					// file name always lower case
					String fileName = targetFileName.toLowerCase();
					if (fileName.indexOf("attachment") >= 0)
						{
						fileName = fileName.replace("attachment", "_att_");
						}

					response.setHeader("Content-Disposition", "inline; filename=" + fileName);

					byte[] documentBytes = loadFile(targetFile.getAbsolutePath(), logger);

					OutputStream out = response.getOutputStream();

					int i_start = 0;
					int i_end = 0;
					int i_total = documentBytes.length;

					// write the data in chunks of the response buffer size
					do
						{
						i_end = i_start + bufferSize;

						if (i_end > i_total)
							i_end = i_total;

						int i_chunk = i_end - i_start;

						out.write(documentBytes, i_start, i_chunk);
						out.flush();

						i_start = i_start + bufferSize;

						}
					while (i_start < i_total);

					out.flush();
					out.close();
					response.flushBuffer();
					}
				else
					{
					if (enterpriseFlag)
						{
						File pageOne = new File(targetSuffix);
						if (pageOne.exists() && pageOne.isFile() && (pageOne.length() > 0))
							{
							logger.info("enterprise conversion finished successfully, page one found: " + targetSuffix);
							}
						else
							{
							logger.error("enterprise conversion failed, page one not found or it has 0 length: " + targetSuffix);
							}
						}
					else
						{
						logger.error("conversion failed, target file not found or it has 0 length: " + targetSuffix);
						}
					}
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

		logger.exit("getdocument");
		}

	public byte[] loadFile(String fileName, SimpleLogger logger)
		{
		byte[] binDataArray = null;
		InputStream is = null;

		logger.info("reading file: " + fileName);

		try
			{
			File f = new File(fileName);
			int len = (int) f.length();

			if (len > 0)
				{
				is = new FileInputStream(f);

				binDataArray = new byte[len];
				int offset = 0;
				int numRead = 0;
				while (offset < binDataArray.length && (numRead = is.read(binDataArray, offset, binDataArray.length - offset)) >= 0)
					{
					offset = offset + numRead;
					}

				logger.info("loaded file: " + fileName + " bytes: " + binDataArray.length);
				}
			}
		catch (Exception e)
			{
			logger.error("error loading file: " + fileName + " cause: " + e.toString());
			}
		finally
			{
			try
				{
				is.close();
				}
			catch (Exception e)
				{
				logger.error("unable to close file: " + fileName + " cause: " + e.toString());
				}
			}

		return binDataArray;
		}

	}
